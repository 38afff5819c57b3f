/*
 * Reads and changes which log inspection rules are assigned to one computer, and fills or stores
 * the log inspection part of a Computer object. The list, set, add and remove endpoints first
 * validate the computer. The three changing endpoints build the complete host-level rule set and
 * pass it to saveRules. saveRules compares that set with the existing HostLogInspectionRule rows,
 * checks each ID and its dependencies, and then deletes or inserts rows in the caller's
 * transaction. When something changed, the endpoint audits, flags the host, commits, runs
 * HostSaveCommand and pokes the host scheduler. Every endpoint then answers by re-reading through
 * listLogInspectionRuleIDsOnComputer, so responses show the stored state, inherited rules and
 * recommendations.
 */
package com.pelsavio.ds.api.base.computerloginspection.impl;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.HostSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.computer.impl.ComputerExtensionImpl;
import com.pelsavio.ds.api.base.computer.impl.ComputerUtil;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.computer.objects.LogInspectionComputerExtension;
import com.pelsavio.ds.api.base.computerloginspection.contract.IComputerLogInspectionAPI;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionAssignments;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.detectionengine.LogInspectionRecommendationPlugins;
import com.pelsavio.ds.loginspection.models.LogInspectionUIExtensions;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ComputerLogInspectionAPI extends ComputerExtensionImpl implements IComputerLogInspectionAPI {


    @Override
    public LogInspectionAssignments listLogInspectionRuleIDsOnComputer(
            HttpServletRequest request,
            Integer computerID,
            Boolean overrides) throws Exception {
        // The same request attribute supplies the UserContext in every endpoint, and all database
        // work here runs through it.
        UserContext userContext = (UserContext) request
                .getAttribute("com.pelsavio.ds.api.UserContext");
        // A null flag counts as false, so by default the caller sees the full view with rules
        // inherited from the security profile chain.
        boolean overridesOnly = (overrides != null ? overrides : false);

        // The module key "LI" and the HOST_UPDATE right are passed for this computer; the Host
        // used below comes from the returned HostStatus.
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID,
                Rights.QualifiedRight.HOST_UPDATE,
                "LI",
                userContext);

        Host host = hostStatus.getHost();

        // These defaults are what the response carries when no scan qualifies: status NONE, a null
        // date and empty recommendation sets.
        LogInspectionAssignments.RecommendationScanStatus recommendationScanStatus =
                LogInspectionAssignments.RecommendationScanStatus.NONE;
        Date lastRecommendationScanDate = null;
        Set<Integer> assigned = new HashSet<Integer>();
        Set<Integer> recommendedToAssign = new HashSet<Integer>();
        Set<Integer> recommendedToUnassign = new HashSet<Integer>();

        // A one-element array limits recommendation generation to the log inspection rule element
        // type.
        SecurityConfigurationElementAssignmentAction.ElementType[] elementTypeSet =
                new SecurityConfigurationElementAssignmentAction.ElementType[1];
        elementTypeSet[0] = LogInspectionPluginConstants.LOGINSPECTIONRULE;


        try (TNConnection connection = userContext.beginConnection()) {

            // The chain of profile IDs starts from the host's own profile and follows its
            // inheritance.
            LinkedList<Integer> securityProfileChain =
                    SecurityProfileChainUtils.getProfileInheritanceChain(
                            host.getSecurityProfileID(),
                            connection);
            // The full chain is passed here, so the result holds effective assignments including
            // inherited ones; the overrides branch calls the same method with an empty chain to
            // get host-only rules.
            Set<Integer> parentAssigned =
                    LogInspectionRecommendationPlugins.LogInspectionRecommendationStringGenerator.getAssigned(
                            computerID,
                            securityProfileChain,
                            connection);

            Set<Integer> parentRecommendedToAssign = new HashSet<Integer>();
            Set<Integer> parentRecommendedToUnassign = new HashSet<>();

            // Recommendations are computed only for VALID or OUT_OF_DATE scans; NONE and UNKNOWN
            // leave both recommendation sets empty and the scan date null.
            recommendationScanStatus = getRecommendationScanStatus(host, connection);
            if (recommendationScanStatus == LogInspectionAssignments.RecommendationScanStatus.VALID
                    || recommendationScanStatus == LogInspectionAssignments.RecommendationScanStatus.OUT_OF_DATE) {
                lastRecommendationScanDate = host.getLastDetectionEngineExecution();

                Set<Integer> toUnassignAtParentLevel = new HashSet<>();
                LogInspectionRecommendationPlugins.LogInspectionRecommendationStringGenerator.generateRecommendationInfo(
                        (LogInspectionPluginConstants.LOGINSPECTIONRULE),
                        elementTypeSet,
                        computerID,
                        null,
                        parentAssigned,
                        securityProfileChain,
                        parentRecommendedToAssign,
                        parentRecommendedToUnassign,
                        toUnassignAtParentLevel,
                        connection);
            }

            // In overrides mode, assigned holds only host-level rules and recommended-to-unassign
            // keeps only IDs the host itself holds. For example, a parent unassign set {5, 9} with
            // host rules {9, 12} gives {9}. Recommended-to-assign is passed through unfiltered.
            if (overridesOnly) {
                LinkedList<Integer> emptyList = new LinkedList<>();
                Set<Integer> hostAssigned =
                        LogInspectionRecommendationPlugins.LogInspectionRecommendationStringGenerator.getAssigned(
                                computerID,
                                emptyList,
                                connection);

                assigned.addAll(hostAssigned);
                recommendedToAssign.addAll(parentRecommendedToAssign);
                for (Integer ruleID : parentRecommendedToUnassign) {
                    if (hostAssigned.contains(ruleID)) {
                        recommendedToUnassign.add(ruleID);
                    }
                }
            } else {
                assigned.addAll(parentAssigned);
                recommendedToAssign.addAll(parentRecommendedToAssign);
                recommendedToUnassign.addAll(parentRecommendedToUnassign);
            }

        }

        // The scan date goes out as epoch milliseconds, or null when no qualifying scan was found.
        LogInspectionAssignments response =
                new LogInspectionAssignments()
                        .withAssignedRuleIDs(convertToModuleRuleIDs(assigned, overridesOnly))
                        .withRecommendationScanStatus(recommendationScanStatus)
                        .withLastRecommendationScanDate((lastRecommendationScanDate == null
                                                            ? null
                                                            : lastRecommendationScanDate.getTime()))
                        .withRecommendedToAssignRuleIDs(convertToModuleRuleIDs(recommendedToAssign, overridesOnly))
                        .withRecommendedToUnassignRuleIDs(convertToModuleRuleIDs(recommendedToUnassign, overridesOnly));

        // The item count recorded on the request is the number of assigned rule IDs, or 0 when
        // that list is null.
        int itemCount = (response.getAssignedRuleIDs() != null ? response.getAssignedRuleIDs().size() : 0);
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", itemCount);

        return response;
    }

    @Override
    public LogInspectionAssignments setLogInspectionRuleIDsOnComputer(
            HttpServletRequest request,
            Integer computerID,
            RuleIDs computerRuleIDs,
            Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID,
                Rights.QualifiedRight.HOST_UPDATE,
                "LI",
                userContext);

        Host host = hostStatus.getHost();

        // A null body becomes an empty set, which asks saveRules to remove every host-level rule
        // row. Rules inherited from profiles are not touched.
        Set<Integer> ruleIDs = new HashSet<>();
        if (computerRuleIDs != null) {
            ruleIDs.addAll(computerRuleIDs.list());
        }

        try (TNTransaction transaction = userContext.beginTransaction()) {
            // Follow-up steps run only when saveRules reports a change. The commit comes before
            // HostSaveCommand and the scheduler poke, so both run after the rule rows are
            // committed.
            if (saveRules(computerID, ruleIDs, null, transaction)) {
                host.auditUpdated(transaction);
                host.setRequiresUpdateIfPossible(transaction);
                transaction.commit();
                new HostSaveCommand(host, userContext).execute();
                Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
            }
        }

        // The response is re-read rather than built from ruleIDs, so it includes inheritance and
        // the current recommendation state.
        return listLogInspectionRuleIDsOnComputer(request, computerID, overrides);
    }

    @Override
    public LogInspectionAssignments addLogInspectionRuleIDsToComputer(
            HttpServletRequest request,
            Integer computerID,
            RuleIDs computerRuleIDs,
            Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID,
                Rights.QualifiedRight.HOST_UPDATE,
                "LI",
                userContext);

        Host host = hostStatus.getHost();
        // changed tracks whether any requested ID was new, so a request that adds nothing skips
        // the transaction entirely.
        boolean changed = false;
        if (computerRuleIDs != null) {

            // Reading with a null profile chain returns only host-level rows. Inherited rules are
            // therefore not copied onto the host when the merged set is saved.
            Set<Integer> ruleIDs = convertRules(computerID, null, userContext);
            // Merges the request into the current set; for example, host rules {3, 7} plus request
            // {7, 8} become {3, 7, 8}, and changed is set by 8.
            for (Integer ruleID : computerRuleIDs.list()) {
                if (!ruleIDs.contains(ruleID)) {
                    ruleIDs.add(ruleID);
                    changed = true;
                }
            }

            if (changed) {
                try (TNTransaction transaction = userContext.beginTransaction()) {
                    // ruleIDToBeRemoved is null, so any dependency that would force an
                    // unassignment makes saveRules throw instead of removing extra rules.
                    if (saveRules(computerID, ruleIDs, null, transaction)) {
                        host.auditUpdated(transaction);
                        host.setRequiresUpdateIfPossible(transaction);
                        transaction.commit();
                        new HostSaveCommand(host, userContext).execute();
                        Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
                    }
                }
            }
        }

        return listLogInspectionRuleIDsOnComputer(request, computerID, overrides);
    }

    @Override
    public LogInspectionAssignments removeLogInspectionRuleIDFromComputer(
            HttpServletRequest request,
            Integer computerID,
            Integer ruleID,
            Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID,
                Rights.QualifiedRight.HOST_UPDATE,
                "LI",
                userContext);

        Host host = hostStatus.getHost();

        // Nothing is saved unless the rule is assigned at host level; a rule that comes only from
        // a profile stays in place and the call simply re-lists.
        if (ruleID != null) {
            Set<Integer> ruleIDs = convertRules(computerID, null, userContext);
            if (ruleIDs.contains(ruleID)) {
                ruleIDs.remove(ruleID);

                try (TNTransaction transaction = userContext.beginTransaction()) {
                    // Passing the removed ID lets saveRules remove, along with it, any rules the
                    // dependency check lists for unassignment. If another kept rule still needs
                    // it, saveRules throws instead.
                    if (saveRules(computerID, ruleIDs, ruleID, transaction)) {
                        host.auditUpdated(transaction);
                        host.setRequiresUpdateIfPossible(transaction);
                        transaction.commit();
                        new HostSaveCommand(host, userContext).execute();
                        Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
                    }
                }
            }
        }

        return listLogInspectionRuleIDsOnComputer(request, computerID, overrides);
    }


    @Override
    public void save(
            HostStatus hostStatus,
            Computer computer,
            TNTransaction transaction)
            throws SQLException, ValidationException {
        LogInspectionComputerExtension computerExtension = computer.getLogInspectionComputerExtension();
        // A Computer without a log inspection extension leaves every log inspection setting
        // unchanged.
        if (computerExtension == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        ModuleStatusProvider<Host> provider = HostStatus.getProvider("LI");

        // A missing or invisible "LI" provider also skips the save, so hidden modules cannot be
        // written through this path.
        if (provider == null || !(provider.isVisible(hostStatus.hideUnlicensedModules(), transaction.getContext()))) {
            return;
        }

        Integer computerID = hostStatus.getHost().getHostID();

        // The state is written only when supplied. Its numeric value is stored on the host's
        // extension under the plugin namespace.
        if (computerExtension.getState() != null) {
            LogInspectionHost logInspectionHost = ((LogInspectionHost) (hostStatus.getHost().getExtension(
                    LogInspectionPluginConstants.NAMESPACE)));
            logInspectionHost.setLogInspectionState(computerExtension.getState().getValue());
            logInspectionHost.save(transaction);
        }

        // Unlike state, a null rule list is not skipped: it becomes an empty set and saveRules
        // clears the host-level rows. Any invalid ID throws ValidationException before anything is
        // deleted.
        Set<Integer> ruleIDs = new HashSet<>();
        if (computerExtension.getLogInspectionRuleIDs() != null) {
            ruleIDs.addAll(computerExtension.getLogInspectionRuleIDs());
        }
        saveRules(computerID, ruleIDs, null, transaction);

        // The host is flagged and saved whether or not saveRules reported a change; audit and
        // commit are left to the caller's transaction.
        hostStatus.getHost().setRequiresUpdateIfPossible(transaction);
        hostStatus.getHost().save(transaction);
    }


    @Override
    public LogInspectionComputerExtension convert(
            HostStatus hostStatus,
            List<SecurityProfile> securityProfileChain,
            boolean overridesOnly,
            UserContext context)
            throws SQLException {
        // Returns null when the "LI" provider is absent or invisible, so the Computer object then
        // carries no log inspection extension.
        ModuleStatusProvider<Host> provider = HostStatus.getProvider("LI");
        if (provider == null) {
            return null;
        }
        LogInspectionUIExtensions.LogInspectionHostStatusProvider statusProvider =
                ((LogInspectionUIExtensions.LogInspectionHostStatusProvider) (provider));

        if (!(statusProvider.isVisible(hostStatus.hideUnlicensedModules(), context))) {

            return null;
        }

        Host computer = hostStatus.getHost();
        Integer computerID = computer.getHostID();

        LogInspectionComputerExtension computerExtension = new LogInspectionComputerExtension();

        // An empty value means the host sets no state of its own. Unless only overrides are
        // wanted, the inherited value from a copy of the profile chain is used instead.
        String state = statusProvider.getValue(computer, context);
        if (state.isEmpty() && !overridesOnly) {
            state = statusProvider.getInheritedValue(
                    new ArrayList<SecurityProfile>(securityProfileChain),
                    context);
        }

        // A state that is still empty leaves the extension's state unset; otherwise the stored
        // string is parsed as the numeric State value.
        if (!state.isEmpty()) {
            computerExtension.setState(LogInspectionComputerExtension.State.forValue(Integer.parseInt(state)));
        }

        computerExtension.setModuleStatus(getModuleStatus(
                hostStatus,
                statusProvider,
                context));

        // Rule IDs combine host rows with the rows of every profile in the given chain, and
        // duplicates collapse in the set.
        Set<Integer> ruleIDs = convertRules(computerID, securityProfileChain, context);

        // When there are no rules the list stays unset rather than empty; otherwise it is sorted
        // ascending so output order is stable.
        if (!ruleIDs.isEmpty()) {

            ModuleRuleIDs ruleList = null;
            ruleList = new ModuleRuleIDs();
            ruleList.addAll(ruleIDs);
            Collections.sort(ruleList);
            computerExtension.setLogInspectionRuleIDs(ruleList);
        }

        return computerExtension;
    }


    /**
     * Compares the last scan time with the last time the hidden lastAppliedDSRUDate setting was
     * updated. That setting is stored as epoch milliseconds in a string.
     */
    private LogInspectionAssignments.RecommendationScanStatus getRecommendationScanStatus(Host host, TNSession session) {
        try {
            Date lastRecommendationScan = host.getLastDetectionEngineExecution();
            // A host that has never been scanned reports NONE.
            if (lastRecommendationScan == null) {
                return LogInspectionAssignments.RecommendationScanStatus.NONE;
            }
            String lastAppliedDSRUDateString = Settings.loadSystemSetting(
                    SystemSettingHidden.lastAppliedDSRUDate,
                    session).getValueAsString();
            // An empty setting counts as OUT_OF_DATE rather than VALID.
            if (lastAppliedDSRUDateString.isEmpty()) {
                return LogInspectionAssignments.RecommendationScanStatus.OUT_OF_DATE;
            }
            Date lastTimeDSRUApplied = new Date(Long.parseLong(lastAppliedDSRUDateString));

            // The scan must be strictly later than the update to be VALID. With an update at 1000
            // ms and a scan at 2000 ms, the result is VALID; equal times give OUT_OF_DATE.
            if (!lastTimeDSRUApplied.before(lastRecommendationScan)) {
                return LogInspectionAssignments.RecommendationScanStatus.OUT_OF_DATE;
            }
            return LogInspectionAssignments.RecommendationScanStatus.VALID;
        } catch (Exception ex) {
            log.debug("Could not get recommendation scan status", ex);
            return LogInspectionAssignments.RecommendationScanStatus.UNKNOWN;
        }
    }

    /**
     * Makes the host's rule rows match ruleIDs and returns true only if at least one row was
     * deleted or inserted. A null set is a no-op that returns false. Every requested ID is checked
     * before any row changes, so one invalid ID leaves the table as it was.
     */
    private boolean saveRules(
            Integer computerID,
            Set<Integer> ruleIDs,
            Integer ruleIDToBeRemoved,
            TNTransaction transaction)
            throws SQLException, ValidationException {

        boolean changed = false;

        if (ruleIDs != null) {
            Criteria crit = new Criteria().where(new Where("HostID", computerID));
            List<HostLogInspectionRule> list = HostLogInspectionRulePeer.doSelect(crit, transaction);

            // desiredRules starts as the existing rows and, after the two loops, equals the
            // requested set. It is the input to the dependency check.
            Set<Integer> desiredRules = new HashSet<>();
            Map<Integer, HostLogInspectionRule> existingRules = new HashMap<>();

            for (HostLogInspectionRule rule : list) {
                desiredRules.add(rule.getLogInspectionRuleID());
                existingRules.put(rule.getLogInspectionRuleID(), rule);
            }

            Set<Integer> added = new HashSet<Integer>();
            Set<Integer> removed = new HashSet<Integer>();

            for (Integer ruleID : ruleIDs) {
                try {
                    // Any failure looking up the ID, whatever its cause, is reported as an invalid
                    // log inspection rule ID.
                    LogInspectionRulePeer.retrieveByPK(ruleID, transaction);
                } catch (Exception ex) {
                    throw new ValidationException(new Resource(
                            LogInspectionPluginConstants.NAMESPACE,
                            "error.invalidLogInspectionRuleID"));
                }
                if (!existingRules.containsKey(ruleID)) {
                    added.add(ruleID);
                    desiredRules.add(ruleID);
                }
            }

            // Existing rows that are absent from the request are scheduled for deletion.
            for (Integer ruleID : existingRules.keySet()) {
                if (!ruleIDs.contains(ruleID)) {
                    removed.add(ruleID);
                    desiredRules.remove(ruleID);
                }
            }


            // getMissingDependencyIDs fills rulesToAssign and rulesToUnassign from desiredRules,
            // using the "logInspection" dependency set.
            DependencyUtilities.DependencySet dependencySet =
                    DependencyUtilities.getDependencySet("logInspection", transaction);
            Set<Integer> rulesToAssign = new HashSet<Integer>();
            Set<Integer> rulesToUnassign = new HashSet<Integer>();
            DependencyUtilities.getMissingDependencyIDs(
                    dependencySet,
                    desiredRules,
                    rulesToAssign,
                    rulesToUnassign);
            // For set, add and save, any rule that would have to be unassigned rejects the whole
            // request. When removing a single rule, those rules are deleted along with it.
            if (!rulesToUnassign.isEmpty()) {
                if (ruleIDToBeRemoved == null) {
                    throw new ValidationException(new Resource(
                            LogInspectionPluginConstants.NAMESPACE,
                            "error.logInspectionRuleNotAlone",
                            new Object[]{rulesToUnassign}));
                } else {
                    removed.addAll(rulesToUnassign);
                }
            }

            // Rules the check wants assigned are normally added automatically. If that includes
            // the rule being removed, the removal fails: the error names the existing rule that
            // depends on it when getDependency finds one, or gives the generic not-alone error
            // otherwise.
            if (!rulesToAssign.isEmpty()) {
                if (ruleIDToBeRemoved != null && rulesToAssign.contains(ruleIDToBeRemoved)) {

                    Integer dependentRuleID = getDependency(ruleIDToBeRemoved, existingRules.keySet(), dependencySet);
                    if (dependentRuleID == null) {
                        throw new ValidationException(new Resource(
                                LogInspectionPluginConstants.NAMESPACE,
                                "error.logInspectionRuleNotAlone",
                                new Object[]{"[" + ruleIDToBeRemoved + "]"}));
                    } else {
                        throw new ValidationException(new Resource(
                                LogInspectionPluginConstants.NAMESPACE,
                                "error.logInspectionRuleDependsOn",
                                new Object[]{ruleIDToBeRemoved, dependentRuleID}));
                    }
                } else {
                    added.addAll(rulesToAssign);
                }
            }

            // A persistence-layer validation error on delete is logged and skipped, so that row
            // stays and does not count as a change.
            for (Integer ruleID : removed) {
                try {
                    existingRules.remove(ruleID).delete(transaction);
                    changed = true;
                } catch (com.dranotix.persistence1.exceptions.ValidationException ex) {
                    log.warn("Could not delete bridge", ex);
                }
            }

            // Each new bridge row links the host to one rule and is saved in the caller's
            // transaction; nothing is committed here.
            for (Integer ruleID : added) {
                HostLogInspectionRule rule = new HostLogInspectionRule();
                rule.setHostID(computerID);
                rule.setLogInspectionRuleID(ruleID);
                rule.save(transaction);

                existingRules.put(rule.getLogInspectionRuleID(), rule);

                changed = true;
            }
        }
        return changed;
    }

    /**
     * Opens its own connection, separate from any transaction, and returns the union of host-level
     * rule IDs and, when a chain is given, each profile's rule IDs. A null chain yields host rows
     * only.
     */
    private Set<Integer> convertRules(
            Integer computerID,
            List<SecurityProfile> securityProfileChain,
            UserContext context)
            throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            Set<Integer> ruleIDs = new HashSet<>();

            Where where =
                    new Where("HostID", computerID);
            ruleIDs.addAll(HostLogInspectionRulePeer.getLogInspectionRuleIds(where, connection));

            if (securityProfileChain != null) {
                for (SecurityProfile securityProfile : securityProfileChain) {
                    where = new Where(
                            "SecurityProfileID",
                            securityProfile.getSecurityProfileID());
                    ruleIDs.addAll(SecurityProfileLogInspectionRulePeer.getLogInspectionRuleIds(where, connection));
                }
            }

            return ruleIDs;
        }
    }


}
