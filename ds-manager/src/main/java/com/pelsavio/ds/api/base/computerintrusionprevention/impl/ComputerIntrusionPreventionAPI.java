/*
 * Exposes one computer's intrusion prevention rule assignments through list, set, add and remove
 * calls, and also converts the same data to a computer extension or saves it from one. The set,
 * add and remove calls work the same way: they build a target set of direct rule IDs, often
 * starting from convertRules, and hand it to saveRules inside one transaction. saveRules validates
 * each ID, applies rule dependencies and writes only the host–rule bridge rows that differ. When
 * something changed, the caller audits the host, commits, runs a host save command and pokes the
 * host scheduler. Those three calls then return the state read back by
 * listIntrusionPreventionRuleIDsOnComputer, including recommendation scan results.
 */
package com.pelsavio.ds.api.base.computerintrusionprevention.impl;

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
import com.pelsavio.ds.api.base.computer.objects.IntrusionPreventionComputerExtension;
import com.pelsavio.ds.api.base.computerintrusionprevention.contract.IComputerIntrusionPreventionAPI;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionAssignments;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.detectionengine.NetworkRecommendationPlugins;
import com.pelsavio.ds.network.models.NetworkUIExtensions;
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

/**
 * Declares no fields of its own, so calls share no state through the instance. Each method opens
 * its own connection or transaction from the user context stored on the request.
 */
public class ComputerIntrusionPreventionAPI extends ComputerExtensionImpl implements IComputerIntrusionPreventionAPI {

