package com.dranotix.manager.core.upgradetasks;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sample upgrade tasks for trying the upgrade task machinery: when the sample tasks are enabled
 * (DsmProperties.PROP_NAME_SAMPLE_UPGRADE_TASKS_ENABLED), each module gets one task in each
 * registry that only logs that it ran, so a test upgrade shows every registry running.
 */
public class SampleUpgradeTasks
{
    private static final Log log = LogFactory.getLog(SampleUpgradeTasks.class);

    static class SampleTask extends BaseUpgradeTask<ILimitedContext>
    {
        SampleTask(String registry, String namespace)
        {
            super(SampleUpgradeTasks.class.getName() + "." + registry + "." + namespace, namespace, "0.0.1",
                    "Sample " + registry + " task of " + namespace + "; it only logs.");
        }

        @Override
        public void doModify(ILimitedContext context)
        {
            log.info("Sample upgrade task " + getName() + " ran for tenant "
                    + (context.getTenantInfo() == null ? "?" : context.getTenantInfo().getID()));
        }
    }

    public static void registerSampleModuleTasksIfConfigured(String namespace)
    {
        for (String registry : new String[] { UpgradeTaskRegistries.T0_PRE_DB_UPGRADE, UpgradeTaskRegistries.TN_PRE_DB_UPGRADE,
                UpgradeTaskRegistries.T0_POST_DB_UPGRADE, UpgradeTaskRegistries.TN_POST_DB_UPGRADE })
        {
            UpgradeTaskRegistries.getRegistry(registry).pluginAdd(new SampleTask(registry, namespace));
        }
    }
}
