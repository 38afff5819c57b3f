/*
 * Upgrades the database tables of one plugin for a tenant on top of TenantDbUpgrader. The base
 * class receives the plugin's tables, the target version and a service name built from the plugin.
 * There are two upgrade paths. The schema-upgrader path records the plugin's schema version as its
 * post-upgrade task. The plain path creates or upgrades the tables directly. Both paths rely on
 * the plugin kept by the constructor and on the tenant context.
 */
package com.pelsavio.ds.platform.plugin;

import com.dranotix.manager.core.db.upgrade.TenantDbUpgrader;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.persistence1.api.schemaupgrade.ISchemaUpgrader;
import com.pelsavio.persistence1.api.schemaupgrade.SimpleSchemaUpgraderBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantPluginUpgrader extends TenantDbUpgrader {

    private final IPlugin plugin;
    private static Log log = LogFactory.getLog(TenantPluginUpgrader.class);

    public TenantPluginUpgrader(final SystemContext tenantContext, final IPlugin plugin, final String newVersion, final IFeatureFlagClient featureFlagClient) {
        super(tenantContext, plugin.getTables(), featureFlagClient, newVersion, PluginUpgraderHelper.createServiceName(plugin));

        this.plugin = plugin;
    }

    @Override
    protected ISchemaUpgrader createSimpleSchemaUpgrader(final String serviceName) {
        // The upgrade condition accepts every tenant id, and the core tables are passed in as
        // tables that already exist.
        return new SimpleSchemaUpgraderBuilder()
            .withServiceName(serviceName)
            .withContextProvider(this::buildPersistentObjectContextListFromTenant)
            .withUpgradeCondition(tenantId -> true)
            .withPostUpgradeTask(this::saveTenantVersion)
            .withPreExistingTables(PluginUpgraderHelper.getAllCoreTablesAsStrings())
            .build();
    }

    @Override
    protected void saveTenantVersion(final Integer tenantId) {
        // The version is saved through the helper together with the plugin and tenant id, so each
        // plugin's schema version is recorded separately.
        PluginUpgraderHelper.saveSchemaVersion(newVersion, plugin, tenantId, tenantContext);
    }

    @Override
    protected void runPlainOnOneTenant(final Integer tenantId) throws Exception {
        // A null tenant id returns at once and no tables are touched.
        if (tenantId == null) {
            return;
        }

        // The inherited pos collection is copied into a Class array, and that array is what gets
        // created or upgraded in the tenant's context.
        DatabaseManager.createOrUpgradeTables(pos.stream().toArray(Class[]::new),null, true, tenantContext);
    }

}
