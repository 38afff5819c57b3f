/*
 * Rewrites, in place, collections that a caller builds for one host and agent version: packet
 * filters, payload filters, connection types, and the host, interface and security-profile bridge
 * rows that link them. Filters are dropped when the agent version is too old, when their rule
 * context fails its test, when IPv6 addressing meets an agent below major version 9, or when they
 * need configuration they never received. Every dropped filter goes through the private bridge
 * removers, so no bridge row keeps pointing at it. Other methods add hidden payload filters from
 * the database and force modes, actions and logging flags from settings. They also replace inline
 * IP and MAC strings with generated lists whose IDs come from FakeKeyGenerator, numbered above the
 * highest existing ID. All working state lives in the passed collections; the class itself holds
 * only its logger and line separator.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.RequiredCommonObjects;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static methods, so every call works entirely on the collections and session its
 * caller passes in.
 */
public class NetworkAugmentationUtilities
{
    private static final Log log = LogFactory.getLog(NetworkAugmentationUtilities.class );
    /**
     * Platform line separator used to split a stored IP list's items into lines; the per-line
     * checks only see separate lines when the stored items use this same separator.
     */
    private static final String EOL = System.getProperty("line.separator");

    /**
     * Appends each type-5 payload filter whose connection type is in connectionTypes to
     * payloadFilter2s, and pairs it with a new HostPayloadFilter2 bridge for hostID. The database
     * is queried only when at least one security-profile or host payload assignment already
     * exists. With none of those, or with no connection types, the collections are left unchanged.
     */
    public static void addHiddenPayloadFilters(Collection<ConnectionType> connectionTypes,
                                               Collection<PayloadFilter2> payloadFilter2s,
                                               Collection<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s,
                                               Collection<HostPayloadFilter2> hostPayloadFilter2s,
                                               Integer hostID,
                                               TNSession con) throws SQLException
    {
        if (connectionTypes.isEmpty())
        {
            return;
        }
        if ((securityProfilePayloadFilter2s.size() > 0) || (hostPayloadFilter2s.size() > 0))
        {
            Criteria crit = new Criteria();
            // Type 5: hidden payload filters
            crit.where("Type", Integer.valueOf(5));
            // Loads every stored payload filter of that type through the caller's session; each
            // call queries again, with no caching here.
            List<PayloadFilter2> hiddenPayloadFilters = PayloadFilter2Peer.doSelect(crit, con);
            for (PayloadFilter2 pf2 : hiddenPayloadFilters)
            {
                boolean include = false;
                for (ConnectionType ct : connectionTypes)
                {
                    // The loop keeps scanning after a match and include only records whether any
                    // type matched, so repeated connection types in the input still add the filter
                    // once.
                    if (pf2.getConnectionTypeID().equals(ct.getConnectionTypeID()))
                    {
                        include = true;
                    }
                }
                if (include)
                {
                    // The schedule is cleared on the loaded object before it is added, so the
                    // hidden filter carries no schedule in the output.
                    pf2.setScheduleID(null);
                    payloadFilter2s.add(pf2);
                    // The bridge gets only the filter's ID and the caller's hostID; no other field
                    // is set here.
                    HostPayloadFilter2 hpf = new HostPayloadFilter2();
                    hpf.setPayloadFilter2ID(pf2.getPayloadFilter2ID());
                    hpf.setHostID(hostID);
                    hostPayloadFilter2s.add(hpf);
                }
            }
        }
    }

    /**
     * When a detect-only-after date exists, sets mode 1 on each authoritative payload filter that
     * nothing depends on. A filter with an issue date qualifies only if it was issued strictly
     * after that date; a filter without an issue date always qualifies. With no date, or for a
     * non-authoritative or depended-on filter, the mode stays as it is.
     */
    public static void alterPayloadFiltersInIDS(Collection<PayloadFilter2> payloadFilter2s, TNSession con) throws SQLException
    {
        Date detectOnlyAfterDate = SecurityUpdateUtilities.getDetectOnlyAfterDate(con);
        if (detectOnlyAfterDate != null)
        {
            for (PayloadFilter2 pf : payloadFilter2s)
            {
                if (pf.isAuthoritative())
                {
                    if (pf.getIssued() != null)
                    {
                        // Both times are truncated to whole seconds before comparing, so
                        // sub-second differences are ignored. For example, issued 10:00:00.900
                        // against a cutoff of 10:00:00.100 gives equal seconds, not greater, and
                        // the mode is left alone.
                        if (((pf.getIssued().getTime() / 1000L) > (detectOnlyAfterDate.getTime() / 1000L)) && !pf.getDependedOn())
                        {
                            pf.setMode(1);
                        }
                    }
                    else if (!pf.getDependedOn())
                    {
                        pf.setMode(1);
                    }
                }
            }
        }
    }

