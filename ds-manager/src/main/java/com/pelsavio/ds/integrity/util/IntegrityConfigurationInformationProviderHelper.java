/*
 * Feeds integrity rule data into a shared ConfigurationInformationProvider in two matching phases.
 * The add and count methods query the database and store raw rows, or per-owner counts, under four
 * keys in the integrity namespace. The prep methods read those rows back and hand them to the
 * provider: as-is for security profiles, and merged along each host's security profile inheritance
 * chain for hosts. Each prep method must run after its matching add or count method on the same
 * provider instance. Otherwise it finds a null item and stores nothing for profiles, or only empty
 * or zero inherited data for hosts.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connector class for Integrity Plugin to the config state computation backend.
 * See {@link ConfigurationInformationProvider.ConfigurationInformationProviderHelper}
 * documentation for details.
 */
public class IntegrityConfigurationInformationProviderHelper extends ConfigurationInformationProvider.ConfigurationInformationProviderHelper {

    /* Keys of the configuration items stored in the provider under the integrity namespace. */
    private static final String SECURITY_PROFILE_IM_RULES_LIST = "SecurityProfileIMRulesList";
    private static final String HOST_IM_RULES_LIST = "HostIMRulesList";
    private static final String SECURITY_PROFILE_IM_RULES_COUNT = "SecurityProfileIMRulesCount";
    private static final String HOST_IM_RULES_COUNT = "HostIMRulesCount";

    @Override
    public void initGlobalConfig(ConfigurationInformationProvider cip, TNSession con) throws SQLException {
        // Nothing to do here for 'integrity' artifacts
    }

