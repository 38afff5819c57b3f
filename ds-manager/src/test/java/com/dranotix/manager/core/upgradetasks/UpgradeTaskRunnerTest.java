/*
 * Creates a database that has only the upgrade task record table and runs plug-in upgrade tasks
 * through UpgradeTaskRegistries.handlePluginUpgradeTasks. Each Task adds its name to a shared list
 * or throws when its fail flag is set, so the list shows which tasks ran and in what order. One
 * test makes the middle of three tasks fail, checks what is recorded, then runs again once the
 * failure is cleared. Another passes the fresh-install flag and checks that the task is recorded
 * without being run. UpgradeTaskRunner.hasTaskRunOnce reads the records for a registry, tenant and
 * task name.
 */
package com.dranotix.manager.core.upgradetasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A plug-in's upgrade tasks run once per database, in order, as PluginManager starts them; a task
 * that fails stops the ones after it and runs again at the next start; the screens read from the
 * records whether a task has run.
 */
class UpgradeTaskRunnerTest
{
    /**
     * The database is dropped and created again in setup, so no task records are left from earlier
     * runs.
     */
    private static final String DB = "ds_test_e2_upgradetasks";
    private static SystemContext context;

    @BeforeAll
    static void startOnOwnDatabase() throws Exception
    {
        // Connects to the default postgres database, because PostgreSQL cannot drop the database a
        // session is connected to.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement s = c.createStatement())
        {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Properties settings = new Properties();
        settings.setProperty("database.host", "127.0.0.1");
        settings.setProperty("database.port", "5432");
        settings.setProperty("database.name", DB);
        settings.setProperty("database.user", "postgres");
        settings.setProperty("database.password", "");
        Globals.init(settings);
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { UpgradeTaskRecord.class };
        // Only the record table is created, and the task records are kept there.
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
    }

    @AfterAll
    static void shutdown()
    {
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * The plug-in name given to super matches the "e2plugin" that the tests pass to
     * handlePluginUpgradeTasks.
     */
    static class Task extends BaseUpgradeTask<ILimitedContext>
    {
        /**
         * Shared by every task in a test, so the order of names is the order in which the tasks
         * ran.
         */
        final List<String> ran;
        /**
         * Set between runs to make the task fail and then succeed.
         */
        boolean fail;

        Task(String name, List<String> ran)
        {
            super(name, "e2plugin", "1.0", name);
            this.ran = ran;
        }

        @Override
        public void doModify(ILimitedContext parameter) throws Exception
        {
            // Throwing before the name is added means a failed task leaves no trace in the list;
            // the exception reaches the caller of handlePluginUpgradeTasks.
            if (fail)
            {
                throw new IllegalStateException(getName() + " failed");
            }
            ran.add(getName());
        }
    }

    @Test
    void aFailedTaskStopsTheRestAndRunsAgainAtTheNextStart() throws Exception
    {
        // The registry is fetched by the same name that is later passed as the last name argument.
        UpgradeTaskRegistries.UpgradeTaskRegistry registry = UpgradeTaskRegistries.getRegistry("TNe2Upgrade");
        List<String> ran = new ArrayList<String>();
        Task first = new Task("first", ran);
        Task second = new Task("second", ran);
        Task third = new Task("third", ran);
        // Added in the order first, second, third, which is the order the list is expected to
        // show.
        registry.pluginAdd(first);
        registry.pluginAdd(second);
        registry.pluginAdd(third);
        second.fail = true;

        assertThrows(IllegalStateException.class,
                () -> UpgradeTaskRegistries.handlePluginUpgradeTasks("e2plugin", false, "T0e2Upgrade", "TNe2Upgrade", context));
        // First ran, second threw before adding its name and third never started.
        assertEquals(List.of("first"), ran);
        Integer tenantID = context.getTenantInfo().getID();
        // Only the task that finished has a record.
        assertTrue(UpgradeTaskRunner.hasTaskRunOnce(registry, context, tenantID, "first"));
        assertFalse(UpgradeTaskRunner.hasTaskRunOnce(registry, context, tenantID, "second"));

        second.fail = false;
        // On the second run first is already recorded and is skipped, so the list holds first only
        // once, followed by second and third.
        UpgradeTaskRegistries.handlePluginUpgradeTasks("e2plugin", false, "T0e2Upgrade", "TNe2Upgrade", context);
        assertEquals(List.of("first", "second", "third"), ran);
        assertTrue(UpgradeTaskRunner.hasTaskRunOnce(registry, context, tenantID, "third"));
        // Another registry has no record of third.
        assertFalse(UpgradeTaskRunner.hasTaskRunOnce(UpgradeTaskRegistries.getRegistry("TNe2Other"), context, tenantID, "third"),
                "a task is recorded for its own registry only");
    }

    @Test
    void aFreshInstallRecordsItsTasksWithoutRunningThem() throws Exception
    {
        UpgradeTaskRegistries.UpgradeTaskRegistry registry = UpgradeTaskRegistries.getRegistry("TNe2Fresh");
        List<String> ran = new ArrayList<String>();
        registry.pluginAdd(new Task("migration", ran));

        // With the fresh-install flag true the task is recorded, but doModify is never called, so
        // the list stays empty.
        UpgradeTaskRegistries.handlePluginUpgradeTasks("e2plugin", true, "T0e2Fresh", "TNe2Fresh", context);

        assertTrue(ran.isEmpty());
        assertTrue(UpgradeTaskRunner.hasTaskRunOnce(registry, context, context.getTenantInfo().getID(), "migration"));
    }
}
