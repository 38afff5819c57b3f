/*
 * Carries out an assign or undo action for one connection type on a host, along with the payload
 * filters assigned by default under it. init must run first: it resolves the connection type from
 * the host context's cache and stores it in cachedConnectionType, which the other methods read.
 * Auto-apply assigns the connection type when it is not yet reached directly, through a profile or
 * through an interface. It then assigns the matching default payload filters. Undo acts only on a
 * direct assignment and removes the type and the same filters. The filter selection is shared by
 * both paths.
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
import com.pelsavio.ds.network.db.view.LightRecommendationConnectionType;
import com.pelsavio.ds.network.db.view.LightRecommendationPayloadFilter2;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityConfigurationElementAssignmentDelegateApplicationType implements SecurityConfigurationElementAssignmentDelegate {
    protected static final Log log = LogFactory.getLog(SecurityConfigurationElementAssignmentActionImplementation.class);

    private final SecurityConfigurationElementAssignmentAction action;
    /**
     * Set by init; stays null when the action's TBUID or ID matches nothing.
     */
    private LightRecommendationConnectionType cachedConnectionType = null;
    
    public SecurityConfigurationElementAssignmentDelegateApplicationType(SecurityConfigurationElementAssignmentAction action) {
        this.action = action;
    }
        
    public boolean autoApplySecurityConfigurationElement(Host host, HostExecutionContext execCtx,
        TNSession con)
        throws SQLException
    {
        Integer connectionTypeID = cachedConnectionType.getConnectionTypeID();
        // The connection type is assigned only when no direct, profile or interface assignment
        // already covers it.
        if (!isConnectionTypeAssignedToHost(host, execCtx.getHostAssignmentInterface(), connectionTypeID, con)) {
            if (log.isDebugEnabled()) log.debug("Found no connection type assignments for host " + host.getName() +
                                ", about to create one.");
            
            execCtx.getHostAssignmentInterface().assignRuleID(com.pelsavio.ds.network.db.HostConnectionType.class, connectionTypeID,
                        con);
        }
        // The filter pass runs whether or not the connection type was just assigned.
        List<LightRecommendationPayloadFilter2> payloadFilters = getNonCustomAssignByDefaultPayloadFiltersWithoutDirectRecommendationsForConnectionType(execCtx, connectionTypeID);
        for (LightRecommendationPayloadFilter2 payloadFilter : payloadFilters) {
            // Each filter is assigned only when it is not already directly assigned and its
            // recommendations are not effectively off for this host.
            if (!execCtx.getHostAssignmentInterface().isRuleAssigned(com.pelsavio.ds.network.db.HostPayloadFilter2.class, payloadFilter.getPayloadFilter2ID()) && 
                	!execCtx.isRecommendationsEffectiveOff(LightRecommendationPayloadFilter2.class, payloadFilter)) {
                execCtx.getHostAssignmentInterface().assignRuleID(com.pelsavio.ds.network.db.HostPayloadFilter2.class, payloadFilter.getPayloadFilter2ID(), con);
            }
        }
        // Returns true even when nothing new was assigned.
        return true;
    }

    public boolean isHostInRecommendedAssignmentState(Integer id, Host host, HostAssignmentInterface hostAI, TNSession con)
        throws SQLException
    {
        // Uses the passed id rather than cachedConnectionType, so it can run without init.
        return isConnectionTypeAssignedToHost(host, hostAI, id, con);
    }

    public boolean isSecurityConfigurationElementRecommendationsOff(HostExecutionContext hostCtx) throws SQLException {
        return hostCtx.isRecommendationsEffectiveOff(LightRecommendationConnectionType.class, cachedConnectionType);
    }
    
    public Integer init(HostExecutionContext hostCtx) throws SQLException {
        
        // A TBUID takes priority; the ID is tried only when the TBUID is null.
        if (action.getTBUID() != null) {
            cachedConnectionType = hostCtx.getCachedData(LightRecommendationConnectionType.class).getByTBUID(action.getTBUID());
        }
        else if (action.getId() != null) {
            cachedConnectionType = hostCtx.getCachedData(LightRecommendationConnectionType.class).getByID(action.getId());
        }
        if (cachedConnectionType == null) {
            log.debug("Could not find application type, cannot recommend, TBUID: " + action.getTBUID()
            + ", id: " + action.getId());
            // A null result means the type could not be resolved, and the debug log records both
            // identifiers.
            return null;
        }
        return cachedConnectionType.getConnectionTypeID();
    }

    public boolean undoAutoApplySecurityConfigurationElement(Host host, HostAssignmentInterface hostAI, HostExecutionContext execCtx, TNSession con)
        throws Exception
    {
        Integer connectionTypeID = cachedConnectionType.getConnectionTypeID();
        // Only a direct assignment is undone; assignments that come through a profile or an
        // interface are left in place.
        boolean assigned = hostAI.isRuleAssigned(com.pelsavio.ds.network.db.HostConnectionType.class, connectionTypeID);
        if (!assigned) {
           if (log.isDebugEnabled()) log.debug("No direct connection type assignments found, nothing to do undo  for host '" + host.getName() +
                                "' and connectionType: " + connectionTypeID);
           return false;
        }
        if (log.isDebugEnabled()) log.debug("Found connectionType bridges to undo for host " + host.getName() +
                            ", about to delete them.");
        hostAI.deleteRuleAssignment(com.pelsavio.ds.network.db.HostConnectionType.class, connectionTypeID, con);
        // Recomputes the same default filter set used on assign; each filter whose recommendations
        // are not effectively off is deleted, without first checking whether it is assigned.
        List<LightRecommendationPayloadFilter2> payloadFilters = getNonCustomAssignByDefaultPayloadFiltersWithoutDirectRecommendationsForConnectionType(execCtx, connectionTypeID);
        for (LightRecommendationPayloadFilter2 payloadFilter : payloadFilters) {
            if (!execCtx.isRecommendationsEffectiveOff(LightRecommendationPayloadFilter2.class, payloadFilter)) {
                hostAI.deleteRuleAssignment(com.pelsavio.ds.network.db.HostPayloadFilter2.class, payloadFilter.getPayloadFilter2ID(), con);
            }
        }
        return true;
    }

    public boolean preHostRecommendationCreation(HostExecutionContext hostCtx, TNSession session) throws SQLException {
        // Nothing to prepare for this element type, so creation always proceeds.
        return true;
    }
    
    static boolean isConnectionTypeAssignedToHost(Host host, HostAssignmentInterface hostAI, Integer connectionTypeID, TNSession con)
        throws SQLException
    {
        // Checked in order: direct host assignment, then profile, then interface; the first match
        // ends the check.
        if (hostAI.isRuleAssigned(com.pelsavio.ds.network.db.HostConnectionType.class, connectionTypeID)) return true;
        if (hostAI.isRuleAssignedToProfile(com.pelsavio.ds.network.db.HostConnectionType.class, connectionTypeID)) return true;
        if (hostAI.isRuleAssigned(com.pelsavio.ds.network.db.HostInterfaceConnectionType.class, connectionTypeID)) return true;
        return false;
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
    
  private static List<LightRecommendationPayloadFilter2> getNonCustomAssignByDefaultPayloadFiltersWithoutDirectRecommendationsForConnectionType(HostExecutionContext execCtx, Integer
     connectionTypeID) {
    // IDs of payload filters that already have their own host recommendation; a null
    // recommendation list leaves this empty, so nothing is excluded.
    Set<Integer> excludeIDs = new HashSet<Integer>();
    List<HostRecoMemQuery.Recommendation> allHostRecommendations = execCtx.getHostRecommendationsFromCache();
    if (allHostRecommendations != null) {
        for(HostRecoMemQuery.Recommendation h : allHostRecommendations) {
           Integer payloadFilter2ID = h.getAssignObjectID();
           if((payloadFilter2ID != null) && h.getElementType().equals(NetworkPluginConstants.PAYLOADFILTER)) {
                excludeIDs.add(payloadFilter2ID);
           }
        }
    }
    List<LightRecommendationPayloadFilter2> l = new ArrayList<LightRecommendationPayloadFilter2>();
    for (LightRecommendationPayloadFilter2 p : execCtx.getCachedData(LightRecommendationPayloadFilter2.class).getAll()) {
        // Keeps filters that are assigned by default, whose type is not 1 and whose connection
        // type matches. Example: for connection type 5, filters A (default, type 0), B (default,
        // type 1) and C (default, type 0, already recommended) give only A.
        if (p.getAssignByDefault() && p.getType() != 1 && p.getConnectionTypeID().equals(connectionTypeID)) {
            if (!excludeIDs.contains(p.getPayloadFilter2ID())) {
                l.add(p);
            }
        }
    }
    return l;
  }
 
 }