    /**
     * Rewrites filter action 4 to 3 on each packet filter when the agent version is below
     * NetworkPluginConstants.agentVersionSupportingBypassPacketFilters; other actions and newer
     * agents are untouched. A null version, or a null or empty collection, makes the call a no-op.
     */
    public static void convertPacketFiltersThatDontSupportBypass(AgentVersion agentVersion, Collection<PacketFilter> packetFilters)
    {
        if ((agentVersion != null) && (packetFilters != null) && (packetFilters.size() > 0))
        {
            AgentVersion minimumAgentVersionThatSupportsBypassFilters = NetworkPluginConstants.agentVersionSupportingBypassPacketFilters;
            // compareTo below zero means strictly older, so an agent exactly at the minimum
            // version keeps action 4.
            if (agentVersion.compareTo(minimumAgentVersionThatSupportsBypassFilters) < 0)
            {
                for (PacketFilter packetFilter : packetFilters)
                {
                    if (packetFilter.getFilterAction() == 4)
                    {
                        packetFilter.setFilterAction(3);
                    }
                }
            }
        }
    }

    /**
     * Drops payload filters that require configuration but were never user-edited, together with
     * their security-profile, interface-type, host and host-interface bridge rows, and returns the
     * dropped filters. A null payloadFilter2s returns an empty list and leaves every bridge
     * collection untouched.
     */
    public static List<PayloadFilter2> removeUnconfiguredFilters(Collection<PayloadFilter2> payloadFilter2s,
                                                          Collection<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s,
                                                          Collection<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes,
                                                          Collection<HostPayloadFilter2> hostPayloadFilter2s,
                                                          Collection<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s)
    {
        List<PayloadFilter2> invalidPayloadFilter2s = new ArrayList<PayloadFilter2>();

        if (payloadFilter2s != null)
        {
            for ( PayloadFilter2 filter : payloadFilter2s)
            {
                // Both flags must hold: a filter needing configuration that a user has edited
                // stays, and so does any filter that needs no configuration.
                if (filter.getRequiresConfiguration() && !filter.getUserEdited())
                {
                    invalidPayloadFilter2s.add(filter);
                }
            }
            if(invalidPayloadFilter2s.size() > 0)
            {
                // Bridges are matched against the IDs in invalidPayloadFilter2s, not against
                // payloadFilter2s, so removing them before the filters is not tied to the
                // removeAll that follows.
                removePayloadFilterBridges(invalidPayloadFilter2s,
                                           securityProfilePayloadFilter2s,
                                           securityProfilePayloadFilter2InterfaceTypes,
                                           hostPayloadFilter2s,
                                           hostInterfacePayloadFilter2s);
                payloadFilter2s.removeAll(invalidPayloadFilter2s);
            }
        }

        return invalidPayloadFilter2s;
    }