    /**
     * Reads the computer's assigned rule IDs and application type IDs, plus recommended rule IDs
     * to assign or unassign. Recommendations are filled only when a recommendation scan exists.
     * With overrides set, assignments come from the computer alone and the unassign
     * recommendations are narrowed to rules the computer holds itself.
     */
    @Override
    public IntrusionPreventionAssignments listIntrusionPreventionRuleIDsOnComputer(HttpServletRequest request,
                                                                                   Integer computerID, Boolean overrides)
            throws Exception {
        // The user context is expected under this request attribute; every later read and
        // permission check runs against it.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A missing overrides flag counts as false, so the full inherited view is the default.
        boolean overridesOnly = (overrides != null && overrides);

        // Resolves the host for this ID in the caller's context, checking the HOST_UPDATE right
        // and the "DPI" module key. The set, add and remove calls repeat the same check.
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();

        // These defaults are what the response carries when no recommendation scan applies: status
        // NONE, a null scan date and empty recommendation sets.
        IntrusionPreventionAssignments.RecommendationScanStatus recommendationScanStatus =
                IntrusionPreventionAssignments.RecommendationScanStatus.NONE;
        Date lastRecommendationScanDate = null;
        Set<Integer> assignedRules = new HashSet<>();
        Set<Integer> toAssignRules = new HashSet<>();
        Set<Integer> toUnassignRules = new HashSet<>();
        List<Integer> assignedApplicationTypes = new ArrayList<>();
        // Both element types go to the recommendation generator, so it covers payload filter rules
        // and application types.
        SecurityConfigurationElementAssignmentAction.ElementType[] types =
                {NetworkPluginConstants.PAYLOADFILTER, NetworkPluginConstants.APPLICATIONTYPE};

        try (TNConnection connection = context.beginConnection()) {

            // The host's security profile and its ancestors, used to gather rules inherited from
            // policies as well as direct ones.
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(
                    host.getSecurityProfileID(), connection);
            Set<Integer> assignedRuleSet = NetworkRecommendationPlugins
                    .PayloadFilterRecommendationStringGenerator.getAssignedPayloadFilter2s(
                            computerID, profileChain, connection);
            Set<Integer> toAssignRuleSet = new HashSet<>();
            Set<Integer> toUnassignRuleSet = new HashSet<>();

            // Status comes from comparing the host's last scan with the last DSRU apply time; see
            // getRecommendationScanStatus.
            recommendationScanStatus = getRecommendationScanStatus(host, connection);

            // Recommendations are computed only for VALID and OUT_OF_DATE. For NONE or UNKNOWN the
            // to-assign and to-unassign sets stay empty and the scan date stays null.
            if (recommendationScanStatus == IntrusionPreventionAssignments.RecommendationScanStatus.VALID
                    || recommendationScanStatus
                    == IntrusionPreventionAssignments.RecommendationScanStatus.OUT_OF_DATE) {
                lastRecommendationScanDate = host.getLastDetectionEngineExecution();
                Set<Integer> toUnassignAtParentLevelSet = new HashSet<>();

                // Fills the to-assign, to-unassign and parent-level sets through its output
                // parameters, using the already read assigned set and profile chain.
                NetworkRecommendationPlugins.PayloadFilterRecommendationStringGenerator.generateRecommendationInfo(
                        types, computerID, null, assignedRuleSet, profileChain,
                        toAssignRuleSet, toUnassignRuleSet, toUnassignAtParentLevelSet, connection);
            }

            if (overridesOnly) {
                // An empty chain means no profile IDs are supplied, so these lookups work from the
                // computer ID alone instead of from its policies.
                LinkedList<Integer> localChain = new LinkedList<>();
                assignedApplicationTypes.addAll(NetworkRecommendationPlugins
                        .PayloadFilterRecommendationStringGenerator.getAssignedConnectionTypes(
                                computerID, localChain, connection));
                // Sorted so the returned application type list has a stable ascending order.
                Collections.sort(assignedApplicationTypes);
                Set<Integer> assignedLocal = NetworkRecommendationPlugins
                        .PayloadFilterRecommendationStringGenerator.getAssignedPayloadFilter2s(
                                computerID, localChain, connection);
                assignedRules.addAll(assignedLocal);
                // To-assign recommendations pass through unchanged in overrides mode.
                toAssignRules.addAll(toAssignRuleSet);
                // Keeps an unassign recommendation only if the computer holds the rule directly.
                // For example, recommended {5, 7} with local {7} yields {7}.
                for (Integer id : toUnassignRuleSet) {
                    if (assignedLocal.contains(id)) {
                        toUnassignRules.add(id);
                    }
                }
            } else {
                // The full view reads application types through the whole inheritance chain.
                assignedApplicationTypes.addAll(NetworkRecommendationPlugins
                        .PayloadFilterRecommendationStringGenerator.getAssignedConnectionTypes(
                                computerID, profileChain, connection));
                Collections.sort(assignedApplicationTypes);
                assignedRules.addAll(assignedRuleSet);
                toAssignRules.addAll(toAssignRuleSet);
                toUnassignRules.addAll(toUnassignRuleSet);
            }
        }

        // The overridesOnly flag goes to every ID conversion, so all three rule lists are built in
        // the same mode.
        IntrusionPreventionAssignments response = new IntrusionPreventionAssignments()
                .withAssignedRuleIDs(convertToModuleRuleIDs(assignedRules, overridesOnly))
                .withAssignedApplicationTypeIDs(assignedApplicationTypes)
                .withRecommendationScanStatus(recommendationScanStatus)
                .withLastRecommendationScanDate(lastRecommendationScanDate == null
                        ? null : Long.valueOf(lastRecommendationScanDate.getTime()))
                .withRecommendedToAssignRuleIDs(convertToModuleRuleIDs(toAssignRules, overridesOnly))
                .withRecommendedToUnassignRuleIDs(convertToModuleRuleIDs(toUnassignRules, overridesOnly));

        // Publishes the count of assigned rule IDs on the request, using 0 when that list is null.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount",
                response.getAssignedRuleIDs() != null
                        ? Integer.valueOf(response.getAssignedRuleIDs().size()) : Integer.valueOf(0));
        return response;
    }

    /**
     * Replaces the computer's direct rule assignments with exactly the requested IDs; duplicates
     * collapse in the set. A null request body becomes an empty set, which asks saveRules to drop
     * every direct assignment, subject to its dependency checks.
     */
    @Override
    public IntrusionPreventionAssignments setIntrusionPreventionRuleIDsOnComputer(HttpServletRequest request,
                                                                                  Integer computerID,
                                                                                  RuleIDs requestRuleIDs,
                                                                                  Boolean overrides)
            throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();

        Set<Integer> ruleIDs = new HashSet<>();
        if (requestRuleIDs != null) {
            ruleIDs.addAll(requestRuleIDs.list());
        }

        try (TNTransaction transaction = context.beginTransaction()) {

            // The audit, update flag, commit and follow-up work happen only when saveRules reports
            // a deleted or inserted bridge row. An unchanged request commits nothing here.
            if (saveRules(computerID, ruleIDs, null, transaction)) {
                host.auditUpdated(transaction);
                host.setRequiresUpdateIfPossible(transaction);

                // The host save command and scheduler poke run only after this commit, outside the
                // transaction.
                transaction.commit();

                new HostSaveCommand(host, context).execute();
                // Pokes the host job scheduler for the caller's tenant; the null argument is
                // passed through as is.
                Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
            }
        }

        // The response is re-read in a fresh call, so it reflects what was stored, not the
        // request.
        return listIntrusionPreventionRuleIDsOnComputer(request, computerID, overrides);
    }

    /**
     * Adds the requested rule IDs to the computer's current direct assignments without touching
     * any other assignment.
     */
    @Override
    public IntrusionPreventionAssignments addIntrusionPreventionRuleIDsToComputer(HttpServletRequest request,
                                                                                  Integer computerID,
                                                                                  RuleIDs requestRuleIDs,
                                                                                  Boolean overrides)
            throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();

        if (requestRuleIDs != null) {
            // A null chain limits the read to rules assigned directly to the host, not those
            // inherited from policies.
            Set<Integer> ruleIDs = convertRules(host.getHostID(), null, context);
            boolean changed = false;

            // Only IDs not already present count as a change. For example, current {1, 2} plus
            // request [2, 3] gives {1, 2, 3} with changed true, while request [2] leaves changed
            // false and opens no transaction.
            for (Integer ruleID : requestRuleIDs.list()) {
                if (!ruleIDs.contains(ruleID)) {
                    ruleIDs.add(ruleID);
                    changed = true;
                }
            }

            if (changed) {
                try (TNTransaction transaction = context.beginTransaction()) {

                    // removeRuleID is null, so a dependency conflict that would require dropping
                    // other rules raises a validation error instead of removing them.
                    if (saveRules(computerID, ruleIDs, null, transaction)) {
                        host.auditUpdated(transaction);
                        host.setRequiresUpdateIfPossible(transaction);

                        transaction.commit();

                        new HostSaveCommand(host, context).execute();
                        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                    }
                }
            }
        }

        return listIntrusionPreventionRuleIDsOnComputer(request, computerID, overrides);
    }

    /**
     * Removes one rule from the computer's direct assignments. Passing the removed ID to saveRules
     * lets it also drop rules that depend on it, and lets it refuse when the rule is still
     * required by another.
     */
    @Override
    public IntrusionPreventionAssignments removeIntrusionPreventionRuleIDFromComputer(HttpServletRequest request,
                                                                                      Integer computerID,
                                                                                      Integer requestRuleID,
                                                                                      Boolean overrides)
            throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();

        if (requestRuleID != null) {
            // Reads direct host assignments only; a rule inherited through a policy is not in this
            // set, so nothing is written for it.
            Set<Integer> ruleIDs = convertRules(host.getHostID(), null, context);

            if (ruleIDs.contains(requestRuleID)) {
                ruleIDs.remove(requestRuleID);

                try (TNTransaction transaction = context.beginTransaction()) {

                    // The removed ID is passed as removeRuleID, which switches saveRules from
                    // rejecting to cascading when other rules would lose a dependency.
                    if (saveRules(computerID, ruleIDs, requestRuleID, transaction)) {
                        host.auditUpdated(transaction);
                        host.setRequiresUpdateIfPossible(transaction);

                        transaction.commit();

                        new HostSaveCommand(host, context).execute();
                        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                    }
                }
            }
        }

        return listIntrusionPreventionRuleIDsOnComputer(request, computerID, overrides);
    }

    /**
     * Applies an intrusion prevention computer extension inside the caller's transaction. It
     * returns without writing when the extension is absent, the "DPI" provider is missing, or the
     * module is not visible under the host's unlicensed-module setting. The caller owns the
     * commit.
     */
    @Override
    public void save(HostStatus hostStatus, Computer computer, TNTransaction transaction)
            throws SQLException, ValidationException {
        IntrusionPreventionComputerExtension computerExtension = computer.getIntrusionPreventionComputerExtension();
        if (computerExtension == null) {
            return;
        }

        ModuleStatusProvider<Host> provider = HostStatus.getProvider("DPI");
        if (provider == null) {
            return;
        }

        if (!provider.isVisible(hostStatus.hideUnlicensedModules(), transaction.getContext())) {
            return;
        }

        Integer computerID = hostStatus.getHost().getHostID();

        // The shield state is written only when the extension sets one; a null state leaves the
        // stored value as it is.
        if (computerExtension.getState() != null) {
            // The host's network extension is looked up under the network plugin namespace and
            // cast to NetworkHost.
            NetworkHost networkHost = (NetworkHost) hostStatus.getHost().getExtension(NetworkPluginConstants.NAMESPACE);
            networkHost.setVulnerabilityShieldState(computerExtension.getState().getValue());
            networkHost.save(transaction);
        }

        // A null rule list becomes an empty set, so saving an extension without rule IDs asks
        // saveRules to remove every direct assignment.
        Set<Integer> ruleIDs = new HashSet<>();
        if (computerExtension.getIntrusionPreventionRuleIDs() != null) {
            ruleIDs.addAll(computerExtension.getIntrusionPreventionRuleIDs());
        }
        // The change flag is ignored here: the host is marked for update and saved whether or not
        // any bridge row changed.
        saveRules(computerID, ruleIDs, null, transaction);

        hostStatus.getHost().setRequiresUpdateIfPossible(transaction);
        hostStatus.getHost().save(transaction);
    }

    /**
     * Builds the intrusion prevention extension for one host. It returns null when the "DPI"
     * provider is missing or not visible. State, rule IDs and application type IDs are filled from
     * the host and from the given security profile chain.
     */
    @Override
    public IntrusionPreventionComputerExtension convert(HostStatus hostStatus,
                                                        List<SecurityProfile> securityProfileChain,
                                                        boolean overridesOnly, UserContext context)
            throws SQLException {

        ModuleStatusProvider<Host> provider = HostStatus.getProvider("DPI");
        if (provider == null) {
            return null;
        }

        // The provider registered as "DPI" is cast to the DPI host status provider to reach its
        // value lookups.
        NetworkUIExtensions.DPIHostStatusProvider statusProvider =
                (NetworkUIExtensions.DPIHostStatusProvider) provider;
        if (!statusProvider.isVisible(hostStatus.hideUnlicensedModules(), context)) {
            return null;
        }

        Host computer = hostStatus.getHost();
        Integer computerID = computer.getHostID();
        IntrusionPreventionComputerExtension computerExtension = new IntrusionPreventionComputerExtension();

        // An empty string from getValue means the host sets no state of its own.
        String state = statusProvider.getValue(computer, context);
        // Outside overrides mode an empty host value falls back to the value inherited from the
        // profile chain, which is passed as a copy. In overrides mode only a host-level state is
        // shown.
        if (state.isEmpty() && !overridesOnly) {
            state = statusProvider.getInheritedValue(new ArrayList<>(securityProfileChain), context);
        }
        if (!state.isEmpty()) {
            // The state string is parsed as an integer and mapped to the enum; an empty value
            // after fallback leaves the state unset.
            computerExtension.setState(IntrusionPreventionComputerExtension.State.forValue(Integer.parseInt(state)));
        }

        computerExtension.setModuleStatus(
                getModuleStatus(hostStatus, statusProvider, context));

        // Uses the given chain even in overrides mode, so what is included depends on the list the
        // caller passes.
        Set<Integer> ruleIDs = convertRules(computerID, securityProfileChain, context);
        // An empty set leaves the rule ID property unset rather than setting an empty list; the
        // same holds for application types below.
        if (!ruleIDs.isEmpty()) {
            ModuleRuleIDs ruleList = new ModuleRuleIDs();
            ruleList.addAll(ruleIDs);
            Collections.sort(ruleList);
            computerExtension.setIntrusionPreventionRuleIDs(ruleList);
        }

        Set<Integer> applicationTypeIDs = convertApplicationTypes(computerID, securityProfileChain, context);
        if (!applicationTypeIDs.isEmpty()) {
            List<Integer> applicationTypeList = new ArrayList<>();
            applicationTypeList.addAll(applicationTypeIDs);
            Collections.sort(applicationTypeList);
            computerExtension.setApplicationTypeIDs(applicationTypeList);
        }

        return computerExtension;
    }

    /**
     * Derives the recommendation scan status from the host's last detection engine run and the
     * stored DSRU apply time in milliseconds. No run gives NONE, and an empty setting gives
     * OUT_OF_DATE. Otherwise the result is VALID only when the apply time is strictly before the
     * run. For example, applied at 1000 with a run at 2000 is VALID, while applied at 2000 with a
     * run at 2000 is OUT_OF_DATE.
     */
    private IntrusionPreventionAssignments.RecommendationScanStatus getRecommendationScanStatus(
            Host host, TNSession session) {
        IntrusionPreventionAssignments.RecommendationScanStatus status;

        try {
            Date lastRecommendationScan = host.getLastDetectionEngineExecution();

            if (lastRecommendationScan == null) {
                status = IntrusionPreventionAssignments.RecommendationScanStatus.NONE;
            } else {
                String lastAppliedDSRUDateString =
                        Settings.loadSystemSetting(SystemSettingHidden.lastAppliedDSRUDate, session)
                                .getValueAsString();
                if (lastAppliedDSRUDateString.isEmpty()) {
                    status = IntrusionPreventionAssignments.RecommendationScanStatus.OUT_OF_DATE;
                } else {
                    Date lastTimeDSRUApplied = new Date(Long.parseLong(lastAppliedDSRUDateString));

                    if (!lastTimeDSRUApplied.before(lastRecommendationScan)) {
                        status = IntrusionPreventionAssignments.RecommendationScanStatus.OUT_OF_DATE;
                    } else {
                        status = IntrusionPreventionAssignments.RecommendationScanStatus.VALID;
                    }
                }
            }
        } catch (Exception ex) {
            status = IntrusionPreventionAssignments.RecommendationScanStatus.UNKNOWN;
            log.debug("Could not get recommendation scan status", ex);
        }

        return status;
    }

    /**
     * Collects rule IDs assigned directly to the host and, when a chain is given, those assigned
     * to each profile in it, as one union. It opens its own connection, so in add and remove it
     * reads before their transaction begins.
     */
    private Set<Integer> convertRules(Integer computerID,
                                      List<SecurityProfile> securityProfileChain,
                                      UserContext context)
            throws SQLException {

        try (TNConnection connection = context.beginConnection()) {
            Set<Integer> ruleIDs = new HashSet<>();

            Where hostWhere = new Where("HostID", computerID);
            ruleIDs.addAll(HostPayloadFilter2Peer.getPayloadFilter2Ids(hostWhere, connection));

            if (securityProfileChain != null) {
                for (SecurityProfile securityProfile : securityProfileChain) {
                    Where profileWhere = new Where("SecurityProfileID",
                            securityProfile.getSecurityProfileID());
                    ruleIDs.addAll(
                            SecurityProfilePayloadFilter2Peer.getPayloadFilter2Ids(profileWhere, connection));
                }
            }

            return ruleIDs;
        }
    }

    /**
     * Makes the host's direct bridge rows match ruleIDs within the given transaction and returns
     * true if any row was deleted or inserted. A null ruleIDs writes nothing and returns false.
     */
    private boolean saveRules(Integer computerID, Set<Integer> ruleIDs, Integer removeRuleID,
                              TNTransaction transaction)
            throws SQLException, ValidationException {
        boolean changed = false;

        // Current bridge rows are indexed by rule ID, so the add and remove sets are found by set
        // difference. For example, existing {1, 2} with requested {2, 3} gives toAdd {3} and
        // toRemove {1}.
        if (ruleIDs != null) {
            Criteria criteria = new Criteria().where(new Where("HostID", computerID));
            List<HostPayloadFilter2> bridgeList = HostPayloadFilter2Peer.doSelect(criteria, transaction);

            Set<Integer> desiredSet = new HashSet<>();
            Map<Integer, HostPayloadFilter2> bridgeMap = new HashMap<>();
            for (HostPayloadFilter2 bridge : bridgeList) {
                desiredSet.add(bridge.getPayloadFilter2ID());
                bridgeMap.put(bridge.getPayloadFilter2ID(), bridge);
            }

            Set<Integer> toAdd = new HashSet<>();
            Set<Integer> toRemove = new HashSet<>();

            // Every requested ID must load as a rule; any exception from the lookup becomes an
            // invalid rule ID validation error before anything is written.
            for (Integer ruleID : ruleIDs) {
                try {
                    PayloadFilter2Peer.retrieveByPK(ruleID, transaction);
                } catch (Exception ex) {
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
                            "error.invalidIntrusionPreventionRuleID"));
                }

                if (!bridgeMap.containsKey(ruleID)) {
                    toAdd.add(ruleID);
                    // desiredSet starts as the existing rows and is adjusted here and below, so it
                    // ends equal to the requested set that the dependency check sees.
                    desiredSet.add(ruleID);
                }
            }

            for (Integer ruleID : bridgeMap.keySet()) {
                if (!ruleIDs.contains(ruleID)) {
                    toRemove.add(ruleID);
                    desiredSet.remove(ruleID);
                }
            }

            // Loads the "dpi" dependency data, then reports in the two output sets which rules the
            // desired set still needs and which must go.
            DependencyUtilities.DependencySet dependencySet = DependencyUtilities.getDependencySet("dpi", transaction);
            Set<Integer> toAssignIDs = new HashSet<>();
            Set<Integer> toRemoveIDs = new HashSet<>();

            DependencyUtilities.getMissingDependencyIDs(dependencySet, desiredSet, toAssignIDs, toRemoveIDs);

            // Without a removeRuleID, rules that would have to be removed are reported in a
            // validation error instead of being removed silently. During a single-rule removal
            // they are deleted along with it.
            if (!toRemoveIDs.isEmpty()) {
                if (removeRuleID == null) {
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
                            "error.payloadFilter2NotAlone", new Object[]{toRemoveIDs}));
                }
                toRemove.addAll(toRemoveIDs);
            }

            if (!toAssignIDs.isEmpty()) {
                // If the rule being removed is itself still required, the removal is refused. The
                // error names the dependent rule found by getDependency among current assignments,
                // or just the removed ID when none is found.
                if (removeRuleID != null && toAssignIDs.contains(removeRuleID)) {
                    Integer otherRuleID = getDependency(removeRuleID, bridgeMap.keySet(), dependencySet);
                    if (otherRuleID == null) {
                        throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
                                "error.payloadFilter2NotAlone", new Object[]{"[" + removeRuleID + "]"}));
                    } else {
                        throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
                                "error.payloadFilter2DependsOn", new Object[]{removeRuleID, otherRuleID}));
                    }
                }
                // Required rules that are missing are added automatically alongside the requested
                // ones.
                toAdd.addAll(toAssignIDs);
            }


            // Deletes run before inserts. A persistence ValidationException on delete is logged
            // and skipped, and that row does not set changed.
            for (Integer ruleID : toRemove) {
                try {
                    HostPayloadFilter2 bridge = bridgeMap.remove(ruleID);
                    bridge.delete(transaction);
                    changed = true;
                } catch (com.dranotix.persistence1.exceptions.ValidationException ex) {
                    log.warn("Could not delete bridge", ex);
                }
            }

            // Each insert creates a new host–rule bridge row and marks the call as changed.
            for (Integer ruleID : toAdd) {
                HostPayloadFilter2 bridge = new HostPayloadFilter2();
                bridge.setHostID(computerID);
                bridge.setPayloadFilter2ID(ruleID);
                bridge.save(transaction);
                bridgeMap.put(bridge.getPayloadFilter2ID(), bridge);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Returns the application type IDs for the host, passing the profile IDs of the chain in chain
     * order. A null chain passes an empty list.
     */
    private Set<Integer> convertApplicationTypes(Integer computerID, List<SecurityProfile> securityProfileChain,
                                                 UserContext context) throws SQLException {
        List<Integer> policyIDList = new ArrayList<>();
        if (securityProfileChain != null) {
            for (SecurityProfile securityProfile : securityProfileChain) {
                policyIDList.add(securityProfile.getSecurityProfileID());
            }
        }

        try (TNConnection connection = context.beginConnection()) {
            return NetworkRecommendationPlugins.PayloadFilterRecommendationStringGenerator.getAssignedConnectionTypes(
                    computerID, policyIDList, connection);
        }
    }

}
