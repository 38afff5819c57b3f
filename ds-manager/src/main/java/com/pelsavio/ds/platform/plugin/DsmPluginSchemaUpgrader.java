package com.pelsavio.ds.platform.plugin;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.upgrade.DsmSchemaUpgrader;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.persistence1.api.schemaupgrade.ISchemaUpgrader;
import com.pelsavio.persistence1.api.schemaupgrade.ParallelSchemaUpgraderBuilder;

import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Upgrades one plugin's tables for a set of tenants. Tenants are split between the plain schema
 * manager and the parallel P1 upgrader.
 */
public class DsmPluginSchemaUpgrader extends DsmSchemaUpgrader {


    private final IPlugin plugin;


    private final boolean runDdlCommands;

    private static Log log = LogFactory.getLog(DsmPluginSchemaUpgrader.class);

    /**
     * @param tenantContextsToUpgradeMap     tenants to be upgraded
     * @param plugin                         plugin whose schema is being upgraded
     * @param runDdlCommands                 if ddl commands should be run during upgrade
     * @param freshInstall                   if this a fresh install or not
     * @param oldVersion                     old plugin version
     * @param newVersion                     new plugin version
     */
    public DsmPluginSchemaUpgrader(
        final Map<Integer, SystemContext> tenantContextsToUpgradeMap, final IPlugin plugin,
        final boolean runDdlCommands,
        final String oldVersion, final String newVersion, final boolean freshInstall,
        final IFeatureFlagClient ffClient) {
        // The tables to upgrade come from plugin.getTables(). The service name is derived from the
        // plugin by PluginUpgraderHelper.
        super(tenantContextsToUpgradeMap, plugin.getTables(), oldVersion, newVersion, freshInstall, ffClient,
            PluginUpgraderHelper.createServiceName(plugin));
        this.plugin = plugin;
        this.runDdlCommands = runDdlCommands;
    }

    public void runSchemaUpgrader()
        throws Exception {
        if (pos.isEmpty()) {
            // No tables in plugin, hence no need to run any schema upgrade.
            return;
        }
        //set of tenants to be upgraded by p0 schema manager
        Map<Boolean, Set<Integer>> tenantIdsPerSchemaUpgradeService = groupTenantIdBySchemaUpgradeService(tenantContextsToUpgradeMap.keySet());
        // The false group goes to the plain schema manager and the true group to the P1 upgrader,
        // in that order. A missing group yields null, which runPlainSchemaManager treats as empty.
        runPlainSchemaManager(tenantIdsPerSchemaUpgradeService.get(false));
        runP1SchemaUpgrader(tenantIdsPerSchemaUpgradeService.get(true));
    }

    /**
     * Upgrades tenants on 8 threads. Each tenant is first checked by upgradeCondition, and its
     * version is recorded by saveSchemaVersion after the upgrade. Core tables are declared
     * pre-existing.
     */
    protected ISchemaUpgrader createParallelSchemaUpgrader(String serviceName) {
        return new ParallelSchemaUpgraderBuilder()
            .withServiceName(serviceName)
            .withContextProvider(this::buildPocList)
            .withSchemaCache(true)
            .withThreadCount(8)
            .withUpgradeCondition(this::upgradeCondition)
            .withPostUpgradeTask(this::saveSchemaVersion)
            .withPreExistingTables(PluginUpgraderHelper.getAllCoreTablesAsStrings())
            .build();
    }

    /**
     * On a fresh install the stored version is never read, and the new version is compared with a
     * default PluginVersion instead. Developer mode always upgrades. Otherwise the new version
     * must be strictly greater, so a tenant already at newVersion is skipped.
     */
    protected boolean upgradeCondition(Integer tenantId) {
        PluginVersion prevTNSchemaVersion = new PluginVersion();
        //Skip checking previous version if its a fresh install.
        if (!freshInstall) {
            prevTNSchemaVersion = plugin.getLastSchemaVersion(tenantContextsToUpgradeMap.get(tenantId));
        }
        // Run upgrader if its dev mode or prev version is lower than new version
        return Globals.get().isDeveloperMode() || new PluginVersion(newVersion).compareTo(prevTNSchemaVersion) > 0;
    }

    /**
     * Records newVersion for the tenant, using the tenant's context from the upgrade map.
     */
    protected void saveSchemaVersion(Integer tenantId) {
        PluginUpgraderHelper.saveSchemaVersion(newVersion, plugin, tenantId, tenantContextsToUpgradeMap.get(tenantId));
    }

    /**
     * Creates or upgrades the plugin's tables with the plain schema manager for the given tenants.
     * Nothing is done if no tenants are given.
     *
     * @throws Exception Infra error that prevented the tables from being created.  Fatal.
     */
    void runPlainSchemaManager(final Set<Integer> tenantsToUpgrade) throws Exception {
        // A null or empty set returns at once, without iterating over tenants.
        if (CollectionUtils.isEmpty(tenantsToUpgrade)) {
            return;
        }
        // Visits every tenant and filters inside the callback. Only tenant IDs present in
        // tenantsToUpgrade are touched.
        Tenants.callbackForAllTenants(new Tenants.TenantCallback() {
            public void go(SystemContext c) throws Exception {
                //Only upgrade tenants which request getting upgraded
                if (!tenantsToUpgrade.contains(c.getTenantInfo().getID())) {
                    return;
                }
                // Uses the context from the upgrade map for this tenant ID, not the callback's
                // context c.
                DatabaseManager.createOrUpgradeTables(pos.stream().toArray(Class[]::new),
                    null, runDdlCommands, tenantContextsToUpgradeMap.get(c.getTenantInfo().getID()));
                if (c.isT0()) {
                    SchemaManager.clearSchemaCache();
                    // If we were provisioning T0, we will get the schema cached when we first got a
                    // metadata object.  We should clear that, so that our new schema will get
                    // picked up by everything else running in the JVM.  That is what this line is
                    // doing.
                    // Note that for provisioning tenants N > 0, we want the cached schema to
                    // persist, because a) it will not be an issue, since the schema does not
                    // change, and it is rebuildable in a lock-safe manner, and b) by keeping the
                    // schema our provisioning code is using cached, it prevents a call to T0 every
                    // time we ask for a metadata record.
                }
            }
            // Failures are only logged here, with the tenant ID.
            public void handleOperationFailure(SystemContext c) {
                log.error("Unable to run schema manager for tenant " + c.getTenantInfo().getID());
            }
        }, true, true);
    }

}
