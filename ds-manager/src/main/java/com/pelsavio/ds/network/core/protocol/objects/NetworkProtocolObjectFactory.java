/*
 * Converts database model rows for the network filtering module into the protocol objects placed
 * in an agent's configuration. setSecurityConfigurationComponents is the main path: it turns
 * host-level link rows into filter assignments, then converts each filter, connection type, MAC
 * list, rule context, interface and SSL item into its protocol form under one ConfigurationSet.
 * getSecurityProfileComponents does the same assignment work at profile level, and getAgentConfig
 * with getNetworkLogConfiguration builds the agent-wide settings, log files and feature states.
 * Every method is static and shares only the logger. Rule XML and rule code are sent as Base64 of
 * their UTF-8 bytes.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostBridge;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.protocol.objects.Feature;
import com.dranotix.manager.core.protocol.objects.LogfileConfiguration;
import com.dranotix.manager.core.protocol.objects.ProtocolObjectFactory;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverride;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilter;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverride;
import com.pelsavio.ds.network.db.SSLHostConfigurationAssignment;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterface;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationElement;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationInnerList;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The methods in this class exist to take data from DB Bean data/model objects and use them to generate a protocol
 * object representation of those data/model objects.
 *
 * The data/bean model objects include:
 * <ul>
 *  <li>HostInterface</li>
 *  <li>HostInterfaceIP</li>
 *  <li>HostPayloadFilter2</li>
 *  <li>SecurityProfilePayloadFilter2</li>
 *  <li>SecurityProfilePayloadFilter2InterfaceType</li>
 *  <li>SecurityProfilePacketFilterInterfaceType</li>
 *  <li>HostInterfacePacketFilter</li>
 *  <li>HostInterfacePayloadFilter2</li>
 *  <li>HostInterfaceIPPacketFilter</li>
 *  <li>HostPacketFilter</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
public class NetworkProtocolObjectFactory {

    /**
     * The log object for this class.
     */
    private static final Log log = LogFactory.getLog(NetworkProtocolObjectFactory.class);

    /**
     * Builds the profile-level assignments as three inner lists, in the order packet, stateful,
     * payload; host-level assignments from getHostFiltersConfig use the order stateful, payload,
     * packet instead. Once profilesIn is non-empty, every filter collection must be non-null,
     * because size() is called on each one with no null check. At most one all-interface stateful
     * assignment is added, taken from the first profile in the list with a stateful filter ID, or
     * else from the global ID.
     */
    public static ConfigurationSet getSecurityProfileComponents(
        List<NetworkSecurityProfile> profilesIn,
        Collection<SecurityProfilePacketFilter> securityProfilePacketFilters,
        Collection<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes,
        Collection<SecurityProfileStatefulFilter> securityProfileStatefulFilters,
        Collection<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s,
        Collection<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes,
        Integer globalStatefulFilterID) {

        ConfigurationSet returnSet = new ConfigurationSet();

        // Hash sets give no fixed iteration order, so a consumer must not rely on the order in
        // which assignments were added.
        Set<PacketFilterAssignment> packetFilterAssignments = new HashSet<>();
        Set<StatefulFilterAssignment> statefulFilterAssignments = new HashSet<>();
        Set<PayloadFilter2Assignment> payloadFilter2Assignments = new HashSet<>();
        // The three lists are registered before anything is added to them, so the early return
        // below still yields a set that holds all three lists, empty.
        returnSet.innerLists.add(new ConfigurationInnerList(PacketFilterAssignment.class, packetFilterAssignments));
        returnSet.innerLists.add(new ConfigurationInnerList(StatefulFilterAssignment.class, statefulFilterAssignments));
        returnSet.innerLists.add(
            new ConfigurationInnerList(PayloadFilter2Assignment.class, payloadFilter2Assignments));

        // With no profiles there is nothing to assign, so the other collections are never read and
        // may then be null.
        if ((profilesIn == null) || (profilesIn.isEmpty())) {
            return returnSet;
        }

        // The two-argument overload emits all-interface assignments directly and pairs the others
        // with their interface-type rows by link ID.
        if (securityProfilePacketFilters.size() > 0) {
            packetFilterAssignments.addAll(getPacketFilterAssignmentInstances(
                securityProfilePacketFilters,
                securityProfilePacketFilterInterfaceTypes));
        }
        // Each profile stateful row becomes one assignment bound to its interface type, never to
        // all interfaces.
        if (securityProfileStatefulFilters.size() > 0) {
            statefulFilterAssignments.addAll(getProfileStatefulFilterAssignments(securityProfileStatefulFilters));
        }
         // The first profile in list order with a non-null stateful filter ID wins, and the loop
         // stops there. For profiles [A with null, B with 12, C with 30], only filter 12 is added,
         // for all interfaces.
         boolean statefulFilterAssignedByProfile = false;
                for (NetworkSecurityProfile profileIn: profilesIn){
                     if (profileIn.getStatefulFilterID() != null) {
                        statefulFilterAssignments.add(getStatefulFilterAssignmentInstance(
                            profileIn.getStatefulFilterID(),
                            true,
                            null,
                            null));
                        statefulFilterAssignedByProfile = true;
                         break;
                     }
                }
        // The global ID is a fallback used only when no profile supplied one, and 0 counts as
        // "none": a global ID of 0 or null adds nothing, while 8 adds an all-interface assignment
        // for filter 8.
        if (!statefulFilterAssignedByProfile && (globalStatefulFilterID != null) && (!Integer.valueOf(0).equals(globalStatefulFilterID))) {
            statefulFilterAssignments.add(getStatefulFilterAssignmentInstance(
                globalStatefulFilterID,
                true,
                null,
                null));
        }
        // Payload filter assignments are split the same way as packet filters, with all-interface
        // rows direct and others through interface-type rows.
        if (securityProfilePayloadFilter2s.size() > 0) {
            payloadFilter2Assignments.addAll(getPayloadFilter2AssignmentInstances(
                securityProfilePayloadFilter2s,
                securityProfilePayloadFilter2InterfaceTypes
            ));
        }
        return returnSet;
    }

    /**
     * This method sets the provided SecurityConfigurationComponent's data fields to the values contained in the
     * provided data collections and model objects.
     *
     * @param configurationComponentsOut
     *            The SecurityConfigurationComponent to populate with data.
     * @param securityProfileID
     * @param packetFilters
     *            A collection of the packet filters that apply to the provided SecurityConfigurationComponent.
     * @param statefulFilters
     * @param payloadFilter2s
     *            A collection of the payload filters (V2, etc) that apply to the provided SecurityConfigurationComponent.
     * @param dbHostInterfaces
     *            A collection of the interfaces that are attached to the corresponding security host.
     * @param hostInterfaceIPs
     *            A collection of the interface IPs attached to each of the corresponding first collection of interfaces.
     * @param interfaceTypes
     *            A collection of the interface types of the corresponding first collection of interfaces.
     * @param hostBridges
     *            A collection of the host bridges that apply to the provided security host.
     * @param connectionTypes
     *            A collection of the connection types (applications) that apply to the provided SecurityConfigurationComponent.
     * @param macLists
     *            A collection of the MACLists that apply to the provided security host.
     * @param ruleContexts
     *            A collection of the ruleContexts (i.e.: Domain Filtering) that apply to the provided SecurityConfigurationComponent.
     * @param hostPacketFilters
     *            A collection of the packet filters that apply to the provided security host.
     * @param hostInterfacePacketFilters
     *            A collection of the packet filters that apply to the corresponding interface provided in the set above.
     * @param hostInterfaceIPPacketFilters
     *            A collection of the packet filters that apply to the corresponding interface IP provided in the set above.
     * @param hostInterfaceStatefulFilters
     *            A collection of stateful filters matched to interface IDs.
     * @param hostPayloadFilter2s
     *            A collection of the payload filters that apply to the provided security host.
     * @param hostInterfacePayloadFilter2s
     *            A collection of the payload filters that apply to the corresponding interface provided in the set above.
     * @param hostStatefulFilterID
     * @param logOutOfAllowedPolicy
     * @param sslHostConfigurations
     * @param sslCredentials
     * @param agentVersion
     * @param connectionTypeMetadatas
     * @param contextOrSession
     *
     * @param spGlobalAllInterfacesStatefulFilterID
     * @param profileChain
     * @throws ValidationException
     */
    public static void setSecurityConfigurationComponents(
        SecurityConfigurationComponents configurationComponentsOut,
        Integer securityProfileID,
        Collection<com.pelsavio.ds.network.db.PacketFilter> packetFilters,
        Collection<com.pelsavio.ds.network.db.StatefulFilter> statefulFilters,
        Collection<com.pelsavio.ds.network.db.PayloadFilter2> payloadFilter2s,
        Collection<HostInterface> dbHostInterfaces,
        Collection<HostInterfaceIP> hostInterfaceIPs,
        Collection<InterfaceType> interfaceTypes,
        Collection<HostBridge> hostBridges,
        Collection<com.pelsavio.ds.network.db.ConnectionType> connectionTypes,
        Collection<MACList> macLists,
        Collection<com.pelsavio.ds.network.db.RuleContext> ruleContexts,
        Collection<HostPacketFilter> hostPacketFilters,
        Collection<HostInterfacePacketFilter> hostInterfacePacketFilters,
        Collection<HostInterfaceIPPacketFilter> hostInterfaceIPPacketFilters,
        Collection<HostInterfaceStatefulFilter> hostInterfaceStatefulFilters,
        Collection<HostPayloadFilter2> hostPayloadFilter2s,
        Collection<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s,
        Integer hostStatefulFilterID,
        boolean logOutOfAllowedPolicy,
        Collection<com.pelsavio.ds.network.db.SSLHostConfiguration> sslHostConfigurations,
        Collection<SSLHostConfigurationHostInterface> sslHostConfigurationHostInterfaces,
        Collection<com.pelsavio.ds.network.db.SSLCredential> sslCredentials, AgentVersion agentVersion,
        Collection<PayloadFilter2Metadata> payloadFilter2Metadatas,
        Collection<PayloadFilter2MetadataOverride> payloadFilter2MetadataOverrides,
        Collection<ConnectionTypeMetadata> connectionTypeMetadatas,
        Collection<ConnectionTypeMetadataOverride> connectionTypeMetadataOverrides,
        Integer globalStatefulFilterID, Collection<Integer> spGlobalAllInterfacesStatefulFilterID,
        LinkedList<Integer> profileChain, ITenantInfoProvider contextOrSession)
        throws ValidationException {

                // These three lists gather host-level assignments in insertion order: host-wide
                // packet filters first, then interface-bound, then IP-bound. The collections
                // passed in must be non-null, since size() is called on each.
                Collection<PacketFilterAssignment> hostPacketFilterAssignments = new ArrayList<>();
                Collection<StatefulFilterAssignment> hostStatefulFilterAssignments = new ArrayList<>();
                Collection<PayloadFilter2Assignment> hostPayloadFilter2Assignments = new ArrayList<>();
                if (hostPacketFilters.size() > 0) {
                    // Host packet filter rows carry no interface, so each becomes an assignment
                    // for all interfaces.
                    hostPacketFilterAssignments.addAll(getPacketFilterAssignmentInstances(hostPacketFilters));
                }
                if (hostInterfacePacketFilters.size() > 0) {
                    // Interface packet filter rows become assignments bound to a single host
                    // interface ID, with interfaceAll false.
                    hostPacketFilterAssignments.addAll(getPacketFilterAssignmentInstancesForInterfaces(
                        hostInterfacePacketFilters));
                }
                if (hostInterfaceIPPacketFilters.size() > 0) {
                    // IP packet filter rows bind to a single interface IP ID, the third and
                    // narrowest scope of packet filter assignment.
                    hostPacketFilterAssignments.addAll(
                        getPacketFilterAssignmentInstancesForIPs(hostInterfaceIPPacketFilters));
                }
                // Per-interface stateful rows are added before the all-interface choice below, so
                // both kinds can appear together in the list.
                if (hostInterfaceStatefulFilters.size() > 0) {
                    hostStatefulFilterAssignments.addAll(getHostInterfaceStatefulFilterAssignments(
                        hostInterfaceStatefulFilters));
                }

                // The all-interface stateful filter follows a precedence: the host's own ID, then
                // the global ID when the host has no security profile, then the profile's global
                // ID. For example, host ID null, profile 4 and a profile global of [15] gives
                // filter 15.
                if (hostStatefulFilterID != null) {
                    hostStatefulFilterAssignments.add(getStatefulFilterAssignmentInstance(
                            hostStatefulFilterID,
                            true,
                            null,
                            null
                    ));
                } else if (securityProfileID == null) {
                    // A global ID of 0 is treated like null, so a host with no profile and a
                    // global of 0 gets no all-interface stateful assignment.
                    if ((globalStatefulFilterID != null) && (!Integer.valueOf(0).equals(globalStatefulFilterID))) {
                        hostStatefulFilterAssignments.add(getStatefulFilterAssignmentInstance(
                                globalStatefulFilterID,
                                true,
                                null,
                                null
                        ));
                    }
                } else {
                    //If there is a global filter for this stateful filter in the profile, it wins
                    if (!spGlobalAllInterfacesStatefulFilterID.isEmpty()) {
                        // Only the first element is read, so with several IDs the iteration order
                        // of the collection decides which one applies. A value of 0 again means no
                        // filter; the collection itself must be non-null on this branch.
                        Integer spGlobalStatefulFilterID = spGlobalAllInterfacesStatefulFilterID.iterator().next();
                        if (spGlobalStatefulFilterID != 0) {
                            hostStatefulFilterAssignments.add(getStatefulFilterAssignmentInstance(
                                    spGlobalStatefulFilterID, true, null,
                                    null
                            ));
                        }
                    }
                }


                if (hostPayloadFilter2s.size() > 0) {
                    // Host payload filter rows apply to all interfaces; rows in the next block
                    // bind to one interface ID.
                    hostPayloadFilter2Assignments.addAll(getPayloadFilter2AssignmentInstances(
                        hostPayloadFilter2s));
                }
                if (hostInterfacePayloadFilter2s.size() > 0) {
                    hostPayloadFilter2Assignments.addAll(getPayloadFilter2AssignmentInstancesForInterfaces(
                        hostInterfacePayloadFilter2s));
                }

                // getHostFiltersConfig places these lists in the order stateful, payload, packet,
                // which differs from the profile-level order.
                configurationComponentsOut.setHostFiltersComponents(
                    getHostFiltersConfig(
                        hostPacketFilterAssignments,
                        hostStatefulFilterAssignments,
                        hostPayloadFilter2Assignments
                    )
                );

        // The second part of the output holds the filter definitions themselves, which the
        // assignments above refer to by ID.
        ConfigurationSet securityConfigComponents = new ConfigurationSet();
        configurationComponentsOut.setSecurityConfigComponents(securityConfigComponents);

        List<PacketFilter> configPacketFilters = new ArrayList<>();
        List<StatefulFilter> configStatefulFilters = new ArrayList<>();
        List<PayloadFilter2> configPayloadFilter2s = new ArrayList<>();
        List<ConnectionType> configConnectionTypes = new ArrayList<>();
        List<MacList> configMacLists = new ArrayList<>();
        List<RuleContext> configRuleContexts = new ArrayList<>();

        // Six typed lists and the Interfaces list are registered before they are filled, so each
        // of them is present even when its source collection is empty.
        securityConfigComponents.innerLists.add(new ConfigurationInnerList(PacketFilter.class, configPacketFilters));
        securityConfigComponents
            .innerLists
            .add(new ConfigurationInnerList(StatefulFilter.class, configStatefulFilters));
        securityConfigComponents
            .innerLists
            .add(new ConfigurationInnerList(PayloadFilter2.class, configPayloadFilter2s));
        securityConfigComponents
            .innerLists
            .add(new ConfigurationInnerList(ConnectionType.class, configConnectionTypes));
        securityConfigComponents.innerLists.add(new ConfigurationInnerList(MacList.class, configMacLists));
        securityConfigComponents.innerLists.add(new ConfigurationInnerList(RuleContext.class, configRuleContexts));

        // getHostInterfaceList removes every matched IP from hostInterfaceIPs, so the caller's
        // collection has fewer entries after this call.
        Collection<com.dranotix.manager.core.protocol.objects.HostInterface> hostInterfaces =
            getHostInterfaceList(dbHostInterfaces, hostInterfaceIPs, interfaceTypes, hostBridges);
        securityConfigComponents.innerLists.add(new ConfigurationInnerList("Interfaces", hostInterfaces));

        // packet filters
        for (com.pelsavio.ds.network.db.PacketFilter packetFilter : packetFilters) {
            // logOutOfAllowedPolicy is one host-wide flag applied to every packet filter; it
            // changes the log flag only for filters whose action is 1.
            configPacketFilters.add(getPacketFilterInstance(packetFilter, logOutOfAllowedPolicy));
        }

        // stateful filters
        for (com.pelsavio.ds.network.db.StatefulFilter statefulFilter : statefulFilters) {
            configStatefulFilters.add(getStatefulFilterInstance(statefulFilter));
        }
        

        // process the payload filter 2 meta data to make it easy to map.
        Map<Integer, Collection<PayloadFilter2Metadata>> payloadFilter2MetadataMap = null;
        // Metadata rows are grouped by payload filter ID. Rows for filters 5, 5 and 9 become {5:
        // [first, second], 9: [third]}. When the input is null the map stays null and is passed on
        // as null.
        if (payloadFilter2Metadatas!= null) {
            payloadFilter2MetadataMap = new HashMap<>();
            for (PayloadFilter2Metadata payloadFilter2Metadata : payloadFilter2Metadatas) {
                Collection<PayloadFilter2Metadata> payloadFilter2MetaDataCollection =
                        payloadFilter2MetadataMap.get(payloadFilter2Metadata.getPayloadFilter2ID());
                if (payloadFilter2MetaDataCollection == null) {
                    payloadFilter2MetaDataCollection = new ArrayList<>();
                    payloadFilter2MetadataMap.put(payloadFilter2Metadata.getPayloadFilter2ID(),
                            payloadFilter2MetaDataCollection);
                }
                payloadFilter2MetaDataCollection.add(payloadFilter2Metadata);
            }
        }

        // of those payload filter 2 metadata, lets do the same for overrides
        Map<Integer, Collection<PayloadFilter2MetadataOverride>> payloadFilter2MetadataOverridesMap = null;
        // Overrides are keyed by the metadata row ID, not by the filter ID, so a lookup goes from
        // filter to its metadata rows and from each row to its overrides.
        if (payloadFilter2MetadataOverrides != null) {
            payloadFilter2MetadataOverridesMap = new HashMap<>();
            for (PayloadFilter2MetadataOverride payloadFilter2MetadataOverride : payloadFilter2MetadataOverrides) {
                Collection<PayloadFilter2MetadataOverride> payloadFilter2MetaDataOverrideCollection =
                        payloadFilter2MetadataOverridesMap.get(payloadFilter2MetadataOverride.
                                getPayloadFilter2MetadataID());
                if (payloadFilter2MetaDataOverrideCollection == null) {
                    payloadFilter2MetaDataOverrideCollection = new ArrayList<>();
                    payloadFilter2MetadataOverridesMap.put(payloadFilter2MetadataOverride.
                            getPayloadFilter2MetadataID(), payloadFilter2MetaDataOverrideCollection);
                }
                payloadFilter2MetaDataOverrideCollection.add(payloadFilter2MetadataOverride);
            }
        }


        // Now that we've created the mapping for metadata and the overrides, pass that
        // into the payload filter conversion methods.
        for (com.pelsavio.ds.network.db.PayloadFilter2 payloadFilter2 : payloadFilter2s) {
            // Each filter's rule XML is compiled with both maps and the profile chain. A
            // ValidationException from any one filter ends the whole call, leaving
            // configurationComponentsOut with only what was set before it.
            configPayloadFilter2s.add(getPayloadFilter2Instance(payloadFilter2, agentVersion,
                    payloadFilter2MetadataMap,
                    payloadFilter2MetadataOverridesMap, profileChain, contextOrSession));
        }

        // process the ConnectionType meta data to make it easy to map.
        Map<Integer, Collection<ConnectionTypeMetadata>> connectionTypeMetadataMap = null;
        // Connection type metadata is grouped by connection type ID in the same way; a null input
        // leaves the map null.
        if (connectionTypeMetadatas != null) {
            connectionTypeMetadataMap = new HashMap<>();
            for (ConnectionTypeMetadata connectionTypeMetadata : connectionTypeMetadatas) {
                Collection<ConnectionTypeMetadata> connectionTypeMetaDataCollection =
                        connectionTypeMetadataMap.get(connectionTypeMetadata.getConnectionTypeID());
                if (connectionTypeMetaDataCollection == null) {
                    connectionTypeMetaDataCollection = new ArrayList<>();
                    connectionTypeMetadataMap.put(connectionTypeMetadata.getConnectionTypeID(),
                            connectionTypeMetaDataCollection);
                }
                connectionTypeMetaDataCollection.add(connectionTypeMetadata);
            }
        }

        // of those ConnectionType metadata, lets do the same for overrides
        Map<Integer, Collection<ConnectionTypeMetadataOverride>> connectionTypeMetadataOverridesMap = null;
        // As with payload filters, connection type overrides are keyed by metadata row ID.
        if (connectionTypeMetadataOverrides != null) {
            connectionTypeMetadataOverridesMap = new HashMap<>();
            for (ConnectionTypeMetadataOverride connectionTypeMetadataOverride : connectionTypeMetadataOverrides) {
                Collection<ConnectionTypeMetadataOverride> connectionTypeMetaDataOverrideCollection =
                        connectionTypeMetadataOverridesMap.get(connectionTypeMetadataOverride.
                                getConnectionTypeMetadataID());
                if (connectionTypeMetaDataOverrideCollection == null) {
                    connectionTypeMetaDataOverrideCollection = new ArrayList<>();
                    connectionTypeMetadataOverridesMap.put(connectionTypeMetadataOverride.
                              getConnectionTypeMetadataID(),
                            connectionTypeMetaDataOverrideCollection);
                }
                connectionTypeMetaDataOverrideCollection.add(connectionTypeMetadataOverride);
            }
        }

        for (com.pelsavio.ds.network.db.ConnectionType connectionType : connectionTypes) {
            // Each connection type's engine XML is compiled here; a failure raises a
            // ValidationException and ends the build.
            configConnectionTypes.add(getConnectionTypeInstance(connectionType, agentVersion, connectionTypeMetadataMap,
                    connectionTypeMetadataOverridesMap, profileChain));
        }

        for (MACList macList : macLists) {
            // MAC lists need no metadata; only their separators are rewritten inside
            // getMacListInstance.
            configMacLists.add(getMacListInstance(macList));
        }

        for (com.pelsavio.ds.network.db.RuleContext ruleContext : ruleContexts) {
            // Rule contexts read their rule XML through the tenant provider, so contextOrSession
            // must suit the tenant being configured.
            configRuleContexts.add(getRuleContextInstance(ruleContext, contextOrSession));
        }

        // Unlike the core lists, the SSL lists are only added when there is data, so an agent with
        // no SSL items receives no SSL inner lists at all.
        if (sslHostConfigurations.size() > 0) {
            List<SSLHostConfiguration> configSSLHostConfigurations = new ArrayList<>();
            securityConfigComponents.innerLists.add(
                    new ConfigurationInnerList(SSLHostConfiguration.class, configSSLHostConfigurations));
            for (com.pelsavio.ds.network.db.SSLHostConfiguration sslHostConfiguration : sslHostConfigurations) {
                configSSLHostConfigurations.add(getSSLHostConfigurationInstance(sslHostConfiguration));
            }
        }

        // Each link row names one SSL host configuration and one host interface; it becomes one
        // assignment.
        if (sslHostConfigurationHostInterfaces.size() > 0) {
            List<SSLHostConfigurationAssignment> configSSLHostConfigurationAssignments = new ArrayList<>();
            securityConfigComponents.innerLists
                    .add(new ConfigurationInnerList(SSLHostConfigurationAssignment.class,
                        configSSLHostConfigurationAssignments));
            for (SSLHostConfigurationHostInterface sslHostConfigurationHostInterface :
                sslHostConfigurationHostInterfaces) {
                configSSLHostConfigurationAssignments.add(getSSLHostConfigurationAssignmentInstance(
                        sslHostConfigurationHostInterface));
            }
        }

        // Credentials are decrypted with the tenant's private key here; a decryption failure
        // raises a ValidationException that ends the call.
        if (sslCredentials.size() > 0) {
            List<SSLCredential> configSSLCredentials = new ArrayList<>();
            securityConfigComponents.innerLists
                    .add(new ConfigurationInnerList(SSLCredential.class, configSSLCredentials));
            for (com.pelsavio.ds.network.db.SSLCredential sslCredential : sslCredentials) {
                configSSLCredentials.add(getSSLCredentialInstance(sslCredential, contextOrSession));
            }
        }

        //now sort the payload filters
        configPayloadFilter2s.sort(null);
    }

    /**
     * Copies a MAC list with every hyphen in its items turned into a colon, so "00-11-22-33-44-55"
     * is sent as "00:11:22:33:44:55". getShortItems must not return null.
     */
    protected static MacList getMacListInstance(MACList listIn) {
        MacList macList = new MacList();
        macList.setId(listIn.getMACListID());
        macList.setName(listIn.getName());
        macList.setItems(listIn.getShortItems().replaceAll("\\-", ":"));
        return macList;
    }

    /**
     * Converts an SSL host configuration; the port-only overload of getAddressInfoInstance fills
     * the address info, so no IP or MAC fields are set on it.
     */
    protected static SSLHostConfiguration getSSLHostConfigurationInstance(
        com.pelsavio.ds.network.db.SSLHostConfiguration configIn) {
        SSLHostConfiguration config = new SSLHostConfiguration();
        config.setId(configIn.getSSLHostConfigurationID());
        config.setName(configIn.getName());
        config.setAddressInfo(getAddressInfoInstance(new AddressInfo(), configIn.getPortType(),
                configIn.getPortListID(), configIn.getPorts()));
        config.setSslCredentialId(configIn.getSSLCredentialID());
        config.setAllInterfaces(configIn.getAllInterfaces());
        config.setAllIPs(configIn.getAllIPs());
        config.setSpecificIP(configIn.getSpecificIP());
        return config;
    }

    /**
     * This method returns a populated Packet Filter protocol instance based on the data contained
     * in the provided PacketFilter.
     *
     * @param packetFilter
     *            The PacketFilter containing the data to populate the resulting protocol object instance with.
     * @param logOutOfAllowedPolicy
     *
     * @return
     *         A protocol object representation of the provided Packet Filter.
     */
    protected static PacketFilter getPacketFilterInstance(com.pelsavio.ds.network.db.PacketFilter packetFilter,
        boolean logOutOfAllowedPolicy) {
        PacketFilter pf = new PacketFilter();

        // A null filter yields an empty protocol object rather than an exception, so a null entry
        // in the list still adds an element.
        if (packetFilter == null) {
            return pf;
        }

        // Exception for "allow" Log setting for "log out of allowed policy"
        // setting
        // The exception is that when out of allowed policy log is enabled,
        // then allowed logs
        // must be enabled
        if (packetFilter.getFilterAction() == 1) {
            // With action 1 and logOutOfAllowedPolicy true, disableLog becomes false whatever the
            // stored flag; with the policy flag false, logging is disabled.
            pf.setDisableLog(!logOutOfAllowedPolicy);
        } else {
            // For every other action the stored per-filter flag is sent unchanged.
            pf.setDisableLog(packetFilter.getDisabledLog());
        }

        // These fields are copied as stored, without conversion or range checks.
        pf.setFilterAction(packetFilter.getFilterAction());
        pf.setId(packetFilter.getPacketFilterID());
        pf.setName(packetFilter.getName());
        pf.setPacketDirection(packetFilter.getPacketDirection());
        pf.setPriority(packetFilter.getPriority());
        pf.setProtocol(packetFilter.getProtocol());
        pf.setProtocolNot(packetFilter.getProtocolNot());
        pf.setType(packetFilter.getType());
        pf.setFrameType(packetFilter.getFrame());
        pf.setFrameTypeNot(packetFilter.getFrameNot());

        if (packetFilter.getScheduleID() != null) {
            // Schedule and rule context IDs are set only when present, so the protocol object
            // keeps its defaults for a filter without them.
            pf.setScheduleId(packetFilter.getScheduleID());
        }

        if (packetFilter.getRuleContextID() != null) {
            pf.setRuleContextId(packetFilter.getRuleContextID());
        }

        pf.setLogData(packetFilter.getIncludePacketData());
        // A positive timeout turns on first-PDU logging with that period; for example 30 gives
        // logPduFirst true and period 30, while 0 or a negative value gives false and 0.
        if (packetFilter.getLogFirstPduTimeout() > 0) {
            pf.setLogPduFirst(true);
            pf.setLogPduPeriod(packetFilter.getLogFirstPduTimeout());
        } else {
            pf.setLogPduFirst(false);
            pf.setLogPduPeriod(0);
        }
        // Fifteen positional arguments feed the shared address helper in the order IP, port, MAC,
        // each with its negation flag, type, list ID and values; swapping two of the same type
        // would still compile.
        pf.setSourceInfo(getSourceDestInfoInstance(
            packetFilter.getSourceIPNot(),
            packetFilter.getSourceIPType(),
            packetFilter.getSourceIPListID(),
            packetFilter.getSourceIP(),
            packetFilter.getSourceIPMask(),
            packetFilter.getSourceIPRangeFrom(),
            packetFilter.getSourceIPRangeTo(),
            packetFilter.getSourcePortNot(),
            packetFilter.getSourcePortType(),
            packetFilter.getSourcePortListID(),
            packetFilter.getSourcePorts(),
            packetFilter.getSourceMACNot(),
            packetFilter.getSourceMACType(),
            packetFilter.getSourceMACListID(),
            packetFilter.getSourceMAC()));
        pf.setDestInfo(getSourceDestInfoInstance(
            packetFilter.getDestinationIPNot(),
            packetFilter.getDestinationIPType(),
            packetFilter.getDestinationIPListID(),
            packetFilter.getDestinationIP(),
            packetFilter.getDestinationIPMask(),
            packetFilter.getDestinationIPRangeFrom(),
            packetFilter.getDestinationIPRangeTo(),
            packetFilter.getDestinationPortNot(),
            packetFilter.getDestinationPortType(),
            packetFilter.getDestinationPortListID(),
            packetFilter.getDestinationPorts(),
            packetFilter.getDestinationMACNot(),
            packetFilter.getDestinationMACType(),
            packetFilter.getDestinationMACListID(),
            packetFilter.getDestinationMAC()));

        // Flags describe protocol-specific matching, and their meaning depends on the type number
        // chosen below.
        Flags flags = new Flags();

        flags.setAnyFlags(packetFilter.getAnyFlags());
        /*
         * Assume TCP if the protocol is neither ICMP (1) nor ICMPv6 (58)
         */
        if (packetFilter.getProtocol() == 1) {
            // ICMP uses flag type 1. When anyFlags is set, type and code are left unset so any
            // ICMP message matches; an ICMP code of -1 leaves the code unset so only the type is
            // matched.
            flags.setNot(packetFilter.getIcmpNot());
            flags.setType(1);
            if (!packetFilter.getAnyFlags()) {
                flags.setIcmpType(packetFilter.getIcmpType());
                if (packetFilter.getIcmpCode() != -1) {
                    flags.setIcmpCode(packetFilter.getIcmpCode());
                }
            }
        } else if (packetFilter.getProtocol() == 58) {
            // ICMPv6 follows the same rules as ICMP but uses flag type 2.
            flags.setNot(packetFilter.getIcmpNot());
            flags.setType(2);
            if (!packetFilter.getAnyFlags()) {
                flags.setIcmpType(packetFilter.getIcmpType());
                if (packetFilter.getIcmpCode() != -1) {
                    flags.setIcmpCode(packetFilter.getIcmpCode());
                }
            }
        } else {
            // Every other protocol, including non-TCP ones such as 17, gets flag type 0 with the
            // TCP negation flag, and TCP flags are sent only when anyFlags is false.
            flags.setType(0);

            flags.setNot(packetFilter.getTcpNot());
            if (!packetFilter.getAnyFlags()) {
                flags.setTcpFlags(packetFilter.getTcpFlags());
            }
        }
        pf.setFlags(flags);

        return pf;
    }

    /**
     * This method returns a populated Stateful Filter protocol instance based on the data contained
     * in the provided StatefulFilter. <br /> <br /> Rules for parsing: a limit or protection that is
     * disabled is sent as 0, otherwise its configured value is sent.
     *
     * @param statefulFilter
     *            The StatefulFilter containing the data to populate the resulting protocol object instance with.
     *
     * @return
     *         A protocol object representation of the provided Stateful Filter.
     */
    protected static StatefulFilter getStatefulFilterInstance(com.pelsavio.ds.network.db.StatefulFilter statefulFilter) {
        StatefulFilter sf = new StatefulFilter();

        // As with packet filters, a null input gives an empty protocol object.
        if (statefulFilter == null) {
            return sf;
        }

        // The boolean FTP, fragment, ECN and inspection and logging switches are copied directly;
        // only the limits below depend on an enabling flag.
        sf.setId(statefulFilter.getStatefulFilterID());
        sf.setName(statefulFilter.getName());
        sf.setAllowIncomingActiveFTP(statefulFilter.getAllowIncomingActiveFTP());
        sf.setAllowIncomingPassiveFTP(statefulFilter.getAllowIncomingPassiveFTP());
        sf.setAllowOutgoingActiveFTP(statefulFilter.getAllowOutgoingActiveFTP());
        sf.setAllowOutgoingPassiveFTP(statefulFilter.getAllowOutgoingPassiveFTP());
        sf.setDenyFragmentedPackets(statefulFilter.getDenyFragmentedPackets());
        sf.setDenyTcpEcnFlags(statefulFilter.getDenyTcpECNFlags());
        sf.setEnableICMPStatefulInspection(statefulFilter.getEnableICMPStatefulInspection());
        sf.setEnableICMPStatefulLogging(statefulFilter.getEnableICMPStatefulLogging());
        sf.setEnableTCPStatefulInspection(statefulFilter.getEnableTCPStatefulInspection());
        sf.setEnableTCPStatefulLogging(statefulFilter.getEnableTCPStatefulLogging());
        sf.setEnableUDPStatefulInspection(statefulFilter.getEnableUDPStatefulInspection());
        sf.setEnableUDPStatefulLogging(statefulFilter.getEnableUDPStatefulLogging());

        // "half open connections" limit
        if (statefulFilter.getLimitHalfOpenConnections()) {
            // With the limit enabled and a stored value of 100, 100 is sent; with it disabled, 0
            // is sent whatever value is stored.
            sf.setHalfOpenConnectionLimit(statefulFilter.getLimitHalfOpenConnectionsTo());
        } else {
            sf.setHalfOpenConnectionLimit(0);
        }

        // "incoming connections" limit
        if (statefulFilter.getLimitIncomingConnections()) {
            sf.setIncomingConnectionLimit(statefulFilter.getLimitIncomingConnectionsTo());
        } else {
            sf.setIncomingConnectionLimit(0);
        }

        // "outgoing connections" limit
        if (statefulFilter.getLimitOutgoingConnections()) {
            sf.setOutgoingConnectionLimit(statefulFilter.getLimitOutgoingConnectionsTo());
        } else {
            sf.setOutgoingConnectionLimit(0);
        }

        // Provide a SYN Flood Protection Threshold
        if (statefulFilter.getSynFloodProtection()) {
            sf.setSynFloodProtectionThreshold(statefulFilter.getSynFloodProtectionThreshold());
        } else {
            sf.setSynFloodProtectionThreshold(0);
        }

        // ACK Storm Protection Threshold Set
        if (statefulFilter.getAckStormProtection()) {
            // The drop-connection choice is copied only while ACK storm protection is on.
            sf.setAckStormProtectionThreshold(statefulFilter.getAckStormProtectionThreshold());
            sf.setAckStormDropConnection(statefulFilter.getAckStormDropConnection());
        } else {
            sf.setAckStormProtectionThreshold(0);
            // When protection is off the threshold is 0 but drop-connection is sent as true, not
            // false, so a consumer should check the threshold before acting on the drop flag.
            sf.setAckStormDropConnection(true);
        }

        return sf;
    }

    /**
     * This method is used to remove irrelevant IPs for each interface. It also matches the
     * HostInterface and HostInterfaceIP data fields with appropriate data fields in the protocol
     * representation, using getHostInterfaceInstance(...).
     *
     * @param dbHostInterfaces
     * @param allHostInterfaceIPs
     * @param allHostInterfaceTypes
     * @param hostBridges
     *
     * @return
     *         Collection of Protocol objects.
     */
    protected static Collection<com.dranotix.manager.core.protocol.objects.HostInterface> getHostInterfaceList(
        Collection<HostInterface> dbHostInterfaces,
        Collection<HostInterfaceIP> allHostInterfaceIPs,
        Collection<InterfaceType> allHostInterfaceTypes,
        Collection<HostBridge> hostBridges) {

        // Produces one protocol interface for each database interface, in input order, each with
        // its own IPs, its interface type and its bridge name.
        Collection<com.dranotix.manager.core.protocol.objects.HostInterface> protocolHostInterfaces =
            new ArrayList<>();

        // This buffer is reused for every interface; clearing it is safe because
        // getHostInterfaceInstance copies the IPs into the protocol object before the next pass.
        Collection<HostInterfaceIP> hostInterfaceIPs = new ArrayList<>();

        for (HostInterface hostInterface : dbHostInterfaces) {
            hostInterfaceIPs.clear();

            for (HostInterfaceIP hostInterfaceIP : allHostInterfaceIPs) {
                // Matching uses equals on the interface IDs, so getHostInterfaceID on an IP row
                // must not be null.
                if (hostInterfaceIP.getHostInterfaceID().equals(hostInterface.getHostInterfaceID())) {
                    hostInterfaceIPs.add(hostInterfaceIP);
                }
            }
            // Removing the matched IPs from the shared input shortens the scan for later
            // interfaces and changes the caller's collection.
            allHostInterfaceIPs.removeAll(hostInterfaceIPs);

            // find matching typeID
            Integer typeId = hostInterface.getInterfaceTypeID();
            // A null type ID or a type ID with no match leaves type null, and the interface is
            // then sent without type fields.
            InterfaceType type = null;
            if (typeId != null) {
                for (InterfaceType interfaceType : allHostInterfaceTypes) {
                    if (interfaceType.getInterfaceTypeID().equals(typeId)) {
                        type = interfaceType;
                        break;
                    }
                }
            }

            // find matching host bridge
            HostBridge matchedHostBridge = null;
            // The first bridge with an equal ID is used; an interface with no bridge ID or no
            // match gets no bridge name.
            if (hostInterface.getHostBridgeID() != null) {
                for (HostBridge hostBridge : hostBridges) {
                    if (hostInterface.getHostBridgeID().equals(hostBridge.getHostBridgeID())) {
                        matchedHostBridge = hostBridge;
                        break;
                    }
                }
            }


            protocolHostInterfaces.add(getHostInterfaceInstance(hostInterface, hostInterfaceIPs, type,
                matchedHostBridge));
        }


        return protocolHostInterfaces;
    }

    /**
     * This method takes all the packetFilterAssignment, statefulFilterAssignments, and
     * PayloadFilter2Assignment, and places them in a HostFiltersConfig object.
     *
     * @param packetFilterAssignments
     * @param statefulFilterAssignments
     * @param payloadFilter2Assignments
     *
     * @return
     *         The HostFilterConfiguration object with the set information first will be the Stateful
     *         Filter Assignment, then the payload filter 2 Assignment, then packet filter assignment
     */
    private static ConfigurationSet getHostFiltersConfig(
    Collection<PacketFilterAssignment> packetFilterAssignments,
        Collection<StatefulFilterAssignment> statefulFilterAssignments,
        Collection<PayloadFilter2Assignment> payloadFilter2Assignments) {
        ConfigurationSet returnSet = new ConfigurationSet();
        // Null inputs are replaced with empty lists so the set always holds three lists, none of
        // them null.
        if (packetFilterAssignments == null) {
            packetFilterAssignments = new ArrayList<>();
        }
        if (statefulFilterAssignments == null) {
            statefulFilterAssignments = new ArrayList<>();
        }

        if (payloadFilter2Assignments == null) {
            payloadFilter2Assignments = new ArrayList<>();
        }

        // The list order here is stateful, payload, packet, the order the return tag in the doc
        // comment describes.
        returnSet.innerLists.add(new ConfigurationInnerList(
            StatefulFilterAssignment.class, statefulFilterAssignments));
        returnSet.innerLists.add(new ConfigurationInnerList(
            PayloadFilter2Assignment.class, payloadFilter2Assignments));
        returnSet.innerLists.add(new ConfigurationInnerList(
            PacketFilterAssignment.class, packetFilterAssignments));

        return returnSet;
    }

    /**
     * This method returns a populated SSL Credential protocol instance based on the data contained
     * in the provided credentialIn, decrypting its passphrase and credential.
     *
     * @param credentialIn
     *            The SSLCredential containing the data to populate the resulting protocol object
     *            instance with.
     * @param contextOrSession
     *
     * @return A protocol object representation of the provided SSL Credential.
     *
     * @throws ValidationException
     */
    protected static SSLCredential getSSLCredentialInstance(com.pelsavio.ds.network.db.SSLCredential credentialIn,
        ITenantInfoProvider contextOrSession)
        throws ValidationException {
        // Type, ID, name, identifier and details are copied as stored; only the passphrase and the
        // credential are decrypted.
        SSLCredential credential = new SSLCredential();
        credential.setCredentialType(credentialIn.getType());
        credential.setId(credentialIn.getSSLCredentialID());
        credential.setName(credentialIn.getName());
        credential.setIdentifier(credentialIn.getIdentifier());
        credential.setDetails(credentialIn.getDetails());
        try {
            // A null passphrase is left unset instead of being decrypted, and the same holds for
            // the credential below.
            if (credentialIn.getPassphrase() != null) {
                credential.setPassphrase(Crypt.decrypt(credentialIn.getPassphrase(),
                        ManagerGlobals.getPrivateKey(contextOrSession)));
            }
        } catch (Exception ex) {
            log.error("Exception caught decrypting ssl credential passphrase.", ex);
            // Any decryption failure, including one when the private key is fetched, is logged and
            // rethrown as a ValidationException naming the field "Passphrase"; the credential
            // block uses "Credential".
            throw new ValidationException(
                new Resource(
                    NetworkPluginConstants.NAMESPACE,
                        "error.databaseFieldCrypto",
                        new Object[]{"Passphrase"}));
        }
        try {
            if (credentialIn.getCredential() != null) {
                credential.setCredential(Crypt.decrypt(credentialIn.getCredential(),
                        ManagerGlobals.getPrivateKey(contextOrSession)));
            }
        } catch (Exception ex) {
            log.error("Exception caught decrypting ssl credential.", ex);
            throw new ValidationException(
            new Resource(
                NetworkPluginConstants.NAMESPACE,
                    "error.databaseFieldCrypto",
                    new Object[] {"Credential"}));
        }
        return credential;
    }

    /**
     * This method returns a collection of "assigned" security profile packet filter objects based on the provided Security Profile Packet Filter.
     *
     * @return
     *         A protocol object representation of the provided Security Profile Packet Filter.
     */
    protected static  Collection<PacketFilterAssignment> getPacketFilterAssignmentInstances(
    SecurityProfilePacketFilter securityProfilePacketFilter,
    boolean interfaceAll,
    Collection<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes) {

        // This overload takes a single profile filter. Without interfaceAll, it emits one
        // assignment per interface-type row it is given and does not check that those rows belong
        // to this filter.
        Collection<PacketFilterAssignment> packetFilterAssignments = new ArrayList<>();

        if (interfaceAll) {
            packetFilterAssignments.add(getPacketFilterAssignmentInstance(
                securityProfilePacketFilter.getPacketFilterID(),
                true,
                null,
                null,
                null));
        } else {
            for (SecurityProfilePacketFilterInterfaceType sspfIntType : securityProfilePacketFilterInterfaceTypes) {
                packetFilterAssignments.add(getPacketFilterAssignmentInstance(
                    securityProfilePacketFilter.getPacketFilterID(),
                    false,
                    sspfIntType.getInterfaceTypeID(),
                    null,
                    null));
            }
        }

        return packetFilterAssignments;
    }

    /**
     * This method returns a collection of "assigned" security profile packet filter objects based on the provided Security Profile Packet Filters.
     *
     * @return
     *         A protocol object representation of the provided Security Profile Packet Filter.
     */
    protected static Collection<PacketFilterAssignment> getPacketFilterAssignmentInstances(
        Collection<SecurityProfilePacketFilter> securityProfilePacketFilters,
        Collection<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes) {

        // Works in two passes: all-interface filters become assignments at once, while the rest
        // are held by their profile link ID until their interface-type rows are read.
        Collection<PacketFilterAssignment> packetFilterAssignments = new ArrayList<>();
        Map<Integer, SecurityProfilePacketFilter> filtersAssignedToAnInterface = new HashMap<>();
        for (SecurityProfilePacketFilter securityProfilePacketFilter : securityProfilePacketFilters) {
            if (securityProfilePacketFilter.getAllInterfaceTypes()) {
                packetFilterAssignments.add(getPacketFilterAssignmentInstance(
                    securityProfilePacketFilter.getPacketFilterID(),
                    true,
                    null,
                    null,
                    null));
            } else {
                // The key is the profile link row ID, not the packet filter ID, because
                // interface-type rows point at the link row; a duplicate link ID replaces the
                // earlier entry.
                filtersAssignedToAnInterface.put(securityProfilePacketFilter.getSecurityProfilePacketFilterID(),
                    securityProfilePacketFilter);
                continue;
            }
        }
        // Link 7 for packet filter 42 with interface-type rows (7, type 3) and (7, type 5) yields
        // two assignments: filter 42 on type 3 and filter 42 on type 5.
        for (SecurityProfilePacketFilterInterfaceType securityProfilePacketFilterInterfaceType :
            securityProfilePacketFilterInterfaceTypes) {
            SecurityProfilePacketFilter securityProfilePacketFilter =
                filtersAssignedToAnInterface.get(securityProfilePacketFilterInterfaceType
                    .getSecurityProfilePacketFilterID());
            // Interface-type rows whose link is unknown or marked all-interface are skipped, so
            // they never create a second assignment.
            if (securityProfilePacketFilter != null) {
                packetFilterAssignments.add(getPacketFilterAssignmentInstance(
                    securityProfilePacketFilter.getPacketFilterID(),
                    false,
                    securityProfilePacketFilterInterfaceType.getInterfaceTypeID(),
                    null,
                    null));
            }
        }

        return packetFilterAssignments;
    }

    /**
     * This method returns a collection of "assigned" host packet filter objects based on the provided host packet filters.
     *
     * @return
     *         A protocol object representation of the provided Host Packet Filters.
     */
    protected static Collection<PacketFilterAssignment> getPacketFilterAssignmentInstances(
        Collection<HostPacketFilter> hostPacketFilters) {

        // Every host packet filter becomes an all-interface assignment; input order is kept.
        Collection<PacketFilterAssignment> hostPacketFilterAssignments = new ArrayList<>();
        for (HostPacketFilter hostPacketFilter: hostPacketFilters) {
            hostPacketFilterAssignments.add(getPacketFilterAssignmentInstance(
                hostPacketFilter.getPacketFilterID(),
                true,
                null,
                null,
                null));
        }

        return hostPacketFilterAssignments;
    }

    /**
     * This method returns a collection of "assigned" host packet filter objects based on the provided host Interface packet filters.
    *
    * @return
    *         A protocol object representation of the provided Host Interface Packet Filters.
    */
   protected static Collection<PacketFilterAssignment> getPacketFilterAssignmentInstancesForInterfaces(
       Collection<HostInterfacePacketFilter> hostInterfacePacketFilters) {

       // Each row becomes an assignment for its host interface ID, with interfaceAll false and no
       // type or IP.
       Collection<PacketFilterAssignment> hostPacketFilterAssignments = new ArrayList<>();
       for (HostInterfacePacketFilter hostInterfacePacketFilter: hostInterfacePacketFilters) {
           hostPacketFilterAssignments.add(getPacketFilterAssignmentInstance(
               hostInterfacePacketFilter.getPacketFilterID(),
               false,
               null,
               hostInterfacePacketFilter.getHostInterfaceID(),
               null));
       }

       return hostPacketFilterAssignments;
   }

    /**
     * This method returns a populated Stateful filter assignment based on the provided assignments
     * filters. This version is for the Security Profile Stateful Filters.
     *
     * @return
     *         A protocol object representation of the provided Stateful Filter Assignment.
     */
    protected static StatefulFilterAssignment getProfileStatefulFilterAssignment(
        SecurityProfileStatefulFilter securityProfileStatefulFilter) {
        // Profile stateful rows are always bound to their interface type, never to all interfaces
        // or to a host interface.
        return getStatefulFilterAssignmentInstance(
                securityProfileStatefulFilter.getStatefulFilterID(),
                false,
                securityProfileStatefulFilter.getInterfaceTypeID(),
                null
        );
    }

    /**
     * This method returns a Stateful filter assignment for all interfaces based on the provided
     * global host stateful filter ID.
     *
     * @return
     *         A protocol object representation of the provided Stateful Filter Assignment.
     */
    protected static StatefulFilterAssignment getGlobalHostStatefulFilterAssignment(
            Integer globalHostProfileStatefulFilter) {

        // Gives the same result as calling getStatefulFilterAssignmentInstance with interfaceAll
        // true and no type or interface.
        return getStatefulFilterAssignmentInstance(
                        globalHostProfileStatefulFilter,
                        true,
                null,
                        null);

    }

    /**
     * This method returns a collection of stateful filter assignments based on the provided host interface to stateful filter assignments.
     *
     * @return
     *         A protocol object representation of the provided host interface stateful filter assignments.
     */
    protected static Collection<StatefulFilterAssignment> getHostInterfaceStatefulFilterAssignments(
        Collection<HostInterfaceStatefulFilter> hostInterfaceStatefulFilters) {

        // Each row becomes an assignment bound to one host interface ID.
        Collection<StatefulFilterAssignment> hostInterfaceStatefulFilterAssignments =
            new ArrayList<>();
        for(HostInterfaceStatefulFilter hostInterfaceStatefulFilter : hostInterfaceStatefulFilters){
            hostInterfaceStatefulFilterAssignments.add(getStatefulFilterAssignmentInstance(
                hostInterfaceStatefulFilter.getStatefulFilterID(),
                false,
                null,
                hostInterfaceStatefulFilter.getHostInterfaceID()));
        }
        return hostInterfaceStatefulFilterAssignments;
    }

    /**
     * This method returns a collection of stateful filter assignments based on the provided profile stateful filter assignments.
     *
     * @return
     *         A protocol object representation of the provided profile stateful filter assignments.
     */
    protected static Collection<StatefulFilterAssignment> getProfileStatefulFilterAssignments(
        Collection<SecurityProfileStatefulFilter> securityProfileStatefulFilters) {

        // Converts each profile row through getProfileStatefulFilterAssignment, keeping input
        // order.
        Collection<StatefulFilterAssignment> profileStatefulFilterAssignments
            = new ArrayList<>();

        for (SecurityProfileStatefulFilter securityProfileStatefulFilter : securityProfileStatefulFilters){
            profileStatefulFilterAssignments.add(
                getProfileStatefulFilterAssignment(securityProfileStatefulFilter));
        }
        return profileStatefulFilterAssignments;
    }

    protected static StatefulFilterAssignment getStatefulFilterAssignmentInstance(
            Integer statefulFilterId,
            boolean interfaceAll,
            Integer interfaceTypeId,
            Integer interfaceId
    ) {
        // Shared builder for every stateful assignment in this class. A null filter ID leaves the
        // ID unset, and when interfaceAll is true any type or interface IDs passed in are ignored.
        StatefulFilterAssignment assignment = new StatefulFilterAssignment();
        if (statefulFilterId != null) {
            assignment.setStatefulFilterId(statefulFilterId);
        }

        assignment.setAll(interfaceAll);

        // Type and interface IDs are copied only when non-null, so a caller can set one scope and
        // pass null for the other.
        if (!interfaceAll) {
            if (interfaceTypeId != null) {
                assignment.setInterfaceTypeId(interfaceTypeId);
            }
            if (interfaceId != null) {
                assignment.setInterfaceId(interfaceId);
            }
        }

        return assignment;
    }

    /**
     * This method returns a collection of the payload filter assignment protocol objects based on the provided security profile payload filter.
     *
     * @return
     *         A protocol object representation of the provided Security Profile Payload Filter 2.
     */
    protected static Collection<PayloadFilter2Assignment> getPayloadFilter2AssignmentInstances(
        SecurityProfilePayloadFilter2 securityProfilePayloadFilter2,
        boolean interfaceAll,
        Collection<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes) {

        // Same shape as the single-filter packet overload: with interfaceAll false it emits one
        // assignment for each interface-type row it is given.
        Collection<PayloadFilter2Assignment> payloadFilter2Assignments = new ArrayList<>();

        if (interfaceAll) {
            payloadFilter2Assignments.add(getPayloadFilter2AssignmentInstance(
                securityProfilePayloadFilter2.getPayloadFilter2ID(),
                true,
                null,
                null));
        } else {
            for (SecurityProfilePayloadFilter2InterfaceType sspfIntType : securityProfilePayloadFilter2InterfaceTypes) {
                payloadFilter2Assignments.add(getPayloadFilter2AssignmentInstance(
                    securityProfilePayloadFilter2.getPayloadFilter2ID(),
                    false,
                    sspfIntType.getInterfaceTypeID(),
                    null));
            }
        }

        return payloadFilter2Assignments;
    }

    /**
     * This method returns a collection of packet filter assignments based on the provided host IP packet filter assignments.
     *
     * @param hostIPPacketFilters
     *
     * @return
     *         A protocol object representation of the provided host IP Packet Filter.
     */
    protected static Collection<PacketFilterAssignment> getPacketFilterAssignmentInstancesForIPs(
        Collection<HostInterfaceIPPacketFilter> hostIPPacketFilters){
        // Each IP row becomes an assignment whose only scope is the interface IP ID, with type and
        // interface left unset.
        Collection<PacketFilterAssignment> hostPacketFilterAssignments = new ArrayList<>();
        for (HostInterfaceIPPacketFilter hostIPPacketFilter : hostIPPacketFilters) {
            hostPacketFilterAssignments.add(getPacketFilterAssignmentInstance(
                hostIPPacketFilter.getPacketFilterID(),
                false,
                null,
                null,
                hostIPPacketFilter.getHostInterfaceIPID()));
        }
        return hostPacketFilterAssignments;
    }

    protected static PacketFilterAssignment getPacketFilterAssignmentInstance(
        Integer packetFilterId,
        boolean interfaceAll,
        Integer interfaceTypeId,
        Integer interfaceId,
        Integer ipId) {
        // Shared builder for packet filter assignments; the filter ID is set without a null check,
        // unlike the stateful builder.
        PacketFilterAssignment assignment = new PacketFilterAssignment();

        assignment.setPacketFilterId(packetFilterId);

        assignment.setAll(interfaceAll);
        // With interfaceAll true, the three scope IDs are ignored even if given; otherwise each
        // non-null ID is copied.
        if (!interfaceAll) {
            if (interfaceTypeId != null) {
                assignment.setInterfaceTypeId(interfaceTypeId);
            }

            if (interfaceId != null) {
                assignment.setInterfaceId(interfaceId);
            }

            if (ipId != null) {
                assignment.setIpId(ipId);
            }
        }

        return assignment;
    }

    protected static Collection<PayloadFilter2Assignment> getPayloadFilter2AssignmentInstances(
            Collection<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s,
            Collection<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes) {
        // Same two-pass method as the packet filter overload, keyed by the profile payload link
        // row ID.
        Collection<PayloadFilter2Assignment> payloadFilter2Assignments = new ArrayList<>();
        Map<Integer, SecurityProfilePayloadFilter2> filtersAssignedToAnInterface = new HashMap<>();
        for (SecurityProfilePayloadFilter2 securityProfilePayloadFilter2 : securityProfilePayloadFilter2s) {
            if (securityProfilePayloadFilter2.getAllInterfaceTypes()) {
                payloadFilter2Assignments.add(getPayloadFilter2AssignmentInstance(
                        securityProfilePayloadFilter2.getPayloadFilter2ID(),
                        true,
                        null,
                        null));
            } else {
                filtersAssignedToAnInterface.put(securityProfilePayloadFilter2.getSecurityProfilePayloadFilter2ID(),
                        securityProfilePayloadFilter2);
                continue;
            }
        }
        for (SecurityProfilePayloadFilter2InterfaceType securityProfilePayloadFilter2InterfaceType :
                securityProfilePayloadFilter2InterfaceTypes) {
            SecurityProfilePayloadFilter2 securityProfilePayloadFilter2 =
                    filtersAssignedToAnInterface.get(securityProfilePayloadFilter2InterfaceType
                            .getSecurityProfilePayloadFilter2ID());
            // Rows pointing at an unknown or all-interface link are skipped, just as for packet
            // filters.
            if (securityProfilePayloadFilter2 != null) {
                payloadFilter2Assignments.add(getPayloadFilter2AssignmentInstance(
                        securityProfilePayloadFilter2.getPayloadFilter2ID(),
                        false,
                        securityProfilePayloadFilter2InterfaceType.getInterfaceTypeID(),
                        null));
            }

        }
        return payloadFilter2Assignments;
    }

    /**
     * This method returns a collection of the payload filter assignment protocol objects based on the provided host payload filters.
     *
     * @return
     *         A protocol object representation of the provided Host Payload Filter 2.
     */
    protected static Collection<PayloadFilter2Assignment> getPayloadFilter2AssignmentInstances(
        Collection<HostPayloadFilter2> hostPayloadFilter2s) {
        // Host payload filters carry no interface, so each becomes an all-interface assignment.
        Collection<PayloadFilter2Assignment> hostPayloadFilter2Assignments = new ArrayList<>();

        for (HostPayloadFilter2 hostPayloadFilter2 : hostPayloadFilter2s) {
            hostPayloadFilter2Assignments.add(getPayloadFilter2AssignmentInstance(
                hostPayloadFilter2.getPayloadFilter2ID(),
                true,
                null,
                null));
        }

        return hostPayloadFilter2Assignments;
    }

    /**
     * This method returns a collection of the payload filter assignment protocol objects based on the provided host payload filters assigned to Interfaces.
     *
     * @return
     *         A protocol object representation of the provided Host Interface Payload Filter 2.
     */
    protected static Collection<PayloadFilter2Assignment> getPayloadFilter2AssignmentInstancesForInterfaces(
        Collection<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s) {
        // Each row binds one payload filter to one host interface ID.
        Collection<PayloadFilter2Assignment> hostPayloadFilter2Assignments = new ArrayList<>();

        for (HostInterfacePayloadFilter2 hostInterfacePayloadFilter2 : hostInterfacePayloadFilter2s) {
            hostPayloadFilter2Assignments.add(getPayloadFilter2AssignmentInstance(
                hostInterfacePayloadFilter2.getPayloadFilter2ID(),
                false,
                null,
                hostInterfacePayloadFilter2.getHostInterfaceID()));
        }

        return hostPayloadFilter2Assignments;
    }

    protected static PayloadFilter2Assignment getPayloadFilter2AssignmentInstance(
            Integer payloadFilter2Id,
            boolean interfaceAll,
            Integer interfaceTypeId,
            Integer interfaceId) {
        // Payload assignments have no IP scope; only interface type and interface ID are copied,
        // and only when interfaceAll is false.
        PayloadFilter2Assignment assignment = new PayloadFilter2Assignment();
        assignment.setPayloadFilter2Id(payloadFilter2Id);
        assignment.setAll(interfaceAll);
        if (!interfaceAll) {
            if (interfaceTypeId != null) {
                assignment.setInterfaceTypeId(interfaceTypeId);
            }
            if (interfaceId != null) {
                assignment.setInterfaceId(interfaceId);
            }
        }
        return assignment;
    }

    /**
     * This method returns a populated Payload Filter V2 protocol instance based on the data
     * contained in the provided PayloadFilter2.
     *
     * @param payloadFilter2
     *            The PayloadFilter2 containing the data to populate the resulting protocol object instance with.
     * @param contextOrSession
     *
     * @param agentVersion
     * @param profileChain
     * @param payloadFilter2MetadataMap
     * @param payloadFilter2MetadataOverridesMap
     *
     * @return
     *         A protocol object representation of the provided Payload Filter V2.
     *
     * @throws ValidationException
     */
    protected static PayloadFilter2 getPayloadFilter2Instance(com.pelsavio.ds.network.db.PayloadFilter2 payloadFilter2,
        AgentVersion agentVersion,
        Map<Integer, Collection<PayloadFilter2Metadata>> payloadFilter2MetadataMap,
        Map<Integer, Collection<PayloadFilter2MetadataOverride>> payloadFilter2MetadataOverridesMap,
        LinkedList<Integer> profileChain,
        ITenantInfoProvider contextOrSession)
        throws ValidationException {
        PayloadFilter2 pf = new PayloadFilter2();

        // A null input returns an empty protocol object, before the XML compile that would
        // otherwise be required.
        if (payloadFilter2 == null) {
            return pf;
        }

        pf.setId(payloadFilter2.getPayloadFilter2ID());
        pf.setName(payloadFilter2.getName());
        pf.setType(payloadFilter2.getType());
        pf.setMode(payloadFilter2.getMode());
        pf.setPriority(payloadFilter2.getPriority());

        // Connection type, schedule and rule context IDs are optional and set only when present.
        if (payloadFilter2.getConnectionTypeID() != null) {
            pf.setConnectionTypeId(payloadFilter2.getConnectionTypeID());
        }

        if (payloadFilter2.getScheduleID() != null) {
            pf.setScheduleId(payloadFilter2.getScheduleID());
        }

        if (payloadFilter2.getRuleContextID() != null) {
            pf.setRuleContextId(payloadFilter2.getRuleContextID());
        }

        pf.setDisableLog(payloadFilter2.getDisableLog());
        pf.setLogPacketDrop(payloadFilter2.getLogPacketDrop());
        pf.setLogPacketModify(payloadFilter2.getLogPacketModify());
        pf.setIncludePacketData(payloadFilter2.getIncludePacketData());
        pf.setDebugMode(payloadFilter2.getDebugMode());
        // A timeout of 0 or less leaves the field at its default, whereas packet filters set 0
        // explicitly.
        if (payloadFilter2.getLogFirstPduTimeout() > 0) {
            pf.setLogFirstPduTimeout(payloadFilter2.getLogFirstPduTimeout());
        }
        pf.setConfidential(payloadFilter2.getConfidential());
        pf.setSeverity(payloadFilter2.getSeverity());

        // adding the identifier, only when there is one
        if ((payloadFilter2.getIdentifier() != null) && (payloadFilter2.getIdentifier().length() > 0)) {
            // A null or empty identifier is left unset, so the agent never receives an empty
            // string here.
            pf.setIdentifier(payloadFilter2.getIdentifier());
        }

        String xmlString;
        try {
            // Compiling the final XML uses the agent version, both metadata maps and the profile
            // chain; any exception it throws is logged and turned into the shared compile error.
            xmlString =
                payloadFilter2.getFinalRuleXML(agentVersion, payloadFilter2MetadataMap,
                        payloadFilter2MetadataOverridesMap, profileChain, contextOrSession);
        } catch (Exception ex) {
            log.error("Unable to comple the xml for filter: " + payloadFilter2.getName(), ex);
            throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
        }
        if (xmlString != null) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Payload filter '" + pf.getName() + "' finalRuleXML: " + xmlString);
                }
                // The XML is encoded as UTF-8 and then Base64. Base64 output is ASCII, so building
                // the String from those bytes keeps the text as it is.
                byte[] bytes = StringUtilities.convertStringToUTF8(xmlString);
                byte[] base64bytes = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
                pf.setRules(new String(base64bytes, 0, base64bytes.length));
            } catch (Exception ex) {
                log.error("Unable to convert the xml for filter: " + payloadFilter2.getName()
                    + " into UTF-8.", ex);
                throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
            }
        } else {
            // A null XML is treated as a compile failure and ends the whole configuration build
            // with the same error.
            log.error("Unable to comple the xml for filter: " + payloadFilter2.getName());
            throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
        }
        return pf;
    }

    /**
     * This method returns a populated Connection Type V2 protocol instance based on the data
     * contained in the provided ConnectionType.
     *
     * @param connectionType
     *            The ConnectionType containing the data to populate the resulting protocol object
     *            instance with.
     * @param agentVersion
     * @param connectionTypeMetadataMap
     * @param connectionTypeMetadataOverridesMap
     * @param profileChain
     *
     * @return
     *         A protocol object representation of the provided Connection Type V2.
     *
     * @throws ValidationException
     */
    protected static ConnectionType getConnectionTypeInstance(
            com.pelsavio.ds.network.db.ConnectionType connectionType, AgentVersion agentVersion,
            Map<Integer, Collection<ConnectionTypeMetadata>> connectionTypeMetadataMap,
            Map<Integer, Collection<ConnectionTypeMetadataOverride>> connectionTypeMetadataOverridesMap,
            LinkedList<Integer> profileChain) throws ValidationException {
        ConnectionType ct = new ConnectionType();

        // A null connection type gives an empty protocol object and skips engine compilation.
        if (connectionType == null) {
            return ct;
        }

        ct.setId(connectionType.getConnectionTypeID());
        ct.setName(connectionType.getName());
        ct.setDirection(connectionType.getDirection());
        ct.setProtocol(connectionType.getProtocol());

        // ICMP connection types send two ICMP type values and no port info; any other protocol
        // sends port info and no ICMP types.
        if (com.pelsavio.ds.network.db.ConnectionType.isProtocolICMP(connectionType
            .getProtocol())) {

            ct.setIcmpType1(connectionType.getIcmpType1());
            ct.setIcmpType2(connectionType.getIcmpType2());

        } else {
            // Only port fields are filled, via the port-only overload: a list ID for type 3 or
            // explicit ports for type 1.
            ct.setAddressInfo(getAddressInfoInstance(
                    new AddressInfo(),
                    connectionType.getPortType(),
                    connectionType.getPortListID(),
                    connectionType.getPorts()));
        }

        try {
            // The engine XML takes the same path as payload rules, UTF-8 then Base64, and any
            // failure, including one in encoding, becomes the shared compile error.
            String finalRuleXML = connectionType.getFinalEngineXML(agentVersion, connectionTypeMetadataMap,
                    connectionTypeMetadataOverridesMap, profileChain);
            if (log.isTraceEnabled()) {
                log.trace("Connection type '" + ct.getName() + "' finalRuleXML: " + finalRuleXML);
            }
            byte[] bytes = StringUtilities.convertStringToUTF8(finalRuleXML);
            byte[] base64bytes = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
            ct.setEngine(new String(base64bytes, 0, base64bytes.length));
        } catch (Exception ex) {
            log.error("Unable to comple the xml for app type: "
                + connectionType.getName(), ex);
            throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
        }

        // The virtual port name is set after compilation, so it is only sent when compilation
        // succeeded.
        ct.setVirtualPortName(connectionType.getVirtualPortName());

        return ct;
    }

    protected static SSLHostConfigurationAssignment getSSLHostConfigurationAssignmentInstance(
        SSLHostConfigurationHostInterface hostInterfaceBridge) {
        // Copies the two IDs of an SSL configuration to interface link; nothing is checked or
        // looked up.
        SSLHostConfigurationAssignment assignment = new SSLHostConfigurationAssignment();
        assignment.setSSLHostConfigurationId(hostInterfaceBridge.getSSLHostConfigurationID());
        assignment.setInterfaceId(hostInterfaceBridge.getHostInterfaceID());
        return assignment;
    }

    public static AgentConfigurationSet getAgentConfig(IHost configurationHost,
        boolean vulnerabilityShieldPassiveMode,
        PacketFilterSetting packetSettings,
        PayloadFilterSetting payloadSettings,
        TrafficAnalysisConfiguration trafficAnalysisConfiguration,
        int networkDriverLogIgnoreId,
        ExInterfaceConfig exInterfaceConfig,
        boolean networkDriverGlobalDetectOnlyMode,
        boolean isFWFeatureON,
        boolean isDPIFeatureON, TNSession con)
        throws SQLException {

        // Builds agent-wide network settings: the two attributes, four setting elements, the log
        // configuration and two feature states.
        AgentConfigurationSet agentConfig = new AgentConfigurationSet();

        // Exactly one of the two mode attributes is added: the passive-mode flag when global
        // detect-only is off, or the detect-only flag, with value true, when it is on.
        if (!networkDriverGlobalDetectOnlyMode) {
            agentConfig.addAttribute("vulnerabilityShieldPassiveMode", vulnerabilityShieldPassiveMode);
        }
        // The setting objects are wrapped as given; a null argument is passed into its
        // ConfigurationElement unchanged.
        agentConfig.addElement(new ConfigurationElement(PacketFilterSetting.class, packetSettings));
        agentConfig.addElement(new ConfigurationElement(PayloadFilterSetting.class, payloadSettings));
        agentConfig.addElement(
        new ConfigurationElement(TrafficAnalysisConfiguration.class, trafficAnalysisConfiguration));
        agentConfig.addElement(new ConfigurationElement(ExInterfaceConfig.class, exInterfaceConfig));

        if (networkDriverGlobalDetectOnlyMode) {
            agentConfig.addAttribute("networkDriverGlobalDetectOnlyMode", true);
        }

        // Loading the log settings reads host settings through con, which is how this method can
        // throw SQLException.
        agentConfig.setLogConfiguration(getNetworkLogConfiguration(
                                                configurationHost,
                                                networkDriverLogIgnoreId,
                                                con
        ));

        // The FW state is added before the DPI state, after whatever the feature list already
        // holds.
        agentConfig.getFeature().elements.add(getFWFeatureState(isFWFeatureON));
        agentConfig.getFeature().elements.add(getDPIFeatureState(isDPIFeatureON));

        return agentConfig;
    }

    /**
     * Creates an element that holds the FW feature state data.
     * @param isFWFeatureON
     * @return
     */
    public static ConfigurationElement getFWFeatureState(boolean isFWFeatureON) {
        // The FW module code is used as the feature name, with FEATURE_ON or FEATURE_OFF chosen
        // from the boolean.
        Feature fwModuleState = new Feature();
        fwModuleState.setName(NetworkPluginConstants.FW.getModuleCodeString());
        if (isFWFeatureON) {
            fwModuleState.setState(Feature.FEATURE_ON);
        } else {
            fwModuleState.setState(Feature.FEATURE_OFF);
        }

        return new ConfigurationElement(Feature.class, fwModuleState);
    }

    /**
     * Creates an element that holds the DPI feature state data.
     * @param isDPIFeatureON
     * @return
     */
    public static ConfigurationElement getDPIFeatureState(boolean isDPIFeatureON) {
        // Same as the FW method but for the DPI module code.
        Feature dpiModuleState = new Feature();
        dpiModuleState.setName(NetworkPluginConstants.DPI.getModuleCodeString());
        if (isDPIFeatureON) {
            dpiModuleState.setState(Feature.FEATURE_ON);
        } else {
            dpiModuleState.setState(Feature.FEATURE_OFF);
        }

        return new ConfigurationElement(Feature.class, dpiModuleState);
    }

    protected static SourceDestInfo getSourceDestInfoInstance(boolean ipNot, int ipType, Integer ipListId, String ip,
            String ipMask, String ipRangeFrom, String ipRangeTo,
            boolean portNot, int portType, Integer portListId, String ports,
            boolean macNot, int macType, Integer macListId, String mac) {

        SourceDestInfo sourceDestInfo = new SourceDestInfo();

        // The cast holds because getAddressInfoInstance returns the same object it was given, here
        // a SourceDestInfo.
        return (SourceDestInfo) getAddressInfoInstance(sourceDestInfo, ipNot, ipType, ipListId, ip, ipMask, ipRangeFrom, ipRangeTo,
            portNot, portType, portListId, ports,
            macNot, macType, macListId, mac);
    }

    protected static AddressInfo getAddressInfoInstance(AddressInfo addrInfo, boolean ipNot, int ipType, Integer ipListId, String ip,
        String ipMask, String ipRangeFrom, String ipRangeTo,
        boolean portNot, int portType, Integer portListId, String ports,
        boolean macNot, int macType, Integer macListId, String mac) {

        // Negation flags and type numbers are always copied; the values copied next depend on the
        // type.
        addrInfo.setIpNot(ipNot);
        addrInfo.setIpType(ipType);

        // 3 = list, 1 = single value, 2 = range, 4 = virtual device (sent as a single IP)
        if (addrInfo.getIpType() == 3) {
            // Type 3 sends only the list ID, type 1 the address and mask, and type 2 the range
            // ends; other type numbers send no address values.
            addrInfo.setIpListId(ipListId);
        } else if (addrInfo.getIpType() == 1) {
            addrInfo.setIp(ip);
            addrInfo.setIpMask(ipMask);
        } else if (addrInfo.getIpType() == 2) {
            addrInfo.setIpFrom(ipRangeFrom);
            addrInfo.setIpTo(ipRangeTo);
        } else if (addrInfo.getIpType() == 4) {
            addrInfo.setIp(ip);
            if (ip.contains(":")) {
                addrInfo.setIpMask("ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff");
            } else {
                addrInfo.setIpMask("255.255.255.255");
            }
            // The type is rewritten to 1 after the mask is chosen, so the agent never sees type 4.
            addrInfo.setIpType(1);
        }

        addrInfo.setPortNot(portNot);
        addrInfo.setPortType(portType);

        // Ports follow the same numbering: type 3 sends the list ID, type 1 the port string, and
        // any other type sends neither.
        if (addrInfo.getPortType() == 3) {
            addrInfo.setPortListId(portListId);
        } else if (addrInfo.getPortType() == 1) {
            addrInfo.setPorts(ports);
        }

        addrInfo.setMacNot(macNot);
        addrInfo.setMacType(macType);
        if (addrInfo.getMacType() == 3) {
            addrInfo.setMacListId(macListId);
        } else if (addrInfo.getMacType() == 1) {
            // A single MAC has hyphens turned into colons, as in getMacListInstance; mac must not
            // be null when the type is 1.
            addrInfo.setMac(mac.replaceAll("\\-", ":"));
        }

    return addrInfo;
}

    protected static AddressInfo getAddressInfoInstance(AddressInfo addrInfo, int portType, Integer portListId, String ports) {

       // This overload sets only port type and port values, leaving IP and MAC fields at their
       // defaults.
       addrInfo.setPortType(portType);

        if (addrInfo.getPortType() == 3) {
            addrInfo.setPortListId(portListId);
        } else if (addrInfo.getPortType() == 1) {
            addrInfo.setPorts(ports);
        }

        return addrInfo;
    }

    public static ConfigurationSet getNetworkLogConfiguration(IHost host, int packetlogIgnoreID, TNSession con) throws SQLException {
        // Builds log file settings for one host, loading each value with the host's security
        // profile ID passed alongside the host ID.
        ConfigurationSet returnConfig = new ConfigurationSet();
        Integer hostID = host.getHostID();
        Integer securityProfileID = host.getSecurityProfileID();

        // Agents older than the unified-log version also receive a separate payload log entry,
        // built below.
        boolean setPayloadLogConfiguration = !host.agentVersionAtLeast(
            NetworkPluginConstants.agentVersionSupportingUnifiedNetworkDriverLogs);

        int packetlogMaxSize = Settings.loadHostSettingWithSecurityProfile(FirewallSettingEditable.packetlogMaxSize,
            hostID, securityProfileID, con).getValueAsInt();
        int packetlogKeep = Settings.loadHostSettingWithSecurityProfile(FirewallSettingEditable.packetlogKeep, hostID,
            securityProfileID, con).getValueAsInt();

        // build packetlog cache params
        int packetlogCacheSize = Settings.loadHostSettingWithSecurityProfile(FirewallSettingEditable.packetlogCacheSize, hostID, securityProfileID, con).getValueAsInt();
        int packetlogCacheLifetime = Settings.loadHostSettingWithSecurityProfile(FirewallSettingEditable.packetlogCacheLifetime, hostID, securityProfileID, con).getValueAsInt();
        int packetlogCacheStaletime = Settings.loadHostSettingWithSecurityProfile(FirewallSettingEditable.packetlogCacheStaletime, hostID, securityProfileID, con).getValueAsInt();

        LogfileConfiguration packetLog = new LogfileConfiguration();
        packetLog.setSize(packetlogMaxSize);
        packetLog.setKeep(packetlogKeep);
        packetLog.setIgnoreIpsId(packetlogIgnoreID);

        // Apply packetlog cache params
        packetLog.setCacheSize(packetlogCacheSize);
        // Minutes are converted to milliseconds in int arithmetic, so 5 becomes 300000; values
        // above 35791 minutes exceed the int range and wrap.
        packetLog.setCacheLifetime(packetlogCacheLifetime * 60 * 1000);
        packetLog.setCacheStaletime(packetlogCacheStaletime * 60 * 1000);

        returnConfig.elements.add(new ConfigurationElement("PacketFilterLog", packetLog));

        if (setPayloadLogConfiguration) {
            // The same LogfileConfiguration object is wrapped a second time, so the payload log
            // gets the packet log's size, keep count and cache values.
            returnConfig.elements.add(new ConfigurationElement("PayloadFilterLog", packetLog));
        }

        return returnConfig;
    }

    protected static RuleContext getRuleContextInstance(com.pelsavio.ds.network.db.RuleContext dbRuleContext,
        ITenantInfoProvider orgOrSession)
        throws ValidationException {

        // Converts a rule context, and either sends an onDomainStatus value or rule code built
        // from custom or composite XML.
        RuleContext ruleContext = new RuleContext();
        ruleContext.setId(dbRuleContext.getRuleContextID());
        ruleContext.setName(dbRuleContext.getName());

        // Custom XML takes priority, and onDomainStatus is forced to 0; a warning records the
        // configured value it replaced when that value was not 0.
        String clearRuleCode = dbRuleContext.getRuleXML(orgOrSession);
        if ((clearRuleCode != null) && (clearRuleCode.length() > 0)) {
            // the context had custom XML, override the onDomainStatus directive with off (0).
            ruleContext.setOnDomainStatus(0);
            if (dbRuleContext.getOnDomainStatusForProtocol() != 0) {
                log.warn(
                    "Context " + dbRuleContext.getName()
                    + " contained custom XML.  Overrode onDomainStatus to off from : "
                    + dbRuleContext.getOnDomainStatusForProtocol());
            }
        } else {
            // The context didn't have custom XML, send on the onDomainStatus directive unless it is -1.
            if (dbRuleContext.getOnDomainStatusForProtocol() != -1) {
                // Without custom XML, a status other than -1 is sent as is, for example 2 stays 2,
                // and no rule code is sent.
                ruleContext.setOnDomainStatus((dbRuleContext.getOnDomainStatusForProtocol()));
            } else {
                // A status of -1 sends no status; the composite domain status XML becomes the rule
                // code instead.
                clearRuleCode = dbRuleContext.getCompositeDomainStatusXML();
            }
        }

        // Whichever XML was chosen is sent as Base64 of its UTF-8 bytes; an empty or null result
        // sends no rule code.
        if ((clearRuleCode != null) && (clearRuleCode.length() > 0)) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Rule Context '" + ruleContext.getName() + "' ruleCode: " + clearRuleCode);
                }
                byte[] bytes = StringUtilities.convertStringToUTF8(clearRuleCode);
                byte[] base64bytes = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
                ruleContext.setRuleCode(new String(base64bytes, 0, base64bytes.length));
            } catch (Exception ex) {
                log.error("Unable to convert the Rule Code for Rule Context: " + ruleContext.getName()
                    + " into UTF-8.", ex);
                throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
            }
        }

        // Context Filter - apply to locked interfaces.
        ruleContext.setOnLockedInterface(dbRuleContext.getApplyToLockedInterfaces());

        return ruleContext;
    }

    /**
     * Converts a database Host Interface into a protocol intance.
     *
     * @param hostInterface
     * @param ips
     * @param interfaceType
     * @param hostBridge
     * @return
     */
    protected static com.dranotix.manager.core.protocol.objects.HostInterface getHostInterfaceInstance(
        HostInterface hostInterface, Collection<HostInterfaceIP> ips, InterfaceType interfaceType, HostBridge hostBridge) {

        // Converts one interface. A null hostInterface, type or bridge only leaves those fields
        // unset, but ips must not be null.
        com.dranotix.manager.core.protocol.objects.HostInterface hostInt = new com.dranotix.manager.core.protocol.objects.HostInterface();

        // Assign Host Interface data fields to appropriate protocol constructs.
        if (hostInterface != null) {
            hostInt.setDhcp(hostInterface.getDHCP());
            hostInt.setId(hostInterface.getHostInterfaceID());
            // MAC separators are rewritten from hyphens to colons; getMAC must not return null.
            hostInt.setMac(hostInterface.getMAC().replaceAll("\\-", ":"));
            hostInt.setName(hostInterface.getName());
            hostInt.setNotAvailable(hostInterface.getNotAvailable());
            if(hostInterface.getVirtualDeviceKey() != null){
                hostInt.setVirtualDeviceKey(hostInterface.getVirtualDeviceKey());
            }
        }

        // Type ID and name come from the matched InterfaceType, not from the interface row, so an
        // unmatched type sends neither.
        if (interfaceType != null) {
            hostInt.setTypeId(interfaceType.getInterfaceTypeID());
            hostInt.setTypeName(interfaceType.getName());
        }

        // Keep going for the IP data fields.
        for (HostInterfaceIP hostInterfaceIP : ips) {
            // Each IP is converted by the shared factory and added in the order of the collection.
            hostInt.addIP(ProtocolObjectFactory.getIPInstance(hostInterfaceIP));
        }

        // Interface bridge data for establishing a bridge.
        if (hostBridge != null) {
            // Only the bridge name is sent; the bridge ID is not copied.
            hostInt.setBridgeName(hostBridge.getName());
        }

        return hostInt;
    }
}
