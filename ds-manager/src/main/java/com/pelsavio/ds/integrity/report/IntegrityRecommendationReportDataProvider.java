/*
 * Builds the parameters for the integrity recommendation report by comparing, for each selected
 * host, the integrity rules recommended for it with the rules assigned to it. A first pass over
 * the selected hosts keeps only hosts with recommendations and records, per host, the recommended
 * rule IDs that an override has not switched off. A second pass gathers each host's assigned
 * rules, directly and through its security profile chain, and counts matches. The rule names are
 * then read in one query. A last pass builds per-host name-to-assigned maps. Each pass reads maps
 * filled by the earlier ones, so their order matters, and only the visibility flag is returned
 * when the integrity module is hidden.
 */
package com.pelsavio.ds.integrity.report;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.CounterUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectCache;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.integrity.util.CounterIntegrityRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stateless provider reached through its nested factory under the "RecommendationReport" name; all
 * data lives in locals of getReportData, so one instance can serve repeated calls.
 */
public class IntegrityRecommendationReportDataProvider extends AbstractReportDataProvider
{

    /**
     * Registers the report name with the base factory and creates a fresh provider on each
     * request.
     */
    public static class IntegrityRecommendationReportDataProviderFactory extends AbstractReportDataProvider.AbstractReportDataProviderFactory
    {
        public IntegrityRecommendationReportDataProviderFactory()
        {
            super("RecommendationReport");
        }

        @Override
        public IntegrityRecommendationReportDataProvider createReportDataProvider()
        {
            return new IntegrityRecommendationReportDataProvider();
        }
    }