    /**
     * Stores the integrity rules assigned to the given security profiles in cip.
     */
    @Override
    public void addForSecurityProfiles(ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session)
            throws SQLException {
        // The IN condition takes the whole ID array in one query, so every assigned rule row for
        // those profiles comes back in a single list.
        List<SecurityProfileIntegrityRule> securityProfileIntegrityRules = SecurityProfileIntegrityRulePeer
                .doSelect(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER,
                        securityProfileIDs), session);
        // Overwrites any list stored earlier under this key; prepForProfile and prepForHost read
        // it back.
        cip.setConfigurationItem(IntegrityPluginConstants.NAMESPACE, SECURITY_PROFILE_IM_RULES_LIST, securityProfileIntegrityRules);
    }

    /**
     * Stores the integrity rules assigned to the hosts selected by the given criteria in cip.
     */
    @Override
    public void addForHosts(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria forHostIDInCriteria,
            Where forHostIDINWhere, TNSession session) throws SQLException {
        // The query uses only the caller-built forHostIDInCriteria, so which hosts are covered
        // depends entirely on that criteria.
        List<HostIntegrityRule> hostIntegrityRules = HostIntegrityRulePeer.doSelect(forHostIDInCriteria, session);
        cip.setConfigurationItem(IntegrityPluginConstants.NAMESPACE, HOST_IM_RULES_LIST, hostIntegrityRules);
    }

    /**
     * Counts the stored security profile integrity rules.
     */
    @Override
    public void prepForProfile(ConfigurationInformationProvider cip, TNSession session) throws SQLException {
        // Null means addForSecurityProfiles has not stored anything on this provider, and then
        // nothing is counted.
        @SuppressWarnings("unchecked")
        List<SecurityProfileIntegrityRule> securityProfileIntegrityRules = (List<SecurityProfileIntegrityRule>) cip
                .getConfigurationItem(IntegrityPluginConstants.NAMESPACE, SECURITY_PROFILE_IM_RULES_LIST);
        if (securityProfileIntegrityRules != null) {
            cip.count(securityProfileIntegrityRules, IntegrityPluginConstants.IM);
        }
    }

    /**
     * Adds, per host, its own integrity rules and those inherited through its security profile chain.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void prepForHost(ConfigurationInformationProvider cip, Set<Integer> hostIDs,
            Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException {
        // Reads the same profile rule list that prepForProfile counts, so addForSecurityProfiles
        // must run first.
        List<SecurityProfileIntegrityRule> securityProfileIntegrityRules = (List<SecurityProfileIntegrityRule>) cip
                .getConfigurationItem(IntegrityPluginConstants.NAMESPACE, SECURITY_PROFILE_IM_RULES_LIST);
        // Looked up below only by security profile IDs from the inheritance chain. It stays empty
        // when no list was stored.
        Map<Integer, Set<Integer>> profileIM = new HashMap<Integer, Set<Integer>>();
        if (securityProfileIntegrityRules != null) {
            cip.addToSet(securityProfileIntegrityRules, profileIM);
        }

        List<HostIntegrityRule> hostIntegrityRules = (List<HostIntegrityRule>) cip.getConfigurationItem(
                IntegrityPluginConstants.NAMESPACE, HOST_IM_RULES_LIST);
        // Looked up below only by host ID.
        Map<Integer, Set<Integer>> hostIM = new HashMap<Integer, Set<Integer>>();
        if (hostIntegrityRules != null) {
            cip.addToSet(hostIntegrityRules, hostIM);
        }

        // Example: host 5 maps to profile 7, whose chain is [7, 2]. With profileIM holding 7
        // mapped to {10} and 2 mapped to {10, 11}, inheritedIM becomes {10, 11}, because the
        // HashSet collapses the duplicate 10.
        for (Integer hostID : hostIDs) {
            Integer securityProfileID = hostIDToSecurityProfileID.get(hostID);
            // A fresh set for each host, so inherited entries never leak from one host to the
            // next.
            Set<Integer> inheritedIM = new HashSet<Integer>();
            // A host with no profile mapping gets an empty inherited set, not null.
            if (securityProfileID != null) {
                // Fetched once per host through the session, so hosts that share a profile still
                // cause one lookup each.
                List<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
                for (Integer id : chain) {
                    Set<Integer> setIM = profileIM.get(id);
                    if (setIM != null) {
                        inheritedIM.addAll(setIM);
                    }
                }
            }
            // Passes null as the host's own set when the host has no direct rules, since hostIM
            // has no entry for it.
            cip.add(hostID, hostIM.get(hostID), inheritedIM, IntegrityPluginConstants.IM);
        }
    }

    /**
     * As with {@link #addForSecurityProfiles} but here counting instead of retrieving values.
     */
    @Override
    public void countForSecurityProfiles(ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session)
            throws SQLException {
        // Each returned row carries a profile ID and a count that prepCountForHost reads with
        // getWithCount.
        List<SecurityProfileIntegrityRule> rulesCountPerSecurityProfile = SecurityProfileIntegrityRulePeer.doCountPerSecurityProfile(
                new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER,
                        securityProfileIDs), session);
        // Stored under a separate key from the full rule list, so the count and add phases do not
        // overwrite each other.
        cip.setConfigurationItem(IntegrityPluginConstants.NAMESPACE, SECURITY_PROFILE_IM_RULES_COUNT, rulesCountPerSecurityProfile);
    }

    /**
     * As with {@link #addForHosts} but here counting instead of retrieving values.
     */
    @Override
    public void countForHosts(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria forHostIDInCriteria,
            Where forHostIDINWhere, TNSession session) throws SQLException {
        // Each returned row carries a host ID and its rule count.
        List<HostIntegrityRule> imRulesCountPerHost = HostIntegrityRulePeer.doCountPerHost(forHostIDInCriteria, session);
        cip.setConfigurationItem(IntegrityPluginConstants.NAMESPACE, HOST_IM_RULES_COUNT, imRulesCountPerHost);
    }

    /**
     * Summarizes the stored rule counts per security profile.
     */
    @Override
    public void prepCountForSecurityProfile(ConfigurationInformationProvider cip, TNSession session) throws SQLException {
        // Null means countForSecurityProfiles has not run on this provider, and then no summary is
        // made.
        @SuppressWarnings("unchecked")
        List<SecurityProfileIntegrityRule> imRulesCountPerSecurityProfile = (List<SecurityProfileIntegrityRule>) cip
                .getConfigurationItem(IntegrityPluginConstants.NAMESPACE, SECURITY_PROFILE_IM_RULES_COUNT);
        if (imRulesCountPerSecurityProfile != null) {
            cip.summarizeForSecurityProfile(imRulesCountPerSecurityProfile, IntegrityPluginConstants.IM);
        }
    }

    /**
     * Summarizes, per host, its own rule count and the counts inherited through its security profile chain.
     */
    @Override
    public void prepCountForHost(ConfigurationInformationProvider cip, Set<Integer> hostIDs,
            Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException {
        @SuppressWarnings("unchecked")
        List<SecurityProfileIntegrityRule> imRulesCountPerSecurityProfile = (List<SecurityProfileIntegrityRule>) cip
                .getConfigurationItem(IntegrityPluginConstants.NAMESPACE, SECURITY_PROFILE_IM_RULES_COUNT);
        // If the list holds two rows for the same profile ID, the later put wins.
        Map<Integer, Long> securityProfileIdToRulesCount = new HashMap<Integer, Long>();
        if (imRulesCountPerSecurityProfile != null) {
            for (SecurityProfileIntegrityRule rule : imRulesCountPerSecurityProfile) {
                securityProfileIdToRulesCount.put(rule.getSecurityProfileID(), rule.getWithCount());
            }
        }
        @SuppressWarnings("unchecked")
        List<HostIntegrityRule> imRulesCountPerHost = (List<HostIntegrityRule>) cip.getConfigurationItem(
                IntegrityPluginConstants.NAMESPACE, HOST_IM_RULES_COUNT);
        Map<Integer, Long> hostIdToRulesCount = new HashMap<Integer, Long>();
        if (imRulesCountPerHost != null) {
            for (HostIntegrityRule rule : imRulesCountPerHost) {
                hostIdToRulesCount.put(rule.getHostID(), rule.getWithCount());
            }
        }
        for (Integer hostID : hostIDs) {
            Integer securityProfileID = hostIDToSecurityProfileID.get(hostID);
            // Starts at 0 for each host, so a host with no profile, or whose chain has no counted
            // profiles, reports 0 inherited rules.
            long securityProfileLevelRulesCount = 0L;
            if (securityProfileID != null) {
                List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID,
                        session);
                // Counts are added along the chain. Example: chain [7, 2] with counts 3 and 4
                // gives 7. There are no rule IDs here to merge as prepForHost does.
                for (Integer securityProfileId : securityProfileChain) {
                    Long rulesCount = securityProfileIdToRulesCount.get(securityProfileId);
                    if (rulesCount != null) {
                        securityProfileLevelRulesCount += rulesCount;
                    }
                }
            }
            // A host missing from the count rows has no rules of its own, and it is reported as 0L
            // rather than null.
            Long hostRulesCount = hostIdToRulesCount.get(hostID);
            cip.summarizeForHost(hostID, hostRulesCount != null ? hostRulesCount : 0L, securityProfileLevelRulesCount,
                    IntegrityPluginConstants.IM);
        }
    }
}
