package com.dranotix.manager.core.detectionengine;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A computer's assignments of the modules' elements, as the recommendation engine reads and
 * changes them. Each module registers a delegate factory per kind of assignment (computer
 * intrusion prevention rules, interface intrusion prevention rules, computer integrity rules ...);
 * the delegates are asked by the assignment class (such as HostIntegrityRule.class).
 */
public class HostAssignmentInterface
{
    /** Makes the delegate of one kind of assignment for a computer. */
    public abstract static class HostAssignmentInterfaceDelegateFactory<T>
    {
        public abstract HostAssignmentInterfaceDelegate<T> createDelegate(Integer hostID, Integer securityProfileID);
    }

    /** One kind of assignment of one computer: loads it once, then answers and changes it. */
    public abstract static class HostAssignmentInterfaceDelegate<T>
    {
        private final Integer hostID;
        private final Integer securityProfileID;

        protected HostAssignmentInterfaceDelegate(Integer hostID, Integer securityProfileID)
        {
            this.hostID = hostID;
            this.securityProfileID = securityProfileID;
        }

        public Integer getHostID()
        {
            return hostID;
        }

        public Integer getSecurityProfileID()
        {
            return securityProfileID;
        }

        /** Reads the computer's assignments (and its policy chain's) of this kind. */
        public abstract void loadData(TNConnection connection) throws SQLException;

        /** Assigns the element to the computer directly. */
        public abstract void assignRule(Integer ruleID, TNSession session) throws SQLException;

        /** Whether the element is assigned to the computer directly. */
        public abstract boolean isRuleAssigned(Integer ruleID);

        /** Whether the element is assigned to the computer's policy or one it inherits from. */
        public abstract boolean isRuleAssignedToSecurityProfile(Integer ruleID);

        /** Removes the computer's direct assignment of the element (none is fine). */
        public abstract void deleteRuleAssignment(Integer ruleID, TNSession session) throws Exception;

        /** The assignment class this delegate answers for. */
        public abstract Class<T> getRuleClass();
    }

    private static final ThingsByNamespace<HostAssignmentInterfaceDelegateFactory<?>> factories = new ThingsByNamespace<>();

    public static void registerDelegateFactory(Namespace namespace, HostAssignmentInterfaceDelegateFactory<?> factory)
    {
        factories.addTo(namespace, factory);
    }

    public static void deregisterAllFactories(Namespace namespace)
    {
        factories.removeAllFrom(namespace);
    }

    private final Integer hostID;
    private final Integer securityProfileID;
    private final Map<Class<?>, HostAssignmentInterfaceDelegate<?>> delegates = new LinkedHashMap<>();
    private boolean loaded = false;

    public HostAssignmentInterface(Integer hostID, Integer securityProfileID)
    {
        this.hostID = hostID;
        this.securityProfileID = securityProfileID;
        for (HostAssignmentInterfaceDelegateFactory<?> factory : factories.getAll())
        {
            HostAssignmentInterfaceDelegate<?> delegate = factory.createDelegate(hostID, securityProfileID);
            delegates.put(delegate.getRuleClass(), delegate);
        }
    }

    public Integer getHostID()
    {
        return hostID;
    }

    public Integer getSecurityProfileID()
    {
        return securityProfileID;
    }

    /** Loads every kind of assignment (once). */
    public void loadData(TNConnection connection) throws SQLException
    {
        if (loaded)
        {
            return;
        }
        for (HostAssignmentInterfaceDelegate<?> delegate : delegates.values())
        {
            delegate.loadData(connection);
        }
        loaded = true;
    }

    /** The delegate of the assignment class; IllegalArgumentException when no module registered one. */
    protected HostAssignmentInterfaceDelegate<?> getDelegate(Class<?> ruleClass)
    {
        HostAssignmentInterfaceDelegate<?> delegate = delegates.get(ruleClass);
        if (delegate == null)
        {
            throw new IllegalArgumentException("No assignment delegate for " + ruleClass.getName());
        }
        return delegate;
    }

    public boolean hasDelegate(Class<?> ruleClass)
    {
        return delegates.containsKey(ruleClass);
    }

    public void assignRuleID(Class<?> ruleClass, Integer ruleID, TNSession session) throws SQLException
    {
        getDelegate(ruleClass).assignRule(ruleID, session);
    }

    public boolean isRuleAssigned(Class<?> ruleClass, Integer ruleID)
    {
        return getDelegate(ruleClass).isRuleAssigned(ruleID);
    }

    public boolean isRuleAssignedToProfile(Class<?> ruleClass, Integer ruleID)
    {
        return getDelegate(ruleClass).isRuleAssignedToSecurityProfile(ruleID);
    }

    public void deleteRuleAssignment(Class<?> ruleClass, Integer ruleID, TNSession session) throws Exception
    {
        getDelegate(ruleClass).deleteRuleAssignment(ruleID, session);
    }
}
