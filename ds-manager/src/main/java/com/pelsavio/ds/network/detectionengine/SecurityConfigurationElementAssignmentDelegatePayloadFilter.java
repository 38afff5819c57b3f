/*
 * Decides, for one host, whether a payload filter recommendation should create or remove that
 * host's payload filter assignment, and whether an earlier decision should be undone. init must
 * run first: it looks up the filter by TBUID or ID in the execution context's cache and stores it
 * in cachedPayloadFilter, which the apply, undo and recommendations-off methods then read. An
 * assign action adds a host-level HostPayloadFilter2 assignment only when the filter is not
 * already assigned in any way and is flagged assign-by-default. An unassign action deletes
 * host-level and interface-level assignments. Undo reverses these, but first checks whether an
 * APPLICATIONTYPE recommendation for the filter's connection type still holds.
 */
package com.pelsavio.ds.network.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.detectionengine.HostAssignmentInterface;
import com.dranotix.manager.core.detectionengine.HostExecutionContext;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentActionImplementation;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentDelegate;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightRecommendationPayloadFilter2;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps one assignment action and answers the delegate questions from that action plus the payload
 * filter found in init; each boolean result says whether an assignment was changed.
 */
public class SecurityConfigurationElementAssignmentDelegatePayloadFilter implements SecurityConfigurationElementAssignmentDelegate {
    
    protected static final Log log = LogFactory.getLog(SecurityConfigurationElementAssignmentActionImplementation.class);
    private final SecurityConfigurationElementAssignmentAction action;
    /**
     * Null until init finds the filter, and left null when the lookup fails; shared by every
     * method that needs the filter's ID, connection type or assign-by-default flag.
     */
    private LightRecommendationPayloadFilter2 cachedPayloadFilter = null;

    public SecurityConfigurationElementAssignmentDelegatePayloadFilter(final SecurityConfigurationElementAssignmentAction action) {
        this.action = action;
    }
    
