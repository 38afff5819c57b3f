/*
 * Carries out one recommendation assign or unassign action for a single integrity rule against a
 * host. init must run first: it resolves the rule from the execution context's cached light rules,
 * by TBUID when present and otherwise by ID, and stores it in cachedIntegrityRule. The apply, undo
 * and recommendations-off methods then read that field. Applying adds a direct host assignment
 * only when the rule is not already in effect, directly or through the host's policy, and does not
 * need configuration. Undoing removes only a direct assignment. The host assignment interface
 * makes the actual bridge changes.
 */
package com.pelsavio.ds.integrity.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.detectionengine.HostAssignmentInterface;
import com.dranotix.manager.core.detectionengine.HostExecutionContext;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentActionImplementation;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentDelegate;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightRecommendationIntegrityRule;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityConfigurationElementAssignmentDelegateIntegrityRule
	implements SecurityConfigurationElementAssignmentDelegate {
    protected final static Log log = LogFactory
	    .getLog(SecurityConfigurationElementAssignmentActionImplementation.class);
    private final SecurityConfigurationElementAssignmentAction action;
    /**
     * Set only by init and stays null when the rule cannot be found, so the methods that read it
     * rely on init having returned a non-null ID.
     */
    private LightRecommendationIntegrityRule cachedIntegrityRule = null;

    public SecurityConfigurationElementAssignmentDelegateIntegrityRule(
	    SecurityConfigurationElementAssignmentAction action) {
	this.action = action;
    }

    @Override
    public boolean autoApplySecurityConfigurationElement(Host host,
	    HostExecutionContext execCtx, TNSession con) throws SQLException {
	Integer integrityRuleID = cachedIntegrityRule.getIntegrityRuleID();
	// An assignment inherited from the policy counts too, so no direct bridge is added on top of
	// it.
	if (isIntegrityRuleAssignedToHost(host,
		execCtx.getHostAssignmentInterface(), integrityRuleID, con)) {
	    if (log.isDebugEnabled())
		log.debug("Integrity rule is already assigned, not creating a new assignment for host '"
			+ host.getName()
			+ "' and IntegrityRule: "
			+ integrityRuleID);
	    return false; // no change
	} else {
	    // rules that still need configuration are not applied automatically
	    if (cachedIntegrityRule.getRequiresConfiguration()) {
		if (log.isDebugEnabled())
		    log.debug("Integrity rule requires configuration, not creating a new assignment for host '"
			    + host.getName()
			    + "' and IntegrityRule: "
			    + integrityRuleID);
		return false;
	    }
	    // new assignment, save it
	    if (log.isDebugEnabled()) {
		log.debug("HostIntegrityRule bridge does not exist and filter is assigned by default, creating a new assignment for host '"
			+ host.getName()
			+ "' and IntegrityRule: "
			+ integrityRuleID);
	    }
	    // Records a direct HostIntegrityRule bridge for this host through the context's assignment
	    // interface; returning true tells the caller that the host's assignments changed.
	    execCtx.getHostAssignmentInterface().assignRuleID(
		    HostIntegrityRule.class, integrityRuleID, con);
	    return true; // created a new recommendation, true
	}
    }

    @Override
    public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
	return action.getElementType();
    }

    @Override
    public boolean isAssign() {
	return action.isAssign();
    }

    @Override
    public Integer getObjectID() {
	return action.getId();
    }

    @Override
    public boolean isHostInRecommendedAssignmentState(Integer id, Host host,
	    HostAssignmentInterface hostAI, TNSession con) throws SQLException {
	// check if it's assigned
	return isIntegrityRuleAssignedToHost(host, hostAI, id, con);
    }

    @Override
    public boolean isSecurityConfigurationElementRecommendationsOff(
	    HostExecutionContext hostCtx) throws SQLException {
	// Asks the context whether recommendations are effectively off for this particular cached
	// rule.
	return hostCtx.isRecommendationsEffectiveOff(
		LightRecommendationIntegrityRule.class, cachedIntegrityRule);
    }

    @Override
    public Integer init(HostExecutionContext hostCtx) throws SQLException {
	// TBUID wins over ID: with both set, only the TBUID lookup runs, and a miss there is not
	// retried by ID.
	if (action.getTBUID() != null) {
	    cachedIntegrityRule = hostCtx.getCachedData(
		    LightRecommendationIntegrityRule.class).getByTBUID(
		    action.getTBUID());
	}
	// If TBUID is null, look the rule up by its ID
	else if (action.getId() != null) {
	    cachedIntegrityRule = hostCtx.getCachedData(
		    LightRecommendationIntegrityRule.class).getByID(
		    action.getId());
	}
	if (cachedIntegrityRule == null) {
	    log.debug("Could not find rule, TBUID: " + action.getTBUID()
		    + ", id: " + action.getId());

	    // Null tells the caller there is no element to act on for this action.
	    return null; // element not found
	}
	// Returns the cached rule's own ID rather than the action's ID, so a lookup by TBUID also
	// yields a numeric ID.
	return cachedIntegrityRule.getIntegrityRuleID();
    }

    @Override
    public boolean undoAutoApplySecurityConfigurationElement(Host host,
	    HostAssignmentInterface hostAI, HostExecutionContext execCtx,
	    TNSession con) throws Exception {
	Integer integrityRuleID = cachedIntegrityRule.getIntegrityRuleID();
	// Only a direct assignment is checked and removed; a rule in effect through the policy is left
	// as it is, and the undo reports no change.
	if (hostAI.isRuleAssigned(HostIntegrityRule.class, integrityRuleID)) {
	    if (log.isDebugEnabled()) {
		log.debug("HostIntegrityRule bridge exists, deleting bridge, host '"
			+ host.getName()
			+ "' and IntegrityRule: "
			+ integrityRuleID);
	    }
	    hostAI.deleteRuleAssignment(HostIntegrityRule.class,
		    integrityRuleID, con);

	    return true; // done some assignment changes, return true
	} else {
	    if (log.isDebugEnabled()) {
		log.debug("HostIntegrityRule does not exist during undo, not doing anything, host '"
			+ host.getName()
			+ "' and IntegrityRule: "
			+ integrityRuleID);
	    }
	    return false; // did not do anything, return false

	}
    }

    @Override
    public boolean preHostRecommendationCreation(HostExecutionContext hostCtx,
	    TNSession session) throws SQLException {
	// Returns true as soon as any of the configuration, state or virtual hosts has the IM
	// capability. The state and virtual hosts are checked only when they are present and are not
	// the same object as the configuration host, which avoids a repeated lookup.
	if (hostCtx.getConfigurationHost().getCapabilityMapCached(session)
		.can(IntegrityPluginConstants.IM)) {
	    return true;
	}
	if (hostCtx.getStateHost() != null
		&& hostCtx.getStateHost() != hostCtx.getConfigurationHost()) {
	    if (hostCtx.getStateHost().getCapabilityMapCached(session)
		    .can(IntegrityPluginConstants.IM)) {
		return true;
	    }
	}
	if (hostCtx.getVirtualHost() != null
		&& hostCtx.getVirtualHost() != hostCtx.getConfigurationHost()) {
	    if (hostCtx.getVirtualHost().getCapabilityMapCached(session)
		    .can(IntegrityPluginConstants.IM)) {
		return true;
	    }
	}

	return false;
    }

    // checks if the given rule is assigned to the given host
    // either directly or through its policy
    public static boolean isIntegrityRuleAssignedToHost(Host host,
	    HostAssignmentInterface hostAI, Integer integrityRuleID,
	    TNSession con) throws SQLException {

	// The direct assignment is checked first, and the policy check runs only when no direct bridge
	// exists; both checks use the rule ID with the HostIntegrityRule bridge class.
	if (hostAI.isRuleAssigned(HostIntegrityRule.class, integrityRuleID)) {
	    // directly assigned
	    return true;
	} else if (hostAI.isRuleAssignedToProfile(HostIntegrityRule.class,
		integrityRuleID)) {
	    // assigned to the policy
	    return true;
	}
	return false;
    }
}
