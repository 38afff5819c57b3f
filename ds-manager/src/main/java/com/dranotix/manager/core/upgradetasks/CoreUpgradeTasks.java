/*
 * Registers the manager's own five upgrade tasks; UpgradeTaskRegistries calls register from its
 * static initializer after it has created the four registries.
 */
package com.dranotix.manager.core.upgradetasks;

/**
 * The manager's own upgrade tasks, registered with the registries when they are first used.
 */
final class CoreUpgradeTasks
{
    private CoreUpgradeTasks()
    {
    }

    static void register()
    {
        UpgradeTaskRegistries.getRegistry(UpgradeTaskRegistries.TN_PRE_DB_UPGRADE).pluginAdd(new ClearDeletedRelayGroupsUpgradeTask());
        UpgradeTaskRegistries.getT0PostDbUpgradeRegistry().pluginAdd(new AgentInstallerVersionUpgradeTask());
        // The runner takes a registry's tasks in the order they were added, so these three
        // per-tenant post-upgrade tasks run in this order.
        UpgradeTaskRegistries.getTNPostDbUpgradeRegistry().pluginAdd(new HostSummaryAgentVersionUpgradeTask());
        UpgradeTaskRegistries.getTNPostDbUpgradeRegistry().pluginAdd(new MigrateRelayGroupUpgradeTask());
        UpgradeTaskRegistries.getTNPostDbUpgradeRegistry().pluginAdd(new AddNewAgentVersionControlsUpgradeTask());
    }
}
