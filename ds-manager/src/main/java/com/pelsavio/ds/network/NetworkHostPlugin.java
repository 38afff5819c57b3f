/*
 * Connects the network module to host handling for the features keyed NetworkPluginConstants.FW
 * and NetworkPluginConstants.DPI. It fills each host's summary fields, tooltips and status lights,
 * and reports whether a host holds host-level network configuration. It writes full and changed
 * audit text from historical XML snapshots and gathers related rows for audit. It also loads and
 * saves the NetworkHost extension kept under the host property "networkhosts".
 * populateSummaryFields reads the network driver mode once and passes it to the FW and DPI summary
 * helpers. mergeSummaryFields reads properties that populateSummaryFields wrote, so it must run
 * after it.
 */
package com.pelsavio.ds.network;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostBridge;
import com.dranotix.manager.core.db.HostBridgePeer;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.HostInterfaceIPPeer;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.HostConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceConnectionTypePeer;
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
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.general.AgentCapability;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Apart from the static logger, the plugin keeps no fields, so one instance can serve any number
 * of hosts. Each hook gets the host, snapshots and session it needs as arguments.
 */
public class NetworkHostPlugin extends Host.HostPlugin
{
	/**
	 * Used only to warn when the driver-mode setting cannot be loaded during summary population.
	 */
	protected static final Log log = LogFactory.getLog(NetworkHostPlugin.class);

	/**
	 * Event-fetch dates come from host's own extension, while driver mode, rule counts and feature
	 * states come from configurationHost. The two hosts may differ, for example when one host is
	 * configured through another. SQLExceptions from the two feature helpers propagate to the
	 * caller. Only the driver-mode lookup failure is caught here.
	 */
	public void populateSummaryFields(Host host, Host configurationHost, ConfigurationInformationProvider cip, SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError, boolean showInheritance, AgentState agentState, ISecurityProfileChainData securityProfileChainData, Map<String,Set<String>> agentVersionToFeatures, Map<String,Object> pluginDataMap, TNSession session) throws SQLException
	{
		Namespace ns = NetworkPluginConstants.NAMESPACE;
		// Resolves the network bundle's "all.hosts.*" keys that both feature helpers use for tap,
		// on and passive wording.
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(),ns.getResourceBundleKey());
		// Fallback text handed to each MultiDate for when there is no event date to show.
		String na = PlatformResources.NA.getString(session);
		NetworkHost networkHost = (NetworkHost)host.getExtension(ns);
		
		Host.MultiDate m;

		// FW Event Fetch Info
		m = new Host.MultiDate();
		// Each date is stored three ways (the MultiDate itself, its smart string and its numeric
		// time) so callers can display or sort it. mergeSummaryFields reads these same three keys
		// back.
		m.set(session, networkHost.getMostRecentPacketEvent(), na);
		host.addSummaryProperty(ns, "summaryLastFWEventFetch", m);
		host.addSummaryProperty(ns, "summaryLastFWEventFetchSmart", m.getSmartString());
		host.addSummaryProperty(ns, "summaryLastFWEventFetchLong", new Long(m.getTime()));
		
		// DPI Event Fetch Info
		m = new Host.MultiDate();
		// A fresh MultiDate is needed because the FW property still holds the previous instance.
		// Calling set on it again would also change the stored FW value.
		m.set(session, networkHost.getMostRecentPayloadEvent(), na);
		host.addSummaryProperty(ns, "summaryLastDPIEventFetch", m);
		host.addSummaryProperty(ns, "summaryLastDPIEventFetchSmart", m.getSmartString());
		host.addSummaryProperty(ns, "summaryLastDPIEventFetchLong", new Long(m.getTime()));

		// get network control driver mode
		boolean isNetworkDriverModeTap = false;
		// Both flags stay false if the lookup below throws, so the feature helpers then add no tap
		// wording.
		boolean isNetworkDriverModeInherited = false;
		try
		{
			// The setting is resolved against configurationHost's ID and security profile, so its
			// value and scope may come from the profile rather than from the host.
			Setting networkDriverModeSetting = Settings.loadHostSettingWithSecurityProfile(NetworkSettingEditable.networkDriverMode, configurationHost.getHostID(), configurationHost.getSecurityProfileID(), session);
			isNetworkDriverModeTap = 1 == networkDriverModeSetting.getValueAsInt(); // 0 = inline, 1 = tap
			// Any scope other than HOST counts as inherited. This only changes how the tap text is
			// worded, never whether a feature counts as on.
			isNetworkDriverModeInherited = !Setting.Scope.HOST.equals(networkDriverModeSetting.getScope());
		}
		catch (SQLException e)
		{
			// The exception is logged and swallowed so the FW and DPI summaries can still be built
			// with the defaults above.
			log.warn("Error getting network driver mode settings for host " + host.getName() + ", assuming inline/notinherited.", e);
		}

