package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the computers and policies of a list are configured with, worked out once for the whole
 * list so that each row's module summary (its rule counts, whether the computer overrides its
 * policy) needs no queries of its own. The plug-ins' helpers load their assignments into it and
 * digest them; the plug-ins' summary code reads the results.
 * <p>
 * Run level 1 loads the assignments themselves (rule sets per computer and per policy); run level
 * 2 only counts them (rule counts per computer).
 */
public class ConfigurationInformationProvider
{
    /** Loads the assignments of a list: rule sets. */
    public static final int RUN_LEVEL_ASSIGNMENTS = 1;

    /** Counts the assignments of a list: rule counts. */
    public static final int RUN_LEVEL_COUNTS = 2;

    /**
     * A plug-in's part: loading its assignments for the policies and computers of a list (or only
     * counting them) and digesting them into the provider.
     */
    public abstract static class ConfigurationInformationProviderHelper
    {
        /** Loads what the plug-in needs for any list (global settings). */
        public abstract void initGlobalConfig(ConfigurationInformationProvider cip, TNSession con) throws SQLException;

        /** Loads the plug-in's assignments of these policies. */
        public abstract void addForSecurityProfiles(ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session)
            throws SQLException;

        /**
         * Loads the plug-in's assignments of these computers.
         *
         * @param forHostIDInCriteria selects the rows of tables with a HostID column
         * @param forHostIDINWhere selects by the HostID column of the hostinterfaces table
         */
        public abstract void addForHosts(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria forHostIDInCriteria,
                Where forHostIDINWhere, TNSession session) throws SQLException;

        /** Digests the loaded policy assignments into the provider ({@link ConfigurationInformationProvider#count}). */
        public abstract void prepForProfile(ConfigurationInformationProvider cip, TNSession session) throws SQLException;

