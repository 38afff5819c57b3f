/*
 * Handles the log inspection rule case of a recommendation assignment action for one host. init
 * looks the action's rule up in the host execution context's cache and stores it in
 * cachedLogInspectionRule. The auto-apply, undo and recommendations-off methods then read that
 * field, so init must run first and return a non-null ID. A rule counts as assigned whether it is
 * bound directly to the host or through a profile. Auto-apply adds a direct host bridge only when
 * the rule is unassigned and needs no configuration. preHostRecommendationCreation gates the work
 * on the host having log inspection capability.
 */
package com.pelsavio.ds.loginspection.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.detectionengine.HostAssignmentInterface;
import com.dranotix.manager.core.detectionengine.HostExecutionContext;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentActionImplementation;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentDelegate;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightRecommendationLogInspectionRule;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityConfigurationElementAssignmentDelegateLogInspectionRule implements SecurityConfigurationElementAssignmentDelegate {

    /**
     * The logger is registered under the generic action implementation class, so these messages
     * appear in that class's log category.
     */
    protected static final Log log = LogFactory.getLog(SecurityConfigurationElementAssignmentActionImplementation.class);

    /**
     * The action supplies the element type, assign flag, ID and TBUID, and the delegate's getters
     * forward to it.
     */
    private final SecurityConfigurationElementAssignmentAction action;
    /**
     * Stays null until init runs, and remains null if no cached rule matches the action's TBUID or
     * ID.
     */
    private LightRecommendationLogInspectionRule cachedLogInspectionRule = null;

    public SecurityConfigurationElementAssignmentDelegateLogInspectionRule(SecurityConfigurationElementAssignmentAction action) {
        this.action = action;    
    }

    /**
     * Returns true only when a new direct assignment is created. The assigned check runs first, so
     * a rule that is already assigned and also requires configuration is logged as already
     * assigned.
     */
    public boolean autoApplySecurityConfigurationElement(Host host, HostExecutionContext execCtx, TNSession con) throws SQLException {
        Integer logInspectionRuleID = cachedLogInspectionRule.getLogInspectionRuleID();

        if (isLogInspectionRuleAssignedToHost(host, execCtx.getHostAssignmentInterface(), logInspectionRuleID, con)) {
            //LogInspection rule is already assigned
            if(log.isDebugEnabled()) {
                log.debug("Log inspection rule is already assigned, not creating a new assignment for host '" + host.getName() + "' and LogInspectionRule: " + logInspectionRuleID);
            }
            return false;
        } else if (cachedLogInspectionRule.getRequiresConfiguration()) {
            //LogInspection rule requires configuration, so it is not assigned automatically
            if(log.isDebugEnabled()) {
                log.debug("Log inspection rule requires configuration, not creating a new assignment for host '" + host.getName() + "' and LogInspectionRule: " + logInspectionRuleID);
            }
            return false;
        } else {
            //LogInspection is not assigned and rule is assigned by default
            if(log.isDebugEnabled()) {
                log.debug("HostLogInspectionRule bridge does not exist and filter is assigned by default, creating a new assignment for host '" + host.getName() + "' and LogInspectionRule: " + logInspectionRuleID);
            }

            //autoApply is true, create a new assignment
            execCtx.getHostAssignmentInterface().assignRuleID(HostLogInspectionRule.class, logInspectionRuleID, con);
            return true;    
        }

    }

    public SecurityConfigurationElementAssignmentAction.ElementType getElementType() {
        return action.getElementType();  
    }

    public boolean isAssign() {
        return action.isAssign();
    }

    public Integer getObjectID() {
        return action.getId();
    }

    /**
     * Uses the id argument rather than the cached rule, so this check does not depend on init.
     */
    public boolean isHostInRecommendedAssignmentState(Integer id, Host host, HostAssignmentInterface hostAI, TNSession con) throws SQLException {
        return isLogInspectionRuleAssignedToHost(host, hostAI, id, con);
    }

    public boolean isSecurityConfigurationElementRecommendationsOff(
            HostExecutionContext hostCtx) throws SQLException {
        // The context decides, from the cached rule, whether recommendations are effectively off
        // for this element.
        return hostCtx.isRecommendationsEffectiveOff(LightRecommendationLogInspectionRule.class, cachedLogInspectionRule);
    }

    public Integer init(HostExecutionContext hostCtx) throws SQLException {
        // TBUID takes precedence over ID. If a TBUID is set but not found in the cache, the ID is
        // never tried, and init returns null even when the ID alone would match.
        if(action.getTBUID() != null) {
            cachedLogInspectionRule = hostCtx.getCachedData(LightRecommendationLogInspectionRule.class).getByTBUID(action.getTBUID());            
        } else if(action.getId() != null) {
            cachedLogInspectionRule = hostCtx.getCachedData(LightRecommendationLogInspectionRule.class).getByID(action.getId());                
        }

        // Also reached when both TBUID and ID are null.
        if (cachedLogInspectionRule == null) {
            log.debug("Could not find rule, TBUID: " + action.getTBUID() + ", id: " + action.getId());
            return null;
        }
        
        return cachedLogInspectionRule.getLogInspectionRuleID();
    }

    /**
     * Returns true only if a direct host bridge was found and deleted.
     */
    public boolean undoAutoApplySecurityConfigurationElement(
            Host host,
            HostAssignmentInterface hostAI,
            HostExecutionContext execCtx,
            TNSession con)
            throws Exception {
        Integer logInspectionRuleID = cachedLogInspectionRule.getLogInspectionRuleID();
        
        // Only the direct bridge is checked here. A rule assigned solely through a profile is left
        // untouched, and false is returned.
        if (hostAI.isRuleAssigned(HostLogInspectionRule.class, logInspectionRuleID)) {
            if(log.isDebugEnabled()) {
                log.debug("HostLogInspectionRule bridge exists, deleting bridge, host '" + host.getName() + "' and LogInspectionRule: " + logInspectionRuleID);
            }

            //Undo the assignment
            hostAI.deleteRuleAssignment(HostLogInspectionRule.class, logInspectionRuleID, con);            
            return true;
        } else {
            if(log.isDebugEnabled()) {
                log.debug("HostLogInspectionRule does not exist during undo, not doing anything, host '" + host.getName() + "' and LogInspectionRule: " + logInspectionRuleID);
            }
            return false;
        }                
    }

    /**
     * The capability is checked on the configuration host first, then the state host, then the
     * virtual host. The state and virtual hosts are skipped when they are null or the same object
     * as the configuration host, and the method returns true as soon as any of them can do log
     * inspection.
     */
    public boolean preHostRecommendationCreation(HostExecutionContext hostCtx, TNSession session) throws SQLException {
        if (hostCtx.getConfigurationHost().getCapabilityMapCached(session).can(LogInspectionPluginConstants.LI)) {
            return true;
        } else if(hostCtx.getStateHost() != null 
                  && hostCtx.getStateHost() != hostCtx.getConfigurationHost()
                  && hostCtx.getStateHost().getCapabilityMapCached(session).can(LogInspectionPluginConstants.LI)){
                return true;
        } else if(hostCtx.getVirtualHost() != null 
                  && hostCtx.getVirtualHost() != hostCtx.getConfigurationHost()
                  && hostCtx.getVirtualHost().getCapabilityMapCached(session).can(LogInspectionPluginConstants.LI)){
                return true;
        } else {
            return false;
        }
    }

    /**
     * checks if a Log Inspection rule is assigned to host, whether its
     * assigned directly to the host or its assigned through a
     * security profile
     * @param host   the host object
     * @param hostAI host assignment interface
     * @param logInspectionRuleID log inspection rule id to check
     * @param con the session
     * @return true if the rule is assigned directly or through a profile
     * @throws SQLException on database errors
     */
    public static boolean isLogInspectionRuleAssignedToHost(Host host, HostAssignmentInterface hostAI, Integer logInspectionRuleID, TNSession con) throws SQLException {
        //Check if directly assigned to the host
        if(hostAI.isRuleAssigned(HostLogInspectionRule.class, logInspectionRuleID)) {
            return true;
        }
        
        //Check if assigned through security profile
        if(hostAI.isRuleAssignedToProfile(HostLogInspectionRule.class, logInspectionRuleID)) {
            // This line is reached only without a direct bridge. A profile-only assignment still
            // counts as assigned, which is enough to stop auto-apply from adding a direct bridge.
            return true;
        }
        
        return false;
    }
}
