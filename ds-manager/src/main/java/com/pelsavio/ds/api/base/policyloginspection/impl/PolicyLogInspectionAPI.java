/*
 * Serves the log inspection part of a security policy: listing, replacing, adding and removing the
 * rules directly assigned to a policy, plus the policy extension's save and convert hooks. Each
 * write request validates the policy and update right, changes the policy's bridge rows through
 * saveRules inside one transaction, audits, flags every host using the policy for update, commits,
 * pokes the host scheduler, and then answers by running the list method. saveRules turns a wanted
 * rule set into bridge inserts and deletes, checking that each rule exists and applying rule
 * dependencies first. convertRules reads assigned rule IDs for the policy alone or together with a
 * given profile chain.
 */
package com.pelsavio.ds.api.base.policyloginspection.impl;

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
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionAssignments;
import com.pelsavio.ds.api.base.policy.impl.PolicyExtensionImpl;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policy.objects.LogInspectionPolicyExtension;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policyloginspection.contract.IPolicyLogInspectionAPI;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * This API provides RESTful methods to get, add, remove, and modify one or many security log inspection rule assignments  on a security policy.
 */
public class PolicyLogInspectionAPI extends PolicyExtensionImpl implements IPolicyLogInspectionAPI {
	/**
	 * @param request the incoming HttpServletRequest, must not be null
	 */
	@Override
	public LogInspectionAssignments listLogInspectionRuleIDsOnPolicy(HttpServletRequest request, Integer policyID, Boolean overrides) throws Exception
	{
		// The caller must have stored the UserContext under this attribute before the call; every
		// method in the class reads it the same way.
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
		boolean overridesOnly = (overrides == null ? false : overrides.booleanValue());
		// This read-only listing still checks the security profile update right for the "LI"
		// module.
		SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID,
				Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "LI", context);

		SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();
		LogInspectionAssignments.RecommendationScanStatus recommendationScanStatus = LogInspectionAssignments.RecommendationScanStatus.NONE;
	    Set<Integer> assigned = new HashSet<Integer>();
	    Set<Integer> toAssign = new HashSet<Integer>();
	    Set<Integer> toUnassign = new HashSet<Integer>();
		
	    // A one-element array: the rule type is passed both as the element type and as the list of
	    // types to the recommendation generator.
	    SecurityConfigurationElementAssignmentAction.ElementType[] types = new SecurityConfigurationElementAssignmentAction.ElementType[1];
        types[0] = LogInspectionPluginConstants.LOGINSPECTIONRULE;
	    
		try (TNConnection connection = context.beginConnection()) {
			// Create Recommend Assignment List
			LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);

			// Assigned IDs across the whole inheritance chain, so rules the policy inherits count
			// as assigned here.
			Set<Integer> assignedSet = LogInspectionRecommendationPlugins.LogInspectionRecommendationStringGenerator.getAssigned(null, profileChain, connection);
			Set<Integer> toAssignSet = new HashSet<Integer>();
			Set<Integer> toUnassignSet = new HashSet<Integer>();

			// The status decides whether recommendations are generated at all; with NONE or
			// UNKNOWN both recommendation sets stay empty.
			recommendationScanStatus = getRecommendationScanStatus(securityProfile, connection);
			
			if (recommendationScanStatus == LogInspectionAssignments.RecommendationScanStatus.VALID || recommendationScanStatus == LogInspectionAssignments.RecommendationScanStatus.OUT_OF_DATE) {
				Set<Integer> toUnassignAtParentLevelSet = new HashSet<Integer>();
				LogInspectionRecommendationPlugins.LogInspectionRecommendationStringGenerator.generateRecommendationInfo(types[0], types, //
						null, policyID, assignedSet, profileChain, toAssignSet, toUnassignSet, toUnassignAtParentLevelSet, connection);
			}

