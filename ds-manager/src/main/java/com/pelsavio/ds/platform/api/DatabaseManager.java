/*
 * Records which persistent-object classes, counter classes and purgers this platform registers,
 * and forwards each one to the shared core registries and maintenance jobs under the platform's
 * namespace, so that deregisterAll can later remove exactly those. Each kind is registered and
 * removed under the lock of that kind's list. Static helpers create or upgrade tables for a tenant
 * context: each requested table is first saved as partitioned, then SchemaManager gets the
 * requested classes with the core table names added to the pre-existing list. Other helpers drop
 * tables the same way, build namespace-suffixed table names and build shared foreign-key columns.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.T0MaintenanceJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.TenantStatsGatheringJob;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentObjectFactory;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.db.AbstractDatabasePurger;
import com.pelsavio.ds.platform.objects.db.AbstractSecurityEventCounter;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TenantState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseManager extends AbstractManager {
    /**
     * Each list remembers what this manager has forwarded to a global registry, so that
     * deregisterAll undoes only this platform's entries. Each list is also the lock for its own
     * register and deregister code.
     */
    private List<Class<? extends PersistentObject>> registeredPersistentObjects = new ArrayList<>();
    private List<Class<? extends CounterPersistentObject>> registeredCounters = new ArrayList<>();
    private List<AbstractDatabasePurger> registeredPurgers = new ArrayList<>();
    private List<AbstractDatabasePurger> registeredT0Purgers = new ArrayList<>();

    protected DatabaseManager(Platform platform) {
        super(platform);
    }

    /**
     * Registers the class with the global persistent-object registry, using the cacheable flag,
     * and maps it to this platform's namespace. Under the list's lock, the contains check turns a
     * repeat call with the same class into a no-op, so the global registry sees each class once
     * per manager.
     */
    public void registerPersistentObjectClass(Class<? extends PersistentObject<?>> clazz, boolean cacheable) {
        synchronized (registeredPersistentObjects) {
            if (!registeredPersistentObjects.contains(clazz)) {
                registeredPersistentObjects.add(clazz);
                AllPersistentObjects.registerPersistentObjectClass(clazz, cacheable);
                AllPersistentObjects.mapClassToNamespace(clazz, platform.getNamespace());
            }
        }
    }

    /**
     * Uses the same once-only pattern as persistent-object registration, but nothing is mapped to
     * a namespace here.
     */
    public void registerCounterClass(Class<? extends CounterPersistentObject> clazz) {
        synchronized (registeredCounters) {
            if (!registeredCounters.contains(clazz)) {
                registeredCounters.add(clazz);
                AllPersistentObjects.registerCounterClass(clazz);
            }
        }
    }

    /**
     * Nothing is recorded locally and repeat calls are not filtered; deregisterAll removes every
     * security event counter of this namespace at once.
     */
    public void registerSecurityEventCounter(AbstractSecurityEventCounter counter) {
        TenantStatsGatheringJob.registerSecurityEventCounter(platform.getNamespace(), counter);
    }

    /**
     * Duplicates are found with the purger's equals. A purger can still be registered both here
     * and through registerT0Purger, because the two lists are separate.
     */
    public void registerPurger(AbstractDatabasePurger purger) {
        synchronized (registeredPurgers) {
            if (!registeredPurgers.contains(purger)) {
                registeredPurgers.add(purger);
                MaintenanceJob.registerPurger(platform.getNamespace(), purger);
            }
        }
    }

    public void registerT0Purger(AbstractDatabasePurger purger) {
        synchronized (registeredT0Purgers) {
            if (!registeredT0Purgers.contains(purger)) {
                registeredT0Purgers.add(purger);
                T0MaintenanceJob.registerPurger(platform.getNamespace(), purger);
            }
        }
    }

    protected static final Log log = LogFactory.getLog(DatabaseManager.class);

    /**
     * @param runDdlCommands should be false when this method is called for
     *                       in-service upgrades
     */
    public static void createOrUpgradeTables(Class<? extends PersistentObject<?>>[] tables, List<String> preExistingTables, boolean runDdlCommands, Context context) throws Exception {
        // The DDL switch is checked before the table array, so when runDdlCommands is false
        // nothing runs, not even the partition saves.
        if (!runDdlCommands) {
            log.debug("Not running DDL command because manager.runSchemaManager=false for inservice-upgrades");
            return;
        }
        if (tables == null || tables.length == 0) return;
        // A null list is replaced with a new one. A caller's list is appended to in place, so the
        // core table names end up in it, and calling twice with the same list adds them twice.
        if (preExistingTables == null) preExistingTables = new ArrayList<>();
        for (Class<? extends PersistentObject<?>> tbl : tables) {
            // Each class is instantiated through the factory only to read its schema table. Every
            // requested table is saved as partitioned before SchemaManager runs.
            PersistentObject<?> elt = PersistentObjectFactory.uncheckedNewPO(tbl);
            SchemaTable theTable = elt.getSchemaTable();

            DBInstance.savePartitionedTable(theTable);

        }
        // The core table names are appended so that SchemaManager receives them in the
        // pre-existing list together with the caller's names.
        for( Class c : AllPersistentObjects.getAllCorePersistentObjects()){
            PersistentObject elt = PersistentObjectFactory.uncheckedNewPO(c);
            SchemaTable theTable = elt.getSchemaTable();
            preExistingTables.add(theTable.getTableName());
        }
        // The primary tenant's database also holds the core's T0 tables, which plug-in T0 tables
        // refer to.
        if (context.isT0()) {
            for (Class c : AllPersistentObjects.getAllCoreT0PersistentObjects()) {
                preExistingTables.add(PersistentObjectFactory.uncheckedNewPO(c).getSchemaTable().getTableName());
            }
        }
        // The tenant counts as in a bad state when its state is DB_UPGRADE_FAILURE or CREATED. In
        // that case the fifth argument to SchemaManager.run is false, and otherwise it is true.
        boolean isDbInBadState = TenantState.DB_UPGRADE_FAILURE.equals(context.getTenantInfo().getTenantState()) ||
                TenantState.CREATED.equals(context.getTenantInfo().getTenantState());
        SchemaManager.run(Persistence1.getInstance(context.getTenantInfo()), tables, preExistingTables, false, !isDbInBadState, true, context);
    }

    /**
     * Unlike createOrUpgradeTables, a null or empty table array is passed straight on. Core
     * classes are built with Class.newInstance, so a core class without an accessible no-argument
     * constructor makes this throw. The caller's list is appended to in place.
     */
    public static void dropTables(Class[] tables, List<String> preExistingTables, Context context) throws Exception {
        if (preExistingTables == null) preExistingTables = new ArrayList<>();
        for( Class c : AllPersistentObjects.getAllCorePersistentObjects()){
            PersistentObject o =(PersistentObject) c.newInstance();
            SchemaTable t = o.getSchemaTable();
            preExistingTables.add(t.getTableName());
        }
        SchemaManager.dropAllTables(tables, preExistingTables, context);
    }

    @Override
    public void deregisterAll() {
        // Counters, persistent classes and purgers are each cleared under the same lock their
        // register method takes. MaintenanceJob and T0MaintenanceJob purgers are both removed here.
        synchronized (registeredCounters) {
            for (Class<? extends CounterPersistentObject> c : registeredCounters) {
                AllPersistentObjects.deregisterCounterClass(c);
            }
            registeredCounters.clear();
        }

        synchronized (registeredPersistentObjects) {
            for (Class<? extends PersistentObject> c : registeredPersistentObjects) {
                AllPersistentObjects.deregisterPersistentObjectClass(c);
            }
            registeredPersistentObjects.clear();
        }

        synchronized (registeredPurgers) {
            registeredPurgers.clear();
            // Purgers are removed on the job side by namespace rather than from the local list, so
            // every MaintenanceJob purger under this namespace goes, listed here or not.
            MaintenanceJob.deregisterAllPurgers(platform.getNamespace());
        }

        synchronized (registeredT0Purgers) {
            registeredT0Purgers.clear();
            T0MaintenanceJob.deregisterAllPurgers(platform.getNamespace());
        }

        // Security event counters have no local list, so they are removed only by namespace.
        TenantStatsGatheringJob.deregisterAllSecurityEventCounters(platform.getNamespace());
    }

    /**
     * Drops every character that is not an ASCII letter or digit from the namespace and appends
     * what is left, so "events" with namespace "ds-ext.1" gives "eventsdsext1". Namespaces that
     * differ only in such characters give the same name.
     */
    public static String getTableName(String baseTableName, Namespace namespace) {
        String safeNameSpace = namespace.getNamespace().replaceAll("[^a-zA-Z0-9]", "");
        return baseTableName + safeNameSpace;
    }

    public static SchemaColumn<Integer> getHostForeignKeyColumn() {
        // Builds an integer HostID column that defaults to PersistentObject.integer0 and is a
        // foreign key to hosts.HostID with cascade. Each call starts from a new SchemaColumn.
        return new SchemaColumn<Integer>("HostID", Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE);
    }

    public static SchemaColumn<Integer> getSecurityProfileForeignKeyColumn() {
        // Uses the same pattern as the host column, pointing at
        // securityprofiles.SecurityProfileID.
        return new SchemaColumn<Integer>("SecurityProfileID", Types.INTEGER, PersistentObject.integer0, false).foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE);
    }

    public static SchemaColumn<Integer> getAlert2ForeignKeyColumn(boolean unique) {
        SchemaColumn<Integer> column = new SchemaColumn<Integer>("Alert2ID", Types.INTEGER, PersistentObject.integer0, false).foreignKey("alert2s", "Alert2ID", SchemaColumn.CASCADE);
        // When unique is true, a unique key is added on top of the same cascading foreign key to
        // alert2s.Alert2ID.
        if (unique) {
            return column.uniqueKey();
        } else {
            return column;
        }
    }

}
