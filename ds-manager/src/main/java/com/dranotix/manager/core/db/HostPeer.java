/*
 * Static data access for the hosts table. Every read goes through one private select, which may
 * add the not-hidden condition, joins the volatile and summary rows and the plug-in extensions
 * once, and then tells each loaded Host its tenant. Summary population first gathers or reads the
 * policies, groups, relay lists, open errors, policy chain data and, when asked, a configuration
 * information provider, then gives them to each Host. Marking for update builds a Where, sets
 * RequiresUpdate through a bulk update and pokes the host job scheduler. The list, proxy, syslog
 * and schedule variants ask the registered HostPeerPlugins in turn. Deletion removes plug-in rows,
 * then the core related rows, then the hosts rows.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static access to the hosts table. The queries join each computer's volatile values
 * (HostVolatile) and summary row (HostSummary), and, unless named NoExtensions, the plug-ins'
 * extensions (Host.HostPlugin.addJoinForExtension). NoHidden queries leave out the hidden
 * computers: the in-guest agent records of protected virtual machines and the computers marked
 * for termination.
 *
 * "Requiring an update" marks activated computers (RequiresUpdate) so that the host job
 * scheduler sends them their configuration.
 */
public class HostPeer extends PersistentPeer
{
    /**
     * Logs the per-tenant failures in requireUpdateOnAllHostsForAllTenants and scheduler pokes
     * that throw.
     */
    private static final Log log = LogFactory.getLog(HostPeer.class);

    /**
     * A plug-in's part in marking computers for update when objects they use change (registered
     * through HostManager.registerHostPeerPlugin). Each hook returns true when it marked all
     * computers, so that the rest need not run.
     */
    public static abstract class HostPeerPlugin
    {
        /**
         * Each default hook does nothing and returns false. A plug-in overrides only the hooks for
         * objects it uses, and the dispatch loop then moves on to the next plug-in.
         */
        public boolean requireUpdateOnAllHostsUsingIPList(Integer ipListID, TNSession session)
            throws SQLException
        {
            return false;
        }

        public boolean requireUpdateOnAllHostsUsingMACList(Integer macListID, TNSession session)
            throws SQLException
        {
            return false;
        }

        public boolean requireUpdateOnAllHostsUsingPortList(Integer portListID, TNSession session)
            throws SQLException
        {
            return false;
        }

        public boolean requireUpdateOnAllHostsUsingProxy(Integer proxyID, TNSession session)
            throws SQLException
        {
            return false;
        }

        public boolean requireUpdateOnAllHostsUsingSyslogConfiguration(Integer syslogConfigurationID, TNSession session)
            throws SQLException
        {
            return false;
        }

        public boolean requireUpdateOnAllHostsUsingSchedule(Integer scheduleID, TNSession session)
            throws SQLException
        {
            return false;
        }

        /**
         * Marks the computers whose setting has the value: those with the value of their own, those
         * whose policy has it; all computers when it is the value of the whole manager.
         *
         * @return true when all computers were marked
         */
        protected static boolean requireUpdateOnAllHostsUsingSettingValue(ISettingInfo info, String value, TNSession session)
            throws SQLException
        {
            // The call is qualified with HostPeer because the unqualified name would resolve to
            // this same method and recurse. This also lets plug-in subclasses outside the package
            // reach the package-private HostPeer method.
            return HostPeer.requireUpdateOnAllHostsUsingSettingValue(info, value, session);
        }
    }

    /**
     * Shared by all callers for the life of the class. The dispatch methods below go through it in
     * the order getAll returns and stop at the first plug-in that returns true.
     */
    private static final ThingsByNamespace<HostPeerPlugin> hostPeerPlugins = new ThingsByNamespace<HostPeerPlugin>();

    public static void registerHostPlugin(Namespace namespace, HostPeerPlugin plugin)
    {
        hostPeerPlugins.addTo(namespace, plugin);
    }

    public static void deregisterHostPlugin(Namespace namespace)
    {
        // Removes every plug-in registered under the namespace, not just one.
        hostPeerPlugins.removeAllFrom(namespace);
    }

    // ------------------------------------------------------------------------------------------
    // Reading
    // ------------------------------------------------------------------------------------------

    private static Where whereNotHidden()
    {
        // Compares HIDDEN to false, with the column qualified by the hosts table name so that it
        // stays tied to that table once other tables are joined.
        return new Where(Host.TABLE_NAME, Host.HIDDEN, Where.EQUAL, Types.BOOLEAN, Boolean.FALSE);
    }