        /** Digests the loaded assignments per computer ({@link ConfigurationInformationProvider#add}). */
        public abstract void prepForHost(ConfigurationInformationProvider cip, Set<Integer> hostIDs,
                Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException;

        /** Counts the plug-in's assignments of these policies. */
        public abstract void countForSecurityProfiles(ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session)
            throws SQLException;

        /** Counts the plug-in's assignments of these computers. */
        public abstract void countForHosts(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria forHostIDInCriteria,
                Where forHostIDINWhere, TNSession session) throws SQLException;

        /** Digests the counts per policy ({@link ConfigurationInformationProvider#summarizeForSecurityProfile}). */
        public abstract void prepCountForSecurityProfile(ConfigurationInformationProvider cip, TNSession session) throws SQLException;

        /** Digests the counts per computer ({@link ConfigurationInformationProvider#summarizeForHost}). */
        public abstract void prepCountForHost(ConfigurationInformationProvider cip, Set<Integer> hostIDs,
                Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException;
    }

    private static final ThingsByNamespace<ConfigurationInformationProviderHelper> helpers =
        new ThingsByNamespace<ConfigurationInformationProviderHelper>();

    public static void registerHelper(Namespace namespace, ConfigurationInformationProviderHelper helper)
    {
        helpers.addTo(namespace, helper);
    }

    public static void deregisterHelper(Namespace namespace)
    {
        helpers.removeAllFrom(namespace);
    }

    private final int runLevel;

    /** The helpers' loaded rows, by namespace and key. */
    private final Map<String, Object> configurationItems = new HashMap<String, Object>();

    /** Per module: the computers' own rule sets, their inherited rule sets, the policies' rule sets. */
    private final Map<ModuleCode, Map<Integer, Set<Integer>>> hostRules = new HashMap<ModuleCode, Map<Integer, Set<Integer>>>();
    private final Map<ModuleCode, Map<Integer, Set<Integer>>> inheritedRules = new HashMap<ModuleCode, Map<Integer, Set<Integer>>>();
    private final Map<ModuleCode, Map<Integer, Set<Integer>>> securityProfileRules = new HashMap<ModuleCode, Map<Integer, Set<Integer>>>();

    /** Per module: the computers' own rule counts, their total counts, the policies' counts. */
    private final Map<ModuleCode, Map<Integer, Long>> hostRuleCounts = new HashMap<ModuleCode, Map<Integer, Long>>();
    private final Map<ModuleCode, Map<Integer, Long>> totalRuleCounts = new HashMap<ModuleCode, Map<Integer, Long>>();
    private final Map<ModuleCode, Map<Integer, Long>> securityProfileRuleCounts = new HashMap<ModuleCode, Map<Integer, Long>>();

    /**
     * @param runLevel {@link #RUN_LEVEL_ASSIGNMENTS} or {@link #RUN_LEVEL_COUNTS}
     */
    public ConfigurationInformationProvider(int runLevel)
    {
        this.runLevel = runLevel;
    }

    public int getRunLevel()
    {
        return runLevel;
    }

    // ------------------------------------------------------------------ loading

    /**
     * Has every helper load and digest the assignments of these policies (at run level 2, their
     * counts).
     */
    public void loadForSecurityProfiles(Integer[] securityProfileIDs, TNSession session) throws SQLException
    {
        for (ConfigurationInformationProviderHelper helper : helpers.getAll())
        {
            helper.initGlobalConfig(this, session);
            if (securityProfileIDs.length == 0)
            {
                continue;
            }
            if (runLevel == RUN_LEVEL_COUNTS)
            {
                helper.countForSecurityProfiles(this, securityProfileIDs, session);
                helper.prepCountForSecurityProfile(this, session);
            }
            else
            {
                helper.addForSecurityProfiles(this, securityProfileIDs, session);
                helper.prepForProfile(this, session);
            }
        }
    }

    /**
     * Has every helper load and digest the assignments of these computers and of every policy in
     * their policies' inheritance chains (at run level 2, their counts).
     *
     * @param hostIDToSecurityProfileID each computer's policy (no entry or null: none)
     */
    public void loadForHosts(Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException
    {
        Set<Integer> hostIDs = new LinkedHashSet<Integer>(hostIDToSecurityProfileID.keySet());
        Set<Integer> chainIDs = new LinkedHashSet<Integer>();
        for (Integer securityProfileID : new HashSet<Integer>(hostIDToSecurityProfileID.values()))
        {
            if (securityProfileID != null)
            {
                chainIDs.addAll(SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session));
            }
        }
        Integer[] securityProfileIDs = chainIDs.toArray(new Integer[chainIDs.size()]);
        Object[] ids = hostIDs.toArray();
        Criteria forHostIDInCriteria = new Criteria(new Where("HostID", Where.IN, Types.INTEGER, ids));
        Where forHostIDINWhere = new Where("hostinterfaces", "HostID", Where.IN, Types.INTEGER, ids);
        for (ConfigurationInformationProviderHelper helper : helpers.getAll())
        {
            helper.initGlobalConfig(this, session);
            if (hostIDs.isEmpty())
            {
                continue;
            }
            if (runLevel == RUN_LEVEL_COUNTS)
            {
                if (securityProfileIDs.length > 0)
                {
                    helper.countForSecurityProfiles(this, securityProfileIDs, session);
                }
                helper.countForHosts(this, hostIDs, forHostIDInCriteria, forHostIDINWhere, session);
                helper.prepCountForHost(this, hostIDs, hostIDToSecurityProfileID, session);
            }
            else
            {
                if (securityProfileIDs.length > 0)
                {
                    helper.addForSecurityProfiles(this, securityProfileIDs, session);
                }
                helper.addForHosts(this, hostIDs, forHostIDInCriteria, forHostIDINWhere, session);
                helper.prepForHost(this, hostIDs, hostIDToSecurityProfileID, session);
            }
        }
    }

    // ------------------------------------------------------------------ the helpers' storage

    private static String itemKey(Namespace namespace, String key)
    {
        return namespace.getNamespace() + "|" + key;
    }

    public void setConfigurationItem(Namespace namespace, String key, Object item)
    {
        configurationItems.put(itemKey(namespace, key), item);
    }

    /** The item the helper stored under the key, or null. */
    public Object getConfigurationItem(Namespace namespace, String key)
    {
        return configurationItems.get(itemKey(namespace, key));
    }

    // ------------------------------------------------------------------ digesting

    /**
     * Files the assigned objects of assignment rows by their owner: by computer for computer rows
     * (IHostBridge), by policy for policy rows (ISecurityProfileBridge).
     */
    public void addToSet(List<?> assignments, Map<Integer, Set<Integer>> objectIDsByOwner)
    {
        for (Object assignment : assignments)
        {
            Integer owner;
            Integer objectID;
            if (assignment instanceof IHostBridge)
            {
                owner = ((IHostBridge) assignment).getHostID();
                objectID = ((IHostBridge) assignment).getObjectID();
            }
            else if (assignment instanceof ISecurityProfileBridge)
            {
                owner = ((ISecurityProfileBridge) assignment).getSecurityProfileID();
                objectID = ((ISecurityProfileBridge) assignment).getObjectID();
            }
            else
            {
                continue;
            }
            Set<Integer> objectIDs = objectIDsByOwner.get(owner);
            if (objectIDs == null)
            {
                objectIDs = new HashSet<Integer>();
                objectIDsByOwner.put(owner, objectIDs);
            }
            objectIDs.add(objectID);
        }
    }

    /** Keeps the policies' rule sets of the module from policy assignment rows. */
    public void count(List<?> securityProfileAssignments, ModuleCode mc)
    {
        Map<Integer, Set<Integer>> byProfile = securityProfileRules.get(mc);
        if (byProfile == null)
        {
            byProfile = new HashMap<Integer, Set<Integer>>();
            securityProfileRules.put(mc, byProfile);
        }
        addToSet(securityProfileAssignments, byProfile);
    }

    /**
     * Keeps one computer's rules of the module: its own (null when it has none) and those it
     * inherits from its policies.
     */
    public void add(Integer hostID, Set<Integer> hostObjectIDs, Set<Integer> inheritedObjectIDs, ModuleCode mc)
    {
        mapOf(hostRules, mc).put(hostID, hostObjectIDs == null ? Collections.<Integer>emptySet() : hostObjectIDs);
        mapOf(inheritedRules, mc).put(hostID, inheritedObjectIDs == null ? Collections.<Integer>emptySet() : inheritedObjectIDs);
    }

    /** Keeps the policies' rule counts of the module from count rows (a policy ID and its count). */
    public void summarizeForSecurityProfile(List<?> countRows, ModuleCode mc)
    {
        Map<Integer, Long> counts = countMapOf(securityProfileRuleCounts, mc);
        for (Object row : countRows)
        {
            if (row instanceof ISecurityProfileBridge && row instanceof PersistentReadableObject)
            {
                counts.put(((ISecurityProfileBridge) row).getSecurityProfileID(),
                        Long.valueOf(((PersistentReadableObject<?>) row).getWithCount()));
            }
        }
    }

    /** Keeps one computer's rule counts of the module: its own and those of its policies' chain. */
    public void summarizeForHost(Integer hostID, long hostCount, long securityProfileCount, ModuleCode mc)
    {
        countMapOf(hostRuleCounts, mc).put(hostID, Long.valueOf(hostCount));
        countMapOf(totalRuleCounts, mc).put(hostID, Long.valueOf(hostCount + securityProfileCount));
    }

    private static Map<Integer, Set<Integer>> mapOf(Map<ModuleCode, Map<Integer, Set<Integer>>> maps, ModuleCode mc)
    {
        Map<Integer, Set<Integer>> map = maps.get(mc);
        if (map == null)
        {
            map = new HashMap<Integer, Set<Integer>>();
            maps.put(mc, map);
        }
        return map;
    }

    private static Map<Integer, Long> countMapOf(Map<ModuleCode, Map<Integer, Long>> maps, ModuleCode mc)
    {
        Map<Integer, Long> map = maps.get(mc);
        if (map == null)
        {
            map = new HashMap<Integer, Long>();
            maps.put(mc, map);
        }
        return map;
    }

    // ------------------------------------------------------------------ results

    /** Run level 1: how many different rules of the module the computer has, own and inherited. */
    public long getRulesCount(Integer hostID, ModuleCode mc)
    {
        Set<Integer> all = new HashSet<Integer>();
        Map<Integer, Set<Integer>> own = hostRules.get(mc);
        if (own != null && own.get(hostID) != null)
        {
            all.addAll(own.get(hostID));
        }
        Map<Integer, Set<Integer>> inherited = inheritedRules.get(mc);
        if (inherited != null && inherited.get(hostID) != null)
        {
            all.addAll(inherited.get(hostID));
        }
        return all.size();
    }

    /** Run level 2: the computer's rule count of the module, own and of its policies' chain. */
    public long ruleCount(Integer hostID, ModuleCode mc)
    {
        Map<Integer, Long> counts = totalRuleCounts.get(mc);
        Long count = counts == null ? null : counts.get(hostID);
        return count == null ? 0L : count.longValue();
    }

    /** Whether the computer has rules of the module assigned to itself, beyond its policy's. */
    public boolean overrides(Integer hostID, ModuleCode mc)
    {
        if (runLevel == RUN_LEVEL_COUNTS)
        {
            Map<Integer, Long> counts = hostRuleCounts.get(mc);
            Long count = counts == null ? null : counts.get(hostID);
            return count != null && count.longValue() > 0;
        }
        Map<Integer, Set<Integer>> own = hostRules.get(mc);
        Set<Integer> rules = own == null ? null : own.get(hostID);
        return rules != null && !rules.isEmpty();
    }

    /** The rules of the module assigned to the policy itself (not inherited); empty when none. */
    public Set<Integer> ruleSet(Integer securityProfileID, ModuleCode mc)
    {
        Map<Integer, Set<Integer>> byProfile = securityProfileRules.get(mc);
        Set<Integer> rules = byProfile == null ? null : byProfile.get(securityProfileID);
        return rules == null ? Collections.<Integer>emptySet() : rules;
    }
}
