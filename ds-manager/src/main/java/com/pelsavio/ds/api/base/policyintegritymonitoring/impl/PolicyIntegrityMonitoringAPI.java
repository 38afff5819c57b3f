/*
 * Serves API calls that list, replace, add and remove the integrity monitoring rules assigned to a
 * policy (a security profile), and converts or saves the integrity monitoring part of a whole
 * policy. Each of the set, add and remove calls validates the policy, builds the wanted set of
 * directly assigned rule IDs and passes it to saveRules inside a transaction. saveRules compares
 * that set with the stored bridge rows. Only when it reports a change does the caller audit, flag
 * hosts for update, commit and wake the host scheduler. Each of the three then returns a fresh
 * listing from listIntegrityMonitoringRuleIDsOnPolicy, which reads assignments across the
 * inheritance chain along with any recommendations.
 */
package com.pelsavio.ds.api.base.policyintegritymonitoring.impl;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringAssignments;
import com.pelsavio.ds.api.base.policy.impl.PolicyExtensionImpl;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policy.objects.IntegrityMonitoringPolicyExtension;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policyintegritymonitoring.contract.IPolicyIntegrityMonitoringAPI;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.integrity.detectionengine.IntegrityRecommendationPlugins;
import com.pelsavio.ds.integrity.models.IntegrityUIExtensions;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class PolicyIntegrityMonitoringAPI extends PolicyExtensionImpl implements IPolicyIntegrityMonitoringAPI {

    @Override
    public IntegrityMonitoringAssignments listIntegrityMonitoringRuleIDsOnPolicy(HttpServletRequest request,
        Integer policyID, Boolean overrides) throws Exception
    {
        // The user context is read from a request attribute, so the API layer must have stored it
        // there before any of these methods runs.
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null flag is treated as false, so a full listing that includes inherited rules is the
        // default.
        boolean listOverridesOnly = overrides != null && overrides;

        // Listing requires the same update right as the mutators, because they all call this
        // method to build their response.
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID,
            Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", userContext);
        SecurityProfile digitalAssetStatus = securityProfileStatus.getSecurityProfile();
        IntegrityMonitoringAssignments.RecommendationScanStatus status = IntegrityMonitoringAssignments.RecommendationScanStatus.NONE;
        Set<Integer> assignedRuleIDs = new HashSet<>();
        Set<Integer> toAssignRuleIDs = new HashSet<>();
        Set<Integer> toUnassignRuleIDs = new HashSet<>();
        // There is only one element type, so the same integrity rule type is passed both as the
        // current type and as the full array.
        final SecurityConfigurationElementAssignmentAction.ElementType[] elementTypes =
            {IntegrityPluginConstants.INTEGRITYRULE};
        try (TNConnection conn = userContext.beginConnection()) {
            //Get assigned list
            final LinkedList<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, conn);
            Set<Integer> assignedIntegrityRules = IntegrityRecommendationPlugins.IntegrityRecommendationStringGenerator.getAssigned(null, securityProfileChain, conn);

            Set<Integer> toAssignIntegrityRules = new HashSet<>();
            Set<Integer> toUnassignIntegrityRules = new HashSet<>();

            status = getRecommendationScanStatus(digitalAssetStatus, conn);
            // Recommendations are generated only for a VALID or OUT_OF_DATE scan status. With NONE
            // or UNKNOWN both recommendation sets stay empty.
            if (status == IntegrityMonitoringAssignments.RecommendationScanStatus.VALID || status == IntegrityMonitoringAssignments.RecommendationScanStatus.OUT_OF_DATE) {
                Set<Integer> alreadyAssignedInParent = new HashSet<>();

                IntegrityRecommendationPlugins.IntegrityRecommendationStringGenerator.generateRecommendationInfo(elementTypes[0],
                    elementTypes, null, policyID, assignedIntegrityRules, securityProfileChain, toAssignIntegrityRules
                    , toUnassignIntegrityRules, alreadyAssignedInParent, conn);
            }

            // In overrides mode only rules assigned directly on this policy are reported, and
            // unassign recommendations are kept only for those rules. For example, with chain
            // rules {1,2}, a direct rule {2} and unassign recommendations {1,2}, the result shows
            // assigned {2} and unassign {2}. Assign recommendations are passed through unchanged.
            if(listOverridesOnly)
            {
                LinkedList<Integer> justPolicyChain = new LinkedList<>();
                justPolicyChain.add(policyID);
                //Get overrides assigned list
                Set<Integer> assignedIntegrityRulesOverrides = IntegrityRecommendationPlugins.IntegrityRecommendationStringGenerator.getAssigned(null, justPolicyChain, conn);
                assignedRuleIDs.addAll(assignedIntegrityRulesOverrides);
                toAssignRuleIDs.addAll(toAssignIntegrityRules);
                for (Integer id : toUnassignIntegrityRules) {
                    if (assignedIntegrityRulesOverrides.contains(id)) {
                        toUnassignRuleIDs.add(id);
                    }
                }
            } else {
                assignedRuleIDs.addAll(assignedIntegrityRules);
                toAssignRuleIDs.addAll(toAssignIntegrityRules);
                toUnassignRuleIDs.addAll(toUnassignIntegrityRules);
            }
        }
        IntegrityMonitoringAssignments integrityMonitoringAssignments =
                new IntegrityMonitoringAssignments()
                    .withAssignedRuleIDs(convertToModuleRuleIDs(assignedRuleIDs, listOverridesOnly))
                    .withRecommendationScanStatus(status)
                    .withRecommendedToAssignRuleIDs(convertToModuleRuleIDs(toAssignRuleIDs, listOverridesOnly))
                    .withRecommendedToUnassignRuleIDs(convertToModuleRuleIDs(toUnassignRuleIDs, listOverridesOnly));

        // The response item count is the number of assigned rule IDs, or 0 when that list is null.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount",
                integrityMonitoringAssignments.getAssignedRuleIDs() != null ?
            Integer.valueOf(integrityMonitoringAssignments.getAssignedRuleIDs().size()) : Integer.valueOf(0));

        return integrityMonitoringAssignments;
    }

    @Override
    public IntegrityMonitoringAssignments setIntegrityMonitoringRuleIDsOnPolicy(HttpServletRequest request,
        Integer policyID, RuleIDs requestedRuleIDs, Boolean overrides) throws Exception
    {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID,
            Rights.QualifiedRight.SECURITY_PROFILE_UPDATE,
            "IM", userContext);
        SecurityProfile digitalAssetStatus = securityProfileStatus.getSecurityProfile();

        // A null request yields an empty set, which makes saveRules delete every rule assigned
        // directly on the policy.
        final Set<Integer> ruleIDs = new HashSet<>();
        if (requestedRuleIDs != null) {
            ruleIDs.addAll(requestedRuleIDs.list());
        }

        // The commit happens only when saveRules reports a change, so a request that matches what
        // is stored writes no audit and flags no hosts.
        try (TNTransaction tnTransaction = userContext.beginTransaction()) {
            if (saveRules(policyID, ruleIDs, tnTransaction)) {
                digitalAssetStatus.auditUpdated(tnTransaction);
                HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, tnTransaction);
                tnTransaction.commit();
                // The scheduler is woken only after the commit, so host update jobs see the new
                // assignments.
                Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
            }
        }
        // The response is built by a new listing on its own connection, reflecting the committed
        // state.
        return this.listIntegrityMonitoringRuleIDsOnPolicy(request, policyID, overrides);
    }

    @Override
    public IntegrityMonitoringAssignments addIntegrityMonitoringRuleIDsToPolicy(HttpServletRequest request,
        Integer policyID, RuleIDs requestedRuleIDs, Boolean overrides) throws Exception
    {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID,
            Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", userContext);
        SecurityProfile digitalAssetStatus = securityProfileStatus.getSecurityProfile();

        if (requestedRuleIDs != null) {
            // A null chain makes convertRules return only the rules assigned directly on this
            // policy, not inherited ones.
            final Set<Integer> ruleIDs = convertRules(policyID, null, userContext);

            boolean added = false;

            // Only IDs not already assigned are added. For example, direct {5,7} and a request of
            // [7,9] give {5,7,9} with added set to true. Whether 9 is a real rule is checked
            // later, in saveRules.
            for (Integer ruleID : requestedRuleIDs.list()) {
                if (!ruleIDs.contains(ruleID)) {
                    ruleIDs.add(ruleID);
                    added = true;
                }
            }

            // When every requested ID is already assigned, no transaction is opened.
            if (added) {
                try (TNTransaction tnTransaction = userContext.beginTransaction()) {
                    if (saveRules(policyID, ruleIDs, tnTransaction)) {
                        digitalAssetStatus.auditUpdated(tnTransaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, tnTransaction);
                        tnTransaction.commit();
                        Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
                    }
                }
            }
        }

        return this.listIntegrityMonitoringRuleIDsOnPolicy(request, policyID, overrides);
    }

    @Override
    public IntegrityMonitoringAssignments removeIntegrityMonitoringRuleIDFromPolicy(HttpServletRequest request,
        Integer policyID, Integer requestedRuleID, Boolean overrides) throws Exception
    {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID,
            Rights.QualifiedRight.SECURITY_PROFILE_UPDATE,
            "IM", userContext);
        SecurityProfile digitalAssetStatus = securityProfileStatus.getSecurityProfile();

        if (requestedRuleID != null) {
            final Set<Integer> ruleIDs = convertRules(policyID, null, userContext);
            // Only a directly assigned rule can be removed. A rule that is inherited or not
            // assigned leaves the policy unchanged, and the current listing is still returned.
            if (ruleIDs.contains(requestedRuleID)) {
                ruleIDs.remove(requestedRuleID);

                try (TNTransaction tnTransaction = userContext.beginTransaction()) {
                    if (saveRules(policyID, ruleIDs, tnTransaction)) {
                        digitalAssetStatus.auditUpdated(tnTransaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, tnTransaction);
                        tnTransaction.commit();
                        Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
                    }
                }
            }
        }

        return this.listIntegrityMonitoringRuleIDsOnPolicy(request, policyID, overrides);
    }

    /**
     * Saves the integrity monitoring part of a whole policy inside the caller's transaction and
     * does not commit. It returns early, writing nothing, when the policy has no such section, no
     * status provider is registered, or the module is not visible.
     */
    @Override
    public void save(SecurityProfileStatus securityProfileStatus, Policy policy, TNTransaction transaction) throws ValidationException, SQLException
    {
        IntegrityMonitoringPolicyExtension imPolicyExtension = policy.getIntegrityMonitoringPolicyExtension();
        if (imPolicyExtension == null) {
            return;
        }

        final ModuleStatusProvider<SecurityProfile> statusProvider = SecurityProfileStatus.getProvider("IM");
        if (statusProvider == null) {
            return;
        }

        if (!statusProvider.isVisible(securityProfileStatus.hideUnlicensedModules(), transaction.getContext())) {
            return;
        }
        Integer securityProfileID = securityProfileStatus.getSecurityProfile().getSecurityProfileID();

        // The system integrity state is written only when the request carries one. The profile's
        // extension is assumed to be an IntegritySecurityProfile.
        if (imPolicyExtension.getState() != null) {
            IntegritySecurityProfile integrityPolicy =
                (IntegritySecurityProfile) securityProfileStatus.getSecurityProfile().getExtension(
                    IntegrityPluginConstants.NAMESPACE);
            integrityPolicy.setSystemIntegrityState(imPolicyExtension.getState().getValue());
            integrityPolicy.validate(transaction);
            integrityPolicy.save(transaction);
        }

        Set<Integer> ruleIDs = null;
        // A null rule list is saved as null, which leaves the direct rule assignments on the
        // policy unchanged.
        if (imPolicyExtension.getIntegrityMonitoringRuleIDs() != null) {
            ruleIDs = new HashSet<>(imPolicyExtension.getIntegrityMonitoringRuleIDs());
        }
        saveRules(securityProfileID, ruleIDs, transaction);

        // Hosts using the policy are flagged for update even when saveRules changed nothing.
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfileID, transaction);
    }

    /**
     * Builds the integrity monitoring section of a policy for output, or returns null when no
     * provider is registered or the module is hidden for this user.
     */
    @Override
    public IntegrityMonitoringPolicyExtension convert(SecurityProfileStatus securityProfileStatus,
        List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext userContext) throws SQLException
    {
        final ModuleStatusProvider<SecurityProfile> statusProvider = SecurityProfileStatus.getProvider("IM");
        if (statusProvider == null) {
            return null;
        }

        IntegrityUIExtensions.IntegritySecurityProfileStatusProvider integrityStatusProvider =
            (IntegrityUIExtensions.IntegritySecurityProfileStatusProvider) statusProvider;
        if (!integrityStatusProvider.isVisible(securityProfileStatus.hideUnlicensedModules(), userContext)) {
            return null;
        }

        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        IntegrityMonitoringPolicyExtension imPolicyExtension = new IntegrityMonitoringPolicyExtension();

        String state = integrityStatusProvider.getValue(securityProfile, userContext);
        // An empty string means the state is not set on this profile. It is resolved from the
        // chain only for a full view, so an overrides-only view shows just the policy's own state.
        if (state.isEmpty() && ! overridesOnly) {
            state = integrityStatusProvider.getInheritedValue(new ArrayList<>(securityProfileChain), userContext);
        }
        if (!state.isEmpty()) {
            // The state string must hold an integer. A non-numeric value makes Integer.parseInt
            // throw NumberFormatException.
            imPolicyExtension.setState(IntegrityMonitoringPolicyExtension.State.forValue(Integer.parseInt(state)));
        }
        imPolicyExtension.setModuleStatus(getModuleStatus(integrityStatusProvider, securityProfile, userContext));

        try (TNConnection conn = userContext.beginConnection()) {
            Set<Integer> ruleIDs = new HashSet<>();
            // Rule IDs are merged over every profile in the given chain, so the caller decides
            // through the chain whether inherited rules appear.
            for (SecurityProfile profile : securityProfileChain) {
                Where where = new Where("SecurityProfileID", profile.getSecurityProfileID());
                ruleIDs.addAll(SecurityProfileIntegrityRulePeer.getIntegrityRuleIds(where, conn));
            }
            ModuleRuleIDs ruleIDS = null;
            // The sorted list is set only when at least one rule exists, so a policy with no rules
            // leaves the field unset instead of empty.
            if (!ruleIDs.isEmpty()) {
                ruleIDS = new ModuleRuleIDs();
                ruleIDS.addAll(ruleIDs);
                Collections.sort(ruleIDS);
            }
            if (ruleIDS != null && !ruleIDS.isEmpty()) {
                imPolicyExtension.setIntegrityMonitoringRuleIDs(ruleIDS);
            }
        }
        return imPolicyExtension;
    }

    /**
     * Returns NONE when no non-hidden host uses this profile or a profile returned by
     * getDescendants, and VALID otherwise. Any failure, including one from the database, is logged
     * at debug level and reported as UNKNOWN instead of being thrown.
     */
    private IntegrityMonitoringAssignments.RecommendationScanStatus getRecommendationScanStatus(SecurityProfile securityProfile, TNSession tnSession) {
        try {
            final Set<Integer> secuirtyProfileIds = SecurityProfileChainUtils.getDescendants(securityProfile.getSecurityProfileID(), true, tnSession);
            // The host count is limited by an IN clause over the profile IDs from getDescendants.
            Where whereSPID = new Where("SecurityProfileID", Where.IN, Types.INTEGER, secuirtyProfileIds.toArray());
            if (HostPeer.doCountNoHidden(new Criteria(whereSPID), tnSession) == 0) {
                return IntegrityMonitoringAssignments.RecommendationScanStatus.NONE;
            }
            return IntegrityMonitoringAssignments.RecommendationScanStatus.VALID;
        } catch (Exception e) {
            log.debug("Could not get recommendation scan status", e);
            return IntegrityMonitoringAssignments.RecommendationScanStatus.UNKNOWN;
        }
    }

    /**
     * Makes the stored direct assignments of the policy equal to ruleIDs and returns whether any
     * row was inserted or deleted. A null set changes nothing and returns false. For example,
     * stored {1,2} with a request of {2,3} inserts 3, deletes 1 and returns true.
     */
    private boolean saveRules(Integer policyID, Set<Integer> ruleIDs, TNTransaction tnTransaction) throws SQLException, ValidationException {
        boolean wasChanged = false;
        if (ruleIDs != null) {
            Criteria criteria = new Criteria().where(new Where("SecurityProfileID", policyID));
            // The existing bridge rows are loaded once, before any insert, so the later delete
            // pass compares only rows that existed before this call.
            List<SecurityProfileIntegrityRule> rules = SecurityProfileIntegrityRulePeer.doSelect(criteria, tnTransaction);
            for (Integer ruleID : ruleIDs) {
                try {
                    // Any failure to load the rule is reported as an invalid rule ID. Because this
                    // check runs inside the loop, rows for earlier IDs may already be inserted in
                    // the transaction; the exception keeps the callers shown here from committing
                    // them.
                    IntegrityRulePeer.retrieveByPK(ruleID, tnTransaction);
                } catch (Exception ex ){
                    throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE,
                        "error.invalidIntegrityMonitoringRuleID"));
                }

                // A linear scan of the loaded rows decides whether this rule is already assigned,
                // so the cost grows with requested IDs times stored rows.
                boolean found = false;
                for (SecurityProfileIntegrityRule rule : rules) {
                    if (rule.getIntegrityRuleID().equals(ruleID)) {
                        found = true;
                    }
                }

                if (!found) {
                    SecurityProfileIntegrityRule rule = new SecurityProfileIntegrityRule();
                    rule.setSecurityProfileID(policyID);
                    rule.setIntegrityRuleID(ruleID);
                    rule.save(tnTransaction);

                    wasChanged = true;
                }
            }

            // Second pass: every stored row whose rule is not in the requested set is deleted.
            for (SecurityProfileIntegrityRule securityProfileIntegrityRule : rules) {
                boolean found = false;
                for (Integer ruleID : ruleIDs) {
                    if (ruleID.equals(securityProfileIntegrityRule.getIntegrityRuleID())) {
                        found = true;
                    }
                }

                if (!found) {
                    try {
                        securityProfileIntegrityRule.delete(tnTransaction);
                        wasChanged = true;
                    } catch (com.dranotix.persistence1.exceptions.ValidationException ev) {
                        log.warn("Could not delete bridge", ev);
                    }
                }
            }
        }
        return wasChanged;
    }

    /**
     * Returns the rule IDs assigned directly to the policy, plus those of each profile in the
     * chain when one is given. Both callers here pass null, and it uses its own connection,
     * separate from the transaction that later saves the result.
     */
    private Set<Integer> convertRules(Integer policyID, List<SecurityProfile> securityProfileChain,
        UserContext userContext) throws SQLException
    {
        try (TNConnection conn = userContext.beginConnection()) {
            Set<Integer> ruleIDs = new HashSet<>();
            Where where = new Where("SecurityProfileID", policyID);
            ruleIDs.addAll(SecurityProfileIntegrityRulePeer.getIntegrityRuleIds(where, conn));

            if (securityProfileChain != null) {
                for (SecurityProfile profile : securityProfileChain) {
                    where = new Where("SecurityProfileID", profile.getSecurityProfileID());
                    ruleIDs.addAll(SecurityProfileIntegrityRulePeer.getIntegrityRuleIds(where, conn));
                }
            }
            return ruleIDs;
        }
    }
}