    /**
     * Returns a map keyed by the template's parameter names: the visibility flag, the sorted rule
     * counters, the icon path, two totals and three maps keyed by host ID.
     */
    @Override
    public Map< String, Object> getReportData( Report report ) throws Exception
    {
        // One Criteria is reused for every query below and is cleared before each, so
        // where-clauses from an earlier query never leak into the next.
        Criteria criteria = new Criteria();

        // Report data
        int nRecommendedIM = 0;
        // Counts host-rule pairs where the rule is both recommended and assigned, summed over all
        // hosts; a rule recommended and assigned on two hosts adds 2.
        int numAssignedRecIntegrityRules = 0;
        ArrayList< Host> hostsWithRecommendations = new ArrayList< Host>();
        HashMap<Integer /*ruleid*/, IntegrityRule> integrityRuleMap = new HashMap<Integer, IntegrityRule>();
        HashMap<Integer /*hostid*/, Set< Integer>/*ruleids*/> hostToAssignedIntegrityRules = new HashMap<Integer, Set<Integer>>();
        HashMap<Integer /*hostid*/, Set< Integer>/*ruleids*/> hostToRecommendedIntegrityRules = new HashMap<Integer, Set<Integer>>();
        // Maps a rule ID to the number of hosts whose recommended set holds it; a set holds each
        // rule once, so a host adds at most 1 per rule.
        HashMap<Integer, /*id*/Integer> recommendedIntegrityRuleCount = new HashMap<Integer, Integer>();
        List< CounterIntegrityRule> counterIntegrityRules = new ArrayList<CounterIntegrityRule>();

        //Bean
        Map< String, Object> parameters = new HashMap< String, Object>();

        // When the module is hidden, no host or rule query is run at all.
        boolean isIntegrityVisible = ManagerGlobals.isVisible(IntegrityPluginConstants.IM, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext());
        parameters.put("isIntegrityVisible", new Boolean(isIntegrityVisible));
        if (!isIntegrityVisible)
        {
            return parameters;
        }

        /////////////////////////////////////////////////////////////////////////////////
        //Populate hostsWithRecommendations
        /////////////////////////////////////////////////////////////////////////////////
        criteria.clear();
        List< Host> selectedHosts;
        if (report.getHostFilter().getType() == 0)
        {
            // Don't constrain to the selected hosts... use all hosts on the system.
            selectedHosts = report.getHosts();
        }
        else
        {
            // The filter adds clauses on hosts.HostID, resolved against the report's host groups
            // and security profiles, and doSelectNoHidden then reads the matching hosts.
            report.getHostFilter().appendToCriteria(criteria, "hosts", "HostID", report.getHostGroups(), report.getSecurityProfiles());
            selectedHosts = HostPeer.doSelectNoHidden(criteria, report.getConnection());
        }

        // Read once before the loop and handed to every per-host getRecommendations call instead
        // of being looked up for each host.
        HostRecoMemQuery.MaskedIndexInfos maskedIndexInfos = HostRecoMemQuery.getMaskedIndexInfos( null, report.getConnection() );
        for (Host host : selectedHosts)
        {
            Integer hostID = host.getHostID();
            Integer securityProfileID = host.getSecurityProfileID();

            criteria.clear();
            // The result can hold recommendations for other element types; those are skipped
            // below, so a host whose recommendations are all of other types is still kept, with an
            // empty rule set.
            Collection<HostRecoMemQuery.Recommendation> hostRecommendations = HostRecoMemQuery.getRecommendations( host.getHostID(), maskedIndexInfos, report.getConnection() );

            if (hostRecommendations.size() == 0)
            {
                // This Host does not have any HostRecommendations...
                // DO NOT add it to the hostsWithRecommendations LIST...
                continue;
            }

            // This Host has HostRecommendations, so add it to the hostsWithRecommendations LIST...
            hostsWithRecommendations.add(host);

            // Read the IntegrityRuleOverrides for this host and the securityProfile one time
            // Add this to a LOCAL MAP - "integrityRuleOverrideMap"
            // Use the local MAP to evaluate if a IntegrityRule is "OFF" (instead of a lookup for each IntegrityRule)
            HashMap<Integer, IntegrityRuleOverride> integrityRuleOverrideMap = new HashMap<Integer, IntegrityRuleOverride>();
            // Cleared here because the recommendation lookup does not use this Criteria, but the
            // previous host's override query does.
            criteria.clear();
            // The overrides of the host's direct profile are read first and the host overrides
            // second, so a host override replaces a profile override for the same rule.
            if (securityProfileID != null)
            {
                criteria.where(IntegrityRuleOverride.TABLE_NAME, "SecurityProfileID", Where.EQUAL, Types.INTEGER, securityProfileID);
                for (IntegrityRuleOverride profileRuleOverride : IntegrityRuleOverridePeer.doSelect(criteria, report.getConnection()))
                {
                    integrityRuleOverrideMap.put(profileRuleOverride.getIntegrityRuleID(), profileRuleOverride);
                }
                criteria.clear();
            }
            // The clause is built on a cleared Criteria in both branches, so the host query never
            // also filters on the profile ID.
            criteria.where(IntegrityRuleOverride.TABLE_NAME, "HostID", Where.EQUAL, Types.INTEGER, hostID);
            List< IntegrityRuleOverride> integrityRuleOverrides = IntegrityRuleOverridePeer.doSelect(criteria, report.getConnection());
            for (IntegrityRuleOverride integrityRuleOverride : integrityRuleOverrides)
            {
                integrityRuleOverrideMap.put(integrityRuleOverride.getIntegrityRuleID(), integrityRuleOverride);
            }

            // Every kept host gets a set, even an empty one, so the later passes can read it and
            // call size() without a null check.
            hostToRecommendedIntegrityRules.put(hostID, new HashSet< Integer>());
            for (HostRecoMemQuery.Recommendation hostRecommendation : hostRecommendations)
            {
                if (hostRecommendation.getElementType().equals(IntegrityPluginConstants.INTEGRITYRULE))
                {
                    // The rule comes from a shared cache, which is why the override only changes a
                    // local flag and never the rule object.
                    IntegrityRule ir = PersistentObjectCache.getObject(IntegrityRule.class, hostRecommendation.getAssignObjectID(), report.getConnection());

                    IntegrityRuleOverride iro = integrityRuleOverrideMap.get(ir.getIntegrityRuleID());
                    // Example: the rule has recommendations on, the profile override turns them
                    // off, and the host override has a null mode. The host override replaced the
                    // profile one in the map, its null mode is skipped, and the rule's own "on"
                    // setting decides, so the rule is recommended.
                    boolean recommendationsOff = ir.isRecommendationsOff();
                    // If IntegrityRuleOverrides exists, then its "recommendationsMode" is used instead of the
                    // IntegrityRule's, which is the cache's shared object and is left as it is
                    if (iro != null)
                    {
                        if (iro.getRecommendationsMode() != null)
                        {
                            recommendationsOff = IntegrityRule.isRecommendationsOff(iro.getRecommendationsMode().intValue());
                        }
                    }

                    Set< Integer> recommendedIntegrityRules = hostToRecommendedIntegrityRules.get(hostID);
                    if (!recommendationsOff)
                    {
                        // A set is used so a rule recommended twice for the same host is counted
                        // once.
                        recommendedIntegrityRules.add(hostRecommendation.getAssignObjectID());
                    }
                }
            }
        } // end For each host

        /////////////////////////////////////////////////////////////////////////////////
        //TOP: Recommended Integrity Rules
        /////////////////////////////////////////////////////////////////////////////////

        Map<Integer, /*HostID*/Integer> hostNumAssignedRecIntegrityRulesMap = new TreeMap<Integer, Integer>();
        // TreeMaps keep hosts in ascending ID order for the report; values are per-host counts of
        // recommended rules that are assigned, and of all recommended rules.
        Map<Integer, /*HostID*/Integer> recommendedIntegrityRulesMap = new TreeMap<Integer, Integer>();

        // Get the IntegrityRuleIDs for each Host with a Recommendation
        for (Host host : hostsWithRecommendations)
        {
            int hostNumAssignedRecIntegrityRules = 0;

            Integer hostID = host.getHostID();
            Set< Integer> assignedIntegrityRuleIds = new HashSet< Integer>();

            // Use the Recommended IntegrityRules collected for this host above
            // This information is kept in a local MAP ("hostToRecommendedIntegrityRules")
            Set< Integer> recommendedIntegrityRules = null;
            recommendedIntegrityRules = hostToRecommendedIntegrityRules.get(hostID);

            hostToRecommendedIntegrityRules.put(hostID, recommendedIntegrityRules);
            // Sums set sizes, so the total counts host-rule pairs: one rule recommended for three
            // hosts adds 3.
            nRecommendedIM += recommendedIntegrityRules.size();

            // Get the IntegrityRules directly assigned to host
            criteria.clear();
            // Rules assigned directly to the host.
            criteria.where("hostintegrityrules", "HostID", Where.EQUAL, Types.INTEGER, hostID);
            List< HostIntegrityRule> hostIntegrityRules = HostIntegrityRulePeer.doSelect(criteria, report.getConnection());
            for (HostIntegrityRule hostIntegrityRule : hostIntegrityRules)
            {
                assignedIntegrityRuleIds.add(hostIntegrityRule.getIntegrityRuleID());
            }

            // Get the IntegrityRules inherited from security profile
            hostIntegrityRules.clear();
            // Without a profile the host has only its direct assignments.
            if (host.getSecurityProfileID() != null)
            {
                // Find the hierarchy of profiles from which this host will or might inherit IntegrityRules
                LinkedList< Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), report.getConnection());

                criteria.clear();
                // The IN clause spans the whole inheritance chain, so a rule assigned on any
                // profile in it counts as assigned; the set keeps one entry when several levels
                // assign the same rule.
                criteria.where("securityprofileintegrityrules", "SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
                List< SecurityProfileIntegrityRule> securityProfileIntegrityRules = SecurityProfileIntegrityRulePeer.doSelect(criteria, report.getConnection());
                for (SecurityProfileIntegrityRule securityProfileIntegrityRule : securityProfileIntegrityRules)
                {
                    assignedIntegrityRuleIds.add(securityProfileIntegrityRule.getIntegrityRuleID());
                }
            } //end if host has a security profile

            // Kept for the last pass, which marks each recommended rule as assigned or not.
            hostToAssignedIntegrityRules.put(hostID, assignedIntegrityRuleIds);

            // Calculate counts for Recommended IntegrityRules
            for (Integer recommendedIntegrityRuleID : recommendedIntegrityRules)
            {
                // Example: rule 7 is recommended for hosts A and B but assigned only on A; after
                // both hosts its count is 2, the global assigned total has grown by 1, and only
                // A's per-host assigned count includes it.
                if (assignedIntegrityRuleIds.contains(recommendedIntegrityRuleID))
                {
                    numAssignedRecIntegrityRules++;
                    hostNumAssignedRecIntegrityRules++;
                }
                Integer count = recommendedIntegrityRuleCount.get(recommendedIntegrityRuleID);
                if (count == null)
                {
                    recommendedIntegrityRuleCount.put(recommendedIntegrityRuleID, new Integer(1));
                }
                else
                {
                    recommendedIntegrityRuleCount.put(recommendedIntegrityRuleID, new Integer(count.intValue() + 1));
                }
            } // end for
            hostNumAssignedRecIntegrityRulesMap.put(host.getHostID(), new Integer(hostNumAssignedRecIntegrityRules));
            recommendedIntegrityRulesMap.put(host.getHostID(), new Integer(recommendedIntegrityRules.size()));
        } // For each Host having a Recommendation