    /**
     * Removes connection types, payload filters and packet filters that the given agent version
     * cannot handle, plus every bridge row pointing at a removed filter, and appends all removed
     * objects to incompatibleDueToAgentVersion. Candidates are gathered into the invalid lists
     * during the scans and removed only afterwards, so no loop modifies the collection it is
     * iterating. A null agentVersion skips every check and nothing is removed or reported.
     */
    public static void removeIncompatibleElements(AgentVersion agentVersion,
                                                  String stringLogIdentity,
                                                  Collection<PayloadFilter2> payloadFilter2s,
                                                  Collection<ConnectionType> connectionTypes,
                                                  Collection<PacketFilter> packetFilters,
                                                  Collection<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s,
                                                  Collection<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes,
                                                  Collection<HostPayloadFilter2> hostPayloadFilter2s,
                                                  Collection<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s,
                                                  Collection<SecurityProfilePacketFilter> securityProfilePacketFilters,
                                                  Collection<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes,
                                                  Collection<HostPacketFilter> hostPacketFilters,
                                                  Collection<HostInterfacePacketFilter> hostInterfacePacketFilters,
                                                  Collection<HostInterfaceIPPacketFilter> hostInterfaceIPPacketFilters,
                                                  Collection<RuleContext> ruleContexts,
                                                  List<Object> incompatibleDueToAgentVersion,
                                                  List<Object> incompatibleDueToManagerVersion,
                                                  TNSession session)
    {
        if (payloadFilter2s == null)
        {
            // The empty replacement lets the loops below iterate safely; it is local, so the
            // caller never sees it.
            payloadFilter2s = new ArrayList<PayloadFilter2>();
        }
        List<ConnectionType> invalidAgentVersionConnectionTypes = new ArrayList<ConnectionType>();
        List<PayloadFilter2> invalidAgentVersionPayloadFilter2s = new ArrayList<PayloadFilter2>();
        List<PacketFilter>   invalidAgentVersionPacketFilters = new ArrayList<PacketFilter>();
        List<PacketFilter>   invalidAgentVersionPacketFiltersIpv6 = new ArrayList<PacketFilter>();

        if (agentVersion != null)
        {
            //
            // Remove ConnectionTypes that exceed the min agent version
            //
            for (ConnectionType c : connectionTypes)
            {
                // A null or empty minimum version means no restriction, and the connection type is
                // kept.
                if (c.getMinimumAgentVersion() != null && c.getMinimumAgentVersion().length() > 0)
                {
                    AgentVersion minimumAgentVersion = new AgentVersion(c.getMinimumAgentVersion());
                    if (agentVersion.compareTo(minimumAgentVersion) < 0)
                    {
                        invalidAgentVersionConnectionTypes.add(c);

                        // Every payload filter of a rejected connection type is rejected with it,
                        // even if the filter has no minimum version of its own. For example, an
                        // agent at 8.0 against a connection type needing 9.0 removes that type and
                        // all of its filters.
                        Integer connectionTypeID = c.getConnectionTypeID();
                        for (PayloadFilter2 p : payloadFilter2s)
                        {
                            if (p.getConnectionTypeID().equals(connectionTypeID))
                            {
                                // The contains check, here and in the next loop, keeps a filter
                                // that is rejected both through its connection type and through
                                // its own minimum version from being listed twice.
                                if (!invalidAgentVersionPayloadFilter2s.contains(p))
                                {
                                    invalidAgentVersionPayloadFilter2s.add(p);
                                }
                            }
                        }
                    }
                }
            }

            //
            // Remove PayloadFilters that exceed the min agent version
            //
            for (PayloadFilter2 p : payloadFilter2s)
            {
                if (p.getMinimumAgentVersion() != null && p.getMinimumAgentVersion().length() > 0)
                {
                    AgentVersion minimumAgentVersion = new AgentVersion(p.getMinimumAgentVersion());
                    if (agentVersion.compareTo(minimumAgentVersion) < 0)
                    {
                        if (!invalidAgentVersionPayloadFilter2s.contains(p))
                        {
                            invalidAgentVersionPayloadFilter2s.add(p);
                        }
                    }
                }
            }

            //
            // Remove elements whose RuleContext fails the agent version test
            //
            HashSet<Integer> incompatibleRuleContextIDs = new HashSet<Integer>();
            // Each rule context is tested once against the host's version; the failing IDs are
            // then matched by set lookup against packet filters and payload filters below.
            for (RuleContext ruleContext : ruleContexts)
            {
                if (!ruleContext.passesSpecialAgentVersionTest(agentVersion))
                {
                    incompatibleRuleContextIDs.add(ruleContext.getRuleContextID());
                }
            }
            if (incompatibleRuleContextIDs.size() > 0)
            {
                for (PacketFilter packetFilter : packetFilters)
                {
                    // Filters with no rule context are never rejected by this check.
                    if (packetFilter.getRuleContextID() != null)
                    {
                        if (incompatibleRuleContextIDs.contains(packetFilter.getRuleContextID()))
                        {
                            invalidAgentVersionPacketFilters.add(packetFilter);
                        }
                    }
                }
            }
            if (incompatibleRuleContextIDs.size() > 0)
            {
                for (PayloadFilter2 payloadFilter : payloadFilter2s)
                {
                    if (payloadFilter.getRuleContextID() != null)
                    {
                        if (incompatibleRuleContextIDs.contains(payloadFilter.getRuleContextID()))
                        {
                            invalidAgentVersionPayloadFilter2s.add(payloadFilter);
                        }
                    }
                }
            }

            // Only major versions below 9 go through the IPv6 checks; 9.x and later keep all
            // packet filters whatever their address family.
            if (agentVersion.getMajorVersion() < 9)
            {
                //
                // Remove invalid IPv6 elements for a host with agent version lower than 9
                //
                for (PacketFilter packetFilter : packetFilters)
                {
                    // 34525: IPv6 frame type
                    if (packetFilter.getFrame() == 34525)
                    {
                        invalidAgentVersionPacketFiltersIpv6.add(packetFilter);
                    }
                    // 2048: IPv4 frame type
                    else if (packetFilter.getFrame() == 2048)
                    {
                        // An IPv4-frame filter is still rejected when any inline address field
                        // contains a colon, or when its source or destination IP list holds such
                        // an entry; for example, a source range starting at ::1 rejects the
                        // filter. Because the IP-list lookups come last in the OR chain, the
                        // database is queried only when every inline field is clear.
                        if (    (packetFilter.getSourceIP()             != null && packetFilter.getSourceIP().contains(":"))             ||
                                (packetFilter.getDestinationIP()        != null && packetFilter.getDestinationIP().contains(":"))        ||
                                (packetFilter.getSourceIPRangeFrom()    != null && packetFilter.getSourceIPRangeFrom().contains(":"))    ||
                                (packetFilter.getSourceIPRangeTo()      != null && packetFilter.getSourceIPRangeTo().contains(":"))      ||
                                (packetFilter.getDestinationIPRangeFrom() != null && packetFilter.getDestinationIPRangeFrom().contains(":")) ||
                                (packetFilter.getDestinationIPRangeTo() != null && packetFilter.getDestinationIPRangeTo().contains(":")) ||
                                (packetFilter.getSourceIPs()            != null && packetFilter.getSourceIPs().contains(":"))            ||
                                (packetFilter.getDestinationIPs()       != null && packetFilter.getDestinationIPs().contains(":"))       ||
                                (packetFilter.getSourceIPListID()       != null && iPListContainsIpV6Addresses(packetFilter.getSourceIPListID(), session))              ||
                                (packetFilter.getDestinationIPListID()  != null && iPListContainsIpV6Addresses(packetFilter.getDestinationIPListID(), session))
                           )
                        {
                            invalidAgentVersionPacketFiltersIpv6.add(packetFilter);
                        }
                    }
                }
            }

            //
            // Remove invalid objects from their collections
            //
            if (invalidAgentVersionConnectionTypes.size() > 0)
            {
                // Connection types have no bridge rows among these collections, so they are
                // removed directly.
                connectionTypes.removeAll(invalidAgentVersionConnectionTypes);
            }
            if (invalidAgentVersionPayloadFilter2s.size() > 0)
            {
                // The guard avoids building the message string when debug logging is off.
                if (log.isDebugEnabled())
                {
                    log.debug(invalidAgentVersionPayloadFilter2s.size() + " Payload Filters have been assigned to host " + stringLogIdentity + " where the minimum agent version is greater than the host's agent version (" + agentVersion.toString() + ")");
                }
                // Bridges go first, keyed by the rejected filters' IDs, then the filters leave
                // payloadFilter2s; when the caller passed null, this removeAll only touches the
                // local empty replacement.
                removePayloadFilterBridges(invalidAgentVersionPayloadFilter2s,
                                           securityProfilePayloadFilter2s,
                                           securityProfilePayloadFilter2InterfaceTypes,
                                           hostPayloadFilter2s,
                                           hostInterfacePayloadFilter2s);
                payloadFilter2s.removeAll(invalidAgentVersionPayloadFilter2s);
            }
            if (invalidAgentVersionPacketFilters.size() > 0)
            {
                if (log.isDebugEnabled())
                {
                    log.debug(invalidAgentVersionPacketFilters.size() + " Firewall Rules have been assigned to host " + stringLogIdentity + " where the minimum agent version is greater than the host's agent version (" + agentVersion.toString() + ")");
                }
                removePacketFilterBridges(invalidAgentVersionPacketFilters,
                                          securityProfilePacketFilters,
                                          securityProfilePacketFilterInterfaceTypes,
                                          hostPacketFilters,
                                          hostInterfacePacketFilters,
                                          hostInterfaceIPPacketFilters);
                packetFilters.removeAll(invalidAgentVersionPacketFilters);
            }
            if (invalidAgentVersionPacketFiltersIpv6.size() > 0)
            {
                if (log.isDebugEnabled())
                {
                    log.debug(invalidAgentVersionPacketFiltersIpv6.size() + " Firewall Rules have been assigned to host " + stringLogIdentity + " where the agent version is lower than agent major version 9");
                }
                // A filter may be in both the rule-context list and this IPv6 list; the second
                // pass then finds its bridges already gone, and removeAll simply finds nothing
                // left to remove.
                removePacketFilterBridges(invalidAgentVersionPacketFiltersIpv6,
                                          securityProfilePacketFilters,
                                          securityProfilePacketFilterInterfaceTypes,
                                          hostPacketFilters,
                                          hostInterfacePacketFilters,
                                          hostInterfaceIPPacketFilters);
                packetFilters.removeAll(invalidAgentVersionPacketFiltersIpv6);
            }
        }
        // These adds run even when agentVersion is null, in which case they add nothing;
        // incompatibleDueToAgentVersion must be non-null and mutable.
        incompatibleDueToAgentVersion.addAll(invalidAgentVersionConnectionTypes);
        incompatibleDueToAgentVersion.addAll(invalidAgentVersionPayloadFilter2s);
        incompatibleDueToAgentVersion.addAll(invalidAgentVersionPacketFilters);
        incompatibleDueToAgentVersion.addAll(invalidAgentVersionPacketFiltersIpv6);

    }

