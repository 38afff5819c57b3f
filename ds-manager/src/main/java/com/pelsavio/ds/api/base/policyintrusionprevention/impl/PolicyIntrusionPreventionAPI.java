/*
 * Reads and changes which intrusion prevention rules a policy (security profile) has, and maps the
 * intrusion prevention part of a whole policy object to and from the database. The list call works
 * out the assigned rules, the application types and the recommendations across the policy's
 * inheritance chain. The set, add and remove calls each build a new set of the policy's own rule
 * IDs and hand it to saveRules inside a transaction. When saveRules reports a change, they audit,
 * flag hosts for update, commit and poke the host scheduler, then return a fresh listing.
 * saveRules diffs the requested IDs against the existing bridge rows, checks that each ID exists,
 * resolves rule dependencies and then deletes and inserts rows. save and convert serve the
 * whole-policy path, and both do nothing unless the "DPI" status provider exists and is visible.
 */
package com.pelsavio.ds.api.base.policyintrusionprevention.impl;

import static com.pelsavio.ds.network.NetworkPluginConstants.APPLICATIONTYPE;
import static com.pelsavio.ds.network.NetworkPluginConstants.NAMESPACE;
import static com.pelsavio.ds.network.NetworkPluginConstants.PAYLOADFILTER;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionAssignments;
import com.pelsavio.ds.api.base.policy.impl.PolicyExtensionImpl;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policy.objects.IntrusionPreventionPolicyExtension;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policyintrusionprevention.contract.IPolicyIntrusionPreventionAPI;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.detectionengine.NetworkRecommendationPlugins.PayloadFilterRecommendationStringGenerator;
import com.pelsavio.ds.network.models.NetworkUIExtensions.DPISecurityProfileStatusProvider;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights.QualifiedRight;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class PolicyIntrusionPreventionAPI extends PolicyExtensionImpl implements IPolicyIntrusionPreventionAPI {

    /**
     * Builds the assignment view for a policy. The profile and its status come from
     * validatePolicyID, and the data is then read over a single connection. Whatever sets are
     * filled there are turned into the response and counted for the ResponseItemCount request
     * attribute.
     */
    @Override
    public IntrusionPreventionAssignments listIntrusionPreventionRuleIDsOnPolicy(HttpServletRequest request, Integer policyID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null overrides flag is treated as false, so the response covers the full inheritance
        // chain unless the caller explicitly asks for overrides only.
        final boolean overridesOnly = (null != overrides) && (overrides);

        SecurityProfile securityProfile;
        // The update right is checked here even though this call only reads. The set, add and
        // remove calls rely on this, because they return this method's result after they write.
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, QualifiedRight.SECURITY_PROFILE_UPDATE, "DPI", context);
        securityProfile = securityProfileStatus.getSecurityProfile();

        IntrusionPreventionAssignments.RecommendationScanStatus recommendationScanStatus =
            IntrusionPreventionAssignments.RecommendationScanStatus.NONE;
        Set<Integer> assignedRules = new HashSet<>();
        Set<Integer> toAssignRules = new HashSet<>();
        Set<Integer> toUnassignRules = new HashSet<>();
        List<Integer> assignedApplicationTypes = new ArrayList<>();
        // These two element types, payload filters and application types, are passed to
        // generateRecommendationInfo so that it can take both kinds of assignment into account.
        SecurityConfigurationElementAssignmentAction.ElementType[] types =
            new SecurityConfigurationElementAssignmentAction.ElementType[2];
        types[0] = PAYLOADFILTER;
        types[1] = APPLICATIONTYPE;
        try (TNConnection connection = context.beginConnection()) {
            // assignedRuleSet merges rules from every profile in the inheritance chain, not only
            // from this policy. It is also the input the recommendation generator compares
            // against.
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
            Set<Integer> assignedRuleSet = PayloadFilterRecommendationStringGenerator.getAssignedPayloadFilter2s(null,
                profileChain, connection);
            Set<Integer> toAssignRuleSet = new HashSet<>();
            Set<Integer> toUnassignRuleSet = new HashSet<>();

            // Recommendations are only generated for VALID or OUT_OF_DATE.
            // getRecommendationScanStatus in this class returns NONE, VALID or UNKNOWN, so the two
            // recommendation sets stay empty when no host uses the profile or when the status
            // lookup fails.
            recommendationScanStatus = getRecommendationScanStatus(securityProfile, connection);
            if (recommendationScanStatus == IntrusionPreventionAssignments.RecommendationScanStatus.VALID ||
                    recommendationScanStatus == IntrusionPreventionAssignments.RecommendationScanStatus.OUT_OF_DATE) {
                Set<Integer> toUnassignAtParentLevelSet = new HashSet<>();
                PayloadFilterRecommendationStringGenerator.generateRecommendationInfo(types, null, policyID,
                    assignedRuleSet, profileChain, toAssignRuleSet, toUnassignRuleSet, toUnassignAtParentLevelSet,
                        connection);
            }

            // In overrides mode a chain holding only this policy replaces the inherited chain, so
            // the assigned rules and application types are just the policy's own rows. The
            // recommended-to-assign set still comes from the full-chain computation.
            if (overridesOnly) {
                LinkedList<Integer> localChain = new LinkedList<>();
                localChain.add(policyID);
                assignedApplicationTypes.addAll(PayloadFilterRecommendationStringGenerator.getAssignedConnectionTypes(
                    null, localChain, connection));
                Collections.sort(assignedApplicationTypes);

                Set<Integer> assignedRulesLocalSet = PayloadFilterRecommendationStringGenerator
                    .getAssignedPayloadFilter2s(null, localChain, connection);
                assignedRules.addAll(assignedRulesLocalSet);
                // Example: recommended-to-unassign {5, 9} with local assignments {9, 12} gives a
                // reported unassign set of {9}. Rule 5 is inherited, so it cannot be removed at
                // this level.
                toAssignRules.addAll(toAssignRuleSet);
                //Can only reasonably display to unassign rules if they are also in the list of assigned rules.
                for (Integer id : toUnassignRuleSet) {
                    if (assignedRulesLocalSet.contains(id)) {
                        toUnassignRules.add(id);
                    }
                }
            } else {
                // Without overrides, the application types and rules are the union over the whole
                // inheritance chain. Both recommendation sets are passed through unchanged.
                assignedApplicationTypes.addAll(PayloadFilterRecommendationStringGenerator.getAssignedConnectionTypes(
                    null, profileChain, connection));
                Collections.sort(assignedApplicationTypes);
                assignedRules.addAll(assignedRuleSet);

                toAssignRules.addAll(toAssignRuleSet);
                toUnassignRules.addAll(toUnassignRuleSet);
            }
        }

        final IntrusionPreventionAssignments response = new IntrusionPreventionAssignments()
            .withAssignedRuleIDs(convertToModuleRuleIDs(assignedRules, overridesOnly))
            .withAssignedApplicationTypeIDs(assignedApplicationTypes)
            .withRecommendationScanStatus(recommendationScanStatus)
            .withRecommendedToAssignRuleIDs(convertToModuleRuleIDs(toAssignRules, overridesOnly))
            .withRecommendedToUnassignRuleIDs(convertToModuleRuleIDs(toUnassignRules, overridesOnly));
        // The item count reflects only the assigned rule IDs, not the recommendations or the
        // application types. If the list is null the count falls back to 0.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount",
                response.getAssignedRuleIDs() != null ? response.getAssignedRuleIDs().size() : 0);
        return response;
    }

    /**
     * Replaces the policy's own rule assignments with exactly the requested IDs. A null body
     * becomes an empty set, which asks saveRules to remove every directly assigned rule, subject
     * to its dependency checks.
     */
    @Override
    public IntrusionPreventionAssignments setIntrusionPreventionRuleIDsOnPolicy(HttpServletRequest request, Integer policyID, RuleIDs requestRuleIDs, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        SecurityProfile securityProfile;
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, QualifiedRight.SECURITY_PROFILE_UPDATE, "DPI", context);
        securityProfile = securityProfileStatus.getSecurityProfile();

        Set<Integer> ruleIDs = new HashSet<>();
        if (null != requestRuleIDs) {
            ruleIDs.addAll(requestRuleIDs.list());
        }

        try (TNTransaction transaction = context.beginTransaction()) {
            // removeRuleID is null here. If the new set would leave other rules with unmet
            // dependencies, saveRules throws instead of removing them silently. Missing
            // dependencies of the new set are added automatically.
            if (saveRules(policyID, ruleIDs, null, transaction)) {
                securityProfile.auditUpdated(transaction);
                HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                // Nothing is committed when saveRules reports no change. The scheduler is poked
                // only after the commit, so the host job runs against the saved assignments.
                transaction.commit();
                Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
            }
        }
        return listIntrusionPreventionRuleIDsOnPolicy(request, policyID, overrides);
    }

    /**
     * Adds the requested IDs to the policy's own rules. convertRules is called with a null chain,
     * so inherited rules are not copied down into this policy. Example: own {3, 7} plus a request
     * [7, 9] gives {3, 7, 9}, and the write happens because 9 is new.
     */
    @Override
    public IntrusionPreventionAssignments addIntrusionPreventionRuleIDsToPolicy(HttpServletRequest request, Integer policyID, RuleIDs requestRuleIDs, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        SecurityProfile securityProfile;
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, QualifiedRight.SECURITY_PROFILE_UPDATE, "DPI", context);
        securityProfile = securityProfileStatus.getSecurityProfile();

        if (null != requestRuleIDs) {
            // convertRules opens its own connection. The current set is therefore read before the
            // write transaction below begins.
            Set<Integer> ruleIDs = convertRules(policyID, null, context);
            boolean changed = false;
            for (Integer ruleID : requestRuleIDs.list()) {
                if (!ruleIDs.contains(ruleID)) {
                    ruleIDs.add(ruleID);
                    changed = true;
                }
            }
            // If every requested ID is already directly assigned, no transaction is opened and the
            // call only returns the current listing.
            if (changed) {
                try (TNTransaction transaction = context.beginTransaction()) {
                    if (saveRules(policyID, ruleIDs, null, transaction)) {
                        securityProfile.auditUpdated(transaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                        transaction.commit();
                        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                    }
                }
            }
        }
        return listIntrusionPreventionRuleIDsOnPolicy(request, policyID, overrides);
    }

    /**
     * Removes one rule from the policy's own assignments. Nothing is written when the rule is
     * inherited rather than directly assigned, or when it is absent.
     */
    @Override
    public IntrusionPreventionAssignments removeIntrusionPreventionRuleIDFromPolicy(HttpServletRequest request, Integer policyID, Integer requestRuleID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        SecurityProfile securityProfile;
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, QualifiedRight.SECURITY_PROFILE_UPDATE, "DPI", context);
        securityProfile = securityProfileStatus.getSecurityProfile();

        if (null != requestRuleID) {
            Set<Integer> ruleIDs = convertRules(policyID, null, context);
            if (ruleIDs.contains(requestRuleID)) {
                ruleIDs.remove(requestRuleID);
                try (TNTransaction transaction = context.beginTransaction()) {
                    // The removed ID is passed as removeRuleID. saveRules may then also drop rules
                    // that depend on it. If the remaining set still needs the removed rule,
                    // saveRules throws a dependency error naming that rule.
                    if (saveRules(policyID, ruleIDs, requestRuleID, transaction)) {
                        securityProfile.auditUpdated(transaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                        transaction.commit();
                        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                    }
                }
            }
        }
        return listIntrusionPreventionRuleIDsOnPolicy(request, policyID, overrides);
    }

    /**
     * Writes the intrusion prevention section of a full policy through the caller's transaction
     * and does not commit it. A missing extension, a missing DPI provider or a module hidden for
     * this context makes the call return without writing anything.
     */
    @Override
    public void save(SecurityProfileStatus securityProfileStatus, Policy policy, TNTransaction transaction) throws ValidationException, SQLException {
        IntrusionPreventionPolicyExtension policyExtension = policy.getIntrusionPreventionPolicyExtension();
        if (null == policyExtension) {
            return;
        }
        ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("DPI");
        if (null == provider) {
            return;
        }
        if (!provider.isVisible(securityProfileStatus.hideUnlicensedModules(), transaction.getContext())) {
            return;
        }
        Integer securityProfileID = securityProfileStatus.getSecurityProfile().getSecurityProfileID();

        // The state is optional. When it is present it goes onto the network profile extension,
        // which is validated before it is saved. A validation failure therefore throws before any
        // rule or application type row is touched.
        if (null != policyExtension.getState()) {
            NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfileStatus.getSecurityProfile().getExtension(NAMESPACE);
            networkSecurityProfile.setVulnerabilityShieldState(policyExtension.getState().getValue());
            networkSecurityProfile.validate(transaction);
            networkSecurityProfile.save(transaction);
        }

        Set<Integer> ruleIDs = null;
        // A null rule list stays null, which leaves the rules assigned directly to the policy
        // unchanged. Application types below follow the same rule.
        if (null != policyExtension.getIntrusionPreventionRuleIDs()) {
            ruleIDs = new HashSet<>(policyExtension.getIntrusionPreventionRuleIDs());
        }
        // The changed flag is ignored here. Because removeRuleID is null, any dependency orphans
        // make this throw a ValidationException rather than being cleaned up.
        saveRules(securityProfileID, ruleIDs, null, transaction);

        Set<Integer> applicationTypeIDs = null;
        if (null != policyExtension.getApplicationTypeIDs()) {
            applicationTypeIDs = new HashSet<>(policyExtension.getApplicationTypeIDs());
        }
        saveApplicationTypes(securityProfileID, applicationTypeIDs, transaction);

        // Hosts are flagged for update whenever the early returns are passed, even if no rows
        // changed.
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfileID, transaction);
    }

    /**
     * Builds the intrusion prevention section for reading a policy. The result is null when the
     * DPI provider is absent or not visible, and empty collections are left unset rather than
     * written as empty lists.
     */
    @Override
    public IntrusionPreventionPolicyExtension convert(SecurityProfileStatus securityProfileStatus,
            List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext context) throws SQLException {
        ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("DPI");
        if (null == provider) {
            return null;
        }
        // The provider registered for "DPI" is assumed to be a DPISecurityProfileStatusProvider.
        // Any other type would throw ClassCastException here.
        DPISecurityProfileStatusProvider statusProvider = (DPISecurityProfileStatusProvider) provider;
        if (!statusProvider.isVisible(securityProfileStatus.hideUnlicensedModules(), context)) {
            return null;
        }

        SecurityProfile policy = securityProfileStatus.getSecurityProfile();

        IntrusionPreventionPolicyExtension policyExtension = new IntrusionPreventionPolicyExtension();

        // The policy's own state is used first. An empty value falls back to the value inherited
        // through the chain unless only overrides are wanted. A value that is still empty leaves
        // the state unset, and otherwise it is parsed as an integer for State.forValue.
        String state = statusProvider.getValue(policy, context);
        if (state.isEmpty() && !overridesOnly) {
            state = statusProvider.getInheritedValue(new ArrayList<>(securityProfileChain), context);
        }
        if (!state.isEmpty()) {
            policyExtension.setState(IntrusionPreventionPolicyExtension.State.forValue(Integer.parseInt(state)));
        }

        policyExtension.setModuleStatus(getModuleStatus((ModuleStatusProvider<SecurityProfile>) statusProvider,
                policy, context));

        // The rule IDs are the union of the policy's rows and the rows of every profile in the
        // given chain. Whether inherited rules appear therefore depends on the chain the caller
        // passes, not on overridesOnly.
        Set<Integer> ruleIDs = convertRules(policy.getSecurityProfileID(), securityProfileChain, context);
        if (!ruleIDs.isEmpty()) {
            ModuleRuleIDs ruleIDList = new ModuleRuleIDs();
            ruleIDList.addAll(ruleIDs);
            Collections.sort(ruleIDList);
            policyExtension.setIntrusionPreventionRuleIDs(ruleIDList);
        }

        // The chain for application types starts with the policy itself, so its own types are
        // always included. The chain's profiles follow, and a null computer ID is passed through.
        List<SecurityProfile> applicationTypeChain = new ArrayList<>();
        applicationTypeChain.add(policy);
        if (null != securityProfileChain) {
            applicationTypeChain.addAll(securityProfileChain);
        }
        Set<Integer> applicationTypeIDs = convertApplicationTypes(null, applicationTypeChain,
                context);
        if (!applicationTypeIDs.isEmpty()) {
            List<Integer> applicationTypeIDList = new ArrayList<>();
            applicationTypeIDList.addAll(applicationTypeIDs);
            Collections.sort(applicationTypeIDList);
            policyExtension.setApplicationTypeIDs(applicationTypeIDList);
        }

        return policyExtension;
    }


    /**
     * Counts non-hidden hosts whose profile is one of the IDs getDescendants returns for this
     * policy. A count of zero gives NONE, any other count gives VALID, and any exception is logged
     * at debug level and reported as UNKNOWN, so the listing still succeeds.
     */
    private IntrusionPreventionAssignments.RecommendationScanStatus getRecommendationScanStatus(
            SecurityProfile securityProfile, TNSession session) {
        try {
            Set<Integer> profileChain =
                    SecurityProfileChainUtils.getDescendants(securityProfile.getSecurityProfileID(), true, session);

            Where whereAssignedInChain =
                    new Where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());

            if (HostPeer.doCountNoHidden(new Criteria(whereAssignedInChain), session) == 0) {
                return IntrusionPreventionAssignments.RecommendationScanStatus.NONE;
            }

            return IntrusionPreventionAssignments.RecommendationScanStatus.VALID;
        } catch (Exception ex) {
            log.debug("Could not get recommendation scan status", ex);
            return IntrusionPreventionAssignments.RecommendationScanStatus.UNKNOWN;
        }
    }

    /**
     * Makes the policy's rule bridge rows match ruleIDs and returns whether any row was deleted or
     * inserted. A null ruleIDs means leave unchanged and returns false. A non-null removeRuleID
     * switches dependency handling to single-rule-removal mode.
     */
    private boolean saveRules(Integer securityProfileID, Set<Integer> ruleIDs, Integer removeRuleID, TNTransaction transaction) throws SQLException, ValidationException {
        boolean changed = false;
        if (null != ruleIDs) {
            Criteria criteria = new Criteria().where(new Where("SecurityProfileID", securityProfileID));

            List<SecurityProfilePayloadFilter2> bridgeList = SecurityProfilePayloadFilter2Peer.doSelect(criteria, transaction);
            // desiredSet starts as the current rows and ends as the requested set. Example:
            // current {1, 2} with requested {2, 5} gives toAdd {5}, toRemove {1} and desiredSet
            // {2, 5}, which is what the dependency check examines.
            Set<Integer> desiredSet = new HashSet<>();
            Map<Integer, SecurityProfilePayloadFilter2> bridgeMap = new HashMap<>();
            for (SecurityProfilePayloadFilter2 bridge : bridgeList) {
                desiredSet.add(bridge.getPayloadFilter2ID());
                bridgeMap.put(bridge.getPayloadFilter2ID(), bridge);
            }

            Set<Integer> toAdd = new HashSet<>();
            Set<Integer> toRemove = new HashSet<>();
            for (Integer ruleID : ruleIDs) {
                // Every requested ID is checked before anything is written. Any lookup failure
                // becomes an invalid rule ID error and leaves the rows untouched.
                try {
                    PayloadFilter2Peer.retrieveByPK(ruleID, transaction);
                } catch (Exception ex) {
                    throw new ValidationException(new Resource(NAMESPACE, "error.invalidIntrusionPreventionRuleID"));
                }

                if (!bridgeMap.containsKey(ruleID)) {
                    toAdd.add(ruleID);
                    desiredSet.add(ruleID);
                }
            }

            for (Integer ruleID : bridgeMap.keySet()) {
                if (!ruleIDs.contains(ruleID)) {
                    toRemove.add(ruleID);
                    desiredSet.remove(ruleID);
                }
            }

            DependencyUtilities.DependencySet dependencySet = DependencyUtilities.getDependencySet("dpi", transaction);

            Set<Integer> toAssignIDs = new HashSet<>();
            Set<Integer> toRemoveIDs = new HashSet<>();
            // This fills toAssignIDs with rules that the desired set needs but lacks. It fills
            // toRemoveIDs with rules that the desired set implies should go.
            DependencyUtilities.getMissingDependencyIDs(dependencySet, desiredSet, toAssignIDs, toRemoveIDs);
            if (!toRemoveIDs.isEmpty()) {
                // When not removing a single rule, a needed removal is an error that lists those
                // IDs, so a set or save call never drops extra rules behind the caller's back.
                if (null == removeRuleID) {
                    throw new ValidationException(new Resource(NAMESPACE, "error.payloadFilter2NotAlone", new Object[]{toRemoveIDs}));
                }
                toRemove.addAll(toRemoveIDs);
            }
            if (!toAssignIDs.isEmpty()) {
                // Missing dependencies are added automatically unless the single rule being
                // removed is itself required. In that case the error names a dependent rule from
                // the current rows when getDependency finds one.
                if ((null == removeRuleID) || (!toAssignIDs.contains(removeRuleID))) {
                    toAdd.addAll(toAssignIDs);
                } else {
                    Integer otherRuleID = getDependency(removeRuleID, bridgeMap.keySet(), dependencySet);
                    if (null == otherRuleID) {
                        throw new ValidationException(new Resource(NAMESPACE, "error.payloadFilter2NotAlone", new Object[]{"[" + removeRuleID + "]"}));
                    } else {
                        throw new ValidationException(new Resource(NAMESPACE, "error.payloadFilter2DependsOn", new Object[]{removeRuleID, otherRuleID}));
                    }
                }
            }

            // Deletions run before insertions. A persistence-layer validation failure on a delete
            // is logged and skipped, and it does not count as a change.
            for (Integer ruleID : toRemove) {
                try {
                    bridgeMap.remove(ruleID).delete(transaction);
                    changed = true;
                } catch (com.dranotix.persistence1.exceptions.ValidationException ex) {
                    log.warn("Could not delete bridge", ex);
                }
            }
            for (Integer ruleID : toAdd) {
                SecurityProfilePayloadFilter2 bridge = new SecurityProfilePayloadFilter2();
                bridge.setSecurityProfileID(securityProfileID);
                bridge.setPayloadFilter2ID(ruleID);
                bridge.save(transaction);
                bridgeMap.put(bridge.getPayloadFilter2ID(), bridge);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Collects the rule IDs assigned directly to the given profile, plus those of each profile in
     * the chain when one is given. It uses its own short-lived connection rather than any open
     * transaction.
     */
    private Set<Integer> convertRules(Integer securityProfileID, List<SecurityProfile> securityProfileChain, UserContext context) throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            Set<Integer> ruleIDs = new HashSet<>();

            Where where1 = new Where("SecurityProfileID", securityProfileID);
            ruleIDs.addAll(SecurityProfilePayloadFilter2Peer.getPayloadFilter2Ids(where1, connection));

            if (null != securityProfileChain) {
                for (SecurityProfile securityProfile : securityProfileChain) {
                    Where where2 = new Where("SecurityProfileID", securityProfile.getSecurityProfileID());
                    ruleIDs.addAll(SecurityProfilePayloadFilter2Peer.getPayloadFilter2Ids(where2, connection));
                }
            }
            return ruleIDs;
        }
    }

    /**
     * Same diff-and-apply steps as saveRules, but for application type bridge rows and with no
     * dependency resolution. A null set leaves the rows unchanged and returns false.
     */
    private boolean saveApplicationTypes(Integer securityProfileID, Set<Integer> applicationTypeIDs, TNTransaction transaction) throws SQLException, ValidationException {
        boolean changed = false;
        if (null != applicationTypeIDs) {
            Criteria criteria = new Criteria().where(new Where("SecurityProfileID", securityProfileID));

            List<SecurityProfileConnectionType> bridgeList = SecurityProfileConnectionTypePeer.doSelect(criteria, transaction);
            Set<Integer> desiredSet = new HashSet<>();
            Map<Integer, SecurityProfileConnectionType> bridgeMap = new HashMap<>();
            for (SecurityProfileConnectionType bridge : bridgeList) {
                desiredSet.add(bridge.getConnectionTypeID());
                bridgeMap.put(bridge.getConnectionTypeID(), bridge);
            }

            Set<Integer> toAdd = new HashSet<>();
            Set<Integer> toRemove = new HashSet<>();
            for (Integer applicationTypeID : applicationTypeIDs) {
                try {
                    // Each ID must exist as a connection type. Any lookup failure aborts with a
                    // ValidationException before any row is deleted or added.
                    ConnectionTypePeer.retrieveByPK(applicationTypeID, transaction);
                } catch (Exception ex) {
                    throw new ValidationException(new Resource(NAMESPACE, "error.invalidIntrusionPreventionRuleID"));
                }

                if (!bridgeMap.containsKey(applicationTypeID)) {
                    toAdd.add(applicationTypeID);
                    desiredSet.add(applicationTypeID);
                }
            }

            for (Integer applicationTypeID : bridgeMap.keySet()) {
                if (!applicationTypeIDs.contains(applicationTypeID)) {
                    toRemove.add(applicationTypeID);
                    desiredSet.remove(applicationTypeID);
                }
            }

            for (Integer applicationTypeID : toRemove) {
                try {
                    bridgeMap.remove(applicationTypeID).delete(transaction);
                    changed = true;
                } catch (com.dranotix.persistence1.exceptions.ValidationException ex) {
                    log.warn("Could not delete bridge", ex);
                }
            }
            for (Integer applicationTypeID : toAdd) {
                SecurityProfileConnectionType bridge = new SecurityProfileConnectionType();
                bridge.setSecurityProfileID(securityProfileID);
                bridge.setConnectionTypeID(applicationTypeID);
                bridge.save(transaction);
                bridgeMap.put(bridge.getConnectionTypeID(), bridge);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Turns the profile chain into an ordered list of IDs and asks the recommendation generator
     * for the connection types assigned across them. A null chain yields an empty ID list.
     */
    private Set<Integer> convertApplicationTypes(Integer computerID, List<SecurityProfile> securityProfileChain, UserContext context) throws SQLException {
        List<Integer> policyIDList = new ArrayList<>();
        if (null != securityProfileChain) {
            for (SecurityProfile securityProfile : securityProfileChain) {
                policyIDList.add(securityProfile.getSecurityProfileID());
            }
        }

        try (TNConnection connection = context.beginConnection()) {
            return PayloadFilterRecommendationStringGenerator.getAssignedConnectionTypes(computerID,
                policyIDList, connection);
        }
    }
}
