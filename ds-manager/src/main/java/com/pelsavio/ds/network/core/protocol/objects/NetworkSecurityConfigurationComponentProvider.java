/*
 * Collects the firewall and deep packet inspection rule objects that apply to one host, from its
 * security profile chain and from its own direct assignments. It then trims and reshapes them and
 * hands them to NetworkProtocolObjectFactory, which builds the configuration sent to the agent.
 * getSecurityConfigurationComponents drives the flow: the two static fetch methods fill shared
 * collections owned by the caller, the add...ToCollection helpers load referenced rows by ID, and
 * getAgentConfigurationComponents turns host and profile settings into agent settings. Each build
 * also stores results on the instance, which spoolActiveErrors and the getters read afterwards, so
 * they must follow a build on the same instance.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.PortUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostBridge;
import com.dranotix.manager.core.db.HostBridgePeer;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.HostInterfaceIPPeer;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostSystemSettingPeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.PersistentObjectCache;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverride;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataPeer;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilter;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilterPeer;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPacketFilterPeer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.NetworkActiveHostError;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverride;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataPeer;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.SSLCredential;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterface;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterfacePeer;
import com.pelsavio.ds.network.db.SSLHostConfigurationPeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilterPeer;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingHidden;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.RequiredCommonObjects;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the network (firewall and deep packet inspection) security configuration components for a host.
 * 
 * The database objects assigned to the host and its security profile chain are collected first, together with
 * the supporting objects (overrides, metadata, connection types, port lists, IP lists, MAC lists, schedules and
 * rule contexts). They are then augmented through NetworkAugmentationUtilities before the protocol objects are built.
 */

public class NetworkSecurityConfigurationComponentProvider extends AbstractSecurityConfigurationComponentProvider
{
	private static final Log log = LogFactory.getLog(NetworkSecurityConfigurationComponentProvider.class);

    /**
     * Objects dropped during the build because the agent's version cannot handle them.
     * removeIncompatibleElements fills this list, getIncompatibleDueToAgentVersionList hands out
     * the same instance, and addToIncompatibleObjectDescriptionString can render it as text.
     */
    private List<Object> incompatibleDueToAgentVersionList = new ArrayList<Object>();
    /**
     * Counterpart of the agent-version list for objects dropped because of the manager version. It
     * is filled by the same removeIncompatibleElements call and exposed by
     * getIncompatibleDueToManagerVersionList.
     */
    private List<Object> incompatibleDueToManagerVersionList = new ArrayList<Object>();
    /**
     * Payload filters removed in augmentation step 2 because they still need configuration. Each
     * build replaces the whole list. spoolActiveErrors raises the requires-configuration error
     * when the list is non-empty and resolves that error otherwise.
     */
    private List<PayloadFilter2> unconfiguredFilterList = new ArrayList<PayloadFilter2>();
    /**
     * Set to true by getAgentConfigurationComponents when the network driver mode setting is 1 but
     * the state host's agent is older than the version that supports global detect mode.
     * spoolActiveErrors turns it into an error that names the reported agent version.
     */
    private boolean globalDetectModeVersionIncompatibility = false;
    /**
     * Read through isGlobalDetectModeConfigurationIncompatibility by spoolActiveErrors, which
     * raises the configuration incompatibility error when this is true and resolves it when false.
     */
    private boolean globalDetectModeConfigurationIncompatibility = false;
    /**
     * Localized connection type port conflict messages, each stored once and each ending in two
     * newlines. validateConnectionTypePorts clears and refills the list on every build, and
     * spoolActiveErrors joins the messages into one error.
     */
    private List<String> incompatibleConnectionTypeList = new ArrayList<String>();