    private static boolean iPListContainsIpV6Addresses(Integer ipListId, TNSession session)
    {
        try
        {
            IPList ipList = IPListPeer.retrieveByPK(ipListId, session);
            String ipListTempFormattedComments = new String(ipList.getItems());
            if (ipListTempFormattedComments.contains("#"))
            {
                ipListTempFormattedComments = ipListTempFormattedComments.replaceAll("#", EOL + "#");
            }
            // split treats EOL as a regular expression; the usual platform separators contain no
            // special regex characters, so it splits on the literal separator.
            String[] actualIPLines = ipListTempFormattedComments.split(EOL);    //->Get IP list to check
            if (actualIPLines != null && actualIPLines.length > 0)
            {
                for (String curLine : actualIPLines)
                {
                    // After the replacement above, every '#' begins a line, so any text from a '#'
                    // to the next line break is ignored wherever the '#' stood.
                    if (!curLine.startsWith("#"))                               //->Escape commented line
                    {
                        if (curLine.contains(":"))                              //->Found IPv6
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * For each rejected packet filter, removes the rows in all five bridge collections that tie it
     * to a host, host interface, host interface IP or security profile. Matches are collected into
     * a temporary list and removed with removeAll after each scan, because removing from a
     * standard collection inside its own for-each loop throws ConcurrentModificationException.
     * Each rejected filter costs one pass over every bridge collection.
     */
    private static void removePacketFilterBridges(Collection<PacketFilter> invalidPacketFilters,
                                      Collection<SecurityProfilePacketFilter> securityProfilePacketFilters,
                                      Collection<SecurityProfilePacketFilterInterfaceType> securityProfilePacketFilterInterfaceTypes,
                                      Collection<HostPacketFilter> hostPacketFilters,
                                      Collection<HostInterfacePacketFilter> hostInterfacePacketFilters,
                                      Collection<HostInterfaceIPPacketFilter> hostInterfaceIPPacketFilters)
    {
        for (PacketFilter p : invalidPacketFilters)
        {
            //
            // HostInterfaceIPPacketFilter
            //
            List<HostInterfaceIPPacketFilter> invalidHostInterfaceIPPacketFilters = new ArrayList<HostInterfaceIPPacketFilter>();
            for (HostInterfaceIPPacketFilter o : hostInterfaceIPPacketFilters)
            {
                if (o.getPacketFilterID().equals(p.getPacketFilterID()))
                {
                    invalidHostInterfaceIPPacketFilters.add(o);
                }
            }
            hostInterfaceIPPacketFilters.removeAll(invalidHostInterfaceIPPacketFilters);

            //
            // HostInterfacePacketFilter
            //
            List<HostInterfacePacketFilter> invalidHostInterfacePacketFilters = new ArrayList<HostInterfacePacketFilter>();
            for (HostInterfacePacketFilter o : hostInterfacePacketFilters)
            {
                if (o.getPacketFilterID().equals(p.getPacketFilterID()))
                {
                    invalidHostInterfacePacketFilters.add(o);
                }
            }
            hostInterfacePacketFilters.removeAll(invalidHostInterfacePacketFilters);

            //
            // HostPacketFilter
            //
            List<HostPacketFilter> invalidHostPacketFilters = new ArrayList<HostPacketFilter>();
            for (HostPacketFilter o : hostPacketFilters)
            {
                if (o.getPacketFilterID().equals(p.getPacketFilterID()))
                {
                    invalidHostPacketFilters.add(o);
                }
            }
            hostPacketFilters.removeAll(invalidHostPacketFilters);

            //
            // SecurityProfilePacketFilterInterfaceType
            // SecurityProfilePacketFilter
            //
            List<SecurityProfilePacketFilter> invalidSecurityProfilePacketFilters = new ArrayList<SecurityProfilePacketFilter>();
            for (SecurityProfilePacketFilter o : securityProfilePacketFilters)
            {
                if (o.getPacketFilterID().equals(p.getPacketFilterID()))
                {
                    invalidSecurityProfilePacketFilters.add(o);
                }
            }
            securityProfilePacketFilters.removeAll(invalidSecurityProfilePacketFilters);

            // Interface-type rows carry no packet filter ID, only a security-profile bridge ID, so
            // they are found through the security-profile rows collected just above; this step
            // must stay after that one.
            List<SecurityProfilePacketFilterInterfaceType> invalidSecurityProfilePacketFilterInterfaceTypes = new ArrayList<SecurityProfilePacketFilterInterfaceType>();
            for (SecurityProfilePacketFilter o : invalidSecurityProfilePacketFilters)
            {
                for (SecurityProfilePacketFilterInterfaceType o2 : securityProfilePacketFilterInterfaceTypes)
                {
                    if (o.getSecurityProfilePacketFilterID().equals(o2.getSecurityProfilePacketFilterID()))
                    {
                        invalidSecurityProfilePacketFilterInterfaceTypes.add(o2);
                    }
                }
            }
            securityProfilePacketFilterInterfaceTypes.removeAll(invalidSecurityProfilePacketFilterInterfaceTypes);
        }
    }

    /**
     * Payload-filter counterpart of removePacketFilterBridges: host-interface, host and
     * security-profile rows are matched on the payload filter ID, and interface-type rows are
     * reached through the security-profile rows removed in the same pass.
     */
    private static void removePayloadFilterBridges(Collection<PayloadFilter2> invalidPayloadFilter2s,
                                      Collection<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2s,
                                      Collection<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypes,
                                      Collection<HostPayloadFilter2> hostPayloadFilter2s,
                                      Collection<HostInterfacePayloadFilter2> hostInterfacePayloadFilter2s)
    {
        for (PayloadFilter2 p : invalidPayloadFilter2s)
        {
            //
            // HostInterfacePayloadFilter2
            //
            List<HostInterfacePayloadFilter2> invalidHostInterfacePayloadFilter2s = new ArrayList<HostInterfacePayloadFilter2>();
            for (HostInterfacePayloadFilter2 o : hostInterfacePayloadFilter2s)
            {
                if (o.getPayloadFilter2ID().equals(p.getPayloadFilter2ID()))
                {
                    invalidHostInterfacePayloadFilter2s.add(o);
                }
            }
            hostInterfacePayloadFilter2s.removeAll(invalidHostInterfacePayloadFilter2s);

            //
            // HostPayloadFilter2
            //
            List<HostPayloadFilter2> invalidHostPayloadFilter2s = new ArrayList<HostPayloadFilter2>();
            for (HostPayloadFilter2 o : hostPayloadFilter2s)
            {
                if (o.getPayloadFilter2ID().equals(p.getPayloadFilter2ID()))
                {
                    invalidHostPayloadFilter2s.add(o);
                }
            }
            hostPayloadFilter2s.removeAll(invalidHostPayloadFilter2s);

            //
            // SecurityProfilePayloadFilter2 and corresponding SecurityProfilePayloadFilter2InterfaceType
            //
            List<SecurityProfilePayloadFilter2> invalidSecurityProfilePayloadFilter2s = new ArrayList<SecurityProfilePayloadFilter2>();
            for (SecurityProfilePayloadFilter2 o : securityProfilePayloadFilter2s)
            {
                if (o.getPayloadFilter2ID().equals(p.getPayloadFilter2ID()))
                {
                    invalidSecurityProfilePayloadFilter2s.add(o);
                }
            }
            securityProfilePayloadFilter2s.removeAll(invalidSecurityProfilePayloadFilter2s);

            // This step reads invalidSecurityProfilePayloadFilter2s from the step above, so the
            // two steps must keep this order.
            List<SecurityProfilePayloadFilter2InterfaceType> invalidSecurityProfilePayloadFilter2InterfaceTypes = new ArrayList<SecurityProfilePayloadFilter2InterfaceType>();
            for (SecurityProfilePayloadFilter2 o : invalidSecurityProfilePayloadFilter2s)
            {
                for (SecurityProfilePayloadFilter2InterfaceType o2 : securityProfilePayloadFilter2InterfaceTypes)
                {
                    if (o.getSecurityProfilePayloadFilter2ID().equals(o2.getSecurityProfilePayloadFilter2ID()))
                    {
                        invalidSecurityProfilePayloadFilter2InterfaceTypes.add(o2);
                    }
                }
            }
            securityProfilePayloadFilter2InterfaceTypes.removeAll(invalidSecurityProfilePayloadFilter2InterfaceTypes);
        }
    }

    /**
     * Hands out list IDs above every existing ID, so lists generated in one call do not collide
     * with stored ones or with each other. getNextKey pre-increments and getCurrentKey repeats the
     * last issued value, which lets callers use one key for both the name and the reference.
     */
    private static class FakeKeyGenerator
    {
        private int currentKey;

        public FakeKeyGenerator()
        {
            currentKey = 0;
        }

        public int getCurrentKey()
        {
            return this.currentKey;
        }

        public int getNextKey()
        {
            return ++this.currentKey;
        }

        /**
         * Starts from the highest existing ID plus one, and getNextKey increments again before
         * returning, so the first generated ID is the maximum plus two: existing IDs 3 and 7 give
         * 9, and an empty collection gives 2. IDs at or below zero never raise the start, and a
         * null element fails on unboxing.
         */
        public static FakeKeyGenerator generateIPListKeyGen(Collection<Integer> realIPListIDs)
        {
            FakeKeyGenerator keyGen = new FakeKeyGenerator();

            for(Integer ipListID : realIPListIDs) {
                if(ipListID > keyGen.currentKey) {
                    keyGen.currentKey = ipListID;
                }
            }

            keyGen.currentKey++;

            return keyGen;
        }

        /**
         * Same numbering as generateIPListKeyGen, read from each MACList's getMacListID.
         */
        public static FakeKeyGenerator generateMACListKeyGen(Collection<MACList> macLists)
        {
            FakeKeyGenerator keyGen = new FakeKeyGenerator();

            for(MACList macList : macLists) {
                if(macList.getMacListID() > keyGen.currentKey) {
                    keyGen.currentKey = macList.getMacListID();
                }
            }

            keyGen.currentKey++;

            return keyGen;
        }
    }

    /**
     * Applies the logging override setting to the filters in place and returns the
     * out-of-allowed-policy flag, which the override may force on. Override 1 or 3 forces that
     * flag true, re-enables logging on packet filters with action 0 or 2, and turns on stateful
     * logging for each protocol whose inspection is on. Override 2 or 3 turns on every
     * payload-filter logging option; 0 changes nothing through the override.
     */
    public static boolean alterElementsForLogging( Integer hostID,
                                                   Integer securityProfileID,
                                                   Collection<PacketFilter> packetFilters,
                                                   Collection<StatefulFilter> statefulFilters,
                                                   Collection<PayloadFilter2> payloadFilter2s,
                                                   TNSession session) throws SQLException
    {
        // All three settings are resolved for the host together with its security profile, and all
        // three lookups run on every call, even when the override turns out to be 0.
        boolean logOutOfAllowedPolicy           = Settings.loadHostSettingWithSecurityProfile(FirewallSettingEditable.packetLogLogOutOfAllowedPolicy, hostID, securityProfileID, session).getValueAsBoolean();
        int     loggingOverride                 = Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.loggingOverride, hostID, securityProfileID, session).getValueAsInt();
        boolean payloadLogFirstPdu              = Settings.loadHostSettingWithSecurityProfile(DeepPacketInspectionSettingEditable.payloadLogFirstPdu, hostID, securityProfileID, session).getValueAsBoolean();

        if (loggingOverride != 0)
        {
            if((loggingOverride == 3) || (loggingOverride == 1))
            {
                logOutOfAllowedPolicy = true;
                for(PacketFilter pf : packetFilters)
                {
                    if((pf.getFilterAction() == 2) || (pf.getFilterAction() == 0))
                    {
                        pf.setDisabledLog(false);
                    }
                }
                // Stateful logging is enabled only for protocols whose inspection is already on; a
                // protocol with inspection off keeps its logging flag as it is.
                for(StatefulFilter sf : statefulFilters)
                {
                    if(sf.getEnableTCPStatefulInspection())
                    {
                        sf.setEnableTCPStatefulLogging(true);
                    }
                    if(sf.getEnableUDPStatefulInspection())
                    {
                        sf.setEnableUDPStatefulLogging(true);
                    }
                    if(sf.getEnableICMPStatefulInspection())
                    {
                        sf.setEnableICMPStatefulLogging(true);
                    }
                }
            }
            if((loggingOverride == 3) || (loggingOverride == 2))
            {
                for(PayloadFilter2 pf : payloadFilter2s)
                {
                    pf.setDisableLog(false);
                    pf.setLogPacketDrop(true);
                    pf.setLogPacketModify(true);
                    pf.setIncludePacketData(true);
                }
            }
        }
        // The first-PDU timeout is zeroed on every payload filter unless the first-PDU setting is
        // on or the override covers payload filters. With the setting off, override 1 zeroes the
        // timeouts, while override 2 or 3 leaves them.
        if(!payloadLogFirstPdu && ((loggingOverride != 3) && (loggingOverride != 2)))
        {
            for(PayloadFilter2 pf : payloadFilter2s)
            {
                pf.setLogFirstPduTimeout(0);
            }
        }
        return logOutOfAllowedPolicy;
    }

    /**
     *
     * @param packetFilters - All PacketFilter objects that should have ipLists generated
     * @param requiredCommonObjects - holds the existing IP list IDs and receives the generated IP lists
     */
    public static void generateFakeIPLists(Collection<PacketFilter> packetFilters, RequiredCommonObjects requiredCommonObjects)
    {
        // The generator is seeded from ipListIDs once per call, so every list generated in the
        // call gets a distinct ID. With existing IDs 4 and 10, a filter whose source and
        // destination both have type 5 gets source list 12 and destination list 13.
        FakeKeyGenerator keyGen = FakeKeyGenerator.generateIPListKeyGen(requiredCommonObjects.ipListIDs);

        for (PacketFilter packetFilter : packetFilters)
        {
            // A side with IP type 5 has its inline IP string moved into a new FakeIPList in
            // requiredCommonObjects.fakeIPs; the side is then blanked, pointed at that list and
            // switched to type 3.
            if (packetFilter.getSourceIPType() == 5)
            {
                RequiredCommonObjects.FakeIPList fakeIPList = new RequiredCommonObjects.FakeIPList();

                // getNextKey advances the key and getCurrentKey returns that same value, so the
                // list's ID, its name and the filter's list reference all agree.
                fakeIPList.ID = keyGen.getNextKey();
                fakeIPList.name = "Generated IP List (ID: " + keyGen.getCurrentKey() + ")";
                fakeIPList.IPs = packetFilter.getSourceIPs();
                requiredCommonObjects.fakeIPs.add(fakeIPList);

                // The inline string is copied into the list before it is blanked here; swapping
                // these two steps would store an empty string in the generated list.
                packetFilter.setSourceIPs("");
                packetFilter.setSourceIPListID(keyGen.getCurrentKey());
                packetFilter.setSourceIPType(3);
            }
            if (packetFilter.getDestinationIPType() == 5)
            {
                RequiredCommonObjects.FakeIPList fakeList = new RequiredCommonObjects.FakeIPList();

                fakeList.ID = keyGen.getNextKey();
                fakeList.name = "Generated IP List (ID: " + keyGen.getCurrentKey() + ")";
                fakeList.IPs = packetFilter.getDestinationIPs();
                requiredCommonObjects.fakeIPs.add(fakeList);

                packetFilter.setDestinationIPs("");
                packetFilter.setDestinationIPListID(keyGen.getCurrentKey());
                packetFilter.setDestinationIPType(3);
            }
        }
    }

    /**
     * Converts MAC addresses the same way, for type 4: inline MACs become new MACList rows
     * appended to macLists, and the filter side switches to type 3 with a reference to the new
     * list.
     */
    public static void generateFakeMACLists(Collection<PacketFilter> packetFilters, Collection<MACList> macLists)
    {
        // Seeding happens before the loop, so lists added during the loop never affect the
        // numbering; the generator alone keeps the new IDs distinct.
        FakeKeyGenerator keyGen = FakeKeyGenerator.generateMACListKeyGen(macLists);

        for(PacketFilter packetFilter : packetFilters) {
            if(packetFilter.getSourceMACType() == 4) {
                MACList fakeList = new MACList();

                fakeList.setMACListID(keyGen.getNextKey());
                fakeList.setName("Generated MAC List (ID: " + keyGen.getCurrentKey() + ")");
                // The inline MAC string goes through
                // StringUtilities.convertEscapeListStringToSimpleList before it is stored, whereas
                // the IP path copies its string unchanged.
                fakeList.setItems(StringUtilities.convertEscapeListStringToSimpleList(packetFilter.getSourceMACs()));
                macLists.add(fakeList);

                packetFilter.setSourceMACs("");
                packetFilter.setSourceMACListID(keyGen.getCurrentKey());
                packetFilter.setSourceMACType(3);
            }
            // A filter that converts both sides takes two consecutive IDs, source first.
            if(packetFilter.getDestinationMACType() == 4) {
                MACList fakeList = new MACList();

                fakeList.setMACListID(keyGen.getNextKey());
                fakeList.setName("Generated MAC List (ID: " + keyGen.getCurrentKey() + ")");
                fakeList.setItems(StringUtilities.convertEscapeListStringToSimpleList(packetFilter.getDestinationMACs()));
                macLists.add(fakeList);

                packetFilter.setDestinationMACs("");
                packetFilter.setDestinationMACListID(keyGen.getCurrentKey());
                packetFilter.setDestinationMACType(3);
            }
        }
    }
}
