package com.dranotix.manager.core.db;

import com.dranotix.manager.core.upgradetasks.UpgradeTaskRecord;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.T0PersistentObject;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;

import com.pelsavio.manager.core.tenants.TenantProperty;
import com.pelsavio.manager.core.messaging.ManagerMessage;
import com.pelsavio.ds.hostedservice.db.TenantMeteredBillingData;
import com.pelsavio.manager.core.ddan.db.SuspiciousObjectList;
import com.pelsavio.manager.core.cloud.amazon.db.AmazonRegion;
import com.pelsavio.ds.connector.common.db.ConnectorJob;
import com.pelsavio.ds.connector.common.db.ConnectorLock;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstance;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstanceLabel;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstanceTag;
import com.pelsavio.ds.connector.provider.google.db.GoogleConnector;
import com.pelsavio.ds.connector.provider.google.db.GoogleProject;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

/**
 * Every table class the manager knows: those of the core, found in the core.db packages (and the
 * few core ones elsewhere, OTHER_CORE_CLASSES), and
 * those the plug-ins register through DatabaseManager. A plug-in's classes are mapped to its
 * namespace, where their resources (friendly names) are found.
 */
public class AllPersistentObjects
{
    /**
     * The packages the core's table classes are in.
     */
    static final String CORE_PACKAGE = "com.dranotix.manager.core.db";

    /**
     * Core table classes outside the core's db packages (the upgrade task records of
     * core.upgradetasks, the tenants' properties, the manager messages, the metered billing data,
     * the suspicious object lists, the Amazon regions, and the cloud connectors' job queue and Google
     * Cloud objects).
     */
    static final List<Class<? extends PersistentObject<?>>> OTHER_CORE_CLASSES = Arrays.<Class<? extends PersistentObject<?>>>asList(
        UpgradeTaskRecord.class, TenantProperty.class, ManagerMessage.class, TenantMeteredBillingData.class,
        SuspiciousObjectList.class, AmazonRegion.class, ConnectorJob.class, ConnectorLock.class, GoogleConnector.class,
        GoogleProject.class, GoogleComputeInstance.class, GoogleComputeInstanceLabel.class, GoogleComputeInstanceTag.class);

    private static List<Class<? extends PersistentObject<?>>> coreClasses = null;
    private static final Set<Class<? extends PersistentObject<?>>> registeredClasses = new LinkedHashSet<Class<? extends PersistentObject<?>>>();
    private static final Set<Class<? extends PersistentObject<?>>> cacheableClasses = new HashSet<Class<? extends PersistentObject<?>>>();
    private static final Map<Class<?>, Namespace> namespaces = new HashMap<Class<?>, Namespace>();
    private static final Set<Class<? extends CounterPersistentObject>> counterClasses = new LinkedHashSet<Class<? extends CounterPersistentObject>>();

    private AllPersistentObjects()
    {
    }

    /**
     * The concrete table classes in the core's packages, by name, found once.
     */
    @SuppressWarnings("unchecked")
    private static synchronized List<Class<? extends PersistentObject<?>>> getCoreClasses()
    {
        if (coreClasses == null)
        {
            Reflections reflections = new Reflections(new ConfigurationBuilder()
                .forPackages(CORE_PACKAGE)
                .setScanners(new SubTypesScanner())
                .filterInputsBy(new FilterBuilder().includePackage(CORE_PACKAGE)));
            List<Class<? extends PersistentObject<?>>> found = new ArrayList<Class<? extends PersistentObject<?>>>();
            for (Class<?> clazz : reflections.getSubTypesOf(PersistentObject.class))
            {
                if (!Modifier.isAbstract(clazz.getModifiers()) && Modifier.isPublic(clazz.getModifiers())
                    && clazz.getName().startsWith(CORE_PACKAGE + ".") && clazz.getEnclosingClass() == null)
                {
                    found.add((Class<? extends PersistentObject<?>>)clazz);
                }
            }
            found.addAll(OTHER_CORE_CLASSES);
            found.sort(Comparator.comparing(Class::getName));
            coreClasses = found;
        }
        return coreClasses;
    }

