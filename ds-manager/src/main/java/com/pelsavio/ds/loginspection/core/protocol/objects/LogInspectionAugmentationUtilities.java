/*
 * Filters the log inspection rules and decoders meant for a host. It drops rules that require
 * configuration no user has done, and rules or decoders whose minimum agent or manager version is
 * newer than the one in use. Both public methods change the passed collections in place. Whenever
 * a rule is dropped, removeLogInspectionRuleBridges also removes every host and security profile
 * bridge carrying that rule's ID, so no remaining bridge refers to a dropped rule.
 * removeIncompatibleElements also reports the dropped items into two caller-supplied lists, split
 * by which version check failed.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.manager.core.Version;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has only static methods and a shared logger for debug messages, so no state is kept between
 * calls.
 */
public class LogInspectionAugmentationUtilities {
    private static final Log log = LogFactory.getLog(LogInspectionAugmentationUtilities.class);

    /**
     * Removes Log Inspection rules from the log inspection rule list which are marked as
     * RequiresConfiguration and are not user edited. In short, this method removes Log Inspection rules
     * which have not been manually configured yet.
     * 
     * @param logInspectionRules
     *            list from which to remove the rules from
     * @param securityProfileLogInspectionRules
     *            list of Security Profile <-> Log Inspection Rule bridges which will have references to the rules
     *            removed
     * @param hostLogInspectionRules
     *            list of Host <-> Log Inspection Rule bridges which will have references to the rules removed
     * @return the removed rules
     */
    public static List<com.pelsavio.ds.loginspection.db.LogInspectionRule> removeUnconfiguredLogInspectionRules(
        Collection<com.pelsavio.ds.loginspection.db.LogInspectionRule> logInspectionRules,
        Collection<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules,
        Collection<HostLogInspectionRule> hostLogInspectionRules) {

        // Returned in every case, and empty when logInspectionRules is null or no rule matches.
        List<com.pelsavio.ds.loginspection.db.LogInspectionRule> invalidLogInspectionRules =
            new ArrayList<com.pelsavio.ds.loginspection.db.LogInspectionRule>();

        if (logInspectionRules != null) {
            for (com.pelsavio.ds.loginspection.db.LogInspectionRule rule : logInspectionRules) {
                // Example: requiresConfiguration true with userEdited false removes the rule;
                // requiresConfiguration true with userEdited true keeps it; a rule that does not
                // require configuration is always kept.
                if (rule.getRequiresConfiguration() && !rule.getUserEdited()) {
                    invalidLogInspectionRules.add(rule);
                }
            }

            // The bridge collections are touched only when at least one rule is removed, and must
            // then be non-null because the bridge loops iterate them.
            if (invalidLogInspectionRules.size() > 0) {
                removeLogInspectionRuleBridges(invalidLogInspectionRules, securityProfileLogInspectionRules,
                    hostLogInspectionRules);
                logInspectionRules.removeAll(invalidLogInspectionRules);
            }
        }
        return invalidLogInspectionRules;
    }

