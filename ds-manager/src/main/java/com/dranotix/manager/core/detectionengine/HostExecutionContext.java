package com.dranotix.manager.core.detectionengine;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.IGlobalIdentifiedObject;
import com.dranotix.manager.core.db.settings.Setting;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the recommendation engine knows of one computer while it scans it: the computer
 * (the configuration host; the state host whose agent or appliance reports, and the virtual host
 * of an agentless machine), the modules' elements (one cache per element class, filled by the
 * modules' delegates), the computer's assignments and its stored recommendations.
 */
public class HostExecutionContext
{
    /** A module's elements by ID and by TBUID. */
    public static class PersistentObjectCache<T extends IGlobalIdentifiedObject>
    {
        private final Map<Integer, T> byID = new LinkedHashMap<>();
        private final Map<String, T> byTBUID = new LinkedHashMap<>();

        public PersistentObjectCache(Collection<T> objects)
        {
            if (objects != null)
            {
                for (T o : objects)
                {
                    byID.put(o.getObjectID(), o);
                    if (o.getTBUID() != null && !o.getTBUID().isEmpty())
                    {
                        byTBUID.put(o.getTBUID(), o);
                    }
                }
            }
        }

        /** The element with the ID, or null. */
        public T getByID(Integer id)
        {
            return id == null ? null : byID.get(id);
        }

        /** The element with the TBUID, or null. */
        public T getByTBUID(String tbuid)
        {
            return tbuid == null ? null : byTBUID.get(tbuid);
        }

        public Collection<T> getAll()
        {
            return Collections.unmodifiableCollection(byID.values());
        }

        public int size()
        {
            return byID.size();
        }
    }

    /** Makes a module's delegate for a computer's context. */
    public abstract static class HostExecutionContextDelegateFactory<T extends IGlobalIdentifiedObject>
    {
        public abstract HostExecutionContextDelegate<T> createDelegate(HostExecutionContext hostExecutionContext);
    }

    /** A module's part in a computer's scan: its elements, their effective modes and its settings. */
    public abstract static class HostExecutionContextDelegate<T extends IGlobalIdentifiedObject>
    {
        protected final HostExecutionContext hostExecutionContext;

        protected HostExecutionContextDelegate(HostExecutionContext hostExecutionContext)
        {
            this.hostExecutionContext = hostExecutionContext;
        }

        public HostExecutionContext getHostExecutionContext()
        {
            return hostExecutionContext;
        }

        public Host getHost()
        {
            return hostExecutionContext.getConfigurationHost();
        }

        public Integer getHostID()
        {
            return hostExecutionContext.getHostID();
        }

        public Integer getSecurityProfileID()
        {
            return hostExecutionContext.getSecurityProfileID();
        }

        /** Reads the module's elements (and whatever it needs to judge them for this computer). */
        public abstract List<T> loadData(TNSession session) throws SQLException;

        /** The class of the elements loadData returns. */
        public abstract Class<T> getRuleClass();

        public abstract SecurityConfigurationElementAssignmentAction.ElementType getElementType();

        /** Whether recommendations are off for the element on this computer. */
        public abstract boolean isRecommendationsEffectiveOff(T obj);

        /** The computer's auto-apply setting for the module (1 on). */
        public abstract Setting getAutoApplySetting(TNSession session) throws SQLException;

        /** The computer's setting allowing an automatic application to be taken back when no recommendation is left (1 on). */
        public abstract Setting getUndoAllowedWhenNoRecommendationsExistSetting(TNSession session) throws SQLException;

        /** Whether the module allows taking an automatic application back at all. */
        public abstract boolean isUndoAllowedWhenNoRecommendationsExist();

        /** Work after the actions (dependencies between elements). */
        public abstract void postPerformActions(Context context);

