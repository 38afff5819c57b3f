package com.dranotix.manager.core.db.upgrade;

import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.persistence1.api.dbaccess.BasicPersistentObjectContext;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;
import com.pelsavio.persistence1.api.schemaupgrade.ISchemaUpgrader;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates or upgrades a set of tables in the databases of several tenants at once (after the
 * manager or a plug-in was installed or upgraded): the tenants for which the schema upgrade
 * service's feature flag is on go through the (parallel) schema upgrade service, the others
 * through the plain schema manager, as the subclass runs them.
 */
public abstract class DsmSchemaUpgrader
{
    protected final Map<Integer, SystemContext> tenantContextsToUpgradeMap;
    protected final Set<Class<? extends PersistentObject<?>>> pos;
    protected final String oldVersion;
    protected final String newVersion;
    protected final boolean freshInstall;
    protected final IFeatureFlagClient featureFlagClient;
    protected final String serviceName;

    protected DsmSchemaUpgrader(Map<Integer, SystemContext> tenantContextsToUpgradeMap, Class<? extends PersistentObject<?>>[] tables,
        String oldVersion, String newVersion, boolean freshInstall, IFeatureFlagClient featureFlagClient, String serviceName)
    {
        this.tenantContextsToUpgradeMap = tenantContextsToUpgradeMap == null ? new HashMap<Integer, SystemContext>() : tenantContextsToUpgradeMap;
        this.pos = new LinkedHashSet<Class<? extends PersistentObject<?>>>();
        if (tables != null)
        {
            Collections.addAll(this.pos, tables);
        }
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.freshInstall = freshInstall;
        this.featureFlagClient = featureFlagClient;
        this.serviceName = serviceName;
    }

    /**
     * The tenants by upgrader: true for the schema upgrade service, false for the plain schema
     * manager.
     */
    protected Map<Boolean, Set<Integer>> groupTenantIdBySchemaUpgradeService(Collection<Integer> tenantIds)
    {
        Map<Boolean, Set<Integer>> groups = new HashMap<Boolean, Set<Integer>>();
        groups.put(Boolean.TRUE, new HashSet<Integer>());
        groups.put(Boolean.FALSE, new HashSet<Integer>());
        for (Integer tenantId : tenantIds)
        {
            boolean service = featureFlagClient != null && featureFlagClient.boolVariation(TenantDbUpgrader.SCHEMA_UPGRADE_SERVICE_FLAG, tenantId, false);
            groups.get(Boolean.valueOf(service)).add(tenantId);
        }
        return groups;
    }

    /**
     * Upgrades the tenants with the schema upgrade service.
     */
    protected void runP1SchemaUpgrader(Set<Integer> tenantIds)
        throws Exception
    {
        if (tenantIds == null || tenantIds.isEmpty())
        {
            return;
        }
        createParallelSchemaUpgrader(serviceName).upgradeSchema(tenantIds, oldVersion, newVersion);
    }

    /**
     * The schema upgrade service's upgrader for the tables.
     */
    protected abstract ISchemaUpgrader createParallelSchemaUpgrader(String serviceName);

    /**
     * The tenant's context with the tables.
     */
    protected List<IPersistentObjectContext> buildPocList(int tenantId)
    {
        return Collections.<IPersistentObjectContext> singletonList(new BasicPersistentObjectContext(tenantContextsToUpgradeMap.get(tenantId), pos));
    }
}