    /**
     * The core's tables of each tenant's database (all but the primary-only ones).
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends PersistentObject<?>>[] getAllCorePersistentObjects()
    {
        List<Class<? extends PersistentObject<?>>> list = new ArrayList<Class<? extends PersistentObject<?>>>();
        for (Class<? extends PersistentObject<?>> clazz : getCoreClasses())
        {
            if (!T0PersistentObject.class.isAssignableFrom(clazz))
            {
                list.add(clazz);
            }
        }
        return list.toArray(new Class[list.size()]);
    }

    /**
     * The core's tables that only the primary tenant's database holds.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends PersistentObject<?>>[] getAllCoreT0PersistentObjects()
    {
        List<Class<? extends PersistentObject<?>>> list = new ArrayList<Class<? extends PersistentObject<?>>>();
        for (Class<? extends PersistentObject<?>> clazz : getCoreClasses())
        {
            if (T0PersistentObject.class.isAssignableFrom(clazz))
            {
                list.add(clazz);
            }
        }
        return list.toArray(new Class[list.size()]);
    }

    /**
     * The core's table classes and the plug-ins' ones.
     */
    public static Class[] getAllPersistentObjects()
    {
        Set<Class<?>> all = new LinkedHashSet<Class<?>>(getCoreClasses());
        synchronized (registeredClasses)
        {
            all.addAll(registeredClasses);
        }
        return all.toArray(new Class[all.size()]);
    }

    public static void registerPersistentObjectClass(Class<? extends PersistentObject<?>> clazz, boolean cacheable)
    {
        synchronized (registeredClasses)
        {
            registeredClasses.add(clazz);
            if (cacheable)
            {
                cacheableClasses.add(clazz);
            }
            else
            {
                cacheableClasses.remove(clazz);
            }
        }
    }

    public static void deregisterPersistentObjectClass(Class<? extends PersistentObject> clazz)
    {
        synchronized (registeredClasses)
        {
            registeredClasses.remove(clazz);
            cacheableClasses.remove(clazz);
        }
        synchronized (namespaces)
        {
            namespaces.remove(clazz);
        }
    }

    /**
     * True when the class was registered as one whose objects may be cached.
     */
    public static boolean isCacheable(Class<?> clazz)
    {
        synchronized (registeredClasses)
        {
            return cacheableClasses.contains(clazz);
        }
    }

    public static void mapClassToNamespace(Class<?> clazz, Namespace namespace)
    {
        synchronized (namespaces)
        {
            namespaces.put(clazz, namespace);
        }
    }

    /**
     * The namespace of a plug-in's class; the core's for any other.
     */
    public static Namespace getNamespace(Class<?> clazz)
    {
        synchronized (namespaces)
        {
            Namespace namespace = namespaces.get(clazz);
            return namespace == null ? CoreNamespace.CNS : namespace;
        }
    }

    /**
     * A resource of the class's namespace.
     */
    public static Resource getResource(Class<?> clazz, String key)
    {
        return new Resource(getNamespace(clazz), key);
    }

    public static void registerCounterClass(Class<? extends CounterPersistentObject> clazz)
    {
        synchronized (counterClasses)
        {
            counterClasses.add(clazz);
        }
    }

    public static void deregisterCounterClass(Class<? extends CounterPersistentObject> clazz)
    {
        synchronized (counterClasses)
        {
            counterClasses.remove(clazz);
        }
    }

    /**
     * The counter tables that the plug-ins registered.
     */
    public static List<Class<? extends CounterPersistentObject>> getAllCounterClasses()
    {
        synchronized (counterClasses)
        {
            return new ArrayList<Class<? extends CounterPersistentObject>>(counterClasses);
        }
    }
}