        /**
         * The mode after the policy's override and then the computer's (an override whose mode
         * is null does not change it).
         */
        public int getEffectiveRecommendationModeFor(int mode, IRecommendationsModeOverride profileOverride, IRecommendationsModeOverride hostOverride)
        {
            return effectiveMode(mode, profileOverride, hostOverride);
        }
    }

    /** See HostExecutionContextDelegate.getEffectiveRecommendationModeFor. */
    public static int effectiveMode(int mode, IRecommendationsModeOverride profileOverride, IRecommendationsModeOverride hostOverride)
    {
        int r = mode;
        if (profileOverride != null && profileOverride.getRecommendationsMode() != null)
        {
            r = profileOverride.getRecommendationsMode().intValue();
        }
        if (hostOverride != null && hostOverride.getRecommendationsMode() != null)
        {
            r = hostOverride.getRecommendationsMode().intValue();
        }
        return r;
    }

    private static final ThingsByNamespace<HostExecutionContextDelegateFactory<? extends IGlobalIdentifiedObject>> factories = new ThingsByNamespace<>();

    public static void registerDelegateFactory(Namespace namespace, HostExecutionContextDelegateFactory<? extends IGlobalIdentifiedObject> factory)
    {
        factories.addTo(namespace, factory);
    }

    public static void deregisterAllFactories(Namespace namespace)
    {
        factories.removeAllFrom(namespace);
    }

    private final Host configurationHost;
    private final Host stateHost;
    private final Host virtualHost;
    private final ILimitedContext context;
    private final HostAssignmentInterface hostAssignmentInterface;
    private final Map<Class<?>, HostExecutionContextDelegate<?>> delegates = new LinkedHashMap<>();
    private final Map<Class<?>, PersistentObjectCache<?>> caches = new LinkedHashMap<>();
    private List<HostRecoMemQuery.Recommendation> recommendations = null;

    /**
     * @param configurationHost the computer whose configuration the recommendations are for
     * @param stateHost the computer whose agent or appliance reports (null: the same)
     * @param virtualHost the machine's vCenter computer for an agentless one (null: none)
     */
    public HostExecutionContext(Host configurationHost, Host stateHost, Host virtualHost, ILimitedContext context)
    {
        this.configurationHost = configurationHost;
        this.stateHost = stateHost == null ? configurationHost : stateHost;
        this.virtualHost = virtualHost;
        this.context = context;
        this.hostAssignmentInterface = new HostAssignmentInterface(configurationHost.getHostID(), configurationHost.getSecurityProfileID());
        for (HostExecutionContextDelegateFactory<? extends IGlobalIdentifiedObject> factory : factories.getAll())
        {
            HostExecutionContextDelegate<?> delegate = factory.createDelegate(this);
            delegates.put(delegate.getRuleClass(), delegate);
        }
    }

    public HostExecutionContext(Host host, ILimitedContext context)
    {
        this(host, null, null, context);
    }

    /** Loads the modules' elements, the computer's assignments and its stored recommendations. */
    public void loadData(TNConnection connection) throws SQLException
    {
        for (Map.Entry<Class<?>, HostExecutionContextDelegate<?>> e : delegates.entrySet())
        {
            caches.put(e.getKey(), load(e.getValue(), connection));
        }
        hostAssignmentInterface.loadData(connection);
        recommendations = HostRecoMemQuery.getRecommendations(getHostID(), HostRecoMemQuery.getMaskedIndexInfos((SecurityConfigurationElementAssignmentAction.ElementType[]) null, connection),
                        connection);
    }

    private static <T extends IGlobalIdentifiedObject> PersistentObjectCache<T> load(HostExecutionContextDelegate<T> delegate, TNSession session)
                    throws SQLException
    {
        return new PersistentObjectCache<T>(delegate.loadData(session));
    }

    public Host getConfigurationHost()
    {
        return configurationHost;
    }

    public Host getStateHost()
    {
        return stateHost;
    }

    public Host getVirtualHost()
    {
        return virtualHost;
    }

    public ILimitedContext getContext()
    {
        return context;
    }