		// populate firewall and intrusion prevention fields
		populateSummaryFW(host,rm,cip,configurationHost,hostsSecurityProfile,filteredActiveHostError, isNetworkDriverModeTap, isNetworkDriverModeInherited, showInheritance, agentState, securityProfileChainData, agentVersionToFeatures, session);
		// The same driver-mode flags feed both helpers. Each helper writes only the summary state
		// for its own feature key.
		populateSummaryDPI(host,rm,cip,configurationHost,hostsSecurityProfile,filteredActiveHostError, isNetworkDriverModeTap, isNetworkDriverModeInherited, showInheritance, agentState, securityProfileChainData, agentVersionToFeatures, session);
	}

	/**
	 * With a child host, each merged value is built from both hosts' MultiDate entries. Without
	 * one, the merged keys point at the host's own entries. Either way all six merged keys are
	 * written, so readers never need to test for a child.
	 */
	public void mergeSummaryFields(Host host, Host childHost, TNSession session)
	{
		// Last Event Fetched
		Namespace ns = NetworkPluginConstants.NAMESPACE;
		Host.MultiDate m;
		if (childHost != null)
		{
			// The casts assume populateSummaryFields already stored MultiDate objects under these
			// keys on both the host and the child.
			m = new Host.MultiDate(
					(Host.MultiDate)host.getSummaryProperty(ns.toString(), "summaryLastFWEventFetch"),
					(Host.MultiDate)childHost.getSummaryProperty(ns.toString(), "summaryLastFWEventFetch"),
					session);
			host.addSummaryProperty(ns, "summaryMergedLastFWEventFetch", m);
			host.addSummaryProperty(ns, "summaryMergedLastFWEventFetchSmart", m.getSmartString());
			host.addSummaryProperty(ns, "summaryMergedLastFWEventFetchLong", new Long(m.getTime()));
			m = new Host.MultiDate(
					(Host.MultiDate)host.getSummaryProperty(ns.toString(), "summaryLastDPIEventFetch"),
					(Host.MultiDate)childHost.getSummaryProperty(ns.toString(), "summaryLastDPIEventFetch"),
					session);
			host.addSummaryProperty(ns, "summaryMergedLastDPIEventFetch", m);
			host.addSummaryProperty(ns, "summaryMergedLastDPIEventFetchSmart", m.getSmartString());
			host.addSummaryProperty(ns, "summaryMergedLastDPIEventFetchLong", new Long(m.getTime()));
		}
		else
		{
			// These are the very objects stored under the unmerged keys, not new copies.
			host.addSummaryProperty(ns, "summaryMergedLastFWEventFetch", host.getSummaryProperty(ns.toString(), "summaryLastFWEventFetch"));
			host.addSummaryProperty(ns, "summaryMergedLastFWEventFetchSmart", host.getSummaryProperty(ns.toString(), "summaryLastFWEventFetchSmart"));
			host.addSummaryProperty(ns, "summaryMergedLastFWEventFetchLong", host.getSummaryProperty(ns.toString(), "summaryLastFWEventFetchLong"));
			host.addSummaryProperty(ns, "summaryMergedLastDPIEventFetch", host.getSummaryProperty(ns.toString(), "summaryLastDPIEventFetch"));
			host.addSummaryProperty(ns, "summaryMergedLastDPIEventFetchSmart", host.getSummaryProperty(ns.toString(), "summaryLastDPIEventFetchSmart"));
			host.addSummaryProperty(ns, "summaryMergedLastDPIEventFetchLong", host.getSummaryProperty(ns.toString(), "summaryLastDPIEventFetchLong"));
		}
	}

	/**
	 * Computes four values: on/off, whether the state is unknown, whether the host overrides its
	 * profile, and the tooltip. They end in one setSummaryState call. Three host kinds, and a
	 * failed pre-check in the inheritance view, end the method early. In those cases no rule count
	 * is read and the light is never set to GREEN.
	 */
	private void populateSummaryFW(Host host, ResourceManager rm, ConfigurationInformationProvider cip, Host configurationHost, SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError, boolean isNetworkDriverModeTap, boolean isNetworkDriverModeInherited, boolean showInheritance, AgentState agentState, ISecurityProfileChainData securityProfileChainData, Map<String,Set<String>> agentVersionToFeatures, TNSession session) throws SQLException
	{
		// A host that cannot run an agent gets an empty tooltip, the NONE light, no override flag
		// and no errors.
		if (!host.canRunAgent())
		{
			host.setSummaryState(NetworkPluginConstants.FW, "", FeatureReportingObject.Light.NONE, false, null, session);
			return;
		}
		else if (host.getVirtualType() == 3)
		{
			// Virtual type 3 gets the same empty summary as a host that cannot run an agent.
			host.setSummaryState(NetworkPluginConstants.FW, "", FeatureReportingObject.Light.NONE, false, null, session);
			return;
		}
		else if(Host.isDSVABasedType(host.getVirtualType()) && host.isVirtualMachineWithAMOnlyNSXLicense(session))
	    {
			// Host isn't compatible for this feature. NSX license is AM only.
			host.setSummary(NetworkPluginConstants.FW, PlatformResources.NOT_SUPPORTED_NSX_LICENSE_LIMITED.getString(session.getLocale()), FeatureReportingObject.Light.NOT_SUPPORTED, false, session);
			// This branch uses setSummary with the NOT_SUPPORTED light instead of setSummaryState,
			// so no active host errors are attached.
			return;
	    }

		
		// Pre-checks
		if(showInheritance)
		{
			// The pre-checks run only in the inheritance view. A true result here, or false from
			// passPreCheck, ends the method before anything below is computed.
			if(isDisabledInCombinedMode(configurationHost, host, NetworkPluginConstants.FW, NetworkPluginConstants.FEATURE_ICON_FW, session))
			{
				return;
			}
			
			if(!host.passPreCheck(NetworkPluginConstants.FW, NetworkPluginConstants.FEATURE_ICON_FW, session))
			{
				return;
			}
		}
		
		
		boolean on = false;
		boolean unknown = false;
		boolean overrides = true;			// assume yes... we'll be setting manually if needed.
		String tooltip = "";
		String extraOnOffInfo = "";

		// The feature state is read from configurationHost's extension, not from host.
		NetworkHost networkHost = (NetworkHost)configurationHost.getExtension(NetworkPluginConstants.NAMESPACE);
		boolean isNetworkControlOn = true;
		boolean justShowToolTipAsInherited = false;
		// -1 means inherited, 0 turns the feature on, and 2 marks network control as off. Any
		// other value is flagged unknown. For example, a state of 2 leaves on false and suppresses
		// the tap wording further down.
		switch (networkHost.getNetworkControlState())
		{
			case -1:
				tooltip = PlatformResources.INHERITED.getString(session);
				// Overrides is cleared only in the inherited case. The rule-count provider below
				// can still set it back to true.
				overrides = false;

				if (showInheritance)
				{
					List<NetworkSecurityProfile> networkSecurityProfilesInChain = null;
					if (hostsSecurityProfile != null)
					{
						// With no security profile the chain stays null and is passed to
						// getEffectiveNetworkControlState as null.
						networkSecurityProfilesInChain = NetworkSecurityProfile.getNetworkSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(hostsSecurityProfile.getSecurityProfileID()));
					}
					// Only 0 and 2 are handled for the effective value. Any other result leaves on
					// false and unknown false, so the feature shows as off rather than unknown.
					switch (networkHost.getEffectiveNetworkControlState(networkSecurityProfilesInChain, session))
					{
					case 0:
						on = true;
						break;
					case 2:
						isNetworkControlOn = false;
						break;
					}
				}
				else
				{
					// Outside the inheritance view the plain "Inherited" tooltip is kept, and
					// install-state text does not replace it.
					justShowToolTipAsInherited = true;
				}
				break;
			case 0:
				on = true;
				break;
			case 2:
				isNetworkControlOn = false;
				break;
			default:
				unknown = true;
				break;
		}

		// Tap wording is added unless network control is off. Inherited tap text appears only in
		// the inheritance view, for example "Inherited (" + fwTap text + ")". Host-scope tap text
		// is always shown.
		if (isNetworkDriverModeTap && isNetworkControlOn)
		{
			if (isNetworkDriverModeInherited)
			{
				if (showInheritance)
				{
					extraOnOffInfo = PlatformResources.INHERITED.getString(session) + " (" + rm.getString("all.hosts.fwTap") + ")";
				}
			}
			else
			{
				extraOnOffInfo = rm.getString("all.hosts.fwTap");
			}
		}

		String extraConfigInfo = "";
		long rulesCount = 0;
		Integer hostID = configurationHost.getHostID();

		// Without a provider the rule count stays 0, so the light can only be GREY, and overrides
		// keeps whatever the state switch left.
		if (cip != null)
		{
			// Run level 1 uses getRulesCount and every other level uses ruleCount. Only run level
			// 2 adds the rules text to the tooltip.
			if (cip.getRunLevel() == 1)
			{
				rulesCount = cip.getRulesCount(hostID, NetworkPluginConstants.FW);
			}
			else
			{
				rulesCount = cip.ruleCount(hostID, NetworkPluginConstants.FW);
			}
			// The provider can only switch overrides on. It never clears the value chosen by the
			// state switch.
			if (cip.overrides(hostID, NetworkPluginConstants.FW))
			{
				overrides = true;
			}
			if (cip.getRunLevel() == 2)
			{
				// The count is formatted into the RULES resource; a count of 5, for example, is
				// passed as the single argument 5.
				extraConfigInfo = PlatformResources.RULES.format(session, new Object[] { rulesCount });
			}
		}

		// The last boolean is the inverse of showInheritance.
		Host.ExtensionInstallState installState = host.calculateInstallState(on, NetworkPluginConstants.FW, agentVersionToFeatures, !showInheritance, session);
		// The unknown flag is copied in after the call, so it reflects the raw state switch and
		// not anything the calculation decided.
		installState.installStateUnknown = unknown;

		if (!justShowToolTipAsInherited)
		{
			// Replaces the "Inherited" tooltip as well, unless the inherited case chose to keep
			// it.
			tooltip = host.makeSummaryInstallState(installState, extraOnOffInfo, extraConfigInfo, session);
		}

		// With agent state code 50, the agent state's title replaces the tooltip unless the
		// tooltip is exactly the OFF text.
		if(agentState.getCode() == 50 && !tooltip.equals(PlatformResources.OFF.getString(session)))
		{
			tooltip = agentState.getTitleResource().getString(session);
		}
		
		// The light is GREEN only when the install state is really on and at least one rule is
		// counted. For example, on with 12 rules is GREEN, while on with 0 rules, or any off
		// state, is GREY.
		host.setSummaryState(
				NetworkPluginConstants.FW,
				tooltip,
				((installState.isReallyOn() && (rulesCount > 0)) ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY),
				overrides,
				filteredActiveHostError,
				session);
	}

	/**
	 * Follows the same steps as populateSummaryFW, with these differences. There is no canRunAgent
	 * check. Virtual types 2 and 3 both get an empty summary. States 0 and 1 both count as on and
	 * differ only in their extra text.
	 */
	private void populateSummaryDPI(Host host, ResourceManager rm, ConfigurationInformationProvider cip, Host configurationHost, SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError, boolean isNetworkDriverModeTap, boolean isNetworkDriverModeInherited, boolean showInheritance, AgentState agentState, ISecurityProfileChainData securityProfileChainData, Map<String,Set<String>> agentVersionToFeatures, TNSession session) throws SQLException
	{
		// Intrusion Prevention
		if (host.getVirtualType() == 3)
		{
			// Virtual type 3 gets an empty tooltip, the NONE light and no errors, as in the FW
			// helper.
			host.setSummaryState(NetworkPluginConstants.DPI, "", FeatureReportingObject.Light.NONE, false, null, session);
			return;
		}
		else if (host.getVirtualType() == 2)
		{
			// Unlike the FW helper, virtual type 2 also gets the empty summary for this feature.
			host.setSummaryState(NetworkPluginConstants.DPI, "", FeatureReportingObject.Light.NONE, false, null, session);
			return;
		}
		else if(Host.isDSVABasedType(host.getVirtualType()) && host.isVirtualMachineWithAMOnlyNSXLicense(session))
	    {
			// Host isn't compatible for this feature. NSX license is AM only.
			host.setSummary(NetworkPluginConstants.DPI, PlatformResources.NOT_SUPPORTED_NSX_LICENSE_LIMITED.getString(session.getLocale()), FeatureReportingObject.Light.NOT_SUPPORTED, false, session);
			// This branch uses setSummary with NOT_SUPPORTED, so no active host errors are
			// attached, matching the FW helper.
			return;
	    }

		// Pre-checks
		if(showInheritance)
		{
			// As in the FW helper, the pre-checks apply only in the inheritance view and end the
			// method when they do not pass.
			if(isDisabledInCombinedMode(configurationHost, host, NetworkPluginConstants.DPI, NetworkPluginConstants.FEATURE_ICON_DPI, session))
			{
				return;
			}
			
			if(!host.passPreCheck(NetworkPluginConstants.DPI, NetworkPluginConstants.FEATURE_ICON_DPI, session))
			{
				return;
			}
		}

		boolean on = false;
		boolean unknown = false;
		// Starts as true and is cleared only in the inherited case below.
		boolean overrides = true;			// assume yes... we'll be setting manually if needed.
		String tooltip = "";
		String extraOnOffInfo = "";

		// The DPI state is read from configurationHost's extension, as in the FW helper.
		NetworkHost networkHost = (NetworkHost)configurationHost.getExtension(NetworkPluginConstants.NAMESPACE);

		boolean isDPIOn = true;
		// -1 means inherited, 0 and 1 turn the feature on with the vsOn or vsPassive text, and 2
		// turns it off. Any other value is flagged unknown.
		int hostVulnerabilityShieldState = networkHost.getVulnerabilityShieldState();
		boolean justShowToolTipAsInherited = false;
		switch (hostVulnerabilityShieldState)
		{
			case -1:
				tooltip = PlatformResources.INHERITED.getString(session);
				overrides = false;
				if (showInheritance) {
					List<NetworkSecurityProfile> networkSecurityProfilesInChain = null;
					if (hostsSecurityProfile != null)
					{
						// The chain stays null when the host has no security profile.
						networkSecurityProfilesInChain = NetworkSecurityProfile.getNetworkSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(hostsSecurityProfile.getSecurityProfileID()));
					}
					// An effective value outside 0, 1 and 2 leaves the feature off, with no extra
					// text and unknown false.
					switch (networkHost.getEffectiveVulnerabilityShieldState(networkSecurityProfilesInChain, session))
					{
						case 0:
							extraOnOffInfo = rm.getString("all.hosts.vsOn");
							on = true;
							break;
						case 1:
							extraOnOffInfo = rm.getString("all.hosts.vsPassive");
							on = true;
							break;
						case 2:
							isDPIOn = false;
							break;
					}
				} else {
					// Outside the inheritance view the tooltip stays "Inherited" and is not
					// rebuilt from the install state.
					justShowToolTipAsInherited = true;
				}
				break;
			case 0:
				extraOnOffInfo = rm.getString("all.hosts.vsOn");
				on = true;
				break;
			case 1:
				extraOnOffInfo = rm.getString("all.hosts.vsPassive");
				on = true;
				break;
			case 2:
				isDPIOn = false;
				break;
			default:
				unknown = true;
				break;
		}

		// When tap applies, its text replaces the vsOn or vsPassive text set above. For example,
		// state 0 with a host-scope tap setting ends with only the vsTap text. If the tap setting
		// is inherited and the inheritance view is off, the earlier text is kept.
		if (isNetworkDriverModeTap && isDPIOn)
		{
			if (isNetworkDriverModeInherited)
			{
				if (showInheritance)
				{
					extraOnOffInfo = PlatformResources.INHERITED.getString(session) + " (" + rm.getString("all.hosts.vsTap") + ")";
				}
			}
			else
			{
				extraOnOffInfo = rm.getString("all.hosts.vsTap");
			}
		}

		String extraConfigInfo = "";
		long rulesCount = 0;
		Integer hostID = configurationHost.getHostID();

		// The rule count, overrides and run-level wording follow the same rules as the FW helper,
		// using the DPI feature key.
		if (cip != null)
		{
			if (cip.getRunLevel() == 1)
			{
				rulesCount = cip.getRulesCount(hostID, NetworkPluginConstants.DPI);
			}
			else
			{
				rulesCount = cip.ruleCount(hostID, NetworkPluginConstants.DPI);
			}
			if (cip.overrides(hostID, NetworkPluginConstants.DPI))
			{
				overrides = true;
			}
			if (cip.getRunLevel() == 2)
			{
				extraConfigInfo = PlatformResources.RULES.format(session, new Object[] { rulesCount });
			}
		}

		// The last boolean is the inverse of showInheritance, as in the FW helper.
		Host.ExtensionInstallState installState = host.calculateInstallState(on, NetworkPluginConstants.DPI, agentVersionToFeatures, !showInheritance, session);
		installState.installStateUnknown = unknown;

		if (!justShowToolTipAsInherited)
		{
			tooltip = host.makeSummaryInstallState(installState, extraOnOffInfo, extraConfigInfo, session);	
		}
		
		// As in the FW helper, agent state code 50 replaces any tooltip except the OFF text.
		if(agentState.getCode() == 50 && !tooltip.equals(PlatformResources.OFF.getString(session)))
		{
			tooltip = agentState.getTitleResource().getString(session);
		}
		
		// GREEN requires the install state to be really on and at least one DPI rule counted.
		// Otherwise the light is GREY.
		host.setSummaryState(
				NetworkPluginConstants.DPI,
				tooltip,
				((installState.isReallyOn() && (rulesCount > 0)) ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY),
				overrides,
				filteredActiveHostError,
				session);
	}

	/**
	 * Host->Duplicate
	 *
	 * Determines if there is host-level configuration that is specific to the given host.
	 */
	public boolean hasHostLevelConfiguration(Host host, TNSession session) throws SQLException
	{
		// The checks stop at the first nonzero count, so later queries are skipped. Their order
		// changes only which queries run, not the result.
		NetworkHost networkHost = (NetworkHost)host.getExtension(NetworkPluginConstants.NAMESPACE);
		if (countHostLevelFirewallOverrides(networkHost, session) > 0)
		{
			return true;
		}
		if (countHostLevelFirewallRuleAssignments(networkHost, session) > 0)
		{
			return true;
		}
		if (countHostLevelFirewallRuleOverrides(networkHost, session) > 0)
		{
			return true;
		}
		if (countHostLevelStatefulConfigurations(networkHost, session) > 0)
		{
			return true;
		}
		if (countHostLevelDPIOverrides(networkHost, session) > 0)
		{
			return true;
		}
		if (countHostLevelDPIRuleAssignments(networkHost, session) > 0)
		{
			return true;
		}
		if (countHostLevelDPIRuleOverrides(networkHost, session) > 0)
		{
			return true;
		}
		if (countHostLevelConnectionTypeAssignments(networkHost, session) > 0)
		{
			return true;
		}
		if (countHostLevelConnectionTypeOverrides(networkHost, session) > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelFirewallOverrides(NetworkHost networkHost, TNSession session) throws SQLException
	{
		// A network control state other than -1 counts as one override. Host-level settings
		// matched by the FW setting filter are added to it. For example, state 0 plus two matching
		// host settings gives 3.
		int i = 0;
		if (networkHost.getNetworkControlState() != -1)
		{
			i++;
		}
		// The setting filter comes from the platform registered for the network namespace and
		// limits the count to FW settings.
		SystemSettingManager manager = Platform.getPlatform(NetworkPluginConstants.NAMESPACE).getSystemSettingManager();
		return i + networkHost.countHostLevelSettingsNotIncludingObjectOverride(manager.getSettingFilter(NetworkPluginConstants.FW), session);
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelFirewallRuleAssignments(NetworkHost networkHost, TNSession session) throws SQLException
	{
		int i = 0;
		// Counts rule links at three levels: the host itself, its interfaces (through a subselect
		// on hostinterfaces by HostID) and their IPs (through a nested subselect via
		// hostinterfaceips). For example, two host rows, one interface row and no IP rows give 3.
		i += HostPacketFilterPeer.doCount(new Criteria().where("HostID", networkHost.getHostID()), session);
		i += HostInterfacePacketFilterPeer.doCount(
				new Criteria().where("HostInterfaceID", Where.IN,
						Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", networkHost.getHostID()))), session);
		i += HostInterfaceIPPacketFilterPeer.doCount(
				new Criteria().where("HostInterfaceIPID", Where.IN,
						Select.SelectHelper.create("hostinterfaceips", "HostInterfaceIPID",
								new Where("HostInterfaceID", Where.IN,
										Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID",
												networkHost.getHostID()))))), session);
		return i;
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelFirewallRuleOverrides(NetworkHost networkHost, TNSession session) throws SQLException
	{
		// Each override row stored for the host ID counts once.
		return PacketFilterOverridePeer.doCount(new Criteria().where("HostID", networkHost.getHostID()), session);
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelStatefulConfigurations(NetworkHost networkHost, TNSession session) throws SQLException
	{
		int i = 0;
		// A stateful filter set directly on the host counts once. Each per-interface stateful row
		// is added to that.
		if (networkHost.getStatefulFilterID() != null)
		{
			i++;
		}
		i += HostInterfaceStatefulFilterPeer.doCount(
				new Criteria().where("HostInterfaceID", Where.IN,
						Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", networkHost.getHostID()))), session);
		return i;
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelDPIOverrides(NetworkHost networkHost, TNSession session) throws SQLException
	{
		int i = 0;
		// Mirrors the firewall override count: a vulnerability shield state other than -1 adds one
		// to the host-level settings matched by the DPI filter.
		if (networkHost.getVulnerabilityShieldState() != -1)
		{
			i++;
		}
		SystemSettingManager manager = Platform.getPlatform(NetworkPluginConstants.NAMESPACE).getSystemSettingManager();
		return i + networkHost.countHostLevelSettingsNotIncludingObjectOverride(manager.getSettingFilter(NetworkPluginConstants.DPI), session);
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelDPIRuleAssignments(NetworkHost networkHost, TNSession session) throws SQLException
	{
		int i = 0;
		// DPI rule links exist at host and interface level only, so there is no IP-level subselect
		// here.
		i += HostPayloadFilter2Peer.doCount(new Criteria().where("HostID", networkHost.getHostID()), session);
		i += HostInterfacePayloadFilter2Peer.doCount(
				new Criteria().where("HostInterfaceID", Where.IN,
						Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", networkHost.getHostID()))), session);
		return i;
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelDPIRuleOverrides(NetworkHost networkHost, TNSession session) throws SQLException
	{
		// Each payload filter override row for the host ID counts once.
		return PayloadFilter2OverridePeer.doCount(new Criteria().where("HostID", networkHost.getHostID()), session);
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelConnectionTypeAssignments(NetworkHost networkHost, TNSession session) throws SQLException
	{
		int i = 0;
		// Connection type links are counted at host and interface level, in the same way as DPI
		// rule links.
		i += HostConnectionTypePeer.doCount(new Criteria().where("HostID", networkHost.getHostID()), session);
		i += HostInterfaceConnectionTypePeer.doCount(
				new Criteria().where("HostInterfaceID", Where.IN,
						Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", networkHost.getHostID()))), session);
		return i;
	}

	/**
	 * Used by {@link #hasHostLevelConfiguration(Host, TNSession)}.
	 */
	public static int countHostLevelConnectionTypeOverrides(NetworkHost networkHost, TNSession session) throws SQLException
	{
		// Each connection type override row for the host ID counts once.
		return ConnectionTypeOverridePeer.doCount(new Criteria().where("HostID", networkHost.getHostID()), session);
	}

	/**
	 * History.Audit
	 */
	public void getFullDescriptionHeader(Host host, AuditBuilder a, boolean hideUnlicensedModulesAuditDesc, TNSession session)
	{
		// Uses the short tooltips stored by the summary helpers, so the host's summary must
		// already be populated. A module that is not visible adds no line.
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			a.append(NetworkAuditResources.NETWORKCONTROL, host.getSummaryTooltipShort(NetworkPluginConstants.FW));
		}
		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			a.append(NetworkAuditResources.VULNERABILITYSHIELD, host.getSummaryTooltipShort(NetworkPluginConstants.DPI));
		}
	}

	/**
	 * History.Audit
	 */
	public void getFullDescriptionBody(Host host, AuditBuilder a, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception
	{
		// The ResourceManager and extension are passed to every auditHostInterfaceOrIP call below.
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE.getResourceBundleKey());
		NetworkHost networkHost = (NetworkHost)host.getExtension(NetworkPluginConstants.NAMESPACE);

		List<HostInterface> hostInterfaces = new ArrayList<HostInterface>();
		List<HostInterfaceIP> hostInterfaceIPs = new ArrayList<HostInterfaceIP>();

		// If neither module is visible, nothing is appended. Once either is visible, the whole
		// network body is written.
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()) || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			// Interfaces and IPs are read from the snapshot, not from the database, so the text
			// reflects the host as of that audit entry.
			hostInterfaces = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterface.class, snapshot);
			hostInterfaceIPs = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceIP.class, snapshot);

			// The summary fields provide the display and summary names used by the sort and the
			// headings below.
			HostInterfacePeer.populateSummaryFields(hostInterfaces, null, session);
			HostInterfaceIPPeer.populateSummaryFields(hostInterfaceIPs, session);

			// sort alphabetically
			Collections.sort(hostInterfaces,
					(HostInterface o1, HostInterface o2) ->
							o1.getSummaryDisplayName().compareToIgnoreCase(o2.getSummaryDisplayName()));

			// Depth 0 before the "global" heading, which auditHostInterfaceOrIP does not write for
			// a null interface.
			a.setDepth(0);

			a.append(rm.getString("all.audit.host.global"));
			// The global section comes first, with both interface and IP null.
			auditHostInterfaceOrIP(networkHost, a, rm, snapshot, date, null, null, session);

			// Each interface is followed by its own IPs, matched by interface ID. An IP whose
			// interface is not in the snapshot never appears. The nested scan costs interfaces ×
			// IPs comparisons.
			for (HostInterface hi : hostInterfaces)
			{
				auditHostInterfaceOrIP(networkHost, a, rm, snapshot, date, hi, null, session);

				for (HostInterfaceIP hiip : hostInterfaceIPs)
				{
					if (hiip.getHostInterfaceID().equals(hi.getHostInterfaceID()))
					{
						auditHostInterfaceOrIP(networkHost, a, rm, snapshot, date, hi, hiip, session);
					}
				}
			}
		}
	}

	/**
	 * History.Audit
	 * If hostInterface is null, the global configuration is described.
	 */
	private static void auditHostInterfaceOrIP(NetworkHost host, AuditBuilder a, ResourceManager rm, Document snapshot, Date date, HostInterface hostInterface, HostInterfaceIP hostInterfaceIP, TNSession session) throws Exception
	{
		// The depth layout is: 0 for the interface heading, 1 for section titles, 2 for items and
		// 3 for payload filters under their connection type. Depth is reset to 0 at the end so the
		// next call starts clean.
		Integer hostInterfaceID = null;
		if (hostInterface != null)
		{
			hostInterfaceID = hostInterface.getHostInterfaceID();
		}
		Integer hostInterfaceIPID = null;
		if (hostInterfaceIP != null)
		{
			hostInterfaceIPID = hostInterfaceIP.getHostInterfaceIPID();
		}
		a.setDepth(0);
		if (hostInterface != null)
		{
			if (hostInterfaceIP == null)
			{
				a.append(rm.getString("all.audit.host.hostInterface") + " " + hostInterface.getSummaryDisplayName());
			}
			else
			{
				a.append(rm.getString("all.audit.host.hostInterface") + " " + hostInterface.getSummaryDisplayName() + " (" + rm.getString("all.audit.host.hostInterfaceIP") + " " + hostInterfaceIP.getSummaryName() + ")");
			}
		}

		// A blank line follows the heading. For the global call, it follows the caller's "global"
		// line instead.
		a.append("");

		a.setDepth(1);
		a.append(rm.getString("all.audit.host.packetFilters"));
		a.setDepth(2);

		// Which link table is read depends on which IDs are null; see getPacketFiltersFromAudit.
		List<PacketFilter> packetFilters = getPacketFiltersFromAudit(snapshot, date, hostInterfaceID, hostInterfaceIPID, session);
		for (PacketFilter p : packetFilters)
		{
			a.append(p.getName());
		}
		// NONE is shown only when no assigned packet filter could be found in history at this
		// date.
		if (packetFilters.isEmpty())
		{
			a.append(PlatformResources.NONE.getString(session));
		}
		a.append("");

		// Stateful and payload sections are written for the global and interface levels only. An
		// IP entry shows packet filters alone.
		if (hostInterfaceIP == null)
		{
			a.setDepth(1);
			a.append(rm.getString("all.audit.host.statefulFilter"));
			a.setDepth(2);

			// At interface level, the first matching snapshot row decides. No row shows
			// "Inherited", and a row whose filter is missing from history shows "Unknown".
			if (hostInterfaceID != null)
			{
				boolean found = false;
				List<HostInterfaceStatefulFilter> hostInterfaceStatefulFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceStatefulFilter.class, snapshot);
				for (HostInterfaceStatefulFilter hisf : hostInterfaceStatefulFilters)
				{
					if (hisf.getHostInterfaceID().equals(hostInterfaceID))
					{
						found = true;
						StatefulFilter sf = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, hisf.getStatefulFilterID(), date, session);
						if (sf != null)
						{
							a.append(sf.getName());
						}
						else
						{
							a.append(PlatformResources.UNKNOWN.getString(session));
						}
						break;
					}
				}
				if (!found)
				{
					a.append(PlatformResources.INHERITED.getString(session));
				}
			}
			else if (host.getStatefulFilterID() == null)
			{
				// At global level the ID is read from the NetworkHost passed in, not from the
				// snapshot, and a null ID shows the noStatefulInspection text.
				a.append(rm.getString("all.noStatefulInspection"));
			}
			else
			{
				// The filter is looked up as it was at the audit date, so a filter renamed since
				// then shows its old name.
				StatefulFilter sf = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, host.getStatefulFilterID(), date, session);
				if (sf != null)
				{
					a.append(sf.getName());
				}
				else
				{
					a.append(PlatformResources.UNKNOWN.getString(session));
				}
			}
			a.append("");

			a.setDepth(1);
			a.append(rm.getString("all.audit.host.payloadFilters"));
			a.setDepth(2);

			// Both lists are scoped to the interface, or to the host when hostInterfaceID is null,
			// and are sorted by name.
			List<ConnectionType> connectionTypes = getConnectionTypesFromAudit(snapshot, date, hostInterfaceID, session);
			List<PayloadFilter2> payloadFilter2s = getPayloadFilter2sFromAudit(snapshot, date, hostInterfaceID, session);
			for (ConnectionType c : connectionTypes)
			{
				Integer connectionTypeID = c.getConnectionTypeID();
				a.setDepth(2);
				a.append(c.getName());
				List<PayloadFilter2> payloadFilter2sToRemove = new ArrayList<PayloadFilter2>();
				// Payload filters are nested under their own connection type and removed once
				// printed. For example, with type A (ID 1) and filters p (type 1) and q (type 7),
				// p is printed under A. q is left over for the heading below.
				for (PayloadFilter2 p : payloadFilter2s)
				{
					if (p.getConnectionTypeID().equals(connectionTypeID))
					{
						a.setDepth(3);
						a.append(p.getFullName());
						payloadFilter2sToRemove.add(p);
					}
				}
				payloadFilter2s.removeAll(payloadFilter2sToRemove);
			}

			// The leftovers are filters whose connection type has no assignment at this level.
			if (payloadFilter2s.size() > 0)
			{
				a.setDepth(2);
				a.append(rm.getString("all.audit.host.assignedPayloadFiltersWithoutAssignedConnectionType"));
				for (PayloadFilter2 p : payloadFilter2s)
				{
					a.setDepth(3);
					a.append(p.getFullName());
				}
			}

			// NONE appears only when there are neither connection types nor payload filters.
			if (connectionTypes.isEmpty() && payloadFilter2s.isEmpty())
			{
				a.setDepth(2);
				a.append(PlatformResources.NONE.getString(session));
			}
			a.append("");
		}

		// Left at depth 0 so the caller's next heading is not indented.
		a.setDepth(0);

	}

	/**
	 * History.Audit
	 */
	public static List<PacketFilter> getPacketFiltersFromAudit(Document snapshot, Date date, Integer hostInterfaceID, Integer hostInterfaceIPID, TNSession session) throws Exception
	{
		// The link table follows the null pattern of the IDs: both null means host level, only the
		// IP ID null means interface level, and a set IP ID means IP level (the interface ID is
		// then ignored).
		List<PacketFilter> packetFilters = new ArrayList<PacketFilter>();
		List<Integer> packetFilterIDs = new ArrayList<Integer>();

		if ((hostInterfaceID == null) && (hostInterfaceIPID == null))
		{
			// Every host-level row in the snapshot is taken without a host filter, so the snapshot
			// is expected to hold one host's rows.
			List<HostPacketFilter> hostPacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostPacketFilter.class, snapshot);
			for (HostPacketFilter p : hostPacketFilters)
			{
				packetFilterIDs.add(p.getPacketFilterID());
			}
		}
		else if (hostInterfaceIPID == null)
		{
			List<HostInterfacePacketFilter> hostInterfacePacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfacePacketFilter.class, snapshot);
			for (HostInterfacePacketFilter p : hostInterfacePacketFilters)
			{
				if (p.getHostInterfaceID().equals(hostInterfaceID))
				{
					packetFilterIDs.add(p.getPacketFilterID());
				}
			}
		}
		else
		{
			// IP-level rows are matched on the IP ID alone.
			List<HostInterfaceIPPacketFilter> hostInterfaceIPPacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceIPPacketFilter.class, snapshot);
			for (HostInterfaceIPPacketFilter p : hostInterfaceIPPacketFilters)
			{
				if (p.getHostInterfaceIPID().equals(hostInterfaceIPID))
				{
					packetFilterIDs.add(p.getPacketFilterID());
				}
			}
		}

		// IDs are resolved as of the date. IDs with no historical object are dropped silently.
		// Duplicate IDs are not collapsed, so the same filter can be listed twice.
		for (Integer id : packetFilterIDs)
		{
			PacketFilter p = SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, id, date, session);
			if (p != null)
			{
				packetFilters.add(p);
			}
		}

		// sort alphabetically
		Collections.sort(packetFilters,
				(PacketFilter o1, PacketFilter o2) ->
						o1.getName().compareToIgnoreCase(o2.getName()));

		// Sorted by name, ignoring case.
		return packetFilters;
	}

	/**
	 * History.Audit
	 */
	public static List<PayloadFilter2> getPayloadFilter2sFromAudit(Document snapshot, Date date, Integer hostInterfaceID, TNSession session) throws Exception
	{
		// Only host and interface levels exist for payload filters; a null interface ID selects
		// the host-level rows.
		List<PayloadFilter2> payloadFilter2s = new ArrayList<PayloadFilter2>();
		List<Integer> payloadFilter2IDs = new ArrayList<Integer>();

		if (hostInterfaceID == null)
		{
			List<HostPayloadFilter2> hostPayloadFilter2s = SystemEventPeer.getPersistentObjectsFromSnapshot(HostPayloadFilter2.class, snapshot);
			for (HostPayloadFilter2 p : hostPayloadFilter2s)
			{
				payloadFilter2IDs.add(p.getPayloadFilter2ID());
			}
		}
		else
		{
			List<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfacePayloadFilter2.class, snapshot);
			for (HostInterfacePayloadFilter2 p : hostInterfacePayloadFilter2s)
			{
				if (p.getHostInterfaceID().equals(hostInterfaceID))
				{
					payloadFilter2IDs.add(p.getPayloadFilter2ID());
				}
			}
		}

		for (Integer id : payloadFilter2IDs)
		{
			// Filters missing from history at the date are skipped. The result is sorted by full
			// name, the same name used when printing.
			PayloadFilter2 p = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, id, date, session);
			if (p != null)
			{
				payloadFilter2s.add(p);
			}
		}

		// sort alphabetically
		Collections.sort(payloadFilter2s,
				(PayloadFilter2 o1, PayloadFilter2 o2) ->
						o1.getFullName().compareToIgnoreCase(o2.getFullName()));

		return payloadFilter2s;
	}

	/**
	 * History.Audit
	 */
	private static List<ConnectionType> getConnectionTypesFromAudit(Document snapshot, Date date, Integer hostInterfaceID, TNSession session) throws Exception
	{
		// Connection types follow the same two-level rule as payload filters. IDs that cannot be
		// resolved at the date are skipped, and the result is sorted by name ignoring case.
		List<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
		List<Integer> connectionTypeIDs = new ArrayList<Integer>();

		if (hostInterfaceID == null)
		{
			List<HostConnectionType> hostConnectionTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(HostConnectionType.class, snapshot);
			for (HostConnectionType p : hostConnectionTypes)
			{
				connectionTypeIDs.add(p.getConnectionTypeID());
			}
		}
		else
		{
			List<HostInterfaceConnectionType> hostInterfaceConnectionTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceConnectionType.class, snapshot);
			for (HostInterfaceConnectionType p : hostInterfaceConnectionTypes)
			{
				if (p.getHostInterfaceID().equals(hostInterfaceID))
				{
					connectionTypeIDs.add(p.getConnectionTypeID());
				}
			}
		}

		for (Integer id : connectionTypeIDs)
		{
			ConnectionType p = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, id, date, session);
			if (p != null)
			{
				connectionTypes.add(p);
			}
		}

		// sort alphabetically
		Collections.sort(connectionTypes,
				(ConnectionType o1, ConnectionType o2) ->
						o1.getName().compareToIgnoreCase(o2.getName()));

		return connectionTypes;
	}

	/**
	 * History.Audit
	 */
	public void getFullDescriptionForOverrides(Host host, AuditBuilder a, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception
	{
		// Each visible module delegates to its override peers. For DPI, connection type overrides
		// are described before payload filter overrides.
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE.getResourceBundleKey());

		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			PacketFilterOverridePeer.getFullDescription(a, rm, date, snapshot, session);
		}
		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			ConnectionTypeOverridePeer.getFullDescription(a, rm, date, snapshot, session);
			PayloadFilter2OverridePeer.getFullDescription(a, rm, date, snapshot, session);
		}
	}

	/**
	 * History.Audit
	 */
	public void getChangedDescriptionHeader(Host host, Host last, AuditBuilder a, boolean hideUnlicensedModulesAuditDesc, TNSession session)
	{
		// The previous value comes first and the current value second. A module that is not
		// visible is left out even if it changed.
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			a.appendIfChanged(NetworkAuditResources.NETWORKCONTROL, last.getSummaryTooltipShort(NetworkPluginConstants.FW), host.getSummaryTooltipShort(NetworkPluginConstants.FW));
		}
		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			a.appendIfChanged(NetworkAuditResources.VULNERABILITYSHIELD, last.getSummaryTooltipShort(NetworkPluginConstants.DPI), host.getSummaryTooltipShort(NetworkPluginConstants.DPI));
		}
	}

	/**
	 * History.Audit
	 */
	public void getChangedDescriptionBody(Host host, AuditBuilder a, Date date, Document snapshot, Host lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception
	{
		// The output is written in this order: structural changes (interfaces, IPs, bridges) when
		// either module is visible, then firewall assignments, then DPI assignments.
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE.getResourceBundleKey());
		NetworkHost networkHost = (NetworkHost)host.getExtension(NetworkPluginConstants.NAMESPACE);
		// Without a previous object, the current extension stands in. The global stateful filter
		// then compares equal and no change is reported for it.
		NetworkHost lastNetworkHost = lastObject != null ? (NetworkHost)lastObject.getExtension(NetworkPluginConstants.NAMESPACE) : networkHost;

		// These stay empty only when neither module is visible. In that case the FW and DPI
		// sections below, which read them, are also skipped.
		List<HostInterface> wasHostInterfaces = new ArrayList<HostInterface>();
		List<HostInterface> isHostInterfaces = new ArrayList<HostInterface>();
		List<HostInterfaceIP> wasHostInterfaceIPs = new ArrayList<HostInterfaceIP>();
		List<HostInterfaceIP> isHostInterfaceIPs = new ArrayList<HostInterfaceIP>();

		// these are impacted by either the fw or dpi
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()) || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			wasHostInterfaces = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterface.class, lastSnapshot);
			isHostInterfaces = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterface.class, snapshot);

			HostInterfacePeer.populateSummaryFields(wasHostInterfaces, null, session);
			HostInterfacePeer.populateSummaryFields(isHostInterfaces, null, session);

			// Keyed by ID, so additions, removals and renames are found by membership rather than
			// by name.
			HashMap<Integer, HostInterface> wasHostInterfaceIDs = new HashMap<Integer, HostInterface>();
			HashMap<Integer, HostInterface> isHostInterfaceIDs = new HashMap<Integer, HostInterface>();
			for (HostInterface h : wasHostInterfaces)
			{
				wasHostInterfaceIDs.put(h.getHostInterfaceID(), h);
			}
			for (HostInterface h : isHostInterfaces)
			{
				isHostInterfaceIDs.put(h.getHostInterfaceID(), h);
			}

			// A new ID is reported as added. A kept ID is reported only when its display name
			// differs, for example "eth0" renamed to "eth1" gives one interfaceChanged line.
			for (Integer id : isHostInterfaceIDs.keySet())
			{
				if (!wasHostInterfaceIDs.containsKey(id))
				{
					String isName = isHostInterfaceIDs.get(id).getSummaryDisplayName();
					a.append(rm.format("all.audit.host.interfaceAdded", new Object[] { isName }));
				}
				else
				{
					String wasName = wasHostInterfaceIDs.get(id).getSummaryDisplayName();
					String isName = isHostInterfaceIDs.get(id).getSummaryDisplayName();
					if (!wasName.equals(isName))
					{
						a.append(rm.format("all.audit.host.interfaceChanged", new Object[] { wasName, isName }));
					}
				}
			}
			// IDs present before and missing now are reported as removed, under their old name.
			for (Integer id : wasHostInterfaceIDs.keySet())
			{
				if (!isHostInterfaceIDs.containsKey(id))
				{
					String wasName = wasHostInterfaceIDs.get(id).getSummaryDisplayName();
					a.append(rm.format("all.audit.host.interfaceRemoved", new Object[] { wasName }));
				}
			}

			// IPs use the same added/changed/removed pass, compared on their summary name.
			wasHostInterfaceIPs = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceIP.class, lastSnapshot);
			isHostInterfaceIPs = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceIP.class, snapshot);

			HostInterfaceIPPeer.populateSummaryFields(wasHostInterfaceIPs, session);
			HostInterfaceIPPeer.populateSummaryFields(isHostInterfaceIPs, session);

			HashMap<Integer, HostInterfaceIP> wasHostInterfaceIPIDs = new HashMap<Integer, HostInterfaceIP>();
			HashMap<Integer, HostInterfaceIP> isHostInterfaceIPIDs = new HashMap<Integer, HostInterfaceIP>();
			for (HostInterfaceIP h : wasHostInterfaceIPs)
			{
				wasHostInterfaceIPIDs.put(h.getHostInterfaceIPID(), h);
			}
			for (HostInterfaceIP h : isHostInterfaceIPs)
			{
				isHostInterfaceIPIDs.put(h.getHostInterfaceIPID(), h);
			}

			for (Integer id : isHostInterfaceIPIDs.keySet())
			{
				if (!wasHostInterfaceIPIDs.containsKey(id))
				{
					String isName = isHostInterfaceIPIDs.get(id).getSummaryName();
					a.append(rm.format("all.audit.host.interfaceIPAdded", new Object[] { isName }));
				}
				else
				{
					String wasName = wasHostInterfaceIPIDs.get(id).getSummaryName();
					String isName = isHostInterfaceIPIDs.get(id).getSummaryName();
					if (!wasName.equals(isName))
					{
						a.append(rm.format("all.audit.host.interfaceIPChanged", new Object[] { wasName, isName }));
					}
				}
			}
			for (Integer id : wasHostInterfaceIPIDs.keySet())
			{
				if (!isHostInterfaceIPIDs.containsKey(id))
				{
					String wasName = wasHostInterfaceIPIDs.get(id).getSummaryName();
					a.append(rm.format("all.audit.host.interfaceIPRemoved", new Object[] { wasName }));
				}
			}

			// Bridges use the same pass, compared on their display name.
			List<HostBridge> wasHostBridges = SystemEventPeer.getPersistentObjectsFromSnapshot(HostBridge.class, lastSnapshot);
			List<HostBridge> isHostBridges = SystemEventPeer.getPersistentObjectsFromSnapshot(HostBridge.class, snapshot);

			HostBridgePeer.populateSummaryFields(wasHostBridges, session);
			HostBridgePeer.populateSummaryFields(isHostBridges, session);

			HashMap<Integer, HostBridge> wasHostBridgeIDs = new HashMap<Integer, HostBridge>();
			HashMap<Integer, HostBridge> isHostBridgeIDs = new HashMap<Integer, HostBridge>();
			for (HostBridge h : wasHostBridges)
			{
				wasHostBridgeIDs.put(h.getHostBridgeID(), h);
			}
			for (HostBridge h : isHostBridges)
			{
				isHostBridgeIDs.put(h.getHostBridgeID(), h);
			}

			for (Integer id : isHostBridgeIDs.keySet())
			{
				if (!wasHostBridgeIDs.containsKey(id))
				{
					String isName = isHostBridgeIDs.get(id).getSummaryDisplayName();
					a.append(rm.format("all.audit.host.bridgeAdded", new Object[] { isName }));
				}
				else
				{
					String wasName = wasHostBridgeIDs.get(id).getSummaryDisplayName();
					String isName = isHostBridgeIDs.get(id).getSummaryDisplayName();
					if (!wasName.equals(isName))
					{
						a.append(rm.format("all.audit.host.bridgeChanged", new Object[] { wasName, isName }));
					}
				}
			}
			for (Integer id : wasHostBridgeIDs.keySet())
			{
				if (!isHostBridgeIDs.containsKey(id))
				{
					String wasName = wasHostBridgeIDs.get(id).getSummaryDisplayName();
					a.append(rm.format("all.audit.host.bridgeRemoved", new Object[] { wasName }));
				}
			}
		}

		// impacted by only fw
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			List<HostPacketFilter> wasHostPacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostPacketFilter.class, lastSnapshot);
			List<HostInterfacePacketFilter> wasHostInterfacePacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfacePacketFilter.class, lastSnapshot);
			List<HostInterfaceIPPacketFilter> wasHostInterfaceIPPacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceIPPacketFilter.class, lastSnapshot);

			List<HostPacketFilter> isHostPacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostPacketFilter.class, snapshot);
			List<HostInterfacePacketFilter> isHostInterfacePacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfacePacketFilter.class, snapshot);
			List<HostInterfaceIPPacketFilter> isHostInterfaceIPPacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceIPPacketFilter.class, snapshot);

			// IDs are unioned across the host, interface and IP levels, so a filter assigned at
			// several levels appears once. A move between levels shows up as a changed location
			// string, not as unassigned plus assigned.
			HashSet<Integer> wasPacketFilterIDs = new HashSet<Integer>();
			HashSet<Integer> isPacketFilterIDs = new HashSet<Integer>();
			for (HostPacketFilter s : wasHostPacketFilters)
			{
				wasPacketFilterIDs.add(s.getPacketFilterID());
			}
			for (HostInterfacePacketFilter s : wasHostInterfacePacketFilters)
			{
				wasPacketFilterIDs.add(s.getPacketFilterID());
			}
			for (HostInterfaceIPPacketFilter s : wasHostInterfaceIPPacketFilters)
			{
				wasPacketFilterIDs.add(s.getPacketFilterID());
			}
			for (HostPacketFilter s : isHostPacketFilters)
			{
				isPacketFilterIDs.add(s.getPacketFilterID());
			}
			for (HostInterfacePacketFilter s : isHostInterfacePacketFilters)
			{
				isPacketFilterIDs.add(s.getPacketFilterID());
			}
			for (HostInterfaceIPPacketFilter s : isHostInterfaceIPPacketFilters)
			{
				isPacketFilterIDs.add(s.getPacketFilterID());
			}

			for (Integer id : isPacketFilterIDs)
			{
				if (!wasPacketFilterIDs.contains(id))
				{
					// The location text is either the global label or the comma-joined names of
					// interfaces and IPs taken from the current snapshot.
					String on = getOnForPacketFilter(rm, id, isHostPacketFilters, isHostInterfacePacketFilters, isHostInterfaceIPPacketFilters, isHostInterfaces, isHostInterfaceIPs);
					PacketFilter filter = SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, id, date, session);
					if (filter != null)
					{
						a.append(rm.format("all.audit.host.packetFilterAssigned", new Object[] { filter.getName(), on }));
					}
				}
				else
				{
					// For example, a filter that was global and now sits on one interface gives
					// "global" versus that interface's name, producing one reassigned line.
					String wasOn = getOnForPacketFilter(rm, id, wasHostPacketFilters, wasHostInterfacePacketFilters, wasHostInterfaceIPPacketFilters, wasHostInterfaces, wasHostInterfaceIPs);
					String isOn = getOnForPacketFilter(rm, id, isHostPacketFilters, isHostInterfacePacketFilters, isHostInterfaceIPPacketFilters, isHostInterfaces, isHostInterfaceIPs);
					if (!wasOn.equals(isOn))
					{
						PacketFilter ct = SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, id, date, session);
						if (ct != null)
						{
							a.append(rm.format("all.audit.host.packetFilterReassigned", new Object[] { ct.getName(), wasOn, isOn }));
						}
					}
				}
			}
			for (Integer id : wasPacketFilterIDs)
			{
				if (!isPacketFilterIDs.contains(id))
				{
					// Unassigned filters are also looked up at the current date. A filter with no
					// history at that date produces no line.
					PacketFilter filter = SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, id, date, session);
					if (filter != null)
					{
						a.append(rm.format("all.audit.host.packetFilterUnassigned", new Object[] { filter.getName() }));
					}
				}
			}

			// The global stateful filter comes from the two NetworkHost objects, not from the
			// snapshots.
			Integer wasStatefulFilterID = lastNetworkHost.getStatefulFilterID();
			Integer isStatefulFilterID = networkHost.getStatefulFilterID();
			List<HostInterfaceStatefulFilter> wasHostInterfaceStatfulFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceStatefulFilter.class, lastSnapshot);
			List<HostInterfaceStatefulFilter> isHostInterfaceStatfulFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceStatefulFilter.class, snapshot);

			// The comparison is null-safe, so a change from null to an ID, or the reverse, is
			// still reported.
			if (!ObjectUtils.equals(wasStatefulFilterID, isStatefulFilterID))
			{
				String wasStatefulFilterName = rm.getString("all.noStatefulInspection");
				String isStatefulFilterName = rm.getString("all.noStatefulInspection");

				// With a security profile, a null ID is shown as "Inherited" instead of the
				// noStatefulInspection text.
				if (host.getSecurityProfileID() != null)
				{
					wasStatefulFilterName = PlatformResources.INHERITED.getString(session);
					isStatefulFilterName = PlatformResources.INHERITED.getString(session);
				}

				if (wasStatefulFilterID != null)
				{
					// The old filter is looked up at lastDate and the new one at date, so each
					// side shows the name it had then.
					StatefulFilter wasStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, wasStatefulFilterID, lastDate, session);
					if (wasStatefulFilter != null)
					{
						wasStatefulFilterName = wasStatefulFilter.getName();
					}
				}
				if (isStatefulFilterID != null)
				{
					StatefulFilter isStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, isStatefulFilterID, date, session);
					if (isStatefulFilter != null)
					{
						isStatefulFilterName = isStatefulFilter.getName();
					}
				}

				a.append(rm.format("all.audit.host.globalStatefulFilterChanged", new Object[] { wasStatefulFilterName, isStatefulFilterName }));
			}

			// Only current interfaces are checked. Removed interfaces were already reported as
			// interfaceRemoved above. Each side uses the first matching row for the interface.
			for (HostInterface hi : isHostInterfaces)
			{
				wasStatefulFilterID = null;
				isStatefulFilterID = null;
				for (HostInterfaceStatefulFilter spsf : wasHostInterfaceStatfulFilters)
				{
					if (spsf.getHostInterfaceID().equals(hi.getHostInterfaceID()))
					{
						wasStatefulFilterID = spsf.getStatefulFilterID();
						break;
					}
				}
				for (HostInterfaceStatefulFilter spsf : isHostInterfaceStatfulFilters)
				{
					if (spsf.getHostInterfaceID().equals(hi.getHostInterfaceID()))
					{
						isStatefulFilterID = spsf.getStatefulFilterID();
						break;
					}
				}

				String wasStatefulFilterName = PlatformResources.INHERITED.getString(session);
				String isStatefulFilterName = PlatformResources.INHERITED.getString(session);

				if (wasStatefulFilterID != null)
				{
					StatefulFilter wasStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, wasStatefulFilterID, lastDate, session);
					if (wasStatefulFilter != null)
					{
						wasStatefulFilterName = wasStatefulFilter.getName();
					}
				}
				if (isStatefulFilterID != null)
				{
					StatefulFilter isStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, isStatefulFilterID, date, session);
					if (isStatefulFilter != null)
					{
						isStatefulFilterName = isStatefulFilter.getName();
					}
				}

				// Names are compared, not IDs. Switching to a different filter with the same name
				// is not reported, and an unresolvable ID shows as "Inherited".
				if (!wasStatefulFilterName.equals(isStatefulFilterName))
				{
					a.append(rm.format("all.audit.host.interfaceTypeStatefulFilterChanged", new Object[] { hi.getSummaryDisplayName(), wasStatefulFilterName, isStatefulFilterName }));
				}
			}

		}

		// impacted by only dpi
		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			// Connection types use the same union-and-compare pass as packet filters, over the
			// host and interface levels only.
			List<HostConnectionType> wasHostConnectionTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(HostConnectionType.class, lastSnapshot);
			List<HostInterfaceConnectionType> wasHostInterfaceConnectionTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceConnectionType.class, lastSnapshot);

			List<HostConnectionType> isHostConnectionTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(HostConnectionType.class, snapshot);
			List<HostInterfaceConnectionType> isHostInterfaceConnectionTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceConnectionType.class, snapshot);

			HashSet<Integer> wasConnectionTypeIDs = new HashSet<Integer>();
			HashSet<Integer> isConnectionTypeIDs = new HashSet<Integer>();
			for (HostConnectionType s : wasHostConnectionTypes)
			{
				wasConnectionTypeIDs.add(s.getConnectionTypeID());
			}
			for (HostInterfaceConnectionType s : wasHostInterfaceConnectionTypes)
			{
				wasConnectionTypeIDs.add(s.getConnectionTypeID());
			}
			for (HostConnectionType s : isHostConnectionTypes)
			{
				isConnectionTypeIDs.add(s.getConnectionTypeID());
			}
			for (HostInterfaceConnectionType s : isHostInterfaceConnectionTypes)
			{
				isConnectionTypeIDs.add(s.getConnectionTypeID());
			}

			for (Integer id : isConnectionTypeIDs)
			{
				if (!wasConnectionTypeIDs.contains(id))
				{
					// The location uses the current interfaces, and the name is looked up at the
					// current date.
					String on = getOnForConnectionType(rm, id, isHostConnectionTypes, isHostInterfaceConnectionTypes, isHostInterfaces);
					ConnectionType ct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, id, date, session);
					if (ct != null)
					{
						a.append(rm.format("all.audit.host.connectionTypeAssigned", new Object[] { ct.getName(), on }));
					}
				}
				else
				{
					// The old location uses the previous snapshot's interfaces so that renamed
					// interfaces resolve to their names at each point in time.
					String wasOn = getOnForConnectionType(rm, id, wasHostConnectionTypes, wasHostInterfaceConnectionTypes, wasHostInterfaces);
					String isOn = getOnForConnectionType(rm, id, isHostConnectionTypes, isHostInterfaceConnectionTypes, isHostInterfaces);
					if (!wasOn.equals(isOn))
					{
						ConnectionType ct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, id, date, session);
						if (ct != null)
						{
							a.append(rm.format("all.audit.host.connectionTypeReassigned", new Object[] { ct.getName(), wasOn, isOn }));
						}
					}
				}
			}
			for (Integer id : wasConnectionTypeIDs)
			{
				if (!isConnectionTypeIDs.contains(id))
				{
					ConnectionType ct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, id, date, session);
					if (ct != null)
					{
						a.append(rm.format("all.audit.host.connectionTypeUnassigned", new Object[] { ct.getName() }));
					}
				}
			}

			// Payload filters use the same two-level pass, reported with their full names.
			List<HostPayloadFilter2> wasHostPayloadFilter2s = SystemEventPeer.getPersistentObjectsFromSnapshot(HostPayloadFilter2.class, lastSnapshot);
			List<HostInterfacePayloadFilter2> wasHostInterfacePayloadFilter2s = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfacePayloadFilter2.class, lastSnapshot);

			List<HostPayloadFilter2> isHostPayloadFilter2s = SystemEventPeer.getPersistentObjectsFromSnapshot(HostPayloadFilter2.class, snapshot);
			List<HostInterfacePayloadFilter2> isHostInterfacePayloadFilter2s = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfacePayloadFilter2.class, snapshot);

			HashSet<Integer> wasPayloadFilter2IDs = new HashSet<Integer>();
			HashSet<Integer> isPayloadFilter2IDs = new HashSet<Integer>();
			for (HostPayloadFilter2 s : wasHostPayloadFilter2s)
			{
				wasPayloadFilter2IDs.add(s.getPayloadFilter2ID());
			}
			for (HostInterfacePayloadFilter2 s : wasHostInterfacePayloadFilter2s)
			{
				wasPayloadFilter2IDs.add(s.getPayloadFilter2ID());
			}
			for (HostPayloadFilter2 s : isHostPayloadFilter2s)
			{
				isPayloadFilter2IDs.add(s.getPayloadFilter2ID());
			}
			for (HostInterfacePayloadFilter2 s : isHostInterfacePayloadFilter2s)
			{
				isPayloadFilter2IDs.add(s.getPayloadFilter2ID());
			}

			for (Integer id : isPayloadFilter2IDs)
			{
				if (!wasPayloadFilter2IDs.contains(id))
				{
					// A new assignment is reported with its current location. A filter not found
					// in history at the date is skipped.
					String on = getOnForPayloadFilter2(rm, id, isHostPayloadFilter2s, isHostInterfacePayloadFilter2s, isHostInterfaces);
					PayloadFilter2 filter = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, id, date, session);
					if (filter != null)
					{
						a.append(rm.format("all.audit.host.payloadFilterAssigned", new Object[] { filter.getFullName(), on }));
					}
				}
				else
				{
					String wasOn = getOnForPayloadFilter2(rm, id, wasHostPayloadFilter2s, wasHostInterfacePayloadFilter2s, wasHostInterfaces);
					String isOn = getOnForPayloadFilter2(rm, id, isHostPayloadFilter2s, isHostInterfacePayloadFilter2s, isHostInterfaces);
					if (!wasOn.equals(isOn))
					{
						PayloadFilter2 filter = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, id, date, session);
						if (filter != null)
						{
							a.append(rm.format("all.audit.host.payloadFilterReassigned", new Object[] { filter.getFullName(), wasOn, isOn }));
						}
					}
				}
			}
			for (Integer id : wasPayloadFilter2IDs)
			{
				if (!isPayloadFilter2IDs.contains(id))
				{
					PayloadFilter2 filter = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, id, date, session);
					if (filter != null)
					{
						a.append(rm.format("all.audit.host.payloadFilterUnassigned", new Object[] { filter.getFullName() }));
					}
				}
			}

		}
	}

	/**
	 * A host-level row for the ID makes the answer the global label, and interface rows are then
	 * ignored. Otherwise the names of matching interfaces are joined in link-row order, for
	 * example "eth0, eth1". An empty string means no match, which the callers compare like any
	 * other location.
	 */
	private static String getOnForConnectionType(ResourceManager rm, Integer id, List<HostConnectionType> hostConnectionTypes, List<HostInterfaceConnectionType> hostInterfaceConnectionTypes, List<HostInterface> hostInterfaces)
	{
		for (HostConnectionType h : hostConnectionTypes)
		{
			if (h.getConnectionTypeID().equals(id))
			{
				return rm.getString("all.audit.host.global");
			}
		}
		String interfaces = "";
		for (HostInterfaceConnectionType h : hostInterfaceConnectionTypes)
		{
			if (h.getConnectionTypeID().equals(id))
			{
				for (HostInterface hi : hostInterfaces)
				{
					if (hi.getHostInterfaceID().equals(h.getHostInterfaceID()))
					{
						if (interfaces.length() > 0)
						{
							interfaces += ", ";
						}
						interfaces += hi.getSummaryDisplayName();
					}
				}
			}
		}
		return interfaces;
	}

	/**
	 * Like getOnForConnectionType, but IP-level rows add IP summary names after the interface
	 * names. The result reads as interface names followed by IP names.
	 */
	private String getOnForPacketFilter(ResourceManager rm, Integer id, List<HostPacketFilter> hostPacketFilters, List<HostInterfacePacketFilter> hostInterfacePacketFilters, List<HostInterfaceIPPacketFilter> hostInterfaceIPPacketFilters, List<HostInterface> hostInterfaces, List<HostInterfaceIP> hostInterfaceIPs)
	{
		for (HostPacketFilter h : hostPacketFilters)
		{
			if (h.getPacketFilterID().equals(id))
			{
				return rm.getString("all.audit.host.global");
			}
		}
		String interfaces = "";
		for (HostInterfacePacketFilter h : hostInterfacePacketFilters)
		{
			if (h.getPacketFilterID().equals(id))
			{
				for (HostInterface hi : hostInterfaces)
				{
					if (hi.getHostInterfaceID().equals(h.getHostInterfaceID()))
					{
						if (interfaces.length() > 0)
						{
							interfaces += ", ";
						}
						interfaces += hi.getSummaryDisplayName();
					}
				}
			}
		}
		for (HostInterfaceIPPacketFilter h : hostInterfaceIPPacketFilters)
		{
			if (h.getPacketFilterID().equals(id))
			{
				for (HostInterfaceIP hiip : hostInterfaceIPs)
				{
					if (hiip.getHostInterfaceIPID().equals(h.getHostInterfaceIPID()))
					{
						if (interfaces.length() > 0)
						{
							interfaces += ", ";
						}
						interfaces += hiip.getSummaryName();
					}
				}
			}
		}
		return interfaces;
	}

	/**
	 * Works the same way as getOnForConnectionType, over host-level and interface-level payload
	 * filter links.
	 */
	private static String getOnForPayloadFilter2(ResourceManager rm, Integer id, List<HostPayloadFilter2> hostPayloadFilter2s, List<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s, List<HostInterface> hostInterfaces)
	{
		for (HostPayloadFilter2 h : hostPayloadFilter2s)
		{
			if (h.getPayloadFilter2ID().equals(id))
			{
				return rm.getString("all.audit.host.global");
			}
		}
		String interfaces = "";
		for (HostInterfacePayloadFilter2 h : hostInterfacePayloadFilter2s)
		{
			if (h.getPayloadFilter2ID().equals(id))
			{
				for (HostInterface hi : hostInterfaces)
				{
					if (hi.getHostInterfaceID().equals(h.getHostInterfaceID()))
					{
						if (interfaces.length() > 0)
						{
							interfaces += ", ";
						}
						interfaces += hi.getSummaryDisplayName();
					}
				}
			}
		}
		return interfaces;
	}

	/**
	 * History.Audit
	 */
	public void getChangedDescriptionOverrides(Host host, AuditBuilder a, Date date, Document snapshot, Host lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception
	{
		// Each visible module delegates to its override peers, passing both snapshots and both
		// dates. For DPI, connection types come before payload filters.
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE.getResourceBundleKey());
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			PacketFilterOverridePeer.getChangedDescription(a, rm, date, snapshot, lastDate, lastSnapshot, session);
		}
		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			ConnectionTypeOverridePeer.getChangedDescription(a, rm, date, snapshot, lastDate, lastSnapshot, session);
			PayloadFilter2OverridePeer.getChangedDescription(a, rm, date, snapshot, lastDate, lastSnapshot, session);
		}
	}

	/**
	 * Host->Duplicate
	 * History.Audit
	 *
	 * A list of objects whose TimeLastChanged should be updated when the host is part of the audit.
	 */
	public void getRelatedForAudit(Host host, List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException
	{
		// Rows are read from the database as they are now, not from a snapshot. Interface and IP
		// IDs are collected first because most link tables are keyed by them.
		Integer hostID = host.getHostID();

		// we need to add all host interfaces and host interface ips.. because host packet filters, host connection types, and host payload filter2s could be related to them.
		List<HostInterface> hostInterfaces = HostInterfacePeer.doSelect(new Criteria().where("HostID", hostID), session);

		// These IDs feed every interface-level IN criterion below, so links are gathered only for
		// interfaces the host currently has.
		Integer[] hostInterfaceIDs = new Integer[hostInterfaces.size()];
		for (int i = 0; i < hostInterfaces.size(); i++)
		{
			hostInterfaceIDs[i] = hostInterfaces.get(i).getHostInterfaceID();
		}

		// IPs are found through the interface IDs, and their own IDs then select the IP-level
		// packet filter links.
		List<HostInterfaceIP> hostInterfaceIPs = HostInterfaceIPPeer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, Types.INTEGER, hostInterfaceIDs), session);

		Integer[] hostInterfaceIPIDs = new Integer[hostInterfaceIPs.size()];
		for (int i = 0; i < hostInterfaceIPs.size(); i++)
		{
			hostInterfaceIPIDs[i] = hostInterfaceIPs.get(i).getHostInterfaceIPID();
		}

		// Interfaces and IPs are added first, then stateful, packet filter, payload filter and
		// connection type links, then the three override tables.
		addTo.addAll(hostInterfaces);
		addTo.addAll(hostInterfaceIPs);

		// Only per-interface stateful rows are listed here; there is no host-level stateful table
		// among these queries.
		addTo.addAll(HostInterfaceStatefulFilterPeer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, Types.INTEGER, hostInterfaceIDs), session));

		addTo.addAll(HostPacketFilterPeer.doSelect(new Criteria().where("HostID", hostID), session));
		addTo.addAll(HostInterfacePacketFilterPeer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, Types.INTEGER, hostInterfaceIDs), session));
		addTo.addAll(HostInterfaceIPPacketFilterPeer.doSelect(new Criteria().where("HostInterfaceIPID", Where.IN, Types.INTEGER, hostInterfaceIPIDs), session));

		addTo.addAll(HostPayloadFilter2Peer.doSelect(new Criteria().where("HostID", hostID), session));
		addTo.addAll(HostInterfacePayloadFilter2Peer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, Types.INTEGER, hostInterfaceIDs), session));

		addTo.addAll(HostConnectionTypePeer.doSelect(new Criteria().where("HostID", hostID), session));
		addTo.addAll(HostInterfaceConnectionTypePeer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, Types.INTEGER, hostInterfaceIDs), session));

		addTo.addAll(ConnectionTypeOverridePeer.doSelect(new Criteria().where("HostID", hostID), session));
		addTo.addAll(PacketFilterOverridePeer.doSelect(new Criteria().where("HostID", hostID), session));
		addTo.addAll(PayloadFilter2OverridePeer.doSelect(new Criteria().where("HostID", hostID), session));
	}

	/**
	 * Host->Basic.List
	 *
	 * Adds the extended fields to the criteria for this plugin.
	 */
	public void addJoinForExtension(Criteria criteria)
	{
		// Joins the NetworkHost table into the host list query.
		criteria.join(NetworkHost.class);
	}

	/**
	 * Host->Basic.Load
	 *
	 * Loads, or creates, the NetworkHost object for the given Host.
	 */
	public HostExtension getExtension(Host host)
	{
		// An existing object under "networkhosts" is reused and pointed back at this host.
		// Otherwise a new one is created and stored under that key, so later calls return the same
		// object.
		NetworkHost networkHost = null;
		if (host.containsProperty("networkhosts"))
		{
			networkHost = (NetworkHost)host.getProperty("networkhosts");
			// Keeps the extension's back reference aimed at the host it was fetched from.
			networkHost.setHost(host);
		}
		else
		{
			// the host did not have an associated networkHost
			// so we create one on their behalf
			networkHost = createNewNetworkHost(host);
		}

		return networkHost;
	}

	/**
	 * Host->Basic.Save
	 *
	 * Saves the NetworkHost of the host.
	 */
	public void saveExtension(Host host, boolean createExtension, ITNSession session) throws SQLException
	{
		// Decision table: property present and non-null means save it, marked new when
		// createExtension is set. Property present but null, or absent, means create and save only
		// when createExtension is set. Otherwise nothing is written.
		NetworkHost networkHost = new NetworkHost();
		if (host.containsProperty("networkhosts"))
		{
			networkHost = (NetworkHost)host.getProperty("networkhosts");
			if (networkHost != null)
			{
				if (createExtension)
				{
					// Marks the existing object new so it is saved as a new row.
					networkHost.setNew(true);
				}
				// keep the extension's host id in line with the host
				if (!host.getHostID().equals(networkHost.getHostID()))
				{
					// The host ID is realigned first so the saved row is keyed to the current
					// host.
					networkHost.setHostID(host.getHostID());
				}
				networkHost.saveExtensionOnly(session);
			}
			else if (createExtension)
			{
				// there was no NetworkHost from the host
				// but the caller wants one created
				networkHost = createNewNetworkHost(host);
				networkHost.saveExtensionOnly(session);
			}
		}
		else if (createExtension)
		{
			// there was no NetworkHost from the host
			// but the caller wants one created
			networkHost = createNewNetworkHost(host);
			networkHost.saveExtensionOnly(session);
		}
	}

	/**
	 * Host->Basic.SaveAsNew
	 *
	 * Sets networkHost to be new.
	 */
	public void setPropertiesToNew(Host host)
	{
		// Does nothing when the host has no "networkhosts" property.
		if (host.containsProperty("networkhosts"))
		{
			NetworkHost networkHost = (NetworkHost)host.getProperty("networkhosts");
			networkHost.setPropertiesToNew();
		}
	}

	private NetworkHost createNewNetworkHost(Host host)
	{
		// The new extension carries the host ID and a back reference. It is stored under
		// "networkhosts", the key getExtension, saveExtension and setPropertiesToNew look for.
		NetworkHost networkHost = new NetworkHost();
		networkHost.setHostID(host.getHostID());
		networkHost.setHost(host);

		host.getProperties().put("networkhosts", networkHost);

		return networkHost;
	}

	/**
	 * Host->Recurring.Update
	 *
	 * Sets the FW and DPI capabilities from the agent's capability bitmap.
	 */
	public void setCapabilities(Integer bitmap, AgentVersion agentVersion, String platform, Map<ModuleCode,Boolean> moduleMap, Map<Host.CapabilityMap.IAgentCapability, Boolean> capabilityMap, boolean isDSVABasedType, TNSession session)
	{
		// The bitmap is used only when it is non-null and the agent version is at least the
		// capability-mask version. Otherwise both features are reported as capable. For example, a
		// bitmap containing only the FW capability value gives FW true and DPI false.
		if (bitmap != null && agentVersion.compareTo(AgentVersionInfo.agentVersionSupportingCapabilityMask) >= 0)
		{
			// A capability is present when its value shares any set bit with the bitmap.
			boolean canFW = (bitmap & AgentCapability.FW.getCapabilityValue()) != 0;
			boolean canDPI = (bitmap & AgentCapability.DPI.getCapabilityValue()) != 0;
			// Both maps are written in either branch, keyed by module code and by capability
			// respectively.
			moduleMap.put(NetworkPluginConstants.FW, canFW);
			capabilityMap.put(AgentCapability.FW,canFW);
			moduleMap.put(NetworkPluginConstants.DPI, canDPI);
			capabilityMap.put(AgentCapability.DPI,canDPI);
		}
		else
		{
			moduleMap.put(NetworkPluginConstants.FW, Boolean.TRUE);
			capabilityMap.put(AgentCapability.FW,Boolean.TRUE);
			moduleMap.put(NetworkPluginConstants.DPI, Boolean.TRUE);
			capabilityMap.put(AgentCapability.DPI,Boolean.TRUE);
		}
	}	
	/**
	 * Host->Recurring.Update
	 * 
	 * Set the agent reported versions.
	 */
	public void setAgentReportedVersion(Host host, String agentVersion)
	{
		// do nothing
	}

	/**
	 * Host->Duplicate
	 *
	 * Deletes entries related to this host that are located in this plugin and not covered by constraints.
	 */
	public void deleteWithoutConstraints(Host host, TNSession session) throws SQLException
	{
		// there are no specific entries here
	}

	/**
	 * Delete hosts set.
	 */
	public void deleteWithoutConstraints(List<Integer> hostIds, TNSession session) throws SQLException
	{
		// there are no specific entries here
	}
}
