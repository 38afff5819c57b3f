package com.dranotix.manager.core.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;

/**
 * What a module does for one action of a detection rule (assign or unassign one of its
 * elements, such as an intrusion prevention rule) on one computer. The engine calls init first;
 * the other methods rely on what init found.
 */
public interface SecurityConfigurationElementAssignmentDelegate
{
    /**
     * Finds the action's element (by TBUID, else by ID) in the context's caches.
     *
     * @return the element's ID, or null when the computer's manager has no such element
     */
    Integer init(HostExecutionContext hostCtx) throws SQLException;

    SecurityConfigurationElementAssignmentAction.ElementType getElementType();

    /** Whether the action assigns (true) or unassigns the element. */
    boolean isAssign();

    /** The element ID the action names (may be null when it names a TBUID). */
    Integer getObjectID();

    /** Whether recommendations are off for the element on this computer (mode and overrides). */
    boolean isSecurityConfigurationElementRecommendationsOff(HostExecutionContext hostCtx) throws SQLException;

    /**
     * Whether the computer is already as the action recommends (the element assigned, directly
     * or by policy, for an assign action): the recommendation is then resolved.
     */
    boolean isHostInRecommendedAssignmentState(Integer id, Host host, HostAssignmentInterface hostAI, TNSession con) throws SQLException;

    /**
     * Whether the recommendation is to be made at all for this computer (the module is
     * supported by its agent or appliance).
     */
    boolean preHostRecommendationCreation(HostExecutionContext hostCtx, TNSession session) throws SQLException;

    /** Applies the recommendation (with auto-apply on); true when the computer changed. */
    boolean autoApplySecurityConfigurationElement(Host host, HostExecutionContext execCtx, TNSession con) throws Exception;

    /** Takes back an automatic application; true when the computer changed. */
    boolean undoAutoApplySecurityConfigurationElement(Host host, HostAssignmentInterface hostAI, HostExecutionContext execCtx, TNSession con)
                    throws Exception;
}