    public boolean autoApplySecurityConfigurationElement(final Host host, final HostExecutionContext execCtx, final TNSession con) 
                throws Exception {

        // Reads the cached filter with no null check, so init must already have found a filter for
        // this action.
        final Integer payloadFilterID = cachedPayloadFilter.getPayloadFilter2ID();
        if (action.isAssign()) {
            // Counts direct host, profile and interface assignments, so a filter that reaches the
            // host any of these ways is not assigned a second time.
            if (isPayloadFilterAssignedToHost(host, execCtx.getHostAssignmentInterface(), payloadFilterID, con)) {
                if (log.isDebugEnabled()) {
                    log.debug("Payload filter is already assigned, not creating a new assignment for host '" + host.getName()
                            + "' and payloadfilter: "
                            + payloadFilterID);
                }
                return false;
            } else {
                // A filter not flagged assign-by-default is never auto-assigned, even when it is
                // recommended and missing.
                if (!cachedPayloadFilter.getAssignByDefault()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Payload filters 'assign by defualt' flag is false, not creating a new assignment for host '"
                            + host.getName()
                            + "' and payloadfilter: "
                            + payloadFilterID);
                    }
                    return false;
                }
                if (log.isDebugEnabled()) {
                    log.debug("HostPayloadFilter2 bridge does not exist and filter is assigned by default, creating a new assignment for host '"
                        + host.getName()
                        + "' and payloadfilter: "
                        + payloadFilterID);
                }
                // Only the host-level bridge is created here; interface-level assignments are
                // never added by this path.
                execCtx.getHostAssignmentInterface().assignRuleID(HostPayloadFilter2.class, payloadFilterID, con);
            }
        } else {
            // The boolean is turned into a count of 0 or 1 so the final check can tell whether
            // anything was deleted.
            final int numHostPayloadFilters = (execCtx.getHostAssignmentInterface().isRuleAssigned(HostPayloadFilter2.class, payloadFilterID) ? 1 : 0);
            if (numHostPayloadFilters > 0) {
                if (log.isDebugEnabled()) {
                    log.debug(numHostPayloadFilters
                        + " HostPayloadFilter2 bridge(s) exists, deleting for host '"
                        + host.getName()
                        + "' and payloadfilter: "
                        + payloadFilterID);
                }
                execCtx.getHostAssignmentInterface().deleteRuleAssignment(HostPayloadFilter2.class, payloadFilterID, con);
            }
            // Interface-level assignments are checked and removed on their own, so an unassign
            // clears both kinds of bridge.
            int numHostInterfacePayloadFilters = (execCtx.getHostAssignmentInterface().isRuleAssigned(HostInterfacePayloadFilter2.class, payloadFilterID) ? 1 : 0);
            if (numHostInterfacePayloadFilters > 0) {
                if (log.isDebugEnabled()) {
                    log.debug(numHostInterfacePayloadFilters
                        + " HostInterfacePayloadFilter2 bridge(s) exists, deleting for host '"
                        + host.getName()
                        + "' and payloadfilter: "
                        + payloadFilterID);
                }
                execCtx.getHostAssignmentInterface().deleteRuleAssignment(HostInterfacePayloadFilter2.class, payloadFilterID, con);
            }
            // Returns false only when neither bridge existed; if either one was deleted the method
            // falls through and returns true.
            if ((numHostPayloadFilters == 0) && (numHostInterfacePayloadFilters == 0)) {
                if (log.isDebugEnabled()) {
                    log.debug("No HostPayloadFilter nor HostInterfacePayloadFilter bridges exist, nothing to undo for host '"
                        + host.getName()
                        + "' and payloadfilter: "
                        + payloadFilterID);
                }
                return false;
            }
        }
        
        // Reached only after an assignment was created or deleted.
        return true;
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
    
    public boolean isHostInRecommendedAssignmentState(final Integer id, final Host host, final HostAssignmentInterface hostAI, final TNSession con) throws SQLException {
        // True when the current state matches the action: an assign action with the filter
        // assigned gives true, and an unassign action with the filter still assigned gives false.
        return (action.isAssign() == isPayloadFilterAssignedToHost(host, hostAI, id, con));
    }
    
    public boolean isSecurityConfigurationElementRecommendationsOff(final HostExecutionContext hostCtx) throws SQLException {
        // Passes the cached filter, so the answer depends on init having run for this action.
        return hostCtx.isRecommendationsEffectiveOff(LightRecommendationPayloadFilter2.class, cachedPayloadFilter);
    }
    
    public Integer init(final HostExecutionContext hostCtx) throws SQLException {
        // TBUID wins over ID; if both are null the field keeps its earlier value, which is null on
        // a first call.
        if (action.getTBUID() != null) {
            cachedPayloadFilter =
                hostCtx.getCachedData(LightRecommendationPayloadFilter2.class).getByTBUID(action.getTBUID());
        } else if (action.getId() != null) {
            cachedPayloadFilter = hostCtx.getCachedData(LightRecommendationPayloadFilter2.class).getByID(action.getId());
        }
        // A null return tells the caller that no filter was found, and the other methods then see
        // a null cache.
        if (cachedPayloadFilter == null) {
            log.debug("Could not find payload filter, TBUID: " + action.getTBUID());
            return null;
        }
        return cachedPayloadFilter.getPayloadFilter2ID();
    }

    public boolean undoAutoApplySecurityConfigurationElement(final Host host, final HostAssignmentInterface hostAI, final HostExecutionContext execCtx, final TNSession con) 
                throws Exception {

        // Without the cached filter there is no ID or connection type to check, so undo changes
        // nothing.
        if (cachedPayloadFilter == null) {
            log.warn("Do not have cache'd payload filter, cannot determine if recommendations are ignored, tbuid: " + action.getTBUID());
            return false;
        }
        final Integer payloadFilterID = cachedPayloadFilter.getPayloadFilter2ID();
        // Needed to find out whether an application type recommendation still keeps this filter in
        // place.
        final Integer connectionTypeID = cachedPayloadFilter.getConnectionTypeID();
        if (action.isAssign()) {
            // Undoing an assign only has work to do when the host-level bridge exists; profile or
            // interface assignments are left alone.
            if (!hostAI.isRuleAssigned(HostPayloadFilter2.class, payloadFilterID)) {
                if (log.isDebugEnabled()) {
                    log.debug("HostPayloadFilter2 does not exist during undo, not doing anything, host '"
                        + host.getName()
                        + "' and payloadfilter: "
                        + payloadFilterID);
                }
                return false;
            } else {
                // A remaining APPLICATIONTYPE recommendation for the filter's connection type
                // keeps the assignment, so undo does not remove what that recommendation still
                // needs.
                if (isConnectionTypeRecommended(execCtx, connectionTypeID)) {
                    if (log.isDebugEnabled()) {
                        log.debug("HostPayloadFilter2 bridge exists, but there are connection type recommendations for this payload filters connection type, not deleting assignment, host '"
                            + host.getName()
                            + "' and payloadfilter: "
                            + payloadFilterID
                            + ", connectionTypeID: "
                            + connectionTypeID);
                    }
                    return false;
                }
                if (log.isDebugEnabled()) {
                    log.debug("HostPayloadFilter2 bridge exists, deleting bridge, host '"
                        + host.getName()
                        + "' and payloadfilter: "
                        + payloadFilterID);
                }
                hostAI.deleteRuleAssignment(HostPayloadFilter2.class, payloadFilterID, con);
            }
        } else {
            // Undoing an unassign restores the filter only when it is now absent; a host-level
            // bridge that is already present means nothing to restore.
            if (hostAI.isRuleAssigned(HostPayloadFilter2.class, payloadFilterID)) {        
                if (log.isDebugEnabled()) {
                    log.debug("HostPayloadFilter2 bridge exists, unassign is the action but we're undoing, not doing anything for host '"
                        + host.getName()
                        + "' and payloadfilter: "
                        + payloadFilterID);
                }
                return false;
            } else if (isPayloadFilterAssignedToHost(host, execCtx.getHostAssignmentInterface(), payloadFilterID, con)) {
                if (log.isDebugEnabled()) {
                    log.debug("Payload filter is already assigned, not undoing an undo rule reco for host '"
                            + host.getName()
                            + "' and payloadfilter: "
                            + payloadFilterID);
                }
                return false;
            } else if (!isConnectionTypeRecommended(execCtx, connectionTypeID) 
                    || !SecurityConfigurationElementAssignmentDelegateApplicationType.isConnectionTypeAssignedToHost(host, hostAI, connectionTypeID, con)) {
                if (log.isDebugEnabled()) {
                    log.debug("ConnectionType not recommended or not assigned, not undoing rule reco for host '"
                            + host.getName()
                            + "' and payloadfilter: "
                            + payloadFilterID
                            + ", connectionTypeID: "
                            + connectionTypeID);
                }
                return false;
            } else  {
                // The same assign-by-default gate as the apply path, so undo never assigns a
                // filter that apply would refuse.
                if (!cachedPayloadFilter.getAssignByDefault()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Payload filters 'assign by defualt' flag is false, not creating a new assignment for host '"
                            + host.getName()
                            + "' and payloadfilter: "
                            + payloadFilterID);
                    }
                    return false;
                }
                if (log.isDebugEnabled()) {
                    log.debug("HostPayloadFilter2 bridge does not exist and filter is assigned by default, creating a new assignment for host '"
                        + host.getName()
                        + "' and payloadfilter: "
                        + payloadFilterID);
                }
                // Recreates only the host-level bridge, even if the unassign had also removed an
                // interface-level one.
                execCtx.getHostAssignmentInterface().assignRuleID(HostPayloadFilter2.class, payloadFilterID, con);
            }
        }
        return true;
    }
    
    /**
     * Always true, so payload filter recommendations are never blocked at creation time.
     */
    public boolean preHostRecommendationCreation(final HostExecutionContext hostCtx, final TNSession session) throws SQLException {
        // No checks needed to create host recommendations for payload filters
        return true;
    }

    /**
     * Checks the direct host bridge, then the profile, then the interface bridge, and returns true
     * on the first match; host and con are not read here.
     */
    public static boolean isPayloadFilterAssignedToHost(final Host host, final HostAssignmentInterface hostAI, final Integer payloadFilterID, final TNSession con) 
            throws SQLException {
        if (hostAI.isRuleAssigned(HostPayloadFilter2.class, payloadFilterID)) {
            return true;
        }
        if (hostAI.isRuleAssignedToProfile(HostPayloadFilter2.class, payloadFilterID)) {
            return true;
        }
        if (hostAI.isRuleAssigned(HostInterfacePayloadFilter2.class, payloadFilterID)) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan of the cached host recommendations; a null list gives false. Example: a
     * recommendation with element type APPLICATIONTYPE and assign object ID 12 makes connection
     * type 12 count as recommended.
     */
    private static boolean isConnectionTypeRecommended(final HostExecutionContext execCtx, final Integer connectionTypeID) {
        final List<HostRecoMemQuery.Recommendation> allHostRecommendations = execCtx.getHostRecommendationsFromCache();
        if (allHostRecommendations != null) {
            for (final HostRecoMemQuery.Recommendation hr : allHostRecommendations) {
                final Integer ct = hr.getAssignObjectID(); 
                // Only APPLICATIONTYPE entries count; a recommendation of any other element type
                // with the same object ID is ignored.
                if (hr.getElementType().equals(NetworkPluginConstants.APPLICATIONTYPE) && (ct.equals(connectionTypeID))) {
                    return true;
                }
            }
        }
        return false;
    }
}
