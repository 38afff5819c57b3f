package com.dranotix.manager.core.db.upgrade;

import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.persistence1.api.dbaccess.BasicPersistentObjectContext;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;
import com.pelsavio.persistence1.api.schemaupgrade.ISchemaUpgrader;
import com.pelsavio.persistence1.api.schemaupgrade.SimpleSchemaUpgraderBuilder;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates or upgrades a set of tables in one tenant's database: with the schema upgrade service
 * (SimpleSchemaUpgrader) when its feature flag is on for the tenant, else with the plain schema
 * manager; then records the version the tables are now at.
 */
public abstract class TenantDbUpgrader
{
    /** The feature flag that sends schema upgrades through the schema upgrade service. */
    public static final String SCHEMA_UPGRADE_SERVICE_FLAG = "p1-schema-upgrade-service";

    protected final SystemContext tenantContext;
    protected final Set<Class<? extends PersistentObject<?>>> pos;
    protected final IFeatureFlagClient featureFlagClient;
    protected final String newVersion;
    protected final String serviceName;

    protected TenantDbUpgrader(SystemContext tenantContext, Class<? extends PersistentObject<?>>[] tables, IFeatureFlagClient featureFlagClient,
        String newVersion, String serviceName)
    {
        this.tenantContext = tenantContext;
        this.pos = new LinkedHashSet<Class<? extends PersistentObject<?>>>();
        if (tables != null)
        {
            Collections.addAll(this.pos, tables);
        }
        this.featureFlagClient = featureFlagClient;
        this.newVersion = newVersion;
        this.serviceName = serviceName;
    }

    /**
     * Creates or upgrades the tables in the tenant's database and records the new version.
     */
    public void upgradeTenant(Integer tenantId)
        throws Exception
    {
        if (pos.isEmpty())
        {
            return;
        }
        if (useSchemaUpgradeService(tenantId))
        {
            createSimpleSchemaUpgrader(serviceName).upgradeSchema(Collections.singleton(tenantId), newVersion, newVersion);
            return;
        }
        runPlainOnOneTenant(tenantId);
        saveTenantVersion(tenantId);
    }

    protected boolean useSchemaUpgradeService(Integer tenantId)
    {
        return featureFlagClient != null && featureFlagClient.boolVariation(SCHEMA_UPGRADE_SERVICE_FLAG, tenantId, false);
    }

    /**
     * The schema upgrade service's upgrader of the tables (every tenant qualifies; the version is
     * recorded after).
     */
    protected ISchemaUpgrader createSimpleSchemaUpgrader(String serviceName)
    {
        return new SimpleSchemaUpgraderBuilder()
            .withServiceName(serviceName)
            .withContextProvider(this::buildPersistentObjectContextListFromTenant)
            .withUpgradeCondition(tenantId -> true)
            .withPostUpgradeTask(this::saveTenantVersion)
            .build();
    }

    /**
     * The tenant's context with the tables.
     */
    protected List<IPersistentObjectContext> buildPersistentObjectContextListFromTenant(Integer tenantId)
    {
        return Collections.<IPersistentObjectContext> singletonList(new BasicPersistentObjectContext(tenantContext, pos));
    }

    /**
     * Creates or upgrades the tables with the plain schema manager.
     */
    @SuppressWarnings("unchecked")
    protected void runPlainOnOneTenant(Integer tenantId)
        throws Exception
    {
        if (tenantId == null)
        {
            return;
        }
        DatabaseManager.createOrUpgradeTables(pos.toArray(new Class[0]), null, true, tenantContext);
    }

    /**
     * Records that the tenant's tables are at newVersion.
     */
    protected abstract void saveTenantVersion(Integer tenantId);
}