    /**
     * Adds the joins of the computers' related rows (and of the plug-ins' extensions), once: a
     * criteria read again (as the relay groups' second query does) keeps those of the first read.
     */
    static void addJoins(Criteria criteria, boolean withExtensions)
    {
        // The presence of a HostVolatile join is taken as the sign that all of these joins are
        // already there. Without this check, a criteria read a second time would have the same
        // tables joined again.
        if (criteria.getJoins() != null && criteria.getJoins().getJoins().stream().anyMatch(j -> j.getClassToJoin() == HostVolatile.class))
        {
            return;
        }
        criteria.join(Joins.Type.LEFT, HostVolatile.class);
        criteria.join(Joins.Type.LEFT, HostSummary.class);
        // The NoExtensions reads pass false here and skip the plug-in joins.
        if (withExtensions)
        {
            for (Host.HostPlugin plugin : Host.getHostPlugins())
            {
                plugin.addJoinForExtension(criteria);
            }
        }
    }

    private static List<Host> select(Criteria criteria, boolean withHidden, boolean withExtensions, boolean forUpdate, TNSession session)
        throws SQLException
    {
        // A passed criteria is the very object that gets the not-hidden condition and the joins,
        // so the caller's criteria carries them after the call.
        Criteria query = criteria == null ? new Criteria() : criteria;
        if (!withHidden)
        {
            query.and(whereNotHidden());
        }
        addJoins(query, withExtensions);
        // forUpdate is true only through doSelectForUpdate, retrieveByPKForUpdateNoExtensions and
        // the eight-argument doSelect. All other reads use the plain select.
        List<Host> hosts = forUpdate ? PersistentPeer.doSelectForUpdate(Host.class, query, false, session)
            : PersistentPeer.doSelect(Host.class, query, session);
        // The tenant info is read once from the session and given to each host's loaded hook after
        // the query returns.
        TenantInfo tenantInfo = session.getTenantInfo();
        for (Host host : hosts)
        {
            host.loaded(tenantInfo);
        }
        return hosts;
    }