    public Integer getHostID()
    {
        return configurationHost.getHostID();
    }

    public Integer getSecurityProfileID()
    {
        return configurationHost.getSecurityProfileID();
    }

    public HostAssignmentInterface getHostAssignmentInterface()
    {
        return hostAssignmentInterface;
    }

    /** The computer's recommendations as stored before this scan (null before loadData). */
    public List<HostRecoMemQuery.Recommendation> getHostRecommendationsFromCache()
    {
        return recommendations;
    }

    /** The elements of the class (an empty cache when no module loads that class). */
    @SuppressWarnings("unchecked")
    public <T extends IGlobalIdentifiedObject> PersistentObjectCache<T> getCachedData(Class<T> ruleClass)
    {
        PersistentObjectCache<?> cache = caches.get(ruleClass);
        return cache == null ? new PersistentObjectCache<T>(null) : (PersistentObjectCache<T>) cache;
    }

    @SuppressWarnings("unchecked")
    public <T extends IGlobalIdentifiedObject> HostExecutionContextDelegate<T> getDelegate(Class<T> ruleClass)
    {
        return (HostExecutionContextDelegate<T>) delegates.get(ruleClass);
    }

    /** The module delegate of the element type, or null. */
    public HostExecutionContextDelegate<?> getDelegate(SecurityConfigurationElementAssignmentAction.ElementType type)
    {
        for (HostExecutionContextDelegate<?> delegate : delegates.values())
        {
            if (delegate.getElementType() != null && delegate.getElementType().equals(type))
            {
                return delegate;
            }
        }
        return null;
    }

    public Collection<HostExecutionContextDelegate<?>> getDelegates()
    {
        return Collections.unmodifiableCollection(delegates.values());
    }

    /** Whether recommendations are off for the element on this computer; true for a null element. */
    public <T extends IGlobalIdentifiedObject> boolean isRecommendationsEffectiveOff(Class<T> ruleClass, T obj)
    {
        if (obj == null)
        {
            return true;
        }
        HostExecutionContextDelegate<T> delegate = getDelegate(ruleClass);
        return delegate != null && delegate.isRecommendationsEffectiveOff(obj);
    }

    /** Whether the module of the element type applies recommendations automatically on this computer. */
    public boolean isAutoApply(SecurityConfigurationElementAssignmentAction.ElementType type, TNSession session) throws SQLException
    {
        HostExecutionContextDelegate<?> delegate = getDelegate(type);
        if (delegate == null)
        {
            return false;
        }
        Setting setting = delegate.getAutoApplySetting(session);
        return setting != null && setting.getValueAsInt() == 1;
    }

    /** Whether an automatic application of the element type may be taken back on this computer. */
    public boolean isUndoAllowed(SecurityConfigurationElementAssignmentAction.ElementType type, TNSession session) throws SQLException
    {
        HostExecutionContextDelegate<?> delegate = getDelegate(type);
        if (delegate == null || !delegate.isUndoAllowedWhenNoRecommendationsExist())
        {
            return false;
        }
        Setting setting = delegate.getUndoAllowedWhenNoRecommendationsExistSetting(session);
        return setting != null && setting.getValueAsInt() == 1;
    }

    /** The element types the registered modules handle. */
    public Set<SecurityConfigurationElementAssignmentAction.ElementType> getElementTypes()
    {
        Set<SecurityConfigurationElementAssignmentAction.ElementType> types = new HashSet<>();
        for (HostExecutionContextDelegate<?> delegate : delegates.values())
        {
            if (delegate.getElementType() != null)
            {
                types.add(delegate.getElementType());
            }
        }
        return types;
    }

    /** Runs the modules' work after the actions. */
    public void postPerformActions(Context context)
    {
        for (HostExecutionContextDelegate<?> delegate : new ArrayList<>(delegates.values()))
        {
            delegate.postPerformActions(context);
        }
    }
}