	// Builds the network security configuration components for a host
	@Override
	public SecurityConfigurationComponents getSecurityConfigurationComponents(IHost configurationHost, IHost stateHost, IHostUpdaterJob job, long startTime, TNSession session) throws SQLException, ProtocolException
	{
		// Network extension of the configuration host
		NetworkHost networkHost =
				(NetworkHost) ( (Host) configurationHost ).getExtension( NetworkPluginConstants.NAMESPACE );
		
		// This is the single result object. Its RequiredCommonObjects holder gathers port list, IP
		// list and schedule IDs while the fetch, augmentation and agent configuration steps run,
		// so every step below writes into this instance before it is returned.
		SecurityConfigurationComponents returnConfigurationComponents = new SecurityConfigurationComponents();

		// The two hosts may differ. Rules, settings and the security profile come from the
		// configuration host; the agent version and the capability map come from the state host.
		Integer configurationHostID = configurationHost.getHostID();
		Integer stateHostID = stateHost.getHostID();
		Integer securityProfileID = configurationHost.getSecurityProfileID();
		// Identifies the host in the debug timing messages and is passed to
		// removeIncompatibleElements.
		final String stringLogIdentity = "Hostname: " + configurationHost.getName()
				+ " Configuration Host ID: " + String.valueOf( configurationHostID ) + " State Host ID: "
				+ String.valueOf( stateHostID );

        // Stays null when the state host reports no version string, and that null is passed on to
        // the bypass conversion, the incompatibility removal and the factory. A version string
        // that AgentVersion cannot parse as numbers aborts the whole build with a
        // ProtocolException.
        AgentVersion agentVersion = null;
        try
        {
            String sagentVersion = StringUtilities.getAgentVersion( stateHost.getAgentReportedVersion() );
            if( sagentVersion != null && sagentVersion.length() > 0 )
            {
                agentVersion = new AgentVersion( sagentVersion );
            }

        } catch( NumberFormatException e )
        {
			throw new ProtocolException( "Invalid agent version" );
        }

        // The chain variables stay null when the configuration host has no security profile. In
        // that case the override apply calls, the feature-off checks and the factory all receive
        // null for the chain.
        boolean logOutOfAllowedPolicy = false;
        LinkedList<Integer> securityProfileChain = null;
        LinkedList<SecurityProfile> securityProfilesInChain = null;
        List<NetworkSecurityProfile>
        networkSecurityProfilesInChain = null;
        // The host's own stateful filter. It is set to null below when the firewall is off or the
        // host lacks the capability, so no host-level stateful configuration is sent.
        Integer hostStatefulFilterID = networkHost.getStatefulFilterID();

        // Defining storage structures
		Set<MACList> macLists = new HashSet<MACList>();
		// Each collection is created once here and filled in place by both fetch methods, so
		// profile data and host data accumulate in the same objects. Later steps may rebind these
		// variables to new empty sets.
		Set<InterfaceType> interfaceTypes = new HashSet<InterfaceType>();
        List<HostInterface> hostInterfaces = new ArrayList<HostInterface>();
		Set<HostInterfaceIP> hostInterfaceIPs = new HashSet<HostInterfaceIP>();
		Set<HostBridge> hostBridges = new HashSet<HostBridge>();
		Set<RuleContext> ruleContexts = new HashSet<RuleContext>();

		Set<PacketFilter>
		packetFilters = new HashSet<PacketFilter>();
		Set<StatefulFilter> statefulFilters = new HashSet<StatefulFilter>();
		Set<SecurityProfilePacketFilter>
		securityProfilePacketFilters = new HashSet<SecurityProfilePacketFilter>();
		Set<SecurityProfilePacketFilterInterfaceType>
		securityProfilePacketFilterInterfaceTypes = new HashSet<SecurityProfilePacketFilterInterfaceType>();
		Set<SecurityProfileStatefulFilter> securityProfileStatefulFilters = new HashSet<SecurityProfileStatefulFilter>();
		Set<HostPacketFilter> hostPacketFilters = new HashSet<HostPacketFilter>();
		Set<HostInterfacePacketFilter>
		hostInterfacePacketFilters = new HashSet<HostInterfacePacketFilter>();
		Set<HostInterfaceIPPacketFilter>
		hostInterfaceIPPacketFilters = new HashSet<HostInterfaceIPPacketFilter>();
		Set<HostInterfaceStatefulFilter> hostInterfaceStatefulFilters = new HashSet<HostInterfaceStatefulFilter>();

		Set<PayloadFilter2> payloadFilter2s = new HashSet<PayloadFilter2>();
		Set<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s =
				new HashSet<SecurityProfilePayloadFilter2>();
		Set<SecurityProfilePayloadFilter2InterfaceType>
		securityProfilePayloadFilter2InterfaceTypes =
				new HashSet<SecurityProfilePayloadFilter2InterfaceType>();
		Set<HostPayloadFilter2> hostPayloadFilter2s = new HashSet<HostPayloadFilter2>();
		Set<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s =
				new HashSet<HostInterfacePayloadFilter2>();

		// The SSL collections are filled only from host-level rows in
		// fetchProfileComponentsAssignedToHost. They are emptied together with the other DPI
		// collections when DPI is off.
		Set<SSLHostConfiguration> sslHostConfigurations = new HashSet<SSLHostConfiguration>();
		Set<SSLHostConfigurationHostInterface>
		sslHostConfigurationAssignments = new HashSet<SSLHostConfigurationHostInterface>();
		Set<SSLCredential> sslCredentials = new HashSet<SSLCredential>();

		Set<PayloadFilter2Metadata> payloadFilter2Metadatas = new HashSet<PayloadFilter2Metadata>();
		Set<PayloadFilter2MetadataOverride> payloadFilter2MetadataOverrides =
				new HashSet<PayloadFilter2MetadataOverride>();

		Set<ConnectionType> connectionTypes = new HashSet<ConnectionType>();
		Set<SecurityProfileConnectionType> securityProfileConnectionTypes =
				new HashSet<SecurityProfileConnectionType>();
		Set<SecurityProfileConnectionTypeInterfaceType> securityProfileConnectionTypeInterfaceTypes =
				new HashSet<SecurityProfileConnectionTypeInterfaceType>();
		Set<ConnectionTypeMetadata> connectionTypeMetadatas = new HashSet<ConnectionTypeMetadata>();
		Set<ConnectionTypeMetadataOverride> connectionTypeMetadataOverrides =
				new HashSet<ConnectionTypeMetadataOverride>();
		// The capability map is read from the state host. disabled(...) feeds the off flags, while
		// can(...) only decides whether the collections are emptied.
		Host.CapabilityMap hostCapabilityMap = ((Host)stateHost).getCapabilityMapCached(session);
		// This initial value is replaced inside the try by the system-wide stateful configuration.
		// In the fetch methods, 0 means that no global stateful filter applies.
		Integer globalAllInterfacesStatefulFilterID = new Integer(0);
		// Records, in processing order, the fallback stateful filter ID chosen for each profile.
		// fetchProfileComponentsForSecurityProfiles fills it, and both fetch methods read its
		// first element as the inherited value. A LinkedHashSet keeps insertion order and nothing
		// removes from it, so that first element is always the value of the first profile
		// processed.
		LinkedHashSet<Integer> spGlobalAllInterfacesStatefulFilterID = new LinkedHashSet<Integer>();

		// Only these two flags, not the capability checks, are passed to
		// getAgentConfigurationComponents as the feature-on switches.
		boolean isFWFeatureOff = false;
		boolean isDPIFeatureOff = false;

		// Only ValidationException is caught and rewrapped. An SQLException from any query passes
		// to the caller unchanged.
		try
		{

			// Override rows are needed only by the apply calls in step 1b, so they live inside the
			// try and are not passed further.
			Set<ConnectionTypeOverride> connectionTypeOverrides = new HashSet<ConnectionTypeOverride>();
			Set<PacketFilterOverride> packetFilterOverrides = new HashSet<PacketFilterOverride>();
			Set<PayloadFilter2Override> payloadFilter2Overrides =
					new HashSet<PayloadFilter2Override>();

			// ---------------------------------------------------------------------------------------------------------------
			// Get the global stateful configuration assigned to all interfaces
			globalAllInterfacesStatefulFilterID =
					NetworkSettingEditable.TNSettingInfoGlobalStatefulConfigAssignment.getStatefulFilterConfigID(Settings.loadSystemSetting(NetworkSettingEditable.globalStatefulConfig, session)
					.getValueAsString() );


			// Retrieving the complete chain of SPs for the host to get data from overrideable fields
			if(securityProfileID != null)
			{
				// With a profile, the whole inheritance chain is resolved first, so that the
				// assignments and overrides of every profile in the chain are loaded. Without a
				// profile, profile fetching is skipped entirely and the host fetch falls back to
				// the system-wide stateful filter.
				securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
				securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, session);
				networkSecurityProfilesInChain = NetworkSecurityProfile.getNetworkSecurityProfiles(securityProfilesInChain);

				// Passes false for includeDirectlyAssignedConnectionTypes. Packet filters,
				// connection types and payload filters that are reachable only through override
				// rows are therefore not loaded on this path. The override rows themselves, and
				// the lists, schedules and rule contexts they reference, are still collected.
				fetchProfileComponentsForSecurityProfiles(
						(Collection) securityProfilesInChain, securityProfilePacketFilters,
						securityProfilePacketFilterInterfaceTypes, securityProfileStatefulFilters,
						securityProfilePayloadFilter2s, securityProfilePayloadFilter2InterfaceTypes,
						securityProfileConnectionTypes, securityProfileConnectionTypeInterfaceTypes,
						interfaceTypes, statefulFilters, packetFilters, packetFilterOverrides,
						payloadFilter2s, payloadFilter2Overrides, payloadFilter2Metadatas,
						payloadFilter2MetadataOverrides, connectionTypes, connectionTypeOverrides,
						connectionTypeMetadatas, connectionTypeMetadataOverrides, false,
						returnConfigurationComponents.getRequiredCommonObjects(), macLists,
						ruleContexts, globalAllInterfacesStatefulFilterID,
						spGlobalAllInterfacesStatefulFilterID, session );
			}

			// INFO DB read statistics
			if( log.isDebugEnabled() )
			{
                // Debug-only timing. Each checkpoint logs the time since the previous checkpoint
                // and moves startTime forward, so the first message measures from the start time
                // the caller passed in. When debug logging is off, startTime is never advanced and
                // nothing else reads it.
                long stn = System.currentTimeMillis();
                log.debug("Load of all profile components for " + stringLogIdentity + ": "+ ( stn - startTime ) + "ms" );
				startTime = stn;
			}

			// Retrieving only relevant data for rules being assigned directly to that host
			fetchProfileComponentsAssignedToHost(networkHost, hostInterfaces, hostInterfaceIPs, hostBridges,
	                hostPacketFilters, hostInterfacePacketFilters, hostInterfaceIPPacketFilters,
	                hostInterfaceStatefulFilters, hostPayloadFilter2s, hostInterfacePayloadFilter2s,
	                statefulFilters, packetFilters, packetFilterOverrides, payloadFilter2s,
	                payloadFilter2Overrides, payloadFilter2Metadatas, payloadFilter2MetadataOverrides,
	                connectionTypes, connectionTypeOverrides, connectionTypeMetadatas,
	                connectionTypeMetadataOverrides, returnConfigurationComponents.getRequiredCommonObjects(),
	                macLists, sslHostConfigurations, sslHostConfigurationAssignments, sslCredentials,
	                ruleContexts, globalAllInterfacesStatefulFilterID, spGlobalAllInterfacesStatefulFilterID, session );


            // INFO DB read statistics
            if( log.isDebugEnabled() )
            {
                long stn = System.currentTimeMillis();
                // Covers only the host-level fetch, because startTime was moved forward at the
                // previous checkpoint.
                log.debug("Load of all host components for " + stringLogIdentity + ": "+ ( stn - startTime ) + "ms" );
                startTime = stn;
            }

            // ---------------------------------------------------------------------------------------------------------------
			// Augmentation step 1: On/Off augmentation

            // Augmentation step 1a: Add hidden payload filters
            NetworkAugmentationUtilities.addHiddenPayloadFilters(connectionTypes, payloadFilter2s, securityProfilePayloadFilter2s, hostPayloadFilter2s, configurationHostID, session);

            // Augmentation step 1b: Apply overrides
            ConnectionTypeOverridePeer.apply(connectionTypes, connectionTypeOverrides, true, securityProfileChain);
			// Overrides are applied to the full sets, including the hidden payload filters added
			// in step 1a, and before the feature-off clearing. The chain passed in is null for a
			// host without a profile.
			PacketFilterOverridePeer.apply(packetFilters, packetFilterOverrides, true, securityProfileChain);
			PayloadFilter2OverridePeer.apply(payloadFilter2s, payloadFilter2Overrides, true, securityProfileChain);

            // Augmentation step 1c: Alter payload filters for IDS
            NetworkAugmentationUtilities.alterPayloadFiltersInIDS(payloadFilter2s, session);

			// Augmentation step 1d: <A> Convert packet filters not supporting bypass
            //                       <B> alter elements for logging
			NetworkAugmentationUtilities.convertPacketFiltersThatDontSupportBypass(agentVersion, packetFilters);
			// Returns whether out-of-allowed-policy logging applies; the factory receives this
			// value. The bypass conversion just before it is given agentVersion, which may be
			// null.
			logOutOfAllowedPolicy = NetworkAugmentationUtilities.alterElementsForLogging(configurationHostID, securityProfileID,
                    packetFilters, statefulFilters, payloadFilter2s, session );

			// Augmentation step 1e: Generate fake lists
			NetworkAugmentationUtilities.generateFakeIPLists(packetFilters, returnConfigurationComponents.getRequiredCommonObjects());
			NetworkAugmentationUtilities.generateFakeMACLists(packetFilters, macLists);

			// Determine the On/Off state of the Features with settings
			isFWFeatureOff = isNetworkControlOff(networkHost, networkSecurityProfilesInChain, session) || hostCapabilityMap.disabled(NetworkPluginConstants.FW);
			// The firewall counts as off when the effective network control state is off or the
			// capability is disabled. A host that merely lacks the capability also has its
			// firewall collections emptied, but isFWFeatureOff stays false. Example: a host whose
			// map cannot do FW but whose state is on gets no firewall rules, while
			// getAgentConfigurationComponents still receives isFWFeatureON as true.
			if (isFWFeatureOff || !hostCapabilityMap.can(NetworkPluginConstants.FW))
			{
				// Clearing rebinds the local variables to new empty sets after overrides and
				// augmentation have run; the earlier objects are simply no longer used. The
				// per-profile stateful IDs are nulled on the NetworkSecurityProfile objects
				// themselves, and these are the same instances later passed to the factory.
				hostStatefulFilterID = null;
				if (networkSecurityProfilesInChain != null)
				{
					for(NetworkSecurityProfile networkSecurityProfile: networkSecurityProfilesInChain)
					{
						networkSecurityProfile.setStatefulFilterID(null);
					}
				}

				packetFilters= new HashSet<PacketFilter>();
				statefulFilters= new HashSet<StatefulFilter>();
                securityProfilePacketFilters = new HashSet<SecurityProfilePacketFilter>();
                securityProfilePacketFilterInterfaceTypes = new HashSet<SecurityProfilePacketFilterInterfaceType>();
                securityProfileStatefulFilters = new HashSet<SecurityProfileStatefulFilter>();
                hostPacketFilters = new HashSet<HostPacketFilter>();
                hostInterfacePacketFilters = new HashSet<HostInterfacePacketFilter>();
                hostInterfaceIPPacketFilters = new HashSet<HostInterfaceIPPacketFilter>();
                hostInterfaceStatefulFilters = new HashSet<HostInterfaceStatefulFilter>();
				// Both global fallback IDs are dropped as well, so the factory gets neither a
				// system-wide nor a per-profile stateful fallback.
				spGlobalAllInterfacesStatefulFilterID = new LinkedHashSet<Integer>();
				globalAllInterfacesStatefulFilterID = null;
			}

			isDPIFeatureOff = isVulnerabilityShieldOff(networkHost, networkSecurityProfilesInChain, session) || hostCapabilityMap.disabled(NetworkPluginConstants.DPI);
			// DPI uses the same rule: it is off when the effective vulnerability shield state is
			// off or the capability is disabled. Connection types and SSL objects are cleared
			// along with payload filters, so validateConnectionTypePorts later finds nothing to
			// compare.
			if (isDPIFeatureOff || !hostCapabilityMap.can(NetworkPluginConstants.DPI))
			{
				payloadFilter2s = new HashSet<PayloadFilter2>();
				connectionTypes = new HashSet<ConnectionType>();
				securityProfilePayloadFilter2s = new HashSet<SecurityProfilePayloadFilter2>();
				securityProfilePayloadFilter2InterfaceTypes = new HashSet<SecurityProfilePayloadFilter2InterfaceType>();
				hostPayloadFilter2s = new HashSet<HostPayloadFilter2>();
				hostInterfacePayloadFilter2s =  new HashSet<HostInterfacePayloadFilter2>();
				sslHostConfigurations = new HashSet<SSLHostConfiguration>();
				sslHostConfigurationAssignments = new HashSet<SSLHostConfigurationHostInterface>();
				sslCredentials = new HashSet<SSLCredential>();
			}
			// INFO statistics
			if( log.isDebugEnabled() )
			{
				long stn = System.currentTimeMillis();
				// Covers the override application, the augmentation steps and the feature-off
				// decisions since the previous checkpoint.
				log.debug( "Off states set for "+ stringLogIdentity + ": " + ( stn - startTime)+ "ms" );
				startTime = stn;
			}

            // ---------------------------------------------------------------------------------------------------------------
			// Augmentation step 2: Unconfigured Filter Removal

			unconfiguredFilterList =
			NetworkAugmentationUtilities.removeUnconfiguredFilters(payloadFilter2s, securityProfilePayloadFilter2s, securityProfilePayloadFilter2InterfaceTypes, hostPayloadFilter2s, hostInterfacePayloadFilter2s);

            // ---------------------------------------------------------------------------------------------------------------
			// Augmentation step 3: Removal of filters due to compatibility errors

			NetworkAugmentationUtilities.removeIncompatibleElements(agentVersion, stringLogIdentity, payloadFilter2s, connectionTypes, packetFilters,
					securityProfilePayloadFilter2s, securityProfilePayloadFilter2InterfaceTypes,
					hostPayloadFilter2s, hostInterfacePayloadFilter2s, securityProfilePacketFilters,
					securityProfilePacketFilterInterfaceTypes, hostPacketFilters, hostInterfacePacketFilters,
					hostInterfaceIPPacketFilters, ruleContexts, incompatibleDueToAgentVersionList,
					incompatibleDueToManagerVersionList, session );

			// INFO: Augmentation step times
			if( log.isDebugEnabled() )
			{
				long stn = System.currentTimeMillis();
				// Covers unconfigured-filter removal and incompatibility removal.
				log.debug( "Augmentation complete for "+ stringLogIdentity + ": " + ( stn - startTime)+ "ms" );
				startTime = stn;
			}

            // ---------------------------------------------------------------------------------------------------------------

            // validation of connection type port lists so we can log compatibility issues
            validateConnectionTypePorts(connectionTypes, payloadFilter2s, returnConfigurationComponents.requiredCommonObjects.portListIDs, session);

			// ---------------------------------------------------------------------------------------------------------------
			// Setting up the Agent Configuration Components
			returnConfigurationComponents.setAgentConfigComponents(getAgentConfigurationComponents(networkHost, stateHost, networkSecurityProfilesInChain, returnConfigurationComponents.getRequiredCommonObjects(), !isFWFeatureOff, !isDPIFeatureOff, session));

			//---------------------------------------------------------------------------------------------------------------
			// Setting up the Security Profile Components
			returnConfigurationComponents.setSecurityProfileComponents(NetworkProtocolObjectFactory.getSecurityProfileComponents(networkSecurityProfilesInChain, securityProfilePacketFilters, securityProfilePacketFilterInterfaceTypes, securityProfileStatefulFilters,
					securityProfilePayloadFilter2s, securityProfilePayloadFilter2InterfaceTypes, globalAllInterfacesStatefulFilterID));

			//---------------------------------------------------------------------------------------------------------------
			// Defining the list of Network Elements in the Security Configuration
			NetworkProtocolObjectFactory.setSecurityConfigurationComponents(returnConfigurationComponents, securityProfileID, packetFilters, statefulFilters,
					payloadFilter2s, hostInterfaces, hostInterfaceIPs, interfaceTypes, hostBridges, connectionTypes, macLists, ruleContexts,
					hostPacketFilters, hostInterfacePacketFilters, hostInterfaceIPPacketFilters,
					hostInterfaceStatefulFilters, hostPayloadFilter2s, hostInterfacePayloadFilter2s,
					hostStatefulFilterID, logOutOfAllowedPolicy, sslHostConfigurations, sslHostConfigurationAssignments, sslCredentials,
					agentVersion, payloadFilter2Metadatas, payloadFilter2MetadataOverrides, connectionTypeMetadatas,
					connectionTypeMetadataOverrides, globalAllInterfacesStatefulFilterID, spGlobalAllInterfacesStatefulFilterID,
					securityProfileChain, session);

			// Returned only after the factory has filled in the agent components, the profile
			// components and the element components.
			return returnConfigurationComponents;
		} catch( ValidationException ex )
		{
			// Validation failures in database data are logged with their stack trace and reach the
			// caller as a ProtocolException that carries the cause.
			log.error( "Caught a ValidationException while building Security Configuration: ", ex );
			throw new ProtocolException( "Validation of database data failed", ex );
		}
	}


	/**
	 * For each profile in the given order, loads its packet, stateful, payload filter and
	 * connection type assignments, their interface-type restrictions, its overrides and the
	 * related metadata. Collected IDs are then resolved into full filter, connection type, MAC
	 * list and rule context objects; port list, IP list and schedule IDs go into
	 * requiredCommonObjects. Nothing is cleared first, so results add to whatever the collections
	 * already hold. The method also appends each profile's fallback stateful filter ID to
	 * spGlobalAllInterfacesStatefulFilterID.
	 */
	public static void fetchProfileComponentsForSecurityProfiles( Collection<? extends ISecurityProfile> securityProfiles,
			Collection<SecurityProfilePacketFilter> securityProfilePacketFilters, Collection
			<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes, Collection
			<SecurityProfileStatefulFilter> securityProfileStatefulFilters, Collection
			<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s, Collection
			<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes, Collection
			<SecurityProfileConnectionType> securityProfileConnectionTypes, Collection
			<SecurityProfileConnectionTypeInterfaceType> securityProfileConnectionTypeInterfaceTypes, Collection
			<InterfaceType> interfaceTypes, Collection<StatefulFilter> statefulFilters, Collection<PacketFilter> packetFilters,
			Collection<PacketFilterOverride> packetFilterOverrides, Collection
			<PayloadFilter2> payloadFilter2s, Collection<PayloadFilter2Override> payloadFilter2Overrides, Collection
			<PayloadFilter2Metadata> payloadFilter2Metadatas, Collection
			<PayloadFilter2MetadataOverride> payloadFilter2MetadataOverrides, Collection
			<ConnectionType> connectionTypes, Collection<ConnectionTypeOverride> connectionTypeOverrides, Collection
			<ConnectionTypeMetadata> connectionTypeMetadatas, Collection<ConnectionTypeMetadataOverride> connectionTypeMetadataOverrides, boolean includeDirectlyAssignedConnectionTypes,
			RequiredCommonObjects requiredCommonObjects, Collection<MACList> macLists,
			Collection<RuleContext> ruleContexts, Integer globalAllInterfacesStatefulFilterID, LinkedHashSet<Integer> spGlobalAllInterfacesStatefulFilterID, TNSession session ) throws SQLException
	{
		// These ID sets are local to this call. They feed the batch loads at the end, so each
		// referenced object is requested once however many rows point to it.
		Set<Integer> statefulFilterIds = new HashSet<Integer>();
		Set<Integer> packetFilterIds = new HashSet<Integer>();
		Set<Integer> payloadFilter2Ids = new HashSet<Integer>();
		Set<Integer> connectionTypeIds = new HashSet<Integer>();
		Set<Integer> portListIds = new HashSet<Integer>();
		Set<Integer> iPListIds = new HashSet<Integer>();
		Set<Integer> scheduleIds = new HashSet<Integer>();
		Set<Integer> ruleContextIds = new HashSet<Integer>();

		// One Criteria is reused for every query in this method. Each query clears it first, so
		// every select starts from an empty criteria.
		Criteria crit = new Criteria();
		for( ISecurityProfile securityProfile : securityProfiles )
		{
			NetworkSecurityProfile networkSecurityProfile =
					(NetworkSecurityProfile) ( (SecurityProfile) securityProfile )
					.getExtension( NetworkPluginConstants.NAMESPACE );
			Integer securityProfileID = securityProfile.getSecurityProfileID();
			// Interface types are loaded only for profiles flagged for multiple interface types,
			// and they accumulate across profiles. The synthesized stateful assignments below are
			// generated for these types.
			if( securityProfile.getMultipleInterfaceTypes() )
			{
				crit.clear();
				crit.where( "SecurityProfileID", securityProfile.getSecurityProfileID() );
				interfaceTypes.addAll( InterfaceTypePeer.doSelect( crit, session ) );
			}

			crit.clear();
			crit.setWhere( new Where( "SecurityProfileID", Where.EQUAL,
					Types.INTEGER, securityProfileID ) );
			securityProfilePacketFilters.addAll( SecurityProfilePacketFilterPeer.doSelect( crit, session ) );

			// Retrieving other sub-components, like filter or IP/Port lists, of security profile packet filters
			for( SecurityProfilePacketFilter o : securityProfilePacketFilters )
			{
				packetFilterIds.add( o.getPacketFilterID() );

				// Restriction rows are fetched only for assignments not marked as applying to all
				// interface types. The loop covers every packet filter assignment gathered so far,
				// including rows from profiles processed earlier in this call.
				if( !o.getAllInterfaceTypes() )
				{
					crit.clear();
					crit.setWhere( new Where( "SecurityProfilePacketFilterID", Where.EQUAL, Types.INTEGER, o.getSecurityProfilePacketFilterID() ) );
					securityProfilePacketFilterInterfaceTypes.addAll(SecurityProfilePacketFilterInterfaceTypePeer.doSelect(crit, session));
				}
			}

			// Chooses this profile's fallback stateful filter. It is the profile's own filter if
			// set. Otherwise, for a profile with a parent and a non-empty record, it is the first
			// recorded value; failing that, it is the system-wide value. Example: global 5 and a
			// first profile with no own filter record 5, and a later child with none also gets 5;
			// had the first profile owned filter 7, the child would get 7.
			Integer tempGlobalStatefulFilterIDForSp = 0;
			if(networkSecurityProfile.getStatefulFilterID() !=null)
			{
				tempGlobalStatefulFilterIDForSp = networkSecurityProfile.getStatefulFilterID();
			}
			else
			{
				if(networkSecurityProfile.getParentSecurityProfileID()!=null &&!spGlobalAllInterfacesStatefulFilterID.isEmpty())
				{
					tempGlobalStatefulFilterIDForSp = spGlobalAllInterfacesStatefulFilterID.iterator().next();
				}
				else
				{
					tempGlobalStatefulFilterIDForSp = globalAllInterfacesStatefulFilterID;
				}
			}

			// 0 means no fallback applies, so no stateful filter is requested for it. The next
			// line still records 0, and a recorded 0 can become the inherited value for later
			// profiles.
			if(tempGlobalStatefulFilterIDForSp != 0)
			{
				// Include the global stateful filter of this profile
				statefulFilterIds.add(tempGlobalStatefulFilterIDForSp);
			}
			spGlobalAllInterfacesStatefulFilterID.add(tempGlobalStatefulFilterIDForSp);

			// Retrieving other sub-components, like filter or IP/Port lists, of security profile stateful filters
			crit.clear();
			crit.setWhere( new Where( "SecurityProfileID", Where.EQUAL,
					Types.INTEGER, securityProfileID ) );
			securityProfileStatefulFilters.addAll( SecurityProfileStatefulFilterPeer.doSelect( crit, session ) );

			// For each known interface type without a stateful assignment, adds an unsaved
			// assignment of the fallback filter so the type still gets a stateful configuration.
			// The check looks at all rows gathered so far, including earlier profiles' rows and
			// earlier synthesized rows. Example: types {1, 2}, only type 1 assigned, fallback 5
			// gives a new row (this profile, filter 5, type 2).
			for(InterfaceType interfaceType : interfaceTypes)
			{
				boolean interfaceTypeHasStefaultFilterAssigned = false;
				for (SecurityProfileStatefulFilter spStatefulFilter : securityProfileStatefulFilters)
				{
					if(spStatefulFilter.getInterfaceTypeID().equals(interfaceType.getInterfaceTypeID()))
					{
						interfaceTypeHasStefaultFilterAssigned = true;
						break;
					}
				}
				if(!interfaceTypeHasStefaultFilterAssigned && tempGlobalStatefulFilterIDForSp != 0)
				{
					SecurityProfileStatefulFilter dummySpStatefulFilter = new SecurityProfileStatefulFilter();
					dummySpStatefulFilter.setSecurityProfileID(securityProfile.getSecurityProfileID());
					dummySpStatefulFilter.setStatefulFilterID(tempGlobalStatefulFilterIDForSp);
					dummySpStatefulFilter.setInterfaceTypeID(interfaceType.getInterfaceTypeID());

					securityProfileStatefulFilters.add(dummySpStatefulFilter);
				}
			}

			// Retrieving core stateful filters
			for( SecurityProfileStatefulFilter o : securityProfileStatefulFilters )
			{
				// Stored rows and synthesized rows both contribute IDs, so a fallback filter is
				// loaded even when only synthesized rows reference it.
				statefulFilterIds.add( o.getStatefulFilterID() );
			}

			// Retrieving other sub-components, like filter or IP/Port lists, of security profile payload filters
			crit.clear();
			crit.setWhere( new Where( "SecurityProfileID", Where.EQUAL,
					Types.INTEGER, securityProfileID ) );
			securityProfilePayloadFilter2s.addAll( SecurityProfilePayloadFilter2Peer.doSelect( crit,
					session ) );

			for( SecurityProfilePayloadFilter2 o : securityProfilePayloadFilter2s )
			{
				// As with packet filters, this walks every payload filter assignment gathered so
				// far. Interface-type restriction rows are fetched only for assignments that do
				// not cover all interface types.
				payloadFilter2Ids.add( o.getPayloadFilter2ID() );
				if( !o.getAllInterfaceTypes() )
				{
					crit.clear();
					crit.setWhere( new Where(
							SecurityProfilePayloadFilter2InterfaceType.SECURITYPROFILEPAYLOADFILTER2ID,
							Where.EQUAL, Types.INTEGER, o.getSecurityProfilePayloadFilter2ID() ) );
					securityProfilePayloadFilter2InterfaceTypes.addAll( SecurityProfilePayloadFilter2InterfaceTypePeer.doSelect(
							crit, session ) );
				}
			}

			// Retrieving Connection Type and ports, as well as overrides
			crit.clear();
			crit.setWhere( new Where( "SecurityProfileID", Where.EQUAL,
					Types.INTEGER, securityProfileID ) );
			securityProfileConnectionTypes.addAll( SecurityProfileConnectionTypePeer.doSelect( crit,
					session ) );

			for( SecurityProfileConnectionType o : securityProfileConnectionTypes )
			{
				// Connection type IDs from assignments feed the metadata query below. The
				// connection type objects themselves are loaded from these IDs only in the
				// includeDirectlyAssignedConnectionTypes branch; otherwise only connection types
				// that payload filters reference are loaded, later on.
				connectionTypeIds.add( o.getConnectionTypeID() );
				if( !o.getAllInterfaceTypes() )
				{
					crit.clear();
					crit.setWhere( new Where(
							SecurityProfileConnectionTypeInterfaceType.SECURITYPROFILECONNECTIONTYPEID,
							Where.EQUAL, Types.INTEGER, o.getSecurityProfileConnectionTypeID() ) );
					securityProfileConnectionTypeInterfaceTypes.addAll(
							SecurityProfileConnectionTypeInterfaceTypePeer.doSelect( crit, session ) );
				}
			}

			// Connection Type Override
			crit.clear();
			crit.where( "SecurityProfileID", securityProfile.getSecurityProfileID() );

			// Overrides are selected by profile ID alone. The lists, schedules and rule contexts
			// they reference are resolved after the loop.
			connectionTypeOverrides.addAll( ConnectionTypeOverridePeer.doSelect(crit, session));

            // Connection Type Metadata
            crit.clear();
            // Metadata is queried with every connection type ID collected so far in this call, so
            // each later profile repeats the IDs of earlier profiles.
            crit.where( "ConnectionTypeID", Where.IN, Types.INTEGER, connectionTypeIds.toArray());
            connectionTypeMetadatas.addAll(ConnectionTypeMetadataPeer.doSelect(crit, session));

			// Connection Type Metadata Overrides
			crit.clear();
			crit.where( "SecurityProfileID", securityProfile.getSecurityProfileID() );

			connectionTypeMetadataOverrides.addAll( ConnectionTypeMetadataOverridePeer.doSelect(crit, session));


			// Packet Filter override
			crit.clear();
			crit.where( "SecurityProfileID", securityProfile.getSecurityProfileID() );

			packetFilterOverrides.addAll( PacketFilterOverridePeer.doSelect( crit, session ) );

			// Payload filter2 overrides
			crit.clear();
			crit.where( "SecurityProfileID", securityProfile.getSecurityProfileID() );

			payloadFilter2Overrides.addAll( PayloadFilter2OverridePeer.doSelect( crit, session ) );

            // Payload filter2 metadata
            crit.clear();
            // The same cumulative query for payload filter metadata, using all payload filter IDs
            // collected so far.
            crit.where( "PayloadFilter2ID", Where.IN, Types.INTEGER, payloadFilter2Ids.toArray());
            payloadFilter2Metadatas.addAll(PayloadFilter2MetadataPeer.doSelect(crit, session));

			// Payload filter2 metadata overrides
			crit.clear();
			crit.where( "SecurityProfileID", securityProfile.getSecurityProfileID() );

			payloadFilter2MetadataOverrides.addAll( PayloadFilter2MetadataOverridePeer.doSelect(crit, session));
		}
			// Overrides (getting portlists, IPlists, Schedules and RuleContexts)
			for(ConnectionTypeOverride o : connectionTypeOverrides)
			{
				// Port type 3 is the value that validateConnectionTypePorts also reads as a port
				// list reference. Overrides of any other type add no port list ID here.
				if(o.getPortType() == 3)
				{
					if(o.getPortListID() != null)
					{
						portListIds.add( o.getPortListID() );
					}
				}
			}

			for(PacketFilterOverride packetFilterOverride : packetFilterOverrides)
			{
				// Each overridden field contributes its schedule, list or rule context ID only
				// when its override flag is set and the ID is non-null. A field that stays
				// inherited pulls in nothing.
				if(packetFilterOverride.getOverrideSchedule())
				{
					if(packetFilterOverride.getScheduleID() != null)
					{
						scheduleIds.add( packetFilterOverride.getScheduleID() );
					}
				}
				if(packetFilterOverride.getOverrideSourceIP())
				{
					if(packetFilterOverride.getSourceIPListID() != null)
					{
						iPListIds.add(packetFilterOverride.getSourceIPListID());
					}
				}
				if(packetFilterOverride.getOverrideSourcePort())
				{
					if(packetFilterOverride.getSourcePortListID() != null)
					{
						portListIds.add(packetFilterOverride.getSourcePortListID());
					}
				}
				if(packetFilterOverride.getOverrideDestinationIP())
				{
					if(packetFilterOverride.getDestinationIPListID() != null)
					{
						iPListIds.add(packetFilterOverride.getDestinationIPListID());
					}
				}
				if(packetFilterOverride.getOverrideDestinationPort())
				{
					if(packetFilterOverride.getDestinationPortListID() != null)
					{
						portListIds.add(packetFilterOverride.getDestinationPortListID());
					}
				}
				if(packetFilterOverride.getOverrideRuleContext())
				{
					if(packetFilterOverride.getRuleContextID() != null)
					{
						ruleContextIds.add(packetFilterOverride.getRuleContextID());
					}
				}

			}
			for(PayloadFilter2Override payloadFilter2Override  : payloadFilter2Overrides)
			{
				// Only the schedule and the rule context of a payload filter override can add
				// references here.
				if(payloadFilter2Override.getOverrideSchedule())
				{
					if(payloadFilter2Override.getScheduleID() != null)
					{
						scheduleIds.add(payloadFilter2Override.getScheduleID());
					}
				}
				if(payloadFilter2Override.getOverrideRuleContext())
				{
					if(payloadFilter2Override.getRuleContextID() != null)
					{
						ruleContextIds.add(payloadFilter2Override.getRuleContextID());
					}
				}
			}
			// IP lists and port lists are only recorded as IDs in the shared holder; unlike MAC
			// lists and rule contexts, they are not loaded as objects here.
			requiredCommonObjects.portListIDs.addAll( portListIds );
			requiredCommonObjects.ipListIDs.addAll( iPListIds );

			// Retrieving the stateful filters referenced by the security profiles
			addStatefulFiltersToCollection( statefulFilterIds, statefulFilters, session );

			// Retrieving other packet filters and other related
			// objects, like filter or IP/Port lists, based on the filter and connection type overrides
            if (includeDirectlyAssignedConnectionTypes)
            {
                // Runs only when includeDirectlyAssignedConnectionTypes is true. It loads objects
                // reachable solely through overrides: the overridden packet filters and connection
                // types, plus the connection types and payload filters behind metadata overrides.
                // getSecurityConfigurationComponents passes false, so this block is skipped on
                // that path.
                for(PacketFilterOverride packetFilterOverride : packetFilterOverrides)
                {
                    packetFilterIds.add(packetFilterOverride.getPacketFilterID());
                }


                // Retrieving other ConnectionTypes and other related
                // objects, like filter or IP/Port lists, based on the filter overrides
                for(ConnectionTypeOverride o : connectionTypeOverrides)
                {
                    connectionTypeIds.add(o.getConnectionTypeID());
                }

                Set<Integer> overrides = new HashSet<Integer>();
                for(ConnectionTypeMetadataOverride co : connectionTypeMetadataOverrides)
                {
                    // A metadata override stores only the metadata ID, so the metadata rows are
                    // looked up to find which connection types they belong to.
                    overrides.add(co.getConnectionTypeMetadataID());
                }
                if (overrides.size() > 0) {
                    // Looking up the objects that we are overriding and adding those connection type IDs
                    crit.clear();
                    crit.where("ConnectionTypeMetadataID", Where.IN,Types.INTEGER, overrides.toArray());
                    for (ConnectionTypeMetadata ct : ConnectionTypeMetadataPeer.doSelect(crit, session))
                    {
                        connectionTypeIds.add(ct.getConnectionTypeID());
                    }
                }


                // Full metadata for every collected connection type is loaded before the
                // connection type objects themselves.
                addConnectionTypeMetadataToCollection(connectionTypeIds, connectionTypeMetadatas, session);

                // Retrieving other connection types and metadata and other related
                // objects, like portlists, based on the filter overrides and applicable connection type overrides
                addConnectionTypesToCollection( connectionTypeIds, connectionTypes, session );

                // Retrieving other Payload Filters and Connection Types and other related
                // objects, like portlists, based on the filter overrides and applicable payload filter  + metadata overrides
                // we bring in a full set of metadata as well...
                for(PayloadFilter2Override o : payloadFilter2Overrides)
                {
                    payloadFilter2Ids.add(o.getPayloadFilter2ID());
                }

                Set<Integer> payloadOverrides = new HashSet<Integer>();
                for(PayloadFilter2MetadataOverride override : payloadFilter2MetadataOverrides)
                {
                    payloadOverrides.add(override.getPayloadFilter2MetadataID());
                }
                if (payloadOverrides.size()>0) {
                    // Looking up the objects that we are overriding and adding those payload filter IDs
                    crit.clear();
                    // The same lookup for payload filter metadata overrides: each override is
                    // mapped to its payload filter before the full metadata of those filters is
                    // loaded.
                    crit.where("PayloadFilter2MetadataID", Where.IN, Types.INTEGER, payloadOverrides.toArray());
                    for (PayloadFilter2Metadata pm : PayloadFilter2MetadataPeer.doSelect(crit, session))
                    {
                        payloadFilter2Ids.add(pm.getPayloadFilter2ID());
                    }
                }

                addPayloadFilter2MetadataToCollection(payloadFilter2Ids, payloadFilter2Metadatas, session);
            }

			// Packet filters and payload filters are loaded last, so that any IDs derived from
			// overrides in the block above are included.
			addPacketFiltersToCollection( packetFilterIds, packetFilters, session );
			addPayloadFilter2sToCollection( payloadFilter2Ids, payloadFilter2s, session );

			requiredCommonObjects.scheduleIDs.addAll( scheduleIds );
			addRuleContextsToCollection( ruleContextIds, ruleContexts, session );

			// Second-level references are resolved once the filters are in the collections: the
			// packet filters' lists, schedules and rule contexts, and the payload filters'
			// connection types, schedules and rule contexts. These helpers scan whole collections,
			// so filters that were already present are scanned again.
			fetchProfileComponentsForPacketFilters(packetFilters,requiredCommonObjects,macLists,ruleContexts,session);
			fetchProfileComponentsForPayloadFilter2s(payloadFilter2s, connectionTypes, requiredCommonObjects, connectionTypeMetadatas, ruleContexts, session);

	}

	/**
	 * Loads what is attached directly to the host: interfaces, interface IPs, bridges, filter
	 * assignments at host, interface and IP level, host-level overrides and metadata, and its
	 * enabled SSL configurations with their credentials and interface assignments. Like the
	 * profile fetch, it only adds to collections owned by the caller and resolves the collected
	 * IDs at the end. Run after the profile fetch, it merges host data into the profile data.
	 */
	public static void fetchProfileComponentsAssignedToHost( NetworkHost host,
	        Collection<HostInterface> hostInterfaces,
			Collection<HostInterfaceIP> hostInterfaceIPs,
            Collection<HostBridge> hostBridges,
	        Collection<HostPacketFilter> hostPacketFilters,
	        Collection<HostInterfacePacketFilter> hostInterfacePacketFilters,
	        Collection<HostInterfaceIPPacketFilter> hostInterfaceIPPacketFilters,
	        Collection<HostInterfaceStatefulFilter> hostInterfaceStatefulFilters,
	        Collection<HostPayloadFilter2> hostPayloadFilter2s,
	        Collection<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s,
	        Collection<StatefulFilter> statefulFilters, Collection<PacketFilter> packetFilters,
	        Collection<PacketFilterOverride> packetFilterOverrides,
	        Collection<PayloadFilter2> payloadFilter2s,
	        Collection<PayloadFilter2Override> payloadFilter2Overrides,
	        Collection<PayloadFilter2Metadata> payloadFilter2Metadatas,
	        Collection<PayloadFilter2MetadataOverride> payloadFilter2MetadataOverrides,
	        Collection<ConnectionType> connectionTypes,
	        Collection<ConnectionTypeOverride> connectionTypeOverrides,
	        Collection<ConnectionTypeMetadata> connectionTypeMetadatas,
	        Collection<ConnectionTypeMetadataOverride> connectionTypeMetadataOverrides,
	        RequiredCommonObjects requiredCommonObjects, Collection<MACList> macLists,
	        Collection<SSLHostConfiguration> sslHostConfigurations,
	        Collection<SSLHostConfigurationHostInterface> sslHostConfigurationAssignments,
	        Collection<SSLCredential> sslCredentials,
	        Collection<RuleContext> ruleContexts,
	        Integer globalAllInterfacesStatefulFilterID, LinkedHashSet<Integer> spGlobalAllInterfacesStatefulFilterID, TNSession session )
	        throws SQLException
	{
		Integer hostID = host.getHostID();
		Set<Integer> packetFilterIds = new HashSet<Integer>();
		Set<Integer> statefulFilterIds = new HashSet<Integer>();
		Set<Integer> payloadFilter2Ids = new HashSet<Integer>();
		Set<Integer> portListIds = new HashSet<Integer>();
		Set<Integer> iPListIds = new HashSet<Integer>();
		Set<Integer> scheduleIds = new HashSet<Integer>();
		Set<Integer> ruleContextIds = new HashSet<Integer>();
		Set<Integer> interfaceIds = new HashSet<Integer>();
		Set<Integer> interfaceIpIds = new HashSet<Integer>();
		Criteria crit = new Criteria();

		// Retrieving specific objects assigned to the host (e.g., stateful filters, packet filters or
		// payload filter2s) and their sub-components, like filter or IP/Port lists.

		// getting the core host components
		crit.clear();
		crit.setWhere( new Where( "HostID", hostID ) );
		// Interfaces and bridges are selected by host ID. The interface IDs then gate every
		// interface-level query, so a host with no interfaces gets no interface IPs, interface
		// filters or synthesized interface stateful rows.
		hostInterfaces.addAll( HostInterfacePeer.doSelect( crit, session ) );

        crit.clear();
        crit.setWhere( new Where( "HostID", hostID ) );
        hostBridges.addAll( HostBridgePeer.doSelect( crit, session ) );

		// getting host interface IPs
		for( HostInterface hostInterface : hostInterfaces )
		{
			interfaceIds.add( hostInterface.getHostInterfaceID() );
		}

		// The size check keeps the IN query from running with an empty ID array.
		if( interfaceIds.size() > 0 )
		{
			crit.clear();
			crit.setWhere( new Where( "HostInterfaceID", Where.IN, Types.INTEGER,
					interfaceIds.toArray() ) );
			hostInterfaceIPs.addAll( HostInterfaceIPPeer.doSelect( crit, session ) );
		}

		for( HostInterfaceIP hostInterfaceIP : hostInterfaceIPs )
		{
			interfaceIpIds.add( hostInterfaceIP.getHostInterfaceIPID() );
		}

		// Retrieving all packet filters assigned directly to the host
		crit.clear();
		crit.where( "HostID", hostID );
		hostPacketFilters.addAll( HostPacketFilterPeer.doSelect( crit, session ) );

		for( HostPacketFilter hostPacketFilter : hostPacketFilters )
		{
			packetFilterIds.add( hostPacketFilter.getPacketFilterID() );
		}

		// Getting global Stateful config
		Integer tempGlobalStatefulFilterIDForHost = 0;
		if(host.getStatefulFilterID() !=null)
		{
			tempGlobalStatefulFilterIDForHost = host.getStatefulFilterID();
		}
		else
		{
			if(host.getSecurityProfileID()!=null && !spGlobalAllInterfacesStatefulFilterID.isEmpty())
			{
				tempGlobalStatefulFilterIDForHost = spGlobalAllInterfacesStatefulFilterID.iterator().next();
			}
			else if(host.getSecurityProfileID() == null)
			{
				tempGlobalStatefulFilterIDForHost = globalAllInterfacesStatefulFilterID;
			}

		}

		// 0 means no fallback, so no stateful filter is requested for it and no interface rows are
		// synthesized below.
		if(tempGlobalStatefulFilterIDForHost != 0)
		{
			statefulFilterIds.add(tempGlobalStatefulFilterIDForHost);
		}

		// Retrieving all payload filter2s assigned directly to the host (i.e. through host payload filter2)
		crit.clear();
		crit.where( "HostID", hostID );
		hostPayloadFilter2s.addAll( HostPayloadFilter2Peer.doSelect( crit, session ) );

		for( HostPayloadFilter2 hostPayloadFilter2 : hostPayloadFilter2s )
		{
            payloadFilter2Ids.add(hostPayloadFilter2.getPayloadFilter2ID());
        }

		// If the host has interfaces, check for host interface-related objects
		// Retrieving all packet filters assigned directly to the host interfaces of the host
		if( interfaceIds.size() > 0 )
		{
			crit.clear();
			crit
					.where( "HostInterfaceID", Where.IN, Types.INTEGER,
							interfaceIds.toArray() );
			hostInterfacePacketFilters.addAll( HostInterfacePacketFilterPeer.doSelect( crit, session ) );

			for( HostInterfacePacketFilter hostInterfacePacketFilter : hostInterfacePacketFilters )
			{
				packetFilterIds.add( hostInterfacePacketFilter.getPacketFilterID() );
			}

			// Retrieving all stateful filters assigned directly to the host interfaces of the host
			crit.clear();
			crit.where( "HostInterfaceID", Where.IN, Types.INTEGER,
					interfaceIds.toArray() );
			hostInterfaceStatefulFilters.addAll( HostInterfaceStatefulFilterPeer.doSelect( crit,
					session ) );

			for(Integer interfaceID : interfaceIds)
			{
				// For every interface without a stateful assignment, adds an unsaved assignment of
				// the fallback filter. Example: interfaces {10, 11}, only 10 assigned, fallback 4
				// gives a new row (interface 11, filter 4). Interfaces are checked against every
				// row in the collection, including rows added before this call.
				boolean interfaceTypeHasStefaultFilterAssigned = false;
				for (HostInterfaceStatefulFilter hStatefulFilter : hostInterfaceStatefulFilters)
				{
					if(hStatefulFilter.getHostInterfaceID().equals(interfaceID))
					{
						interfaceTypeHasStefaultFilterAssigned = true;
						break;
					}
				}

				if(!interfaceTypeHasStefaultFilterAssigned && tempGlobalStatefulFilterIDForHost != 0)
				{
					HostInterfaceStatefulFilter dummyHostStatefulFilter = new HostInterfaceStatefulFilter();
					dummyHostStatefulFilter.setHostInterfaceID(interfaceID);
					dummyHostStatefulFilter.setStatefulFilterID(tempGlobalStatefulFilterIDForHost);

					hostInterfaceStatefulFilters.add(dummyHostStatefulFilter);
				}
			}

			for( HostInterfaceStatefulFilter hostInterfaceStatefulFilter : hostInterfaceStatefulFilters )
			{
				// Stored and synthesized rows both contribute IDs to the stateful filter load.
				statefulFilterIds.add( hostInterfaceStatefulFilter.getStatefulFilterID() );
			}

			crit.clear();
			crit.where( "HostInterfaceID", Where.IN, Types.INTEGER,
					interfaceIds.toArray() );
			hostInterfacePayloadFilter2s
					.addAll( HostInterfacePayloadFilter2Peer.doSelect( crit, session ) );

			for( HostInterfacePayloadFilter2 hostInterfacePayloadFilter2 : hostInterfacePayloadFilter2s )
			{
				payloadFilter2Ids.add( hostInterfacePayloadFilter2.getPayloadFilter2ID() );
			}
		}

		// Getting all packet filters assigned to the IP interfaces associated with the host
		if( interfaceIpIds.size() > 0 )
		{
			// IP-level packet filter assignments are reached only through the interface IPs
			// selected above.
			crit.clear();
			crit.where( "HostInterfaceIPID", Where.IN, Types.INTEGER,
					interfaceIpIds.toArray() );
			hostInterfaceIPPacketFilters.addAll( HostInterfaceIPPacketFilterPeer.doSelect( crit,
					session ) );

			for( HostInterfaceIPPacketFilter hostIPPacketFilter : hostInterfaceIPPacketFilters )
			{
				packetFilterIds.add( hostIPPacketFilter.getPacketFilterID() );
			}
		}

		// Get connection type overrides assigned to this host
		crit.clear();
		crit.where( "HostID", hostID );
		// Host-level connection type overrides join the collection the profile fetch already
		// filled. The port-list scan that follows therefore runs over profile overrides and host
		// overrides alike.
		connectionTypeOverrides.addAll( ConnectionTypeOverridePeer.doSelect( crit, session ) );
		for( ConnectionTypeOverride connectionTypeOverride : connectionTypeOverrides )
		{
			if(connectionTypeOverride.getPortType() == 3)
			{
				if(connectionTypeOverride.getPortListID() != null)
				{
					portListIds.add(connectionTypeOverride.getPortListID());
				}
			}
		}

		// Get connection type Metadata overrides assigned to this host
		crit.clear();
		crit.where( "HostID", hostID );
		connectionTypeMetadataOverrides.addAll( ConnectionTypeMetadataOverridePeer.doSelect(crit, session));

		// Get packet filter overrides assigned to this host
		crit.clear();
		crit.where( "HostID", hostID );
		packetFilterOverrides.addAll( PacketFilterOverridePeer.doSelect( crit, session ) );

		// Scans the whole override collection, including the profile overrides from the profile
		// fetch. Their IDs are added again, but requiredCommonObjects.portListIDs is a Set, as its
		// use in validateConnectionTypePorts shows, so repeats collapse.
		for( PacketFilterOverride packetFilterOverride : packetFilterOverrides )
		{
			if(packetFilterOverride.getOverrideSchedule())
			{
				if(packetFilterOverride.getScheduleID() != null)
				{
					scheduleIds.add( packetFilterOverride.getScheduleID() );
				}
			}
			if(packetFilterOverride.getOverrideSourceIP())
			{
				if(packetFilterOverride.getSourceIPListID() != null)
				{
					iPListIds.add(packetFilterOverride.getSourceIPListID());
				}
			}
			if(packetFilterOverride.getOverrideSourcePort())
			{
				if(packetFilterOverride.getSourcePortListID() != null)
				{
					portListIds.add(packetFilterOverride.getSourcePortListID());
				}
			}
			if(packetFilterOverride.getOverrideDestinationIP())
			{
				if(packetFilterOverride.getDestinationIPListID() != null)
				{
					iPListIds.add(packetFilterOverride.getDestinationIPListID());
				}
			}
			if(packetFilterOverride.getOverrideDestinationPort())
			{
				if(packetFilterOverride.getDestinationPortListID() != null)
				{
					portListIds.add(packetFilterOverride.getDestinationPortListID());
				}
			}
			if(packetFilterOverride.getOverrideRuleContext())
			{
				if(packetFilterOverride.getRuleContextID() != null)
				{
					ruleContextIds.add(packetFilterOverride.getRuleContextID());
				}
			}
		}

		crit.clear();
		crit.where( "HostID", hostID );
		payloadFilter2Overrides.addAll( PayloadFilter2OverridePeer.doSelect( crit, session ) );
		crit.clear();
		// Metadata is fetched for payload filters assigned at host and interface level. Filters
		// named only in host-level payload filter overrides are not added to this ID set.
		crit.where( "PayloadFilter2ID", Where.IN, Types.INTEGER, payloadFilter2Ids.toArray());
		payloadFilter2Metadatas.addAll(PayloadFilter2MetadataPeer.doSelect(crit, session));
		crit.clear();
		crit.where( "HostID", hostID );
		payloadFilter2MetadataOverrides.addAll( PayloadFilter2MetadataOverridePeer.doSelect(crit, session));

		for( PayloadFilter2Override payloadFilter2Override : payloadFilter2Overrides )
		{
			if(payloadFilter2Override.getOverrideSchedule())
			{
				if(payloadFilter2Override.getScheduleID() != null)
				{
					scheduleIds.add(payloadFilter2Override.getScheduleID());
				}
			}
			if(payloadFilter2Override.getOverrideRuleContext())
			{
				if(payloadFilter2Override.getRuleContextID() != null)
				{
					ruleContextIds.add(payloadFilter2Override.getRuleContextID());
				}
			}
		}

		//get ssl host configurations and assignments
		crit.clear();
		// Selects only this host's enabled SSL configurations, joined with their credential so
		// that getAutoJoinedSSLCredential returns it below.
		Where whereHostID = new Where( "HostID", hostID );
		Where whereEnabled = new Where( "Enabled", true );
		Where whereHostIDAndEnabled = new Where( whereHostID, Where.AND, whereEnabled );
		crit.setWhere( whereHostIDAndEnabled );
		crit.join( SSLCredential.class );
		sslHostConfigurations.addAll( SSLHostConfigurationPeer.doSelect( crit, session ) );

		crit.clear();
		// The assignment query reuses the same host-and-enabled condition as a subselect, so
		// interface assignments that belong to disabled configurations are left out.
		Select hostConfigIDSubSelect = Select.SelectHelper.create("sslhostconfigurations", "SSLHostConfigurationID", whereHostIDAndEnabled);
		crit.where( "SSLHostConfigurationID", Where.IN, hostConfigIDSubSelect );
		sslHostConfigurationAssignments.addAll( SSLHostConfigurationHostInterfacePeer.doSelect( crit, session ) );

		for(SSLHostConfiguration sslHostConfiguration : sslHostConfigurations)
		{
			// Each configuration contributes its credential and, when set, its port list ID, which
			// the next block records with the other port lists.
			sslCredentials.add(sslHostConfiguration.getAutoJoinedSSLCredential());
			if(sslHostConfiguration.getPortListID() != null)
			{
				portListIds.add(sslHostConfiguration.getPortListID());
			}
		}
		requiredCommonObjects.portListIDs.addAll( portListIds );
		requiredCommonObjects.ipListIDs.addAll( iPListIds );

		// Retrieving the stateful, packet and payload filters referenced by the host
		addStatefulFiltersToCollection( statefulFilterIds, statefulFilters, session );
		addPacketFiltersToCollection( packetFilterIds, packetFilters, session );
		addPayloadFilter2sToCollection( payloadFilter2Ids, payloadFilter2s, session );

		requiredCommonObjects.scheduleIDs.addAll( scheduleIds );
		addRuleContextsToCollection( ruleContextIds, ruleContexts, session );

		// The same second-level resolution as in the profile fetch, run over the merged
		// collections.
		fetchProfileComponentsForPacketFilters(packetFilters,requiredCommonObjects,macLists,ruleContexts,session);
		fetchProfileComponentsForPayloadFilter2s(payloadFilter2s, connectionTypes, requiredCommonObjects, connectionTypeMetadatas, ruleContexts, session);

	}


	/**
	 * Reads host settings, resolved together with the host's security profile, and system
	 * settings. From them it builds the packet filter settings, payload filter settings, traffic
	 * analysis configuration, exclusive interface configuration and log-ignore list that make up
	 * the agent configuration. Any IP list IDs it references are added to requiredCommonObjects.
	 * As a side effect it may set globalDetectModeVersionIncompatibility.
	 */
	public AgentConfigurationSet getAgentConfigurationComponents(NetworkHost networkHost, IHost stateHost, List<NetworkSecurityProfile> networkSecurityProfilesInChain, RequiredCommonObjects requiredCommonObjects, boolean isFWFeatureON, boolean isDPIFeatureON, TNSession session) throws SQLException
	{
		// Settings are read for the configuration host, while agent version checks below use
		// stateHost.
		Integer configurationHostID = networkHost.getHostID();
		Set<Integer> ipListIds = new HashSet<Integer>();

		Integer securityProfileID = networkHost.getSecurityProfileID();

		// Get the network driver mode setting
		int networkDriverMode = Settings.loadHostSettingWithSecurityProfile( NetworkSettingEditable.networkDriverMode,
				configurationHostID, securityProfileID, session ).getValueAsInt();

		// get the other enums that drive the Packet Filtering Settings
		Setting antiEvasionPosture = Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.antiEvasionSecurityPosture, configurationHostID, securityProfileID, session );
		// Setting values are compared as strings. Value "3" sets isAntiEvasionCustom and value "4"
		// sets isFailureHandlingCustom, and both flags go into the PacketFilterSetting constructor
		// below.
		boolean isAntiEvasionCustom = antiEvasionPosture.getValueAsString().equals("3");

		Setting failureHandlingMode = Settings.loadHostSettingWithSecurityProfile(FirewallSettingHidden.failureHandlingMode, configurationHostID, securityProfileID, session);
		boolean isFailureHandlingCustom = failureHandlingMode.getValueAsString().equals( "4" );

		// get the packet filtering settings
		PacketFilterSetting packetSettings = new PacketFilterSetting( isAntiEvasionCustom, isFailureHandlingCustom );

		// The free-form system setting is applied as extra attributes only when non-empty, and
		// this happens before populateFromSettings reads the individual settings.
		String settingString = Settings.loadSystemSetting( FirewallSettingHidden.freeFormDriverSettings, session).getValueAsString();
		if (( settingString != null) && (!settingString.isEmpty()))
		{
			packetSettings.setExtraAttributes(settingString);
		}

        // Populate specific settings
		packetSettings.populateFromSettings(configurationHostID, securityProfileID, session);

		// whether the firewall is enabled.
		packetSettings.setFirewallEnabled( networkHost.getNetworkControlState() == 0 );

		// The second IPv6 blocking setting is read only for agents at or above the supporting
		// version. For older agents, setBlockIPV6 is never called here.
		if(stateHost.agentVersionAtLeast(NetworkPluginConstants.agentVersionSupportingSecondBlockIPv6Setting))
		{
			Setting s = Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.blockIPv6for9plus,configurationHostID, securityProfileID, session);
			packetSettings.setBlockIPV6( s.getValueAsBoolean() );
		}
		// get the payload filter settings

		PayloadFilterSetting payloadSettings = new PayloadFilterSetting();

		payloadSettings.populateFromSettings(configurationHostID, securityProfileID, session);


		// whether DPI is enabled
		packetSettings.setDeepPackectInspectionEnabled( networkHost.getVulnerabilityShieldState() == 0 || networkHost.getVulnerabilityShieldState() == 1 );

		// UI to Agent Security Posture Mappings
		Setting s = Settings.loadHostSettingWithSecurityProfile( FirewallSettingHidden.securityPostureOverride, configurationHostID, securityProfileID, session );
		String securityPostureOverride = s.getValueAsString();
		// Posture override "1" becomes agent value "100" and "2" becomes "101". Any other value
		// leaves the posture as populateFromSettings left it.
		if( securityPostureOverride.equalsIgnoreCase("1") )
		{
			packetSettings.setSecurityPosture( "100" );
		}
		else if( securityPostureOverride.equalsIgnoreCase("2") )
		{
			packetSettings.setSecurityPosture( "101" );
		}

		// get what to do on a system failure
		int checkFailOpenSystemFailure = Settings.loadHostSettingWithSecurityProfile( NetworkSettingEditable.checkFailOpenSystemFailure, configurationHostID, securityProfileID, session ).getValueAsInt();
		// Both fail-open values are passed through as plain integers, without checking them here.
		packetSettings.setCheckFailOpenSystemFailure(checkFailOpenSystemFailure);

		// get what to do on a sanity check failure
		int checkFailOpenSanityFailure = Settings.loadHostSettingWithSecurityProfile( NetworkSettingEditable.checkFailOpenSanityFailure, configurationHostID, securityProfileID, session ).getValueAsInt();
		packetSettings.setCheckFailOpenSanityFailure( checkFailOpenSanityFailure );

		TrafficAnalysisConfiguration tac = new TrafficAnalysisConfiguration();

		// The traffic analysis settings are read only when the feature is enabled; otherwise tac
		// stays empty.
		if( Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.trafficAnalysisEnabled, configurationHostID, securityProfileID, session ).getValueAsBoolean() )
		{
			String hostsToAnalyze = Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.trafficAnalysisAnalyze, configurationHostID, securityProfileID, session ).getValueAsString();
			String hostsToWhitelis = Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.trafficAnalysisIgnore, configurationHostID, securityProfileID, session ).getValueAsString();
			// The value is the prefix "IPLISTID:" (9 characters) followed by a list ID. Example:
			// "IPLISTID:42" sets 42 and adds it to ipListIds. "ALL", a bare "IPLISTID:" and any
			// other value set 0. A non-numeric suffix makes Integer.parseInt throw
			// NumberFormatException out of this method.
			if (hostsToAnalyze.startsWith("IPLISTID:") && hostsToAnalyze.length() > 9)
			{
				tac.setDestIpsId(Integer.parseInt( hostsToAnalyze.substring( 9 ) ));
				ipListIds.add(tac.getDestIpsId());
			}
			else if (hostsToAnalyze.equals( "ALL" ))
			{
				tac.setDestIpsId( 0 );
			}
			else
			{
				tac.setDestIpsId( 0 );
			}
			// The ignore list uses the same format; "NONE" and every other value map to 0.
			if (hostsToWhitelis.startsWith("IPLISTID:") && hostsToWhitelis.length() > 9)
			{
				tac.setWhitelistIpsId( Integer.parseInt( hostsToWhitelis.substring( 9 ) ) );
				ipListIds.add(tac.getWhitelistIpsId());
			}
			else if (hostsToWhitelis.equals( "NONE" ))
			{
				tac.setWhitelistIpsId( 0 );
			}
			else
			{
				tac.setWhitelistIpsId( 0 );
			}

			// Creates one probe per enabled attack index below ATTACK_LIMIT, with the index as
			// probe ID. The block setting is multiplied by 60 for the seconds field; for example,
			// 10 becomes 600.
			for( int i = 0; i < FirewallSettingEditable.ATTACK_LIMIT; i++ )
			{
				if( Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.attackEnabled[i], configurationHostID, securityProfileID, session ).getValueAsBoolean() )
				{

					ProbeConfiguration probe = new ProbeConfiguration();
					probe.setProbeId(i);
					probe.setBlockAttackerSeconds(Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.attackBlock[i], configurationHostID, securityProfileID, session ).getValueAsInt() * 60);

					probe.setNotifyImmediately((Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.attackNotify[i], configurationHostID, securityProfileID, session ).getValueAsBoolean()));
					tac.addProbeConfiguration( probe );
				}
			}
		}

		ExInterfaceConfig exInterfaceConfig = new ExInterfaceConfig();

		// The context test settings are system-wide, so every host gets the same values.
		exInterfaceConfig.setTestUrl(Settings.loadSystemSetting( NetworkSettingEditable.contextsTestURI, session ).getValueAsString());
		exInterfaceConfig.setResponseRegex(Settings.loadSystemSetting( NetworkSettingEditable.contextsExpectedContentRegex, session ).getValueAsString() );
		exInterfaceConfig.setTestUrlIntranet(Settings.loadSystemSetting( NetworkSettingEditable.contextsTestURIIntranet, session ).getValueAsString() );
		exInterfaceConfig.setResponseRegexIntranet(Settings.loadSystemSetting( NetworkSettingEditable.contextsExpectedContentRegexIntranet, session ).getValueAsString() );
		exInterfaceConfig.setTestPeriod( Settings.loadSystemSetting( NetworkSettingEditable.contextsTestInterval, session ).getValueAsInt() );