    /**
     * The computers, hidden ones included, with their extensions.
     */
    public static List<Host> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return select(criteria, true, true, false, session);
    }

    public static List<Host> doSelect(Criteria criteria, boolean withHidden, boolean withExtensions, TNSession session)
        throws SQLException
    {
        return select(criteria, withHidden, withExtensions, false, session);
    }

    /**
     * The computers for the lists.
     *
     * @param distinct true when the criteria's joins (a smart folder's) may give a computer twice
     * @param withHostSummary kept: the summary row is always joined
     * @param withChildHosts true to read the child computers of protected virtual machines with
     *        them, so that their summaries can be merged
     */
    public static List<Host> doSelect(Criteria criteria, boolean withHidden, boolean withExtensions, boolean distinct, boolean withHostSummary,
        boolean forUpdate, boolean withChildHosts, TNSession session)
        throws SQLException
    {
        Criteria query = criteria == null ? new Criteria() : criteria;
        // distinct is set before select adds its joins, so the joined query is the one made
        // distinct.
        if (distinct)
        {
            query.setDistinct();
        }
        List<Host> hosts = select(query, withHidden, withExtensions, forUpdate, session);
        if (withChildHosts)
        {
            // Child computers are read in a second query, only after the parents' list is
            // complete.
            loadChildHosts(hosts, withExtensions, session);
        }
        return hosts;
    }

    /**
     * Reads the child computers of the protected virtual machines among the computers in one query
     * and caches each with its parent.
     */
    static void loadChildHosts(List<Host> hosts, boolean withExtensions, TNSession session)
        throws SQLException
    {
        // Candidate parents are keyed by host ID. Each first gets cacheChildHost(null), so a
        // parent whose child row is not found is still given a null child.
        Map<Integer, Host> parents = new HashMap<Integer, Host>();
        for (Host host : hosts)
        {
            if (host.mayHaveChildren() && host.getHostID() != null)
            {
                parents.put(host.getHostID(), host);
                host.cacheChildHost(null);
            }
        }
        // With no candidate parents, no second query runs.
        if (parents.isEmpty())
        {
            return;
        }
        // All parent IDs go into one IN list, so any number of parents costs one extra query.
        // Example: parents 4 and 9 give PARENTHOSTID IN (4, 9).
        Criteria criteria = new Criteria(new Where(Host.TABLE_NAME, Host.PARENTHOSTID, Where.IN, Types.INTEGER, parents.keySet().toArray()));
        // Children are read with hidden rows included. A child whose parent ID is not in the map
        // is skipped.
        for (Host child : select(criteria, true, withExtensions, false, session))
        {
            Host parent = parents.get(child.getParentHostID());
            if (parent != null)
            {
                parent.cacheChildHost(child);
            }
        }
    }

    public static List<Host> doSelectNoHidden(Criteria criteria, TNSession session)
        throws SQLException
    {
        return select(criteria, false, true, false, session);
    }

    public static List<Host> doSelectWithHidden(Criteria criteria, TNSession session)
        throws SQLException
    {
        return select(criteria, true, true, false, session);
    }

    public static List<Host> doSelectNoHiddenNoExtensions(Criteria criteria, TNSession session)
        throws SQLException
    {
        return select(criteria, false, false, false, session);
    }

    public static List<Host> doSelectWithHiddenNoExtensions(Criteria criteria, TNSession session)
        throws SQLException
    {
        return select(criteria, true, false, false, session);
    }

    /**
     * The computers, locked for update.
     */
    public static List<Host> doSelectForUpdate(Criteria criteria, TNSession session)
        throws SQLException
    {
        return select(criteria, true, true, true, session);
    }

    private static Host retrieve(Integer hostID, boolean withExtensions, boolean forUpdate, TNSession session)
        throws SQLException
    {
        // A null ID returns null without a query.
        if (hostID == null)
        {
            return null;
        }
        // Hidden computers are included. When rows come back, the first one is returned; with no
        // rows the result is null.
        List<Host> hosts = select(new Criteria(new Where(Host.TABLE_NAME, Host.HOSTID, Where.EQUAL, Types.INTEGER, hostID)), true, withExtensions,
            forUpdate, session);
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    /**
     * The computer with its extensions (null for a null ID).
     *
     * @throws ObjectNotFoundSQLException when there is no computer of that ID
     */
    public static Host retrieveByPK(Integer hostID, TNSession session)
        throws SQLException
    {
        Host host = retrieve(hostID, true, false, session);
        // Only a non-null ID that matched nothing throws. A null ID still returns null.
        if (host == null && hostID != null)
        {
            throw new ObjectNotFoundSQLException("Object not found.");
        }
        return host;
    }

    public static Host retrieveByPKNoExtensions(Integer hostID, TNSession session)
        throws SQLException
    {
        // Unlike retrieveByPK, this returns null rather than throwing when no computer has the ID.
        return retrieve(hostID, false, false, session);
    }

    public static Host retrieveByPKForUpdateNoExtensions(Integer hostID, TNSession session)
        throws SQLException
    {
        return retrieve(hostID, false, true, session);
    }

    /**
     * The computers whose agent has the GUID (one agent known twice, or a reinstalled agent).
     */
    public static List<Host> getMatchingHosts(String agentGUID, TNSession session)
        throws SQLException
    {
        // A null or empty GUID returns a new empty list without a query, so blank GUIDs are never
        // matched against stored rows.
        if (agentGUID == null || agentGUID.length() == 0)
        {
            return new ArrayList<Host>();
        }
        return doSelectWithHidden(new Criteria(new Where(Host.TABLE_NAME, Host.AGENTGUID, Where.EQUAL, Types.VARCHAR, agentGUID)), session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Adds neither the not-hidden condition nor any joins, so hidden computers are counted.
        return PersistentPeer.doCount(Host.class, criteria == null ? new Criteria() : criteria, session);
    }

    public static int doCountNoHidden(Criteria criteria, TNSession session)
        throws SQLException
    {
        Criteria query = criteria == null ? new Criteria() : criteria;
        // Unlike the selects, this adds only the not-hidden condition, not the joins, and it adds
        // it to the caller's criteria itself.
        query.and(whereNotHidden());
        return PersistentPeer.doCount(Host.class, query, session);
    }

    public static int doCountWithHidden(Criteria criteria, TNSession session)
        throws SQLException
    {
        return doCount(criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(Host.TABLE_NAME, values, where, session);
    }

    // ------------------------------------------------------------------------------------------
    // Summary fields
    // ------------------------------------------------------------------------------------------

    /**
     * Fills the summary fields of the computers. Lists and maps that are null are read as needed;
     * when cip is null and runLevel is above 0 a configuration information provider is built for
     * the computers (the plug-ins count their rules through it).
     */
    public static void populateSummaryFields(List<Host> hosts, List<SecurityProfile> securityProfiles, List<HostGroup> hostGroups,
        Map<Integer, RelayList> relayLists, List<AgentInstaller> agentInstallers, ConfigurationInformationProvider cip,
        List<ActiveHostError> activeHostErrors, ISecurityProfileChainData securityProfileChainData, Map<String, Set<String>> agentVersionToFeatures,
        TNSession session, int runLevel)
        throws SQLException
    {
        // A null or empty host list returns before any of the lookups below are read.
        if (hosts == null || hosts.isEmpty())
        {
            return;
        }
        Map<Integer, SecurityProfile> securityProfilesByID = new HashMap<Integer, SecurityProfile>();
        // A policy or group list passed as null is replaced by a full read of its table with an
        // empty criteria. Passed lists are only indexed by ID, and a repeated ID keeps the last
        // entry.
        for (SecurityProfile securityProfile : securityProfiles == null ? SecurityProfilePeer.doSelect(new Criteria(), session) : securityProfiles)
        {
            securityProfilesByID.put(securityProfile.getSecurityProfileID(), securityProfile);
        }
        Map<Integer, HostGroup> hostGroupsByID = new HashMap<Integer, HostGroup>();
        for (HostGroup hostGroup : hostGroups == null ? HostGroupPeer.doSelect(new Criteria(), session) : hostGroups)
        {
            hostGroupsByID.put(hostGroup.getHostGroupID(), hostGroup);
        }
        // A passed relay list map is used as it is, with no new map built around it.
        Map<Integer, RelayList> relayListsByID = relayLists;
        if (relayListsByID == null)
        {
            relayListsByID = new HashMap<Integer, RelayList>();
            for (RelayList relayList : RelayListPeer.doSelect(new Criteria(), session))
            {
                relayListsByID.put(relayList.getRelayListID(), relayList);
            }
        }
        List<ActiveHostError> errors = activeHostErrors;
        if (errors == null)
        {
            // Only non-null host IDs go into the error query. When none remain, an empty list is
            // used and no query runs.
            List<Integer> hostIDs = new ArrayList<Integer>();
            for (Host host : hosts)
            {
                if (host.getHostID() != null)
                {
                    hostIDs.add(host.getHostID());
                }
            }
            // Open errors are those whose ENDTIME is null, limited to the hosts being summarised.
            errors = hostIDs.isEmpty() ? new ArrayList<ActiveHostError>()
                : ActiveHostErrorPeer.doSelect(new Criteria(new Where(ActiveHostError.HOSTID, Where.IN, Types.INTEGER, hostIDs.toArray()))
                    .and(new Where(ActiveHostError.ENDTIME, Where.IS_NULL)), session);
        }
        ConfigurationInformationProvider provider = cip;
        // With no cip and a runLevel of 0 or less, provider stays null and each Host receives
        // null.
        if (provider == null && runLevel > 0)
        {
            // Maps each host that has an ID to its policy ID, which may be null, for the provider
            // to load from.
            Map<Integer, Integer> hostIDToSecurityProfileID = new HashMap<Integer, Integer>();
            for (Host host : hosts)
            {
                if (host.getHostID() != null)
                {
                    hostIDToSecurityProfileID.put(host.getHostID(), host.getSecurityProfileID());
                }
            }
            provider = new ConfigurationInformationProvider(runLevel);
            provider.loadForHosts(hostIDToSecurityProfileID, session);
        }
        // Chain data that is not passed is built from the indexed policies, whether passed or
        // read, so it covers the same policies as securityProfilesByID.
        ISecurityProfileChainData chainData = securityProfileChainData != null ? securityProfileChainData
            : SecurityProfileChainData.getSecurityProfileChainData(session, new ArrayList<SecurityProfile>(securityProfilesByID.values()));
        for (Host host : hosts)
        {
            // All prepared maps, lists and the provider are shared by every host in the loop. The
            // true argument is fixed for this path.
            host.populateSummaryFields(securityProfilesByID, hostGroupsByID, relayListsByID, agentInstallers, provider, errors, chainData,
                agentVersionToFeatures, true, session);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Requiring updates
    // ------------------------------------------------------------------------------------------

    /**
     * Marks the activated computers the where selects (a where on hosts) as needing their
     * configuration sent.
     *
     * @return the number of computers marked
     */
    public static int requireUpdateWhere(Where where, TNSession session)
        throws SQLException
    {
        Values values = new Values();
        values.add(Host.REQUIRESUPDATE, Types.BOOLEAN, Boolean.TRUE);
        // Only computers with an activated agent are marked, whatever the where selects. A null
        // where marks every activated computer.
        Where activated = Host.generateAnyAgentActivatedWhere();
        // One bulk UPDATE. The count returned is what the base doUpdate reports for it.
        int count = PersistentPeer.doUpdate(Host.TABLE_NAME, values, where == null ? activated : new Where(where, Where.AND, activated), session);
        // The scheduler is poked after every call, even when no row was marked.
        pokeHostScheduler(session);
        return count;
    }

    public static void requireUpdateWhere(Where where1, Where where2, TNSession session)
        throws SQLException
    {
        requireUpdateWhere(new Where(where1, Where.OR, where2), session);
    }

    /**
     * Marks the computers any of the wheres selects.
     *
     * @param withChildren true to mark the in-guest agents of the protected virtual machines among
     *        them too
     */
    public static void requireUpdateWhere(Where where1, Where where2, Where where3, boolean withChildren, TNSession session)
        throws SQLException
    {
        // Combined as (where1 OR where2) OR where3 and marked in one update.
        Where where = new Where(new Where(where1, Where.OR, where2), Where.OR, where3);
        requireUpdateWhere(where, session);
        if (withChildren)
        {
            // The children are found by a subquery on HOSTID using the combined where without the
            // activated check. Children of parents whose agent is not activated are therefore
            // included, while the second requireUpdateWhere still requires each child itself to be
            // activated.
            requireUpdateWhere(new Where(Host.PARENTHOSTID, Where.IN, Select.SelectHelper.create(Host.TABLE_NAME, Host.HOSTID, where)), session);
        }
    }

    /**
     * Marks the computers the where selects, whatever their agent's state.
     */
    public static void requireUpdateCustomWhere(Where where, TNSession session)
        throws SQLException
    {
        Values values = new Values();
        values.add(Host.REQUIRESUPDATE, Types.BOOLEAN, Boolean.TRUE);
        // There is no activated check here, unlike requireUpdateWhere, and the row count is not
        // returned.
        PersistentPeer.doUpdate(Host.TABLE_NAME, values, where, session);
        pokeHostScheduler(session);
    }

    /**
     * Marks the computers the where selects and sends them their configuration even when the
     * manager does not send updates automatically.
     */
    public static void forceUpdate(Where where, TNSession session)
        throws SQLException
    {
        requireUpdateWhere(where, session);
    }

    public static void requireUpdateOnHost(Integer hostID, TNSession session)
        throws SQLException
    {
        // A null ID marks nothing and does not poke the scheduler.
        if (hostID != null)
        {
            requireUpdateWhere(new Where(Host.TABLE_NAME, Host.HOSTID, Where.EQUAL, Types.INTEGER, hostID), session);
        }
    }

    public static void requireUpdateOnHosts(Collection<Integer> hostIDs, TNSession session)
        throws SQLException
    {
        // A null or empty collection marks nothing, so no empty IN list is built.
        if (hostIDs != null && !hostIDs.isEmpty())
        {
            requireUpdateWhere(new Where(Host.TABLE_NAME, Host.HOSTID, Where.IN, Types.INTEGER, hostIDs.toArray()), session);
        }
    }

    /**
     * Marks the computers the filter selects.
     */
    public static void requireUpdateOnHosts(HostFilter hostFilter, TNSession session)
        throws SQLException
    {
        // A null filter, or one of type NONE, marks nothing.
        if (hostFilter == null || hostFilter.getType() == HostFilter.NONE)
        {
            return;
        }
        Criteria criteria = new Criteria();
        // Only HOSTID is populated. The IDs are read through the base doSelect, so no not-hidden
        // condition or joins are added, and the set drops duplicates before marking.
        criteria.addPropertiesToPopulate(new String[] { Host.HOSTID });
        hostFilter.appendToCriteria(criteria, Host.TABLE_NAME, Host.HOSTID, session);
        Set<Integer> hostIDs = new HashSet<Integer>();
        for (Host host : PersistentPeer.doSelect(Host.class, criteria, session))
        {
            hostIDs.add(host.getHostID());
        }
        requireUpdateOnHosts(hostIDs, session);
    }

    public static void requireUpdateOnAllHosts(TNSession session)
        throws SQLException
    {
        // A null where marks every computer with an activated agent.
        requireUpdateWhere(null, session);
    }

    /**
     * Marks all computers of every tenant.
     */
    public static void requireUpdateOnAllHostsForAllTenants()
        throws SQLException
    {
        // Each tenant gets its own transaction. A failure in one tenant is logged and the loop
        // goes on, so tenants already committed stay marked.
        for (TenantInfo tenantInfo : Tenants.getAllActiveTenantInfo())
        {
            Context context = Tenants.getTenantSystemContext(tenantInfo);
            // try-with-resources closes the transaction whether commit succeeds or an exception is
            // thrown.
            try (TNTransaction transaction = context.beginTransaction())
            {
                requireUpdateOnAllHosts(transaction);
                context.commit(transaction);
            }
            catch (SQLException e)
            {
                log.error("Unable to mark the computers of tenant " + context.getTenantInfo().getID() + " for update", e);
            }
        }
    }

    public static void requireUpdateOnAllRelays(TNSession session)
        throws SQLException
    {
        requireUpdateWhere(new Where(Host.TABLE_NAME, Host.AGENTTYPE, Where.EQUAL, Types.INTEGER, Integer.valueOf(Host.AGENTTYPE_RELAY)), session);
    }

    /**
     * Marks the computers of the policy and of the policies that inherit from it.
     */
    public static void requireUpdateOnAllHostsUsingSecurityProfile(Integer securityProfileID, TNSession session)
        throws SQLException
    {
        if (securityProfileID == null)
        {
            return;
        }
        // The policy's descendants plus the policy itself. The set returned by getDescendants is
        // added to, so it has to be modifiable.
        Set<Integer> securityProfileIDs = SecurityProfileChainUtils.getDescendants(securityProfileID, true, session);
        securityProfileIDs.add(securityProfileID);
        requireUpdateWhere(new Where(Host.TABLE_NAME, Host.SECURITYPROFILEID, Where.IN, Types.INTEGER, securityProfileIDs.toArray()), session);
    }

    /**
     * Marks the computers of the policies the where selects (a where on securityprofiles), and of
     * the policies that inherit from them.
     */
    public static void requireUpdateOnAllHostsUsingSecurityProfiles(Where where, TNSession session)
        throws SQLException
    {
        Set<Integer> securityProfileIDs = new HashSet<Integer>();
        Criteria criteria = new Criteria(where);
        // Only the policy ID is loaded, because nothing else is used.
        criteria.addPropertiesToPopulate(new String[] { "SecurityProfileID" });
        for (SecurityProfile securityProfile : SecurityProfilePeer.doSelect(criteria, session))
        {
            // Each selected policy adds its descendants and itself, and the set merges overlapping
            // chains. Example: policies 2 and 5, where 5 inherits from 2, give {2, 5} plus the
            // descendants of both, with 5 counted once.
            securityProfileIDs.addAll(SecurityProfileChainUtils.getDescendants(securityProfile.getSecurityProfileID(), true, session));
            securityProfileIDs.add(securityProfile.getSecurityProfileID());
        }
        // When no policy matches, nothing is marked and no empty IN list is built.
        if (!securityProfileIDs.isEmpty())
        {
            requireUpdateWhere(new Where(Host.TABLE_NAME, Host.SECURITYPROFILEID, Where.IN, Types.INTEGER, securityProfileIDs.toArray()), session);
        }
    }

    /**
     * Marks the computers that use the settings of the whole manager (system scope): every
     * computer, as each may inherit them.
     */
    public static void requireUpdateOnHostsUsingSystemScopeSetting(Collection<? extends ISettingInfo> settings, TNSession session)
        throws SQLException
    {
        // The settings' content is not inspected. Any non-empty collection marks all computers.
        if (settings != null && !settings.isEmpty())
        {
            requireUpdateOnAllHosts(session);
        }
    }

    public static void requireUpdateOnAllHostsUsingIPList(Integer ipListID, TNSession session)
        throws SQLException
    {
        // Plug-ins are asked in turn, and the first to return true ends the loop because all
        // computers are already marked. When none returns true, each plug-in has marked the
        // computers it knows of. The MAC list, port list, proxy, syslog and schedule methods below
        // follow the same pattern.
        for (HostPeerPlugin plugin : hostPeerPlugins.getAll())
        {
            if (plugin.requireUpdateOnAllHostsUsingIPList(ipListID, session))
            {
                return;
            }
        }
    }

    public static void requireUpdateOnAllHostsUsingMACList(Integer macListID, TNSession session)
        throws SQLException
    {
        for (HostPeerPlugin plugin : hostPeerPlugins.getAll())
        {
            if (plugin.requireUpdateOnAllHostsUsingMACList(macListID, session))
            {
                return;
            }
        }
    }

    public static void requireUpdateOnAllHostsUsingPortList(Integer portListID, TNSession session)
        throws SQLException
    {
        for (HostPeerPlugin plugin : hostPeerPlugins.getAll())
        {
            if (plugin.requireUpdateOnAllHostsUsingPortList(portListID, session))
            {
                return;
            }
        }
    }

    public static void requireUpdateOnAllHostsUsingProxy(Integer proxyID, TNSession session)
        throws SQLException
    {
        for (HostPeerPlugin plugin : hostPeerPlugins.getAll())
        {
            if (plugin.requireUpdateOnAllHostsUsingProxy(proxyID, session))
            {
                return;
            }
        }
    }

    public static void requireUpdateOnAllHostsUsingSyslogConfiguration(Integer syslogConfigurationID, TNSession session)
        throws SQLException
    {
        for (HostPeerPlugin plugin : hostPeerPlugins.getAll())
        {
            if (plugin.requireUpdateOnAllHostsUsingSyslogConfiguration(syslogConfigurationID, session))
            {
                return;
            }
        }
    }

    public static void requireUpdateOnAllHostsUsingSchedule(Integer scheduleID, TNSession session)
        throws SQLException
    {
        for (HostPeerPlugin plugin : hostPeerPlugins.getAll())
        {
            if (plugin.requireUpdateOnAllHostsUsingSchedule(scheduleID, session))
            {
                return;
            }
        }
    }

    static boolean requireUpdateOnAllHostsUsingSettingValue(ISettingInfo info, String value, TNSession session)
        throws SQLException
    {
        // A null value matches nothing, and the caller's loop keeps going.
        if (value == null)
        {
            return false;
        }
        String globalValue = Settings.loadSystemSettingAsString(info, session);
        // When the value equals the manager-wide value, every computer may inherit it, so all are
        // marked and true tells plug-in loops to stop.
        if (value.equals(globalValue))
        {
            requireUpdateOnAllHosts(session);
            return true;
        }
        // Without a system setting row for the key, there are no per-computer or per-policy values
        // to look up.
        SystemSetting row = SystemSettingPeer.retrieveByUniqueKey(info.getKey(), session);
        if (row == null)
        {
            return false;
        }
        Set<Integer> hostIDs = new HashSet<Integer>();
        // Computers whose own value for this setting equals the value.
        for (HostSystemSetting own : HostSystemSettingPeer.doSelect(new Criteria(new Where(HostSystemSetting.SYSTEMSETTINGID, row.getSystemSettingID()))
            .and(new Where(HostSystemSetting.VALUE, value)), session))
        {
            hostIDs.add(own.getHostID());
        }
        requireUpdateOnHosts(hostIDs, session);
        // Policies holding the value are found by a subquery on the policy setting table, and
        // requireUpdateOnAllHostsUsingSecurityProfiles then adds their descendants. Example: value
        // "x", manager-wide "y", host 7 with own value "x" and policy 3 with "x": host 7 and the
        // computers of policy 3 and of the policies inheriting from it are marked.
        Where profiles = new Where(SecurityProfileSystemSetting.SYSTEMSETTINGID, row.getSystemSettingID())
            .and(new Where(SecurityProfileSystemSetting.VALUE, value));
        requireUpdateOnAllHostsUsingSecurityProfiles(new Where("SecurityProfileID", Where.IN,
            Select.SelectHelper.create(SecurityProfileSystemSetting.TABLE_NAME, SecurityProfileSystemSetting.SECURITYPROFILEID, profiles)), session);
        return false;
    }

    private static void pokeHostScheduler(TNSession session)
    {
        try
        {
            // Pokes the HOST job scheduler for the session's tenant, with null as the second
            // argument.
            com.dranotix.manager.core.scheduler.Scheduler.poke(com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler.Type.HOST, null,
                session.getTenantInfo());
        }
        catch (RuntimeException e)
        {
            // A RuntimeException from the poke is only logged at debug level, so the marking
            // methods still return normally after a scheduler failure.
            log.debug("Host job scheduler not poked: " + e);
        }
    }

    /**
     * Keeps the position in the agent's JSON event stream the manager has read to.
     */
    public static void updateJsonEventTokenForHostAndTenant(String jsonEventToken, Integer hostID, Integer tenantID, TNSession session)
        throws SQLException
    {
        Values values = new Values();
        // A null token is stored as the empty string. The row is selected by host ID alone.
        values.add(Host.JSONEVENTTOKEN, Types.VARCHAR, jsonEventToken == null ? "" : jsonEventToken);
        PersistentPeer.doUpdate(Host.TABLE_NAME, values, new Where(Host.TABLE_NAME, Host.HOSTID, Where.EQUAL, Types.INTEGER, hostID), session);
    }

    /**
     * As the other form, in a transaction of its own in the tenant's database.
     */
    public static void updateJsonEventTokenForHostAndTenant(String jsonEventToken, Integer hostID, Integer tenantID)
        throws SQLException
    {
        Context context = Tenants.getTenantSystemContext(tenantID);
        TNTransaction transaction = context.beginTransaction();
        try
        {
            updateJsonEventTokenForHostAndTenant(jsonEventToken, hostID, tenantID, transaction);
            context.commit(transaction);
        }
        finally
        {
            context.rollback(transaction);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Deleting
    // ------------------------------------------------------------------------------------------

    /**
     * Hides the computers and marks them for termination (the next maintenance job deletes them).
     */
    public static void doMarkHostsForTermination(List<Host> hosts, TNSession session)
        throws SQLException
    {
        List<Integer> hostIDs = new ArrayList<Integer>();
        for (Host host : hosts)
        {
            // The flags are set on the passed objects as well, so callers' copies match the stored
            // rows.
            hostIDs.add(host.getHostID());
            host.setHidden(true);
            host.setMarkedForTermination(true);
        }
        // An empty list updates nothing.
        if (hostIDs.isEmpty())
        {
            return;
        }
        Values values = new Values();
        values.add(Host.HIDDEN, Types.BOOLEAN, Boolean.TRUE);
        values.add(Host.MARKEDFORTERMINATION, Types.BOOLEAN, Boolean.TRUE);
        // Both flags are written in one bulk update for all the IDs.
        PersistentPeer.doUpdate(Host.TABLE_NAME, values, new Where(Host.TABLE_NAME, Host.HOSTID, Where.IN, Types.INTEGER, hostIDs.toArray()), session);
    }

    public static void doAuditDeleted(List<Host> hosts, TNSession session)
        throws SQLException
    {
        for (Host host : hosts)
        {
            // Each host records its own deletion audit. No rows are deleted here.
            host.auditDeleted(session);
        }
    }

    /**
     * Deletes the rows of other core tables that belong to the computers (before the computers
     * themselves are deleted).
     */
    static void deleteRelatedRows(List<Integer> hostIDs, TNSession session)
        throws SQLException
    {
        // An empty list is a no-op. A null list is not accepted, since isEmpty is called on it.
        if (hostIDs.isEmpty())
        {
            return;
        }
        Object[] ids = hostIDs.toArray();
        // Each of these tables is cleared through its HostID column with the same ID array.
        for (String table : new String[] { HostVolatile.TABLE_NAME, HostSummary.TABLE_NAME, HostStatusLog.TABLE_NAME, HostRecoStore.TABLE_NAME,
            HostSystemSetting.TABLE_NAME, HostScanPort.TABLE_NAME, HostScan.TABLE_NAME, HostComponent.TABLE_NAME, AdministratorRoleHost.TABLE_NAME,
            ActiveHostError.TABLE_NAME })
        {
            PersistentPeer.doDelete(table, new Where("HostID", Where.IN, Types.INTEGER, ids), session);
        }
        // Interface IPs are deleted before their interfaces because the subquery finds them
        // through the interface rows. Once the interfaces are gone it would select nothing, and
        // the IP rows would remain.
        Where interfaces = new Where(HostInterface.HOSTID, Where.IN, Types.INTEGER, ids);
        PersistentPeer.doDelete(HostInterfaceIP.TABLE_NAME, new Where(HostInterfaceIP.HOSTINTERFACEID, Where.IN,
            Select.SelectHelper.create(HostInterface.TABLE_NAME, HostInterface.HOSTINTERFACEID, interfaces)), session);
        PersistentPeer.doDelete(HostInterface.TABLE_NAME, interfaces, session);
        PersistentPeer.doDelete(HostBridge.TABLE_NAME, new Where(HostBridge.HOSTID, Where.IN, Types.INTEGER, ids), session);
    }

    /**
     * Deletes the computers whatever refers to them: the plug-ins' rows (later, for the plug-ins
     * that do so), the core rows, then the computers.
     */
    public static void doDeleteWithoutConstraints(List<Integer> hostIDs, TNSession session)
        throws SQLException
    {
        // A null or empty list deletes nothing, plug-in rows included.
        if (hostIDs == null || hostIDs.isEmpty())
        {
            return;
        }
        // Plug-in rows go first. Each plug-in either queues its deletion to run later or deletes
        // in this session, as it reports.
        for (Host.HostPlugin plugin : Host.getHostPlugins())
        {
            if (plugin.supportDeleteWithoutConstraintsAsync(session))
            {
                plugin.deleteWithoutConstraintsAsync(hostIDs, session);
            }
            else
            {
                plugin.deleteWithoutConstraints(hostIDs, session);
            }
        }
        // Core related rows go next and the hosts rows last, so the rows that point at a computer
        // are removed before the computer itself.
        deleteRelatedRows(hostIDs, session);
        PersistentPeer.doDelete(Host.TABLE_NAME, new Where(Host.TABLE_NAME, Host.HOSTID, Where.IN, Types.INTEGER, hostIDs.toArray()), session);
    }
}