        // Change Id to IntegrityRule
        criteria.clear();
        // Fetches only the ID and name of every rule recommended for at least one host, in a
        // single query instead of one per rule.
        criteria.where("integrityrules", "IntegrityRuleID", Where.Operator.IN, Types.INTEGER, recommendedIntegrityRuleCount.keySet().toArray());
        criteria.addPropertyToPopulate("IntegrityRuleID");
        criteria.addPropertyToPopulate("Name");
        List< IntegrityRule> integrityRuleList = IntegrityRulePeer.doSelect(criteria, report.getConnection());
        for (IntegrityRule integrityRule : integrityRuleList)
        {
            // Each returned rule was selected from this key set, so the lookup finds its count
            // before it is unboxed to long.
            long numberOfRecommendations = recommendedIntegrityRuleCount.get(integrityRule.getIntegrityRuleID());
            CounterIntegrityRule counter = new CounterIntegrityRule(integrityRule.getName(), numberOfRecommendations, integrityRule.getIntegrityRuleID(), report.getLocale());
            counterIntegrityRules.add(counter);
            // Lets the last pass turn a host's rule IDs into names without another query.
            integrityRuleMap.put(integrityRule.getIntegrityRuleID(), integrityRule); // Used later in "Host Details Recommended Integrity Rules"
        }
        CounterUtilities.sortAndSummarizeCounters(counterIntegrityRules);
        integrityRuleList.clear();