    /**
     * Removes rules and decoders whose minimum agent version is above agentVersion, or whose
     * minimum manager version is above the running product version, and appends them to
     * incompatibleDueToAgentVersion or incompatibleDueToManagerVersion. Both output lists must be
     * non-null; stringLogIdentity appears only in debug messages.
     */
    public static void removeIncompatibleElements(AgentVersion agentVersion, String stringLogIdentity,
        Collection<com.pelsavio.ds.loginspection.db.LogInspectionRule> logInspectionRules,
        Collection<com.pelsavio.ds.loginspection.db.LogInspectionDecoder> logInspectionDecoders,
        Collection<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules,
        Collection<HostLogInspectionRule> hostLogInspectionRules, List<Object> incompatibleDueToAgentVersion,
        List<Object> incompatibleDueToManagerVersion) {
        // Parsed once per call from the running product version, then compared with each rule's
        // and decoder's minimum manager version.
        Version managerVersion = new Version(Version.productVersionString());

        // A null rule or decoder collection becomes a new local empty list, so the loops below
        // need no null check and nothing changes on the caller's side.
        if (logInspectionRules == null) {
            logInspectionRules = new ArrayList<com.pelsavio.ds.loginspection.db.LogInspectionRule>();
        }

        if (logInspectionDecoders == null) {
            logInspectionDecoders = new ArrayList<com.pelsavio.ds.loginspection.db.LogInspectionDecoder>();
        }

        List<com.pelsavio.ds.loginspection.db.LogInspectionRule> invalidAgentVersionLogInspectionRules =
            new ArrayList<com.pelsavio.ds.loginspection.db.LogInspectionRule>();
        List<com.pelsavio.ds.loginspection.db.LogInspectionDecoder> invalidAgentVersionLogInspectionDecoders =
            new ArrayList<com.pelsavio.ds.loginspection.db.LogInspectionDecoder>();
        List<com.pelsavio.ds.loginspection.db.LogInspectionRule> invalidManagerVersionLogInspectionRules =
            new ArrayList<com.pelsavio.ds.loginspection.db.LogInspectionRule>();
        List<com.pelsavio.ds.loginspection.db.LogInspectionDecoder> invalidManagerVersionLogInspectionDecoders =
            new ArrayList<com.pelsavio.ds.loginspection.db.LogInspectionDecoder>();

        // A null agentVersion skips every check, including the manager version checks, so nothing
        // is removed and the output lists gain no entries.
        if (agentVersion != null) {

            for (com.pelsavio.ds.loginspection.db.LogInspectionRule lar : logInspectionRules) {
                // Items with a null or empty minimum version pass this check. When agentVersion
                // compares below the minimum, the rule is marked; an equal version passes, so a
                // rule that requires exactly the host's version is kept.
                if (lar.getMinimumAgentVersion() != null && lar.getMinimumAgentVersion().length() > 0) {
                    AgentVersion minimumAgentVersion = new AgentVersion(lar.getMinimumAgentVersion());
                    // The contains check records a rule only once, even if the collection holds
                    // several equal entries, so the counts in the debug messages and the output
                    // lists are per distinct rule.
                    if (agentVersion.compareTo(minimumAgentVersion) < 0
                        && !invalidAgentVersionLogInspectionRules.contains(lar)) {
                        invalidAgentVersionLogInspectionRules.add(lar);
                    }
                }
                // This check is independent of the agent check, so a rule failing both is marked
                // in both lists and ends up in both output lists.
                if (lar.getMinimumManagerVersion() != null && lar.getMinimumManagerVersion().length() > 0) {
                    Version minimumManagerVersion = new Version(lar.getMinimumManagerVersion());
                    if (managerVersion.compareTo(minimumManagerVersion) < 0
                        && !invalidManagerVersionLogInspectionRules.contains(lar)) {
                        invalidManagerVersionLogInspectionRules.add(lar);
                    }
                }
            }
            for (com.pelsavio.ds.loginspection.db.LogInspectionDecoder lar : logInspectionDecoders) {
                if (lar.getMinimumAgentVersion() != null && lar.getMinimumAgentVersion().length() > 0) {
                    AgentVersion minimumAgentVersion = new AgentVersion(lar.getMinimumAgentVersion());
                    if (agentVersion.compareTo(minimumAgentVersion) < 0
                        && !invalidAgentVersionLogInspectionDecoders.contains(lar)) {
                        invalidAgentVersionLogInspectionDecoders.add(lar);
                    }
                }
                if (lar.getMinimumManagerVersion() != null && lar.getMinimumManagerVersion().length() > 0) {
                    Version minimumManagerVersion = new Version(lar.getMinimumManagerVersion());
                    if (managerVersion.compareTo(minimumManagerVersion) < 0
                        && !invalidManagerVersionLogInspectionDecoders.contains(lar)) {
                        invalidManagerVersionLogInspectionDecoders.add(lar);
                    }
                }
            }

            if (invalidAgentVersionLogInspectionRules.size() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug(invalidAgentVersionLogInspectionRules.size() + " Log Inspection Rules have been "
                        + "assigned to host " + stringLogIdentity
                        + " where the minimum agent version is greater than the host's agent version ("
                        + agentVersion.toString() + ")");
                }

                // Bridges are removed along with the rules, so host and security profile bridges
                // match the rules that remain.
                removeLogInspectionRuleBridges(invalidAgentVersionLogInspectionRules,
                    securityProfileLogInspectionRules, hostLogInspectionRules);
                logInspectionRules.removeAll(invalidAgentVersionLogInspectionRules);
            }
            if (invalidManagerVersionLogInspectionRules.size() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug(invalidManagerVersionLogInspectionRules.size() + " Log Inspection Rules have been "
                        + "assigned to host " + stringLogIdentity
                        + " where the minimum agent version is greater than the manager version ("
                        + Version.productVersionString() + ")");
                }

                removeLogInspectionRuleBridges(invalidManagerVersionLogInspectionRules,
                    securityProfileLogInspectionRules, hostLogInspectionRules);
                // Rules already removed by the agent check are simply absent here, and removeAll
                // and the bridge removal do nothing further for them.
                logInspectionRules.removeAll(invalidManagerVersionLogInspectionRules);
            }

