package com.dranotix.manager.core.db.upgrade;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates or upgrades the core's tables in a tenant's database (a new tenant, or every tenant
 * after the manager was upgraded), and records the product version they are at
 * (SystemSettingHidden.coreSchemaVersion).
 */
public class TenantCoreUpgrader extends TenantDbUpgrader
{
    private static final Log log = LogFactory.getLog(TenantCoreUpgrader.class);

    public static final String SERVICE_NAME = "ds-core";

    public TenantCoreUpgrader(SystemContext tenantContext, Class<? extends PersistentObject<?>>[] tables, String newVersion,
        IFeatureFlagClient featureFlagClient)
    {
        super(tenantContext, tables, featureFlagClient, newVersion, SERVICE_NAME);
    }

    @Override
    protected void saveTenantVersion(Integer tenantId)
    {
        try (TNConnection connection = tenantContext.beginConnection())
        {
            Settings.saveSystemSetting(SystemSettingHidden.coreSchemaVersion, newVersion, null, connection);
        }
        catch (Exception e)
        {
            log.error("Could not record the core schema version of tenant " + tenantId, e);
        }
    }
}