//set the exclusive interfaces last
		if( Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.enableExclusiveInterfaces, configurationHostID, securityProfileID, session ).getValueAsBoolean() )
		{
			// Read only when exclusive interfaces are enabled; otherwise exInterfaceConfig holds
			// no interface sets.
			String exclusiveInterfacePatterns = Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.exclusiveInterfacePatterns, configurationHostID, securityProfileID, session ).getValueAsString();
			boolean singleExclusiveInterfaceEnabled = Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.singleExclusiveInterfaceEnabled, configurationHostID, securityProfileID, session ).getValueAsBoolean();

			if( exclusiveInterfacePatterns.length() > 0 )
			{

				// String.split treats the delimiter setting as a regular expression. Example:
				// "eth*;wlan*" with ";" gives two sets that share the single-interface flag. A
				// string made only of delimiters splits into zero elements, which the length check
				// handles.
				String patternArray[] = exclusiveInterfacePatterns.split( Settings.loadSystemSetting( FirewallSettingHidden.exclusiveInterfacePatternDelimiter, session ).getValueAsString() );
				if( patternArray.length > 0 )
				{
					for( String pattern : patternArray )
					{
						ExPhysInterfaceSet interfaceSet = new ExPhysInterfaceSet();
						interfaceSet.setPattern(pattern);
						interfaceSet.setOneOnly(singleExclusiveInterfaceEnabled);
						exInterfaceConfig.addExPhysInterfaceSet(interfaceSet);
					}
				}
			}
		}


		int networkDriverLogIgnoreId                                      = 0;
		// Uses the same "IPLISTID:" format as the traffic analysis lists; any other value gives 0,
		// meaning no ignore list.
		String networkDriverLogIgnore       = Settings.loadHostSettingWithSecurityProfile( FirewallSettingEditable.packetlogIgnore, configurationHostID, securityProfileID, session ).getValueAsString();

		if (networkDriverLogIgnore.startsWith("IPLISTID:") && networkDriverLogIgnore.length() > 9)
		{
			networkDriverLogIgnoreId = Integer.parseInt( networkDriverLogIgnore.substring( 9 ) );
			ipListIds.add(networkDriverLogIgnoreId);
		}
		else
		{
			networkDriverLogIgnoreId = 0;
		}

		// Collected IP list IDs are added to the shared holder so those lists are sent along with
		// the configuration.
		if( ipListIds.size() > 0 )
		{
			requiredCommonObjects.ipListIDs.addAll(ipListIds);
		}
		boolean networkDriverGlobalDetectOnlyMode = false; //Normal Mode
		// Mode 1 asks for global detect-only mode. An agent older than the supporting version
		// stays in normal mode, and the incompatibility flag is set for spoolActiveErrors instead.
		if(1 == networkDriverMode)
		{
			if(!stateHost.agentVersionAtLeast( NetworkPluginConstants.agentVersionSupportingGlobalDetectMode ))
			{
				globalDetectModeVersionIncompatibility = true;
			}//If the agent supports the global detect only mode then use global detect mode
			else
			{
				networkDriverGlobalDetectOnlyMode = true;
			}

		}

		// Whether DPI runs passively is decided here from the effective shield state and the
		// driver mode read above.
		return NetworkProtocolObjectFactory.getAgentConfig(networkHost, isVulnerabilityShieldPassive(networkHost, networkSecurityProfilesInChain, networkDriverMode, session), packetSettings, payloadSettings, tac, networkDriverLogIgnoreId, exInterfaceConfig, networkDriverGlobalDetectOnlyMode, isFWFeatureON, isDPIFeatureON, session);
	}


	/**
	 * Resolves what the payload filters reference. Connection types, their metadata and rule
	 * contexts are loaded, and schedules are recorded as IDs; null references are skipped. It then
	 * records the port lists of every connection type in the collection.
	 */
	public static void fetchProfileComponentsForPayloadFilter2s(Collection<PayloadFilter2> payloadFilter2s, Collection<ConnectionType> connectionTypes,
	        RequiredCommonObjects requiredCommonObjects, Collection<ConnectionTypeMetadata> connectionTypeMetadatas,
	        Collection<RuleContext> ruleContexts, TNSession session)
	        throws SQLException {
		Set< Integer > connectionTypeIds = new HashSet<Integer>();
		Set<Integer> scheduleIds = new HashSet<Integer>();
		Set<Integer> ruleContextIds = new HashSet<Integer>();
		for (  PayloadFilter2 payloadFilter2 : payloadFilter2s )
		{
			if( payloadFilter2.getConnectionTypeID() != null )
			{
				connectionTypeIds.add( payloadFilter2.getConnectionTypeID() );
			}
			if( payloadFilter2.getScheduleID() != null )
			{
				scheduleIds.add( payloadFilter2.getScheduleID() );
			}
            if( payloadFilter2.getRuleContextID() != null )
            {
                ruleContextIds.add( payloadFilter2.getRuleContextID() );
            }
		}

		addConnectionTypesToCollection( connectionTypeIds, connectionTypes, session );
		requiredCommonObjects.scheduleIDs.addAll( scheduleIds );

		addConnectionTypeMetadataToCollection(connectionTypeIds, connectionTypeMetadatas, session);
		addRuleContextsToCollection(ruleContextIds, ruleContexts, session);
		// Scans the whole connection type collection, so connection types loaded before this call
		// also contribute their port lists.
		fetchProfileComponentsForConnectionTypes(connectionTypes,requiredCommonObjects);
	}

	/**
	 * Records only explicit port list IDs; a connection type without one adds nothing.
	 */
	public static void fetchProfileComponentsForConnectionTypes(Collection<ConnectionType> connectionTypes, RequiredCommonObjects requiredCommonObjects) {
		Set< Integer > portListIds = new HashSet<Integer>();
		for ( ConnectionType connectionType : connectionTypes )
		{
			if( connectionType.getPortListID() != null )
			{
				portListIds.add( connectionType.getPortListID() );
			}
		}
		requiredCommonObjects.portListIDs.addAll( portListIds );
	}

	/**
	 * For each packet filter, collects the IP, port and MAC references of type 3, the only type
	 * for which a list ID is read here, provided the ID is non-null, along with the schedule and
	 * rule context IDs. MAC lists and rule contexts are loaded as objects; IP lists, port lists
	 * and schedules are only recorded as IDs.
	 */
	public static void fetchProfileComponentsForPacketFilters(Collection<PacketFilter> packetFilters, RequiredCommonObjects requiredCommonObjects,
			Collection<MACList> macLists, Collection<RuleContext> ruleContexts, TNSession session) throws SQLException {
		Set<Integer> ipListIds = new HashSet<Integer>();
		Set<Integer> portListIds = new HashSet<Integer>();
		Set<Integer> macListIds = new HashSet<Integer>();
		Set<Integer> scheduleIds = new HashSet<Integer>();
		Set<Integer> ruleContextIds = new HashSet<Integer>();
		for ( PacketFilter packetFilter : packetFilters )
		{
			if( packetFilter.getDestinationIPType() == 3 )
			{
				if( packetFilter.getDestinationIPListID() != null )
				{
					ipListIds.add( packetFilter.getDestinationIPListID() );
				}
			}
			if( packetFilter.getSourceIPType() == 3 )
			{
				if( packetFilter.getSourceIPListID() != null )
				{
					ipListIds.add( packetFilter.getSourceIPListID() );
				}
			}
			if( packetFilter.getDestinationPortType() == 3 )
			{
				if( packetFilter.getDestinationPortListID() != null )
				{
					portListIds.add( packetFilter.getDestinationPortListID() );
				}
			}
			if( packetFilter.getSourcePortType() == 3 )
			{
				if( packetFilter.getSourcePortListID() != null )
				{
					portListIds.add( packetFilter.getSourcePortListID() );
				}
			}
			if( packetFilter.getDestinationMACType() == 3 )
			{
				if( packetFilter.getDestinationMACListID() != null )
				{
					macListIds.add(packetFilter.getDestinationMACListID());
				}
			}
			if( packetFilter.getSourceMACType() == 3 )
			{
				if( packetFilter.getSourceMACListID() != null )
				{
					macListIds.add(packetFilter.getSourceMACListID());
				}
			}
			if( packetFilter.getScheduleID() != null )
			{
				scheduleIds.add( packetFilter.getScheduleID() );
			}
			if( packetFilter.getRuleContextID() != null )
			{
				ruleContextIds.add( packetFilter.getRuleContextID() );
			}
		}

		requiredCommonObjects.ipListIDs.addAll( ipListIds );
		requiredCommonObjects.portListIDs.addAll( portListIds );
		addMACListsToCollection(macListIds, macLists, session);
		requiredCommonObjects.scheduleIDs.addAll( scheduleIds );

		addRuleContextsToCollection( ruleContextIds, ruleContexts, session );
	}

	/**
	 * Returns at once when no IDs are given. IDs of MAC lists already in the collection are
	 * removed from a working copy; if any remain, every requested ID is loaded, not only the
	 * missing ones. Example: requested {1, 2} with 1 already held leaves 2 missing, so both 1 and
	 * 2 are loaded and added.
	 */
	public static void addMACListsToCollection(Set<Integer> macListIds, Collection<MACList> macLists, TNSession session) throws SQLException
	{
		if (macListIds.isEmpty())
		{
			return;
		}
		Set<Integer> ids = new HashSet<Integer>(macListIds);
		for (MACList o : macLists)
		{
			ids.remove(o.getMACListID());
		}
		if (ids.size() > 0)
		{
			// load the full objects into the collection
			macLists.addAll(PersistentObjectCache.getObjects( MACList.class, macListIds, session ));
		}
	}

	/**
	 * Same pattern for rule contexts: when any requested ID is not yet in the collection, the
	 * whole requested set is loaded through the object cache.
	 */
	public static void addRuleContextsToCollection( Set<Integer> ruleContextIds, Collection<RuleContext> ruleContexts, TNSession session ) throws SQLException
	{
		if( ruleContextIds.isEmpty() )
		{
			return;
		}
		Set<Integer> ids = new HashSet<Integer>( ruleContextIds );
		for( RuleContext o : ruleContexts )
		{
			ids.remove( o.getRuleContextID() );
		}
		if( ids.size() > 0 )
		{
			// load the full objects into the collection
			ruleContexts.addAll( PersistentObjectCache.getObjects( RuleContext.class, ruleContextIds, session ) );
		}
	}

	/**
	 * Same pattern for connection types. An empty ID set, as when no payload filter references a
	 * connection type, makes no call at all.
	 */
	public static void addConnectionTypesToCollection(Set<Integer> connectionTypeIds, Collection<ConnectionType> connectionTypes, TNSession session) throws SQLException
	{
		if( connectionTypeIds.isEmpty() )
		{
			return;
		}
		Set< Integer > ids = new HashSet<Integer>( connectionTypeIds );
		for( ConnectionType o : connectionTypes )
		{
			ids.remove( o.getConnectionTypeID() );
		}
		if( ids.size() > 0 )
		{
			connectionTypes.addAll( PersistentObjectCache.getObjects( ConnectionType.class, connectionTypeIds, session ) );
		}
	}

	/**
	 * Same pattern for packet filters, matched by packet filter ID.
	 */
	public static void addPacketFiltersToCollection( Set<Integer> packetFilterIds, Collection<PacketFilter> packetFilters, TNSession session) throws SQLException
	{
		if( packetFilterIds.isEmpty() )
		{
			return;
		}
		Set<Integer> ids = new HashSet<Integer>( packetFilterIds );
		for( PacketFilter o : packetFilters )
		{
			ids.remove( o.getPacketFilterID() );
		}
		if( ids.size() > 0 )
		{
			packetFilters.addAll( PersistentObjectCache.getObjects( PacketFilter.class, packetFilterIds, session ) );
		}
	}

	/**
	 * Same pattern for stateful filters, including fallback filters that only synthesized
	 * assignments reference.
	 */
	public static void addStatefulFiltersToCollection(Set<Integer> statefulFilterIds, Collection<StatefulFilter> statefulFilters, TNSession session) throws SQLException
	{
		if( statefulFilterIds.isEmpty() )
		{
			return;
		}
		Set<Integer> ids = new HashSet<Integer>( statefulFilterIds );
		for( StatefulFilter o : statefulFilters )
		{
			ids.remove( o.getStatefulFilterID() );
		}
		if( ids.size() > 0 )
		{
			statefulFilters.addAll( PersistentObjectCache.getObjects( StatefulFilter.class, statefulFilterIds, session ) );
		}
	}

	/**
	 * Same pattern for payload filters, matched by payload filter ID.
	 */
	public static void addPayloadFilter2sToCollection(Set<Integer> payloadFilterIds, Collection<PayloadFilter2> payloadFilters, TNSession session) throws SQLException
	{
		if( payloadFilterIds.isEmpty() )
		{
			return;
		}
		Set<Integer> ids = new HashSet<Integer>( payloadFilterIds );
		for( PayloadFilter2 o : payloadFilters )
		{
			ids.remove( o.getPayloadFilter2ID() );
		}
		if( ids.size() > 0 )
		{
			payloadFilters.addAll( PersistentObjectCache.getObjects( PayloadFilter2.class, payloadFilterIds, session ) );
		}
	}

	/**
	 * Metadata is matched by connection type ID. If any requested connection type has no metadata
	 * in the collection, metadata for all requested IDs is selected. A connection type with no
	 * metadata rows at all keeps causing this query on every call.
	 */
	public static void addConnectionTypeMetadataToCollection(Set<Integer> connectionTypeIds, Collection<ConnectionTypeMetadata> connectionTypeMetadatas, TNSession session) throws SQLException
	{
		if( connectionTypeIds.isEmpty() )
		{
			return;
		}
		Set<Integer> ids = new HashSet<Integer>( connectionTypeIds );
		for( ConnectionTypeMetadata o : connectionTypeMetadatas )
		{
			ids.remove( o.getConnectionTypeID() );
		}
		if( ids.size() > 0 )
		{
			Criteria crit = new Criteria();
			crit.where( "ConnectionTypeID", Where.IN, Types.INTEGER, connectionTypeIds.toArray() );

			// load the full objects into the collection
			connectionTypeMetadatas.addAll( ConnectionTypeMetadataPeer.doSelect( crit, session ) );
		}
	}

	/**
	 * Unlike the connection type version, this queries only the missing payload filter IDs.
	 * Example: {3, 4} with metadata for 3 already present queries for 4 only.
	 */
	public static void addPayloadFilter2MetadataToCollection(Set<Integer> payloadFilter2Ids, Collection<PayloadFilter2Metadata> payloadFilter2Metadatas, TNSession session) throws SQLException
	{
		if( payloadFilter2Ids.isEmpty() )
		{
			return;
		}
		Set<Integer> ids = new HashSet<Integer>( payloadFilter2Ids );
		for( PayloadFilter2Metadata o : payloadFilter2Metadatas )
		{
			ids.remove( o.getPayloadFilter2ID() );
		}
		if( ids.size() > 0 )
		{
			Criteria crit = new Criteria();
			crit.where( "PayloadFilter2ID", Where.IN, Types.INTEGER, ids.toArray() );
			
			// load the full objects into the collection
			payloadFilter2Metadatas.addAll( PayloadFilter2MetadataPeer.doSelect( crit, session ) );
		}
	}

	/**
	 * The effective state combines the host's own state with its profile chain, so a profile can
	 * switch the firewall off for a host that sets nothing itself.
	 */
	private static boolean isNetworkControlOff(NetworkHost host, List<NetworkSecurityProfile> securityProfilesInChain, TNSession session) throws SQLException
	{
		// Merging to get the appropriate result for Firewall state (2 = off)
		return host.getEffectiveNetworkControlState(securityProfilesInChain, session) == 2;
	}

	/**
	 * Uses the same merged-state approach as isNetworkControlOff, applied to the DPI state.
	 */
	private static boolean isVulnerabilityShieldOff(NetworkHost host, List<NetworkSecurityProfile> securityProfileChain, TNSession session) throws SQLException
	{
		// Merging to get the appropriate result for DPI state (2 = off)
		return host.getEffectiveVulnerabilityShieldState(securityProfileChain, session) == 2;
	}

	/**
	 * Example: shield state 1 with driver mode 0 is passive; state 1 with mode 1 is not, and state
	 * 0 is never passive.
	 */
	private static boolean isVulnerabilityShieldPassive(NetworkHost host, List<NetworkSecurityProfile> securityProfileChain, int networkDriverMode, TNSession session) throws SQLException
	{
		// Passive DPI (1) only applies when the network driver mode is normal (0)
		return host.getEffectiveVulnerabilityShieldState(securityProfileChain, session) == 1 && networkDriverMode == 0;
	}

	/**
	 * Holds the list from the latest build; it is empty until one has run.
	 */
	public List<PayloadFilter2> getUnconfiguredFilterList()
	{
		return unconfiguredFilterList;
	}

    /**
     * Reports the flag as last left by getAgentConfigurationComponents.
     */
    public boolean isGlobalDetectModeVersionIncompatibility()
    {
        return globalDetectModeVersionIncompatibility;
    }

    public boolean isGlobalDetectModeConfigurationIncompatibility()
    {
        return globalDetectModeConfigurationIncompatibility;
    }

    /**
     * For each payload filter that requires other filters, checks whether the ports of each
     * required filter's connection type lie within the ports of the requiring filter's connection
     * type, and records a localized message for every mismatch. The message list is always cleared
     * first, but the scan runs only when there are at least two connection types. Port lists come
     * from the IDs gathered in requiredCommonObjects.
     */
    private void validateConnectionTypePorts(Set<ConnectionType> connectionTypes, Set<PayloadFilter2> payloadFilter2s, Set<Integer> portListIDs, TNSession session) throws SQLException
    {
        // get portLists
        List<PortList> portLists = PersistentObjectCache.getObjects( PortList.class, portListIDs, session );

        // get list to store return values
        incompatibleConnectionTypeList.clear();
        ResourceManager rm = ResourceManager.getInstance( session.getDefaultLocale(), NetworkPluginConstants.NAMESPACE );

        if (connectionTypes != null && connectionTypes.size() >= 2)
        {
            // Any exception during the scan is caught and logged at debug level only, keeping the
            // messages already added.
            try
            {

                // build connection type map
                Map<String, ConnectionType> connectionMap = new HashMap<String, ConnectionType>();
                Map<Integer, ConnectionType> connectionIdMap = new HashMap<Integer, ConnectionType>();

                for (ConnectionType ct : connectionTypes) {
                    // Connection types are keyed by TBUID and by ID; payload filters are looked up
                    // by connection type ID. A duplicate key keeps the last entry.
                    connectionMap.put( ct.getTBUID(), ct );
                    connectionIdMap.put( ct.getConnectionTypeID(), ct );
                }

                // build payload filter map
                Map<String, PayloadFilter2> filterMap = new HashMap<String, PayloadFilter2>();
                for (PayloadFilter2 pf : payloadFilter2s )
                {
                    filterMap.put(pf.getTBUID(), pf );
                }

                // build port list map
                Map<Integer, PortList> portListMap = new HashMap<Integer, PortList>();
                for (PortList pl: portLists)
                {
                    portListMap.put(pl.getPortListID(), pl);
                }

                // start scanning driver filters for incompatible CT
                for (PayloadFilter2 a_pf : payloadFilter2s)
                {
                    // no requires payload filters, we are compatible
                    String[] tbuidList = a_pf.getRequiresTBUIDArray();
                    // Filters without required filters cannot conflict and are skipped.
                    if (tbuidList.length == 0) continue;

                    // skip filters whose connection type can't be found
                    ConnectionType a_ct = connectionIdMap.get(a_pf.getConnectionTypeID());
                    if (a_ct == null) continue;

                    // Connection types with a virtual port name are skipped on either side of the
                    // comparison.
                    if (a_ct.getVirtualPortName().length() > 0) continue;

                    // get port range list for A
                    String a_ports_string = "";
                    // Ports are taken as follows: type 1 parses the inline port string, type 3
                    // uses the port list's short items, and any other type counts as the full port
                    // range. A port list that is not loaded skips the filter or the pair.
                    List<PortUtilities.PortRange> a_ports = PortUtilities.getFullPortRangeList();

                    if (a_ct.getPortType() == 1)
                    {
                        a_ports_string = a_ct.getPorts();
                        a_ports = PortUtilities.getPortRangeList(a_ports_string);
                    }
                    else if (a_ct.getPortType() == 3)
                    {
                        PortList pl = portListMap.get(a_ct.getPortListID());
                        if (pl == null) continue;
                        a_ports_string = pl.getShortItems();
                        a_ports = PortUtilities.getPortRangeList(a_ports_string);
                    }

                    // check to see if any of the required payload filters have a uncontained port
                    for (int i=0;i<tbuidList.length;i++)
                    {

                        // find the required payload filter
                        PayloadFilter2 b_pf = filterMap.get(tbuidList[i]);
                        // Required TBUIDs that match no loaded payload filter are ignored.
                        if (b_pf == null) continue;

                        ConnectionType b_ct = connectionIdMap.get(b_pf.getConnectionTypeID());
                        if (b_ct == null) continue;

                        if (b_ct.getVirtualPortName().length() > 0) continue;

                        String b_ports_string = "";
                        List<PortUtilities.PortRange> b_ports = PortUtilities.getFullPortRangeList();

                        if (b_ct.getPortType() == 1)
                        {
                            b_ports_string = b_ct.getPorts();
                            b_ports = PortUtilities.getPortRangeList(b_ports_string);
                        }
                        else if (b_ct.getPortType() == 3)
                        {
                            PortList pl = portListMap.get(b_ct.getPortListID());
                            if (pl == null) continue;
                            b_ports_string = pl.getShortItems();
                            b_ports = PortUtilities.getPortRangeList(b_ports_string);
                        }

                        // use portUtilities to calculate which ports in b are not contained in a
                        Set<Integer> uncontainedPorts = PortUtilities.getUncontained(b_ports, a_ports);
                        if (uncontainedPorts.size() != 0)
                        {
                            // some ports of B's connection type can't be matched by A's connection type

                            StringBuilder uncontainedPortsString = new StringBuilder();
                            for (Integer port : uncontainedPorts)
                            {
                                if (uncontainedPortsString.length() > 0)
                                {
                                    uncontainedPortsString.append(",");
                                }
                                uncontainedPortsString.append(port.toString());
                            }

                            String info =  rm.format("all.systemEvents.descriptions.connectionTypePortListIncompatibilityDetail",
                                    new Object[]{a_ct.getName(), b_ct.getName(), uncontainedPortsString}) + "\n\n";
                            // Identical messages are kept only once, even when several filter
                            // pairs produce them.
                            if (!incompatibleConnectionTypeList.contains(info))
                            {
                                incompatibleConnectionTypeList.add(info);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                if (log.isDebugEnabled() )
                    log.debug("problem validating connection type ports: ", ex);
            }
        }
    }

    public List<String> getIncompatibleConnectionTypeList()
    {
        return incompatibleConnectionTypeList;
    }

    /**
     * Refreshes the job's active errors from the results of the last build, so it must follow
     * getSecurityConfigurationComponents on the same instance. The four compile and size error
     * types are always resolved first. Then each of four categories is raised when its condition
     * holds and resolved otherwise.
     */
    public void spoolActiveErrors(IHostUpdaterJob job, IHost configurationHost, IHost stateHost)
    {
        // Clear old errors
        job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILER_ERROR, null, null);
        job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.AGENT_CONFIG_SIZE_TOO_BIG, null, null);
        job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILE_FILTER_ERROR, null, null);
        job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILE_GENERIC_ERROR, null, null);

        // build unconfigured payload filters msg
        if (unconfiguredFilterList.size() > 0)
        {
            // Each unconfigured filter's name is indented and ends with a newline, and the whole
            // list becomes a single resource argument.
            StringBuilder builder = new StringBuilder();
            for (PayloadFilter2 pf : unconfiguredFilterList)
                builder.append("   " + pf.getName() + "\n");

            Resource r = new Resource(NetworkPluginConstants.NAMESPACE,
                    "all.systemEvents.descriptions.payloadFiltersRequireConfiguration",
                    new Object[]{builder.toString()});

            job.spoolActiveErrorsOnError( NetworkActiveHostError.Type.PAYLOAD_FILTERS_REQUIRE_CONFIGURATION,
                    null, r, "", null);
        }
        else
        {
            job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.PAYLOAD_FILTERS_REQUIRE_CONFIGURATION,
                    new Resource(NetworkPluginConstants.NAMESPACE,
                            "all.systemEvents.descriptions.payloadFiltersRequireConfigurationResolved"), null);
        }

        // build connection type errors msg
        if (incompatibleConnectionTypeList.size() > 0)
        {
            // The messages already end in blank lines, so they are joined with nothing in between.
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < incompatibleConnectionTypeList.size(); i++)
                builder.append(incompatibleConnectionTypeList.get(i));

            job.spoolActiveErrorsOnError( NetworkActiveHostError.Type.CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY,
                    null, new Resource(
                    NetworkPluginConstants.NAMESPACE,
                    "all.systemEvents.descriptions.connectionTypePortListIncompatibility",
                    new Object[]{builder.toString()}), "", null);
        }
        else
        {
            job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY,
                    new Resource(NetworkPluginConstants.NAMESPACE,
                            "all.systemEvents.descriptions.connectionTypePortListIncompatibilityResolved"), null);
        }

        // add entry for the global detect mode checks
        if (isGlobalDetectModeConfigurationIncompatibility())
        {
            job.spoolActiveErrorsOnError( NetworkActiveHostError.Type.AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY,
                    null, new Resource(NetworkPluginConstants.NAMESPACE,
                    "all.systemEvents.descriptions.agentGlobalDetectModeConfigurationIncompatibility"), null, null);
        }
        else
        {
            job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY,
                    new Resource(NetworkPluginConstants.NAMESPACE,
                            "all.systemEvents.descriptions.agentGlobalDetectModeIncompatibilityResolved"), null);
        }

        if (isGlobalDetectModeVersionIncompatibility())
        {
            List<String> args = new ArrayList<String>();
            // The error argument is the version string reported by the state host's agent.
            args.add( StringUtilities.getAgentVersion( stateHost.getAgentReportedVersion() ) );

            job.spoolActiveErrorsOnError( NetworkActiveHostError.Type.AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY,
                    null, new Resource(NetworkPluginConstants.NAMESPACE,
                    "all.systemEvents.descriptions.agentGlobalDetectModeVersionIncompatibility",
                    args.toArray()), "", null );
        } else {
            job.spoolActiveErrorsOnSuccess( NetworkActiveHostError.Type.AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY,
                    new Resource(NetworkPluginConstants.NAMESPACE,
                            "all.systemEvents.descriptions.agentGlobalDetectModeIncompatibilityResolved"), null);
        }
    }

    /**
     * Returns the same list instance that removeIncompatibleElements filled.
     */
    public List<Object> getIncompatibleDueToManagerVersionList()
    {
        return incompatibleDueToManagerVersionList;
    }

    public List<Object> getIncompatibleDueToAgentVersionList()
    {
        return incompatibleDueToAgentVersionList;
    }

    /**
     * Appends one indented line per connection type, payload filter or packet filter, using ${...}
     * placeholders to be resolved later; any other object type is ignored. Example: a connection
     * type named Web gives "   ${all.objects.ConnectionType} - Web". Each Resource is built only
     * for its key.
     */
    public void addToIncompatibleObjectDescriptionString(List<Object> incompatibleList, StringBuilder builder)
    {

        for(Object o : incompatibleList)
        {
            if(o instanceof ConnectionType)
            {
                ConnectionType connectionType = (ConnectionType) o;
                builder.append("   ${all.objects.ConnectionType} - " + connectionType.getName() + "\n");
            }
            else if(o instanceof PayloadFilter2)
            {
                Resource resource = new Resource(NetworkPluginConstants.NAMESPACE, "all.dueToAdvancedFeaturesOrIncompatibleRuleContext");
                PayloadFilter2 payloadFilter2 = (PayloadFilter2) o;
                builder.append("   ${all.objects.PayloadFilter2} - " + payloadFilter2.getName() + " (${"+resource.getKey() + "})\n");
            }
            else if(o instanceof PacketFilter)
            {
                Resource resource = new Resource(NetworkPluginConstants.NAMESPACE, "all.dueToAdvancedFeaturesOrIncompatibleRuleContext");
                PacketFilter packetFilter = (PacketFilter) o;
                builder.append("   ${all.objects.PacketFilter} - " + packetFilter.getName() + " (${"+resource.getKey() + "})\n");
            }
        }
    }

    /**
     * Collects the keys of host-applicable system settings that match the platform's setting
     * filter for the given feature.
     */
    private List<String> getSystemSettingKeysByFeature(ModuleCode code ) {
        List<String> settingKeys = new ArrayList<>();
        SystemSettingManager manager =  Platform.getPlatform( NetworkPluginConstants.NAMESPACE).getSystemSettingManager();
        SettingFilter settingFilter = manager.getSettingFilter(code);
        for(ISettingInfo info : SystemSettingEditable.settingsMap.values()){
            if(info.isHostSetting() && settingFilter.match(info)){
                settingKeys.add(info.getKey());
            }
        }
        return settingKeys;
    }

    /**
     * Finds hosts that have a host-level value for any of the given setting keys, using a
     * subselect that maps keys to setting IDs.
     */
    private Set<Integer> getHostWithOverrideSystemSettings(List<String> settingKeys, Object[] hostIdsArray, TNSession session) throws SQLException{
        Criteria crit= new Criteria();
        crit.where( "SystemSettingID",
                Where.IN,
                Select.SelectHelper.create( "systemsettings", "SystemSettingID",
                        new Where("UniqueKey", Where.IN, Types.VARCHAR, settingKeys.toArray()))
        );
        crit.and(new Where("HostID", Where.IN,  Types.INTEGER, hostIdsArray));
        return HostSystemSettingPeer.doSelect( crit, session ).stream().map(h -> h.getHostID()).collect(Collectors.toSet());
    }

    /**
     * A host counts as having a firewall customization when any of these holds: a host network
     * control state other than -1, a firewall host setting, a host packet filter, an interface
     * packet filter (via an inner join from interfaces), a host packet filter override, a host
     * stateful filter or an interface stateful filter.
     */
    private Set<Integer> getHostWithOverrideFirewallConfiguration(List<Integer> hostIdsToCheck, TNSession session) throws SQLException{
        Set<Integer> overrideIds = new HashSet<>();
        Criteria crit= new Criteria();
        Object[] hostIdsArray = hostIdsToCheck.toArray();

        // NetworkHost rows are matched by NetworkHostID against the given host IDs, and the host
        // ID is returned for each one.
        List<NetworkHost> networkHostsToCheck = NetworkHostPeer.doSelect(new Criteria().where("NetworkHostID", Where.IN,       Types.INTEGER, hostIdsArray), session);
        overrideIds.addAll(networkHostsToCheck.stream().filter(host -> host.getNetworkControlState() != -1).map(h -> h.getHostID()).collect(Collectors.toSet()));


        List<String> settingKeys = getSystemSettingKeysByFeature(NetworkPluginConstants.FW);
        overrideIds.addAll(getHostWithOverrideSystemSettings(settingKeys, hostIdsArray, session));

        overrideIds.addAll(HostPacketFilterPeer.doSelect(new Criteria().where("HostID", Where.IN, Types.INTEGER, hostIdsArray), session).stream().map(h -> h.getHostID()).collect(Collectors.toSet()));
        //HostInterfacePacketFilter
        crit.clear();
        crit.join(Joins.Type.INNER, HostInterfacePacketFilter.class, "HostInterfaceID", "hostinterfaces", "HostInterfaceID");
        crit.where("HostID", Where.IN,  Types.INTEGER, hostIdsArray );
        overrideIds.addAll( HostInterfacePeer.doSelect( crit, session ).stream().map(h -> h.getHostID()).collect(Collectors.toSet()) );

        //PacketFilterOverride
        overrideIds.addAll(PacketFilterOverridePeer.doSelect(new Criteria().where("HostID", Where.IN, Types.INTEGER, hostIdsArray), session).stream().map(h -> h.getHostID()).collect(Collectors.toSet()));

        //Stateful
        overrideIds.addAll(NetworkHostPeer.doSelect(new Criteria().where(new Where(new Where("StatefulFilterID", Where.IS_NOT_NULL), Where.AND, new Where("NetworkHostID", Where.IN, Types.INTEGER, hostIdsArray))), session).stream().map(h -> h.getHostID()).collect(Collectors.toSet()));

        //HostInterfaceStatefulFilter
        crit.clear();
        crit.join(Joins.Type.INNER, HostInterfaceStatefulFilter.class, "HostInterfaceID", "hostinterfaces", "HostInterfaceID");
        crit.where("HostID", Where.IN,  Types.INTEGER, hostIdsArray );
        overrideIds.addAll( HostInterfacePeer.doSelect( crit, session ).stream().map(h -> h.getHostID()).collect(Collectors.toSet()) );

        return overrideIds;
    }


    /**
     * The DPI counterpart. It checks a shield state other than -1, a DPI host setting, a host or
     * interface payload filter, a payload filter override, a host or interface connection type, or
     * a connection type override.
     */
    private Set<Integer> getHostWithOverrideDPIConfiguration(List<Integer> hostIdsToCheck, TNSession session) throws SQLException{
        Set<Integer> overrideIds = new HashSet<>();
        Object[] hostIdsArray = hostIdsToCheck.toArray();

        List<NetworkHost> networkHostsToCheck = NetworkHostPeer.doSelect(new Criteria().where("NetworkHostID", Where.IN,       Types.INTEGER, hostIdsArray), session);
        overrideIds.addAll(networkHostsToCheck.stream().filter(host -> host.getVulnerabilityShieldState() != -1).map(host -> host.getHostID()).collect(Collectors.toSet()));

        List<String> settingKeys = getSystemSettingKeysByFeature(NetworkPluginConstants.DPI);
        overrideIds.addAll(getHostWithOverrideSystemSettings(settingKeys, hostIdsArray, session));

        overrideIds.addAll(HostPayloadFilter2Peer.doSelect(new Criteria().where("HostID", Where.IN, Types.INTEGER, hostIdsArray), session).stream().map(h -> h.getHostID()).collect(Collectors.toSet()));

        Criteria crit = new Criteria();

        crit.join(Joins.Type.INNER, HostInterfacePayloadFilter2.class, "HostInterfaceID", "hostinterfaces", "HostInterfaceID");
        crit.where("HostID", Where.IN,  Types.INTEGER, hostIdsArray );
        overrideIds.addAll( HostInterfacePeer.doSelect( crit, session ).stream().map(h -> h.getHostID()).collect(Collectors.toSet()) );

        overrideIds.addAll(PayloadFilter2OverridePeer.doSelect(new Criteria().where("HostID", Where.IN, Types.INTEGER, hostIdsArray), session).stream().map(h -> h.getHostID()).collect(Collectors.toSet()));

        overrideIds.addAll(HostConnectionTypePeer.doSelect(new Criteria().where("HostID", Where.IN, Types.INTEGER, hostIdsArray), session).stream().map(h -> h.getHostID()).collect(Collectors.toSet()));

        crit.clear();
        crit.join( Joins.Type.INNER, HostInterfaceConnectionType.class, "HostInterfaceID", "hostinterfaces", "HostInterfaceID");
        crit.where("HostID", Where.IN,  Types.INTEGER, hostIdsArray );
        overrideIds.addAll( HostInterfacePeer.doSelect( crit, session ).stream().map(h -> h.getHostID()).collect(Collectors.toSet()) );

        overrideIds.addAll(ConnectionTypeOverridePeer.doSelect(new Criteria().where("HostID", Where.IN, Types.INTEGER, hostIdsArray), session).stream().map(h -> h.getHostID()).collect(Collectors.toSet()));

        return overrideIds;
    }

    /**
     * Returns the union of the firewall and DPI results. Each ID appears at most once, and the
     * order follows the HashSet, so it is not defined. Every query filters by the given IDs, so
     * only those IDs can appear.
     */
    public List<Integer> getHostWithOverrideSecurityConfiguration(List<Integer> hostIdsToCheck, TNSession session) throws SQLException{
        Set<Integer> hostIds = new HashSet<>();
        hostIds.addAll(getHostWithOverrideFirewallConfiguration(hostIdsToCheck, session));
        hostIds.addAll(getHostWithOverrideDPIConfiguration(hostIdsToCheck, session));
        return new ArrayList<>(hostIds);
    }

}
