package com.dranotix.manager.core.upgradetasks;

import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The upgrade task registries, by when their tasks run: before or after the database schema is
 * upgraded, once in the primary tenant's database (T0...) or in every tenant's (TN...).
 */
public class UpgradeTaskRegistries
{
    public static final String T0_PRE_DB_UPGRADE = "T0PreDbUpgrade";
    public static final String TN_PRE_DB_UPGRADE = "TNPreDbUpgrade";
    public static final String T0_POST_DB_UPGRADE = "T0PostDbUpgrade";
    public static final String TN_POST_DB_UPGRADE = "TNPostDbUpgrade";

    /**
     * The tasks of one registry, in the order they were added.
     */
    public static class UpgradeTaskRegistry
    {
        private final String name;
        private final List<BaseUpgradeTask<ILimitedContext>> tasks = new CopyOnWriteArrayList<BaseUpgradeTask<ILimitedContext>>();
        private final Set<String> completedEverywhere = ConcurrentHashMap.newKeySet();

        UpgradeTaskRegistry(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Adds a plugin's (or the core's) task. A task of the same name is added only once, so a
         * plugin that is built again does not register its tasks twice.
         */
        @SuppressWarnings("unchecked")
        public void pluginAdd(BaseUpgradeTask<? extends ILimitedContext> task)
        {
            for (BaseUpgradeTask<ILimitedContext> t : tasks)
            {
                if (t.getName().equals(task.getName()))
                {
                    return;
                }
            }
            tasks.add((BaseUpgradeTask<ILimitedContext>) task);
        }

        public List<BaseUpgradeTask<ILimitedContext>> getTasks()
        {
            return Collections.unmodifiableList(new ArrayList<BaseUpgradeTask<ILimitedContext>>(tasks));
        }

        /**
         * Notes that a task has run in every database this registry covers, so that callers may
         * rely on the migrated data without asking a database (e.g. during an in-service upgrade).
         */
        public void markCompletedEverywhere(String taskName)
        {
            completedEverywhere.add(taskName);
        }

        public boolean isCompletedEverywhere(String taskName)
        {
            return completedEverywhere.contains(taskName);
        }

        /** Whether the task class has run in every database this registry covers. */
        public boolean hasTaskCompleted(Class<?> taskClass)
        {
            return isCompletedEverywhere(taskClass.getName());
        }
    }

    private static final Map<String, UpgradeTaskRegistry> registries = new ConcurrentHashMap<String, UpgradeTaskRegistry>();

    static
    {
        for (String name : new String[] { T0_PRE_DB_UPGRADE, TN_PRE_DB_UPGRADE, T0_POST_DB_UPGRADE, TN_POST_DB_UPGRADE })
        {
            registries.put(name, new UpgradeTaskRegistry(name));
        }
        CoreUpgradeTasks.register();
    }

    /**
     * The registry of this name; an unknown name gets a new, empty registry.
     */
    public static UpgradeTaskRegistry getRegistry(String name)
    {
        return registries.computeIfAbsent(name, UpgradeTaskRegistry::new);
    }

    public static UpgradeTaskRegistry getT0PostDbUpgradeRegistry()
    {
        return getRegistry(T0_POST_DB_UPGRADE);
    }

    public static UpgradeTaskRegistry getTNPostDbUpgradeRegistry()
    {
        return getRegistry(TN_POST_DB_UPGRADE);
    }

    /**
     * Runs a plugin's tasks of the two registries for one tenant: the T0 registry only in the
     * primary tenant, the TN registry in every tenant. On a fresh install the tasks are recorded
     * without running, as there is no old data to migrate.
     */
    public static void handlePluginUpgradeTasks(String namespace, boolean freshInstall, String t0RegistryName,
            String tnRegistryName, SystemContext context) throws Exception
    {
        if (context.isT0())
        {
            UpgradeTaskRunner.run(getRegistry(t0RegistryName), namespace, !freshInstall, context);
        }
        UpgradeTaskRunner.run(getRegistry(tnRegistryName), namespace, !freshInstall, context);
    }

    /**
     * Runs the manager's own tasks of the two post-upgrade registries for one tenant, as
     * handlePluginUpgradeTasks does for a plugin's.
     */
    public static void handleCoreUpgradeTasks(boolean freshInstall, SystemContext context) throws Exception
    {
        handlePluginUpgradeTasks(com.pelsavio.ds.platform.objects.CoreNamespace.CNS.getNamespace(), freshInstall,
                T0_POST_DB_UPGRADE, TN_POST_DB_UPGRADE, context);
    }

    /**
     * Runs the manager's own tasks of the two pre-upgrade registries for one tenant whose database
     * is there to upgrade, before its schema is upgraded.
     */
    public static void handleCorePreDbUpgradeTasks(SystemContext context) throws Exception
    {
        handlePluginUpgradeTasks(com.pelsavio.ds.platform.objects.CoreNamespace.CNS.getNamespace(), false,
                T0_PRE_DB_UPGRADE, TN_PRE_DB_UPGRADE, context);
    }

    /**
     * Marks as completed everywhere each task that is recorded in the primary tenant (for the T0
     * registries) or in every tenant whose database is ready (for the TN registries). Called once
     * the tasks of a start have run.
     */
    public static void refreshCompletedTasks() throws SQLException
    {
        List<com.pelsavio.ds.platform.objects.mt.TenantInfo> tenants = com.dranotix.manager.core.Tenants.getAllTenantInfoDatabaseReady();
        for (UpgradeTaskRegistry registry : registries.values())
        {
            boolean t0Only = registry.getName().startsWith("T0");
            for (BaseUpgradeTask<ILimitedContext> task : registry.getTasks())
            {
                boolean everywhere = true;
                for (com.pelsavio.ds.platform.objects.mt.TenantInfo tenant : tenants)
                {
                    if (t0Only && !tenant.isT0())
                    {
                        continue;
                    }
                    if (!UpgradeTaskRunner.hasTaskRunOnce(registry, com.dranotix.manager.core.Tenants.getTenantSystemContext(tenant),
                            tenant.getID(), task.getName()))
                    {
                        everywhere = false;
                        break;
                    }
                }
                if (everywhere)
                {
                    registry.markCompletedEverywhere(task.getName());
                }
            }
        }
    }

    /**
     * A new tenant's database is created in the current form, so every per-tenant task is
     * recorded for it as done without running.
     */
    public static void writeRecordsForNewTenants(Context context, String productVersion, Integer tenantID) throws SQLException
    {
        ILimitedContext tenantContext = tenantID == null ? context : com.dranotix.manager.core.Tenants.getTenantSystemContext(tenantID);
        TNTransaction transaction = null;
        try
        {
            transaction = tenantContext.beginTransaction();
            for (String name : new String[] { TN_PRE_DB_UPGRADE, TN_POST_DB_UPGRADE })
            {
                UpgradeTaskRegistry registry = getRegistry(name);
                java.util.Set<String> done = UpgradeTaskRunner.recordedTaskNames(registry, transaction);
                for (BaseUpgradeTask<ILimitedContext> task : registry.getTasks())
                {
                    if (!done.contains(task.getName()))
                    {
                        UpgradeTaskRunner.record(registry, task, false, productVersion, transaction);
                    }
                }
            }
            tenantContext.commit(transaction);
        }
        finally
        {
            tenantContext.rollback(transaction);
        }
    }
}
