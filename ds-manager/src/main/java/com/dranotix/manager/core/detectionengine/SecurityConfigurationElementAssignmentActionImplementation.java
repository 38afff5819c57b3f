package com.dranotix.manager.core.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Carries out the action of a detection rule that fired on a computer: the module of the
 * action's element type (its registered delegate factory) finds the element, tells whether the
 * recommendation is off or already resolved, and applies it when the computer applies
 * recommendations automatically.
 */
public class SecurityConfigurationElementAssignmentActionImplementation
{
    protected static final Log log = LogFactory.getLog(SecurityConfigurationElementAssignmentActionImplementation.class);

    /** A module's maker of delegates for its element type. */
    public abstract static class DelegateFactory
    {
        public abstract SecurityConfigurationElementAssignmentDelegate createDelegate(SecurityConfigurationElementAssignmentAction action);
    }

    /** What the action came to on the computer. */
    public enum Outcome
    {
        /** No module handles the element type, or the computer's manager has no such element. */
        NOT_FOUND,
        /** Recommendations are off for the element on this computer. */
        RECOMMENDATIONS_OFF,
        /** The module does not run on the computer. */
        NOT_SUPPORTED,
        /** Recommended, and the computer is already so. */
        RESOLVED,
        /** Recommended, and not (yet) so. */
        UNRESOLVED,
        /** Recommended and applied now (auto-apply). */
        APPLIED;

        /** Whether a recommendation is stored for the computer. */
        public boolean isRecommendation()
        {
            return this == RESOLVED || this == UNRESOLVED || this == APPLIED;
        }
    }

    private static final Map<Namespace, Map<SecurityConfigurationElementAssignmentAction.ElementType, DelegateFactory>> factories =
                    new ConcurrentHashMap<>();

    public static void registerFactoryForElementType(Namespace namespace, SecurityConfigurationElementAssignmentAction.ElementType elementType,
                    DelegateFactory factory)
    {
        factories.computeIfAbsent(namespace, n -> new ConcurrentHashMap<>()).put(elementType, factory);
    }

    public static void deregisterAllFactories(Namespace namespace)
    {
        factories.remove(namespace);
    }

    /** The factory of the element type, or null. */
    public static DelegateFactory getFactory(SecurityConfigurationElementAssignmentAction.ElementType elementType)
    {
        if (elementType == null)
        {
            return null;
        }
        for (Map<SecurityConfigurationElementAssignmentAction.ElementType, DelegateFactory> byType : factories.values())
        {
            DelegateFactory factory = byType.get(elementType);
            if (factory != null)
            {
                return factory;
            }
        }
        return null;
    }

    /** The delegate for the action, or null when no module handles its element type. */
    public static SecurityConfigurationElementAssignmentDelegate createDelegate(SecurityConfigurationElementAssignmentAction action)
    {
        DelegateFactory factory = getFactory(action.getElementType());
        return factory == null ? null : factory.createDelegate(action);
    }

    private final SecurityConfigurationElementAssignmentAction action;
    private final SecurityConfigurationElementAssignmentDelegate delegate;
    private Integer objectID;

    public SecurityConfigurationElementAssignmentActionImplementation(SecurityConfigurationElementAssignmentAction action)
    {
        this.action = action;
        this.delegate = createDelegate(action);
    }

    public SecurityConfigurationElementAssignmentAction getAction()
    {
        return action;
    }

    public SecurityConfigurationElementAssignmentDelegate getDelegate()
    {
        return delegate;
    }

    /** The element's ID after perform (null when not found). */
    public Integer getObjectID()
    {
        return objectID;
    }

    /**
     * Judges (and, with auto-apply on and the recommendation unresolved, applies) the action on
     * the context's computer.
     */
    public Outcome perform(HostExecutionContext hostCtx, TNSession session) throws Exception
    {
        if (delegate == null)
        {
            return Outcome.NOT_FOUND;
        }
        objectID = delegate.init(hostCtx);
        if (objectID == null)
        {
            return Outcome.NOT_FOUND;
        }
        if (delegate.isSecurityConfigurationElementRecommendationsOff(hostCtx))
        {
            return Outcome.RECOMMENDATIONS_OFF;
        }
        if (!delegate.preHostRecommendationCreation(hostCtx, session))
        {
            return Outcome.NOT_SUPPORTED;
        }
        Host host = hostCtx.getConfigurationHost();
        if (delegate.isHostInRecommendedAssignmentState(objectID, host, hostCtx.getHostAssignmentInterface(), session))
        {
            return Outcome.RESOLVED;
        }
        if (hostCtx.isAutoApply(delegate.getElementType(), session) && delegate.autoApplySecurityConfigurationElement(host, hostCtx, session))
        {
            if (log.isDebugEnabled())
            {
                log.debug("Applied " + delegate.getElementType() + " " + objectID + " (" + (delegate.isAssign() ? "assign" : "unassign")
                                + ") on computer " + host.getHostID());
            }
            return Outcome.APPLIED;
        }
        return Outcome.UNRESOLVED;
    }

    /**
     * Takes back an earlier automatic application of the action (its rule no longer fires);
     * true when the computer changed.
     */
    public boolean undo(HostExecutionContext hostCtx, TNSession session) throws Exception
    {
        if (delegate == null)
        {
            return false;
        }
        objectID = delegate.init(hostCtx);
        if (objectID == null)
        {
            return false;
        }
        return delegate.undoAutoApplySecurityConfigurationElement(hostCtx.getConfigurationHost(), hostCtx.getHostAssignmentInterface(), hostCtx,
                        session);
    }
}