			// Overrides mode recomputes the assigned set from a chain holding only this policy, so
			// only its direct assignments are reported. Recommended-to-assign is kept whole, while
			// recommended-to-unassign keeps only IDs directly assigned here. Example:
			// chain-assigned {1,2}, direct {2}, recommended unassign {1,2} gives assigned {2} and
			// unassign {2}.
			if (overridesOnly) {
				LinkedList<Integer> localChain = new LinkedList<Integer>();
				localChain.add(policyID);
				Set<Integer> assignedLocal = LogInspectionRecommendationPlugins.LogInspectionRecommendationStringGenerator.getAssigned(null, localChain, connection);

				assigned.addAll(assignedLocal);
				toAssign.addAll(toAssignSet);
				for (Integer id : toUnassignSet) {
					if (assignedLocal.contains(id)) {
						toUnassign.add(id);
					}
				}
			} else {
				assigned.addAll(assignedSet);
				toAssign.addAll(toAssignSet);
				toUnassign.addAll(toUnassignSet);
			}
		}

		LogInspectionAssignments response = new LogInspectionAssignments() //
				.withAssignedRuleIDs(convertToModuleRuleIDs(assigned, overridesOnly)) //
				.withRecommendationScanStatus(recommendationScanStatus) //
				.withRecommendedToAssignRuleIDs(convertToModuleRuleIDs(toAssign, overridesOnly)) //
				.withRecommendedToUnassignRuleIDs(convertToModuleRuleIDs(toUnassign, overridesOnly)) //
		;
		// The item count reported for the response is the number of assigned rule IDs, or 0 when
		// that list is null.
		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", response.getAssignedRuleIDs() != null ? response.getAssignedRuleIDs().size() : 0);
		return response;
	}
	
	/**
	 * @param request the incoming HttpServletRequest, must not be null
	 */
	@Override
	public LogInspectionAssignments setLogInspectionRuleIDsOnPolicy(HttpServletRequest request, Integer policyID, RuleIDs requestRuleIDs, Boolean overrides) throws Exception
	{
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

		// Validation
		SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID,
				Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "LI", context);
		SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();
		
		// A null request body becomes an empty set, not null, so saveRules deletes every direct
		// assignment on the policy. Duplicate IDs in the request collapse in the set.
		Set<Integer> ruleIDs = new HashSet<Integer>();
		if (requestRuleIDs != null) {
			ruleIDs.addAll(requestRuleIDs.list());
		}

		// Save
		try (TNTransaction transaction = context.beginTransaction()) {
			// Nothing is committed when saveRules reports no change; closing the transaction then
			// ends it without a commit.
			if (this.saveRules(policyID, ruleIDs, null, transaction)) {
				securityProfile.auditUpdated(transaction);
				HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
				transaction.commit();
				
				// Runs only after the commit, so the host scheduler is woken only once the flagged
				// hosts can see the new assignments.
				Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
			}
		}
		
		// The answer is a fresh listing read on its own connection after the write, not the set
		// that was saved.
		return this.listLogInspectionRuleIDsOnPolicy(request, policyID, overrides);
	}
	
	/**
	 * @param request the incoming HttpServletRequest, must not be null
	 */
	@Override
	public LogInspectionAssignments addLogInspectionRuleIDsToPolicy(HttpServletRequest request, Integer policyID, RuleIDs requestRuleIDs, Boolean overrides) throws Exception
	{
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

		// Validation
		SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID,
				Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "LI", context);
		SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();
		
		if (requestRuleIDs != null) {
			// Passing a null chain reads only the policy's direct assignments, so inherited rules
			// are not copied down into this policy.
			Set<Integer> ruleIDs = this.convertRules(policyID, null, context);
			boolean changed = false;
			
			// Example: direct {3,5} and request [5,7] give {3,5,7} with changed true; a request of
			// [5] leaves changed false and skips the transaction.
			for (Integer ruleID : requestRuleIDs.list()) {
				if (!ruleIDs.contains(ruleID)) {
					ruleIDs.add(ruleID);
					changed = true;
				}
			}
			
			// Save
			if (changed) {
				try (TNTransaction transaction = context.beginTransaction()) {
					if (this.saveRules(policyID, ruleIDs, null, transaction)) {
						securityProfile.auditUpdated(transaction);
						HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
						transaction.commit();
						
						Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
					}
				}
			}
		}
		
		return this.listLogInspectionRuleIDsOnPolicy(request, policyID, overrides);
	}
	
	/**
	 * @param request the incoming HttpServletRequest, must not be null
	 */
	@Override
	public LogInspectionAssignments removeLogInspectionRuleIDFromPolicy(HttpServletRequest request, Integer policyID, Integer requestRuleID, Boolean overrides) throws Exception
	{
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

		// Validation
		SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID,
				Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "LI", context);
		SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

		// A null ID, or one not directly assigned to this policy (inherited rules included),
		// changes nothing and just returns the listing.
		if (requestRuleID != null) {
			Set<Integer> ruleIDs = this.convertRules(policyID, null, context);
			if (ruleIDs.contains(requestRuleID)) {
				ruleIDs.remove(requestRuleID);
				// Save
				try (TNTransaction transaction = context.beginTransaction()) {
					// Passing the removed ID lets saveRules also drop rules that depend on it, and
					// lets it reject the removal when another rule still needs it.
					if (this.saveRules(policyID, ruleIDs, requestRuleID, transaction)) {
						securityProfile.auditUpdated(transaction);
						HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
						transaction.commit();
						
						Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
					}
				}
			}
		}
		
		return this.listLogInspectionRuleIDsOnPolicy(request, policyID, overrides);
	}

	/**
	 * Extension hook for saving a whole policy: the caller owns the transaction, so this method
	 * neither commits nor pokes the scheduler.
	 */
	@Override
	public void save(SecurityProfileStatus securityProfileStatus, Policy policy,
			TNTransaction transaction) throws com.dranotix.commoncore.exceptions.ValidationException, SQLException
	{
		LogInspectionPolicyExtension policyExtension = policy.getLogInspectionPolicyExtension();
		if (policyExtension == null)
			return;

		// Returns quietly, leaving state and rules untouched, when the "LI" provider is missing or
		// the module is not visible for this profile's licensing setting.
		ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("LI");
		if (provider == null)
			return;
		
		if (!provider.isVisible(securityProfileStatus.hideUnlicensedModules(), transaction.getContext())) {
			return;
		}

		Integer securityProfileID = securityProfileStatus.getSecurityProfile().getSecurityProfileID();

		// state
		if (policyExtension.getState() != null) {
			// The cast assumes the profile's extension under this namespace is a
			// LogInspectionSecurityProfile. It is validated before saving, so an invalid state
			// value throws before any write.
			LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile)securityProfileStatus.getSecurityProfile().getExtension(LogInspectionPluginConstants.NAMESPACE);
			logInspectionSecurityProfile.setLogInspectionState(policyExtension.getState().getValue());
			logInspectionSecurityProfile.validate(transaction);
			logInspectionSecurityProfile.save(transaction);
		}

		// A null rule list reaches saveRules as null, which leaves this policy's direct rule
		// assignments unchanged.
		Set<Integer> ruleIDs = null;
		if (policyExtension.getLogInspectionRuleIDs() != null) {
			ruleIDs = new HashSet<Integer>(policyExtension.getLogInspectionRuleIDs());
		}
		// The changed flag is ignored here: hosts are flagged for update even when no bridge row
		// moved.
		this.saveRules(securityProfileID, ruleIDs, null, transaction);
		
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfileID, transaction);
	}

	/**
	 * Builds the policy's log inspection view from its own state and rules, or with inherited
	 * values when overridesOnly is false. In overrides mode, a policy with no own state and no own
	 * rules yields null instead of an empty extension.
	 */
	@Override
	public LogInspectionPolicyExtension convert(SecurityProfileStatus securityProfileStatus, List<SecurityProfile> securityProfileChain, boolean overridesOnly, UserContext context) throws SQLException {
		ModuleStatusProvider<SecurityProfile> provider = SecurityProfileStatus.getProvider("LI");
		if (provider == null)
			return null;
		
		LogInspectionUIExtensions.LogInspectionSecurityProfileStatusProvider statusProvider = (LogInspectionUIExtensions.LogInspectionSecurityProfileStatusProvider)provider;
		if (!statusProvider.isVisible(securityProfileStatus.hideUnlicensedModules(), context)) {
			return null;
		}

		SecurityProfile policy = securityProfileStatus.getSecurityProfile();
		Integer policyID = policy.getSecurityProfileID();
		LogInspectionPolicyExtension policyExtension = new LogInspectionPolicyExtension();
		boolean policyExtensionUpdated = false;

		// state
		String state = statusProvider.getValue(policy, context);
		// The inherited state is read from a copy of the chain, so the caller's list is not handed
		// to the provider.
		if (state.isEmpty() && !overridesOnly) {
			state = statusProvider.getInheritedValue(new ArrayList<SecurityProfile>(securityProfileChain), context);
		}
		
		if (!state.isEmpty()) {
			// A non-empty state must parse as an integer, or parseInt throws
			// NumberFormatException.
			policyExtension.setState(LogInspectionPolicyExtension.State.forValue(Integer.parseInt(state)));
			policyExtensionUpdated = true;
		}
		// The module status is set in every case, but it does not count as an update for the null
		// return below.
		policyExtension.setModuleStatus(getModuleStatus(statusProvider, policy, context));

		// Raw rules
		Set<Integer> ruleIDs = convertRules(policyID, overridesOnly ? null : securityProfileChain, context);
		if (!ruleIDs.isEmpty()) {
			ModuleRuleIDs ruleList = null;
			ruleList = new ModuleRuleIDs();
			ruleList.addAll(ruleIDs);
			// Sorted so the IDs come out in ascending order, since the set they were read into has
			// no order.
			Collections.sort(ruleList);
			policyExtension.setLogInspectionRuleIDs(ruleList);
			policyExtensionUpdated = true;
		}

		// Example: overridesOnly true, empty own state and no direct rules gives null;
		// overridesOnly false always returns the extension, even an empty one.
		return !policyExtensionUpdated && overridesOnly ? null : policyExtension;
	}

	/**
	 * Returns NONE, VALID or UNKNOWN; it only checks whether any non-hidden host uses this profile
	 * or one of the IDs returned as its descendants.
	 */
	private LogInspectionAssignments.RecommendationScanStatus getRecommendationScanStatus(SecurityProfile securityProfile, TNSession session) {
		try {
			Set<Integer> profileChain = SecurityProfileChainUtils.getDescendants(securityProfile.getSecurityProfileID(), true, session);
			Where whereAssignedInChain = new Where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
			if (HostPeer.doCountNoHidden(new Criteria(whereAssignedInChain), session) == 0) {
				return LogInspectionAssignments.RecommendationScanStatus.NONE;
			}
			return LogInspectionAssignments.RecommendationScanStatus.VALID;
		}
		catch (Exception ex) {
			// Any failure, including a database error, is logged at debug level and reported as
			// UNKNOWN rather than thrown.
			log.debug("Could not get recommendation scan status", ex);
		}
		return LogInspectionAssignments.RecommendationScanStatus.UNKNOWN;
	}

	/**
	 * Returns true only when at least one bridge row was deleted or created. A null ruleIDs leaves
	 * the policy untouched and returns false, while an empty set deletes all its rows.
	 * removeRuleID is non-null only for a single-rule removal and changes how dependency results
	 * are handled.
	 */
	private boolean saveRules(Integer policyID, Set<Integer> ruleIDs, Integer removeRuleID, TNTransaction transaction) throws SQLException, com.dranotix.commoncore.exceptions.ValidationException {
		boolean changed = false;

		if (ruleIDs != null) {
			Criteria criteria = new Criteria().where(new Where("SecurityProfileID", policyID));
			// Bridge rows are read inside the caller's transaction so the diff below matches what
			// will be written.
			List<SecurityProfileLogInspectionRule> bridgeList = SecurityProfileLogInspectionRulePeer.doSelect(criteria, transaction);

			Set<Integer> desiredSet = new HashSet<Integer>();
			Map<Integer, SecurityProfileLogInspectionRule> bridgeMap = new HashMap<Integer, SecurityProfileLogInspectionRule>();
			
			for (SecurityProfileLogInspectionRule bridge : bridgeList) {
				// desiredSet starts as the current assignments and is then edited into the wanted
				// final set, which the dependency check works from.
				desiredSet.add(bridge.getLogInspectionRuleID());
				bridgeMap.put(bridge.getLogInspectionRuleID(), bridge);
			}

			Set<Integer> toAdd = new HashSet<Integer>();
			Set<Integer> toRemove = new HashSet<Integer>();
			
			for (Integer ruleID : ruleIDs) {
				// Only checks that the rule exists
				try {
					LogInspectionRulePeer.retrieveByPK(ruleID, transaction);	
				}
				catch (Exception ex) {
					// Any lookup failure, not only a missing row, is reported as an invalid rule
					// ID, and nothing has been written yet.
					throw new com.dranotix.commoncore.exceptions.ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleID"));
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

			DependencyUtilities.DependencySet dependencySet = DependencyUtilities.getDependencySet("logInspection", transaction);
			Set<Integer> toAssignIDs = new HashSet<Integer>();
			Set<Integer> toRemoveIDs = new HashSet<Integer>();
			DependencyUtilities.getMissingDependencyIDs(dependencySet, desiredSet, toAssignIDs, toRemoveIDs);
			// Outside a single-rule removal, rules that must go for dependency reasons reject the
			// whole request; during a removal they are removed along with the chosen rule.
			if (!toRemoveIDs.isEmpty()) {
				if (removeRuleID == null) {
					throw new com.dranotix.commoncore.exceptions.ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionRuleNotAlone", new Object[] {toRemoveIDs}));
				} else {
					toRemove.addAll(toRemoveIDs);
				}
			}
			if (!toAssignIDs.isEmpty()) {
				// Removing a rule that the dependency check says must stay assigned is rejected.
				// The message names another assigned rule returned by getDependency when one
				// exists, or just the removed rule's ID otherwise.
				if (removeRuleID != null && toAssignIDs.contains(removeRuleID)) {
					Integer otherRuleID = getDependency(removeRuleID, bridgeMap.keySet(), dependencySet);
					if (otherRuleID == null) {
						throw new com.dranotix.commoncore.exceptions.ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionRuleNotAlone", new Object[] {"[" + removeRuleID + "]"}));
					} else {
						throw new com.dranotix.commoncore.exceptions.ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionRuleDependsOn", new Object[] {removeRuleID, otherRuleID}));
					}
				} else {
					// Dependencies reported as missing are assigned automatically alongside the
					// requested rules.
					toAdd.addAll(toAssignIDs);
				}
			}
			
			// Save
			for (Integer ruleID : toRemove) {
				// Deletes run before inserts; a persistence validation failure on one delete is
				// logged and skipped and does not set changed for that rule.
				try {
					bridgeMap.remove(ruleID).delete(transaction);
					changed = true;
				}
				catch (com.dranotix.persistence1.exceptions.ValidationException ex) {
					log.warn("Could not delete bridge", ex);
				}
			}
			
			for (Integer ruleID : toAdd) {
				// Each new bridge links this policy to one rule and is saved in the caller's
				// transaction.
				SecurityProfileLogInspectionRule bridge = new SecurityProfileLogInspectionRule();
				bridge.setSecurityProfileID(policyID);
				bridge.setLogInspectionRuleID(ruleID);
				bridge.save(transaction);
				bridgeMap.put(bridge.getLogInspectionRuleID(), bridge);
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * Opens its own connection, so in add and remove this read happens outside the later write
	 * transaction. With a chain it returns the union of the policy's rules and each chain
	 * profile's rules; the set removes duplicates.
	 */
	private Set<Integer> convertRules(Integer policyID, List<SecurityProfile> securityProfileChain, UserContext context) throws SQLException {
		try (TNConnection connection = context.beginConnection()) {
			Set<Integer> ruleIDs = new HashSet<Integer>();
			
			// Raw rules
			Where where = new Where("SecurityProfileID", policyID);
			ruleIDs.addAll(SecurityProfileLogInspectionRulePeer.getLogInspectionRuleIds(where, connection));
	
			if (securityProfileChain != null) {
				for (SecurityProfile securityProfile : securityProfileChain) {
					where = new Where("SecurityProfileID", securityProfile.getSecurityProfileID());
					ruleIDs.addAll(SecurityProfileLogInspectionRulePeer.getLogInspectionRuleIds(where, connection));
				}
			}
			return ruleIDs;
		}
	}
}