            // Decoders that fail the agent check are removed without a debug message, and no
            // bridge collections are touched for decoders.
            logInspectionDecoders.removeAll(invalidAgentVersionLogInspectionDecoders);
            if (invalidManagerVersionLogInspectionDecoders.size() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug(invalidManagerVersionLogInspectionDecoders.size() + " Log Inspection Decoders have been "
                        + "assigned to host " + stringLogIdentity
                        + " where the minimum agent version is greater than the manager version ("
                        + Version.productVersionString() + ")");
                }
                logInspectionDecoders.removeAll(invalidManagerVersionLogInspectionDecoders);
            }
        }

        // The agent list receives rules before decoders, while the manager list receives decoders
        // before rules.
        incompatibleDueToAgentVersion.addAll(invalidAgentVersionLogInspectionRules);
        incompatibleDueToAgentVersion.addAll(invalidAgentVersionLogInspectionDecoders);
        incompatibleDueToManagerVersion.addAll(invalidManagerVersionLogInspectionDecoders);
        incompatibleDueToManagerVersion.addAll(invalidManagerVersionLogInspectionRules);
    }

    /**
     * For each invalid rule, collects every host bridge and security profile bridge whose rule ID
     * equals that rule's ID, then removes them. Collecting first avoids changing a collection
     * while a for-each loop iterates it, which standard collections reject with
     * ConcurrentModificationException. Both bridge collections must be non-null, and each bridge's
     * rule ID must be non-null because equals is called on it.
     */
    private static void removeLogInspectionRuleBridges(
        Collection<com.pelsavio.ds.loginspection.db.LogInspectionRule> invalidLogInspectionRules,
        Collection<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules,
        Collection<HostLogInspectionRule> hostLogInspectionRules) {
        for (com.pelsavio.ds.loginspection.db.LogInspectionRule ir : invalidLogInspectionRules) {
            List<HostLogInspectionRule> invalidHostLogInspectionRules = new ArrayList<HostLogInspectionRule>();
            for (HostLogInspectionRule o : hostLogInspectionRules) {
                // IDs are compared by value with equals, so equal IDs held in different objects
                // still match.
                if (o.getLogInspectionRuleID().equals(ir.getLogInspectionRuleID())) {
                    invalidHostLogInspectionRules.add(o);
                }
            }
            hostLogInspectionRules.removeAll(invalidHostLogInspectionRules);

            List<SecurityProfileLogInspectionRule> invalidSecurityProfileLogInspectionRules =
                new ArrayList<SecurityProfileLogInspectionRule>();
            for (SecurityProfileLogInspectionRule o : securityProfileLogInspectionRules) {
                if (o.getLogInspectionRuleID().equals(ir.getLogInspectionRuleID())) {
                    invalidSecurityProfileLogInspectionRules.add(o);
                }
            }
            securityProfileLogInspectionRules.removeAll(invalidSecurityProfileLogInspectionRules);
        }
    }
}