        /////////////////////////////////////////////////////////////////////////////////
        //Host Details: Recommended Integrity Rules
        /////////////////////////////////////////////////////////////////////////////////
        Map< Integer, /*HostId*/ Map< String, /*Integrity Rule Name*/ Boolean /*isAssigned*/>> integrityRuleBeanMapMap = new TreeMap< Integer, Map< String, Boolean>>();
        // Per host, a TreeMap from rule name to whether it is assigned, sorted by name; rules
        // sharing a name on one host end up as one entry.
        for (Host host : hostsWithRecommendations)
        {
            Integer hostID = host.getHostID();
            Map< String, Boolean> integrityRuleBeanMap = new TreeMap< String, Boolean>();
            for (Integer integrityRuleID : hostToRecommendedIntegrityRules.get(hostID))
            {
                IntegrityRule	integrityRule = integrityRuleMap.get(integrityRuleID);
                // Example: host 12 has rules 7 and 9 recommended and only 7 assigned, giving
                // entries true for rule 7's name and false for rule 9's.
                integrityRuleBeanMap.put(integrityRule.getName(), new Boolean(hostToAssignedIntegrityRules.get(hostID).contains(integrityRuleID)));
            }
            integrityRuleBeanMapMap.put(host.getHostID(), integrityRuleBeanMap);
        }// end for each Host having Recommendation

        // The host list is no longer needed once every host's maps are built.
        hostsWithRecommendations.clear();

        // Key names must match the ones the report template reads.
        parameters.put("integrityRules", counterIntegrityRules);
        parameters.put("integrityRuleIconPath", ReportUtilities.mapReportIconAssetPathToPath(IntegrityPluginConstants.FEATURE_ICON_IM));
        parameters.put("nRecommendedIM", new Integer(nRecommendedIM));
        parameters.put("numAssignedRecIntegrityRules", new Integer(numAssignedRecIntegrityRules));
        parameters.put("hostNumAssignedRecIntegrityRulesMap", hostNumAssignedRecIntegrityRulesMap);
        parameters.put("recommendedIntegrityRulesMap", recommendedIntegrityRulesMap);
        parameters.put("integrityRuleBeanMapMap", integrityRuleBeanMapMap);

        return parameters;
    }
}
