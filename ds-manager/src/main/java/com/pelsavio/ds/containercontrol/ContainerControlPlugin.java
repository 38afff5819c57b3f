/*
 * Plugs the container control module into the manager platform and drives its lifecycle callbacks.
 * A static block first hands the plugin's editable and hidden setting maps to the shared setting
 * classes. installedOrUpgraded then writes the database side: settings, node choice, administrator
 * settings, module code, alerts and rights. start registers tables, jobs, rights, host hooks,
 * events, alerts, protocol, menus, UI extensions and setting callbacks with the platform.
 * startMinimal registers only the tables and an event resetter; stop deregisters everything and
 * removes the tenant visibility tester. The schema version is kept in a hidden system setting,
 * written by saveSchemaVersion and read back by getLastSchemaVersion.
 */
package com.pelsavio.ds.containercontrol;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.PluggableJobSchedulerData;
import com.dranotix.manager.core.util.APIPackage;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.containercontrol.alerts.AlertDataFactoryContainerControl;
import com.pelsavio.ds.containercontrol.alerts.AlertTypeContainerControl;
import com.pelsavio.ds.containercontrol.core.protocol.objects.ContainerControlEventConverter;
import com.pelsavio.ds.containercontrol.core.protocol.objects.ContainerControlSCCPFactory;
import com.pelsavio.ds.containercontrol.db.ContainerControlActiveHostError;
import com.pelsavio.ds.containercontrol.db.ContainerControlEventResetter;
import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.containercontrol.db.ContainerControlImage;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.containercontrol.db.ContainerControlSystemEvents;
import com.pelsavio.ds.containercontrol.db.ContainerControlTenantHostUsage;
import com.pelsavio.ds.containercontrol.db.HostImageAction;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.db.SecurityProfileImageAction;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingEditable;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingHidden;
import com.pelsavio.ds.containercontrol.jobs.ContainerControlHostUpdaterProcessLogs;
import com.pelsavio.ds.containercontrol.models.ContainerControlTenantVisibilityTester;
import com.pelsavio.ds.containercontrol.models.ContainerControlUIExtensions;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.ContainerControlImageActionUpdateJobScheduler;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.RegistryScannerFirstReportRetrieveJobScheduler;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.RegistryScannerNodeRecoveryJobScheduler;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.RegistryScannerStatusCheckJobScheduler;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.RegistryScannerWebhookSyncJobScheduler;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs.ContainerControlImageActionUpdateJobFactory;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs.RegistryScannerFirstReportRetrieveJobFactory;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs.RegistryScannerNodeRecoveryJobFactory;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs.RegistryScannerStatusCheckJobFactory;
import com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs.RegistryScannerWebhookSyncJobFactory;
import com.pelsavio.ds.containercontrol.util.RegistryScannerNodeUtilities;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.HostUpdaterManager;
import com.pelsavio.ds.platform.api.JobSchedulerManager;
import com.pelsavio.ds.platform.api.RightsManager;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.RightsGroup;
import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.Plugin;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.platform.plugin.PluginVersion;
import com.pelsavio.manager.core.messaging.SettingChangeHandler;

import java.sql.SQLException;
import java.util.Map;

@Plugin(pluginID = "com.pelsavio.ds.containercontrol",
        pluginVersion = "20.0.4",
        minimumVersion = "20.0.198")
public class ContainerControlPlugin extends AbstractPlugin {
    /**
     * Holds the one tester built in createAndRegisterTenantVisibilityTester during start; it stays
     * null until then. registerRights reads it, so it must be set before rights are registered.
     */
    private AbstractVisibilityTester tenantVisibilityTester;
    static {
        // Runs once when the class loads, before any instance or lifecycle call. It passes both
        // plugin setting maps to the shared editable and hidden setting classes, so later setting
        // lookups through those classes can see the plugin's keys.
        SystemSettingEditable.updateSettingInfoMap(ContainerControlSettingEditable.settingsMap);
        SystemSettingHidden.updateSettingInfoMap(ContainerControlSettingHidden.settingsMap);
    }

    /**
     * The namespace given to the superclass is the same one used in stop, uninstall and
     * getNamespace.
     */
    public ContainerControlPlugin() {
        super(ContainerControlPluginConstants.NAMESPACE);
    }

    /**
     * A generic array cannot be created in Java, so a raw Class array is built and the cast is
     * unchecked. Each call returns a new array of seven classes; registerPersistentObjects walks
     * it in both full and minimal startup.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends PersistentObject<?>>[] getTables() {
        return new Class[]{
                ContainerControlHost.class,
                ContainerControlSecurityProfile.class,
                ContainerControlImage.class,
                ContainerControlTenantHostUsage.class,
                HostImageAction.class,
                SecurityProfileImageAction.class,
                RegistryScanner.class
            };
    }

    /**
     * Errors in initSystemSettings, initManagerNodeInfo, addAdministratorSettings and
     * installAlerts are logged and swallowed, so those steps never stop the install. Failures in
     * installModuleCode or installRights do propagate to the caller. The node choice is written
     * only on a fresh install, so an upgrade keeps the communication node already stored.
     */
    @Override
    public void installedOrUpgraded(boolean freshInstall, Context context) throws Exception {
        initSystemSettings(context);
        if (freshInstall) {
            initManagerNodeInfo(context);
        }
        addAdministratorSettings(context);
        platform.getModuleManager().installModuleCode(ContainerControlPluginConstants.CCTRL, context);
        installAlerts(context);
        installRights(context);
    }

    /**
     * Startup order matters here: the visibility tester is created before registerRights, which
     * hands it to a rights group. The setting change callbacks are wired last. An SQLException
     * from registerRights aborts the rest of startup.
     */
    @Override
    public void start() throws SQLException {
        PluginContext pc = getPluginContext();
        log.info("Container Control Plugin Starting (" + this.getPluginContext().getID()
                + " "
                + this.getPluginContext().getVersion()
                + ")");
        platform.getModuleManager().registerModuleCode(ContainerControlPluginConstants.CCTRL);
        // Must stay ahead of registerRights below, which captures the tenantVisibilityTester field
        // in a RightsGroup.
        createAndRegisterTenantVisibilityTester();
        platform.getExtensionAPIManager().registerApiPackage(new APIPackage("containercontrol"));
        registerSystemSettings();
        registerPersistentObjects();
        registerScheduleJobs();
        registerRights();
        platform.getHostManager().registerHostPlugin(new ContainerControlHostPlugin());
        platform.getHostManager().registerSecurityProfilePlugin(new ContainerControlSecurityProfilePlugin());
        ContainerControlSystemEvents.registerSystemEvents(platform.getSystemEventManager());
        ContainerControlSystemEvents.registerActiveHostErrors(platform.getSystemEventManager());
        registerAlerts();
        registerActiveHostErrors();
        registerHostUpdaterInformation();
        registerProtocol();
        platform.getSystemInformationManager().registerSystemInformationHandler(
                new ContainerControlSystemInformationHandler(platform.getSystemInformationManager()));
        platform.getMenuManager().registerModuleMenuHandler(new ContainerControlMenuHandler(pc));
        platform.getMenuManager().registerEventsMenuHandler(new ContainerControlEventsMenuHandler(pc));
        platform.getUIExtensionsManager().registerOverrideProvider(new ContainerControlOverrideProvider(pc));
        ContainerControlUIExtensions.addHostsExtensions(this.getPluginContext(), platform.getHostManager());
        registerSettingsChangeCallbacks();
    }
    
    /**
     * The level argument is not read. Only the persistent classes and the command line event
     * resetter are registered; no jobs, rights, alerts, menus or callbacks are set up.
     */
    @Override
    public void startMinimal(int level) {
        log.debug("Performing minimal startup of container control plugin");
        registerPersistentObjects();  
        platform.getCommandLineManager().registerEventResetter(new ContainerControlEventResetter());
        
    }

    /**
     * Registers the factory the protocol manager uses for this module's SCCP objects.
     */
    private void registerProtocol() {
        platform.getProtocolManager().registerSCCPFactory(new ContainerControlSCCPFactory());
    }

    /**
     * Passes both setting maps to initSystemSettings on one tenant connection. An SQLException is
     * only logged, so installedOrUpgraded goes on to the next step. The finally block closes the
     * connection through the context on both success and failure.
     */
    private void initSystemSettings(Context context) {
        TNConnection connection = null;
        try {
           connection = context.beginConnection();
           SystemSettingManager.initSystemSettings(
                   connection,
                   new Map[]{ContainerControlSettingEditable.settingsMap,
                                                        ContainerControlSettingHidden.settingsMap});
       } catch (SQLException ex) {
           log.error("Could not initialize System Settings", ex);
       } finally {
           context.close(connection);
       }
    }
    
    /**
     * Picks how the manager talks to registry scanners and stores it in two settings. With a load
     * balancer, the type is "load balancer" and the node id is 0. Otherwise the type is "node" and
     * the id comes from getValidNodeForScannerCommunication. The T0 connection is closed by
     * try-with-resources, and an SQLException is logged, not rethrown.
     */
    private void initManagerNodeInfo(Context context) {
        try (T0Connection t0Connection = context.beginT0Connection()) {
            if (RegistryScannerNodeUtilities.isUsingLoadbalancer()) {
                /**
                 * Assume this is the Load Balancer
                 */
                Settings.saveSystemSetting(ContainerControlSettingEditable.communicationNodeType,
                        "load balancer", null, t0Connection);
                // Node id 0 is the load balancer marker; loadBalancerCallback tests for the same 0
                // after updateNodeSetting.
                Settings.saveSystemSetting(ContainerControlSettingEditable.managerNodeForRegistryScannerCommunication, 0, null,
                        t0Connection);
            }
            else {
                /**
                 * Use a valid manager node as communication node
                 */
                Settings.saveSystemSetting(ContainerControlSettingEditable.communicationNodeType,
                        "node", null, t0Connection);
                // The node is chosen through the same T0 connection that the settings are saved
                // on.
                int nodeId = RegistryScannerNodeUtilities.getValidNodeForScannerCommunication(t0Connection);
                Settings.saveSystemSetting(ContainerControlSettingEditable.managerNodeForRegistryScannerCommunication, nodeId,
                        null, t0Connection);
            }
        } catch (SQLException ex) {
            log.error("Could not initialize manager node info", ex);
        }
    }
    
    /**
     * Registers the event age setting as this module's purge setting, then adds a filter that
     * lists which setting keys belong to the module.
     */
    private void registerSystemSettings() {
        SystemSettingManager manager = platform.getSystemSettingManager();
        manager.registerPurgeSetting(ContainerControlPluginConstants.CCTRL,
                ContainerControlSettingEditable.automaticallyDeleteContainerControlEventsOlderThanMinutes);
        manager.registerSettingFilter(new SettingFilter(ContainerControlPluginConstants.CCTRL) {
            @Override
            public String[] getInclude() {
                // The size is host keys plus system keys plus one slot for containerControlState.
                // For example, 3 host and 4 system settings give 8 slots: indexes 0 to 2 hold host
                // keys, 3 to 6 hold system keys, and 7 holds the state key. The array is rebuilt
                // on every call.
                String[] array = new String[ContainerControlSettingEditable.CONTAINER_CONTROL_MODULE_HOST_SETTINGS.length
                        + ContainerControlSettingEditable.CONTAINER_CONTROL_MODULE_SYSTEM_SETTINGS.length + 1];
                // n is the write cursor shared by both loops, so the system keys land right after
                // the host keys.
                int n = 0;
                for (int i = 0; i < ContainerControlSettingEditable.CONTAINER_CONTROL_MODULE_HOST_SETTINGS.length; i++) {
                    array[n++] = ContainerControlSettingEditable.CONTAINER_CONTROL_MODULE_HOST_SETTINGS[i].getKey();
                }
                for (int i = 0; i < ContainerControlSettingEditable.CONTAINER_CONTROL_MODULE_SYSTEM_SETTINGS.length; i++) {
                    array[n++] = ContainerControlSettingEditable.CONTAINER_CONTROL_MODULE_SYSTEM_SETTINGS[i].getKey();
                }
                // After both loops n equals host length plus system length, which is the last
                // index of the array.
                array[n] = ContainerControlSettingEditable.containerControlState.getKey();
                return array;
            }
        });
    }
    
    /**
     * Shared by start and startMinimal. Every class from getTables is registered with the same
     * false flag.
     */
    private void registerPersistentObjects() {
        DatabaseManager databaseManager = platform.getDatabaseManager();
        for (Class<? extends PersistentObject<?>> table : getTables()) {
            databaseManager.registerPersistentObjectClass(table, false);
        }
    }

    /**
     * Registers five job types: image action update, registry scanner node recovery, status check,
     * first report retrieval and webhook sync. Each is a pair of a scheduler factory and a job
     * factory, wrapped together in PluggableJobSchedulerData.
     */
    private void registerScheduleJobs() {
        JobSchedulerManager jobSchedulerManager = platform.getJobSchedulerManager();
        ContainerControlImageActionUpdateJobScheduler.ContainerControlImageActionUpdateJobSchedulerFactory cctrlImageActionUpdateSchedulerFactory =
                    new ContainerControlImageActionUpdateJobScheduler.ContainerControlImageActionUpdateJobSchedulerFactory();
        ContainerControlImageActionUpdateJobFactory jobFactory =
                    new ContainerControlImageActionUpdateJobFactory();
        jobSchedulerManager.registerJobSchedulerFactory(
            new PluggableJobSchedulerData(
                    cctrlImageActionUpdateSchedulerFactory, jobFactory));
        RegistryScannerNodeRecoveryJobScheduler.RegistryScannerNodeRecoveryJobSchedulerFactory registryScannerNodeRecoverySchedulerFactory =
                new RegistryScannerNodeRecoveryJobScheduler.RegistryScannerNodeRecoveryJobSchedulerFactory();
        RegistryScannerNodeRecoveryJobFactory nodeRecoveryJobFactory =
                new RegistryScannerNodeRecoveryJobFactory();
        jobSchedulerManager.registerJobSchedulerFactory(new PluggableJobSchedulerData(
                registryScannerNodeRecoverySchedulerFactory, nodeRecoveryJobFactory));
        RegistryScannerStatusCheckJobScheduler.RegistryScannerStatusCheckJobSchedulerFactory registryScannerStatusCheckSchedulerFactory =
                new RegistryScannerStatusCheckJobScheduler.RegistryScannerStatusCheckJobSchedulerFactory();
        RegistryScannerStatusCheckJobFactory statusCheckJobFactory =
                new RegistryScannerStatusCheckJobFactory();
        jobSchedulerManager.registerJobSchedulerFactory(new PluggableJobSchedulerData(
                registryScannerStatusCheckSchedulerFactory, statusCheckJobFactory));
        RegistryScannerFirstReportRetrieveJobScheduler.RegistryScannerFirstReportRetrieveJobSchedulerFactory registryScannerRetrieveFirstReportJobSchedulerFactory =
                new RegistryScannerFirstReportRetrieveJobScheduler.RegistryScannerFirstReportRetrieveJobSchedulerFactory();
        RegistryScannerFirstReportRetrieveJobFactory retrieveFirstReportJobFactory =
                new RegistryScannerFirstReportRetrieveJobFactory();
        jobSchedulerManager.registerJobSchedulerFactory(new PluggableJobSchedulerData(
                registryScannerRetrieveFirstReportJobSchedulerFactory, retrieveFirstReportJobFactory));
        RegistryScannerWebhookSyncJobScheduler.RegistryScannerWebhookSyncJobSchedulerFactory registryScannerWebhookSyncJobSchedulerFactory =
                new RegistryScannerWebhookSyncJobScheduler.RegistryScannerWebhookSyncJobSchedulerFactory();
        RegistryScannerWebhookSyncJobFactory registryScannerWebhookSyncJobFactory =
                new RegistryScannerWebhookSyncJobFactory();
        jobSchedulerManager.registerJobSchedulerFactory(new PluggableJobSchedulerData(
                registryScannerWebhookSyncJobSchedulerFactory, registryScannerWebhookSyncJobFactory));

    }

    /**
     * The ManagerGlobals tester registration is removed separately by namespace, after the
     * platform deregistration.
     */
    @Override
    public void stop() {
        platform.deregisterAll();
        ManagerGlobals.removeVisibilityTester(ContainerControlPluginConstants.NAMESPACE);
        log.info("Container Control Plugin Stopped");
    }

    /**
     * Installs the full rights list for this module; an SQLException goes up to
     * installedOrUpgraded.
     */
    private void installRights(Context context) throws SQLException {
        RightsManager rightsManager = platform.getRightsManager();
        rightsManager.installRights(ContainerControlPluginConstants.ALL_CCTRL_RIGHTS, context);
    }

    /**
     * Registers the full rights list first, then groups the registry scanner subset under a
     * localized label and an icon. The group carries tenantVisibilityTester, so this must run
     * after createAndRegisterTenantVisibilityTester.
     */
    private void registerRights() throws SQLException {
        RightsManager rightsManager = platform.getRightsManager();
        rightsManager.registerRights(ContainerControlPluginConstants.ALL_CCTRL_RIGHTS);
        PluginContext pc = getPluginContext();
        RightsGroup cctrlRegistryScannerRightsGroup = new RightsGroup(pc.getResource("rightGroups.cctrlRegistryScannerRightsGroup"),
                ContainerControlPluginConstants.ALL_REGISTRY_SCANNER_RIGHTS,
                pc.getAssetPath("images/icons/container_control.svg"),
                tenantVisibilityTester);
        rightsManager.registerRightsGroup(
                cctrlRegistryScannerRightsGroup);
    }

    /**
     * Does nothing when the plugin context has no jar. A failure while dropping administrator
     * settings is logged at info level, and the "Uninstalled" message is still logged afterwards.
     */
    @Override
    public void uninstall(Context context) {
        if (this.getPluginContext().getJar() == null) {
            return;
        }
        try {
            AdministratorSettingManager.dropAdministratorSettings(ContainerControlPluginConstants.NAMESPACE,
                                                                    context);
        }
        catch (Exception ex) {
            log.info("Container Control Plugin Uninstalled Failed by dropAdministratorSettings()");
        }
        log.info("Container Control Plugin Uninstalled");
    }

    /**
     * Always reports that the plugin cannot be uninstalled.
     */
    @Override
    public boolean canUninstall() {
        return false;
    }

    /**
     * Adds two icon visibility settings with the value "false" inside one transaction. The current
     * settings map is loaded first and passed to each insert. Any exception, including one from
     * commit, is logged and not rethrown, and the finally rollback runs on every path.
     */
    private void addAdministratorSettings(Context context) {
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            AdministratorSettingManager administratorSettingManager = platform.getAdministratorSettingManager();
            Map<AdminSettingKey, AdministratorSetting> settings = administratorSettingManager.getSettings(transaction);
            // For example, this builds the key "hosts." + SUMMARY_MERGED_CCTRL_ICON + ".visible";
            // the next insert uses the "securityProfiles." prefix with SUMMARY_CCTRL_ICON.
            administratorSettingManager.insertAdministratorSetting(transaction, "hosts." + ContainerControlPluginConstants.SUMMARY_MERGED_CCTRL_ICON + ".visible",
                    "false", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "securityProfiles." +
                    ContainerControlPluginConstants.SUMMARY_CCTRL_ICON + ".visible", "false", settings);
            context.commit(transaction);
        }
        catch (Exception ex) {
            log.error("Error while attempting to add adminstrator settings: ", ex);
        }
        finally {
            context.rollback(transaction);
        }
    }

    /**
     * Each alert type is installed in its own try block, so one failure is logged and the rest are
     * still installed.
     */
    private void installAlerts(Context context) {
        for (AlertTypeContainerControl alertType : AlertTypeContainerControl.allContainerControlAlerts) {
            try {
                platform.getAlertTypeManager().installAlertType(alertType, context);
            }
            catch (Exception ex) {
                log.error("Unable to register alert", ex);
            }
        }
    }

    /**
     * The alert data factory is registered before any alert type. Each type is then registered on
     * its own, logging any failure and going on.
     */
    private void registerAlerts() {
        platform.getAlertTypeManager().registerAlertDataFactory(new AlertDataFactoryContainerControl());
        for (AlertTypeContainerControl alertType : AlertTypeContainerControl.allContainerControlAlerts) {
            try {
                platform.getAlertTypeManager().registerAlertType(alertType);
            }
            catch (Exception ex) {
                log.error("Unable to register alert", ex);
            }
        }
    }

    /**
     * Adds this module's active host error plugin to the platform manager.
     */
    private void registerActiveHostErrors() {
        platform.getActiveHostErrorManager().registerPlugin(new ContainerControlActiveHostError());
    }

    /**
     * A single tester instance is shared three ways: the ManagerGlobals registration under
     * NAMESPACE and CCTRL, the feature manager's registry scanner enabling, and the rights group
     * built in registerRights.
     */
    private void createAndRegisterTenantVisibilityTester() {
        tenantVisibilityTester = new ContainerControlTenantVisibilityTester();
        ManagerGlobals.registerVisibilityTester(ContainerControlPluginConstants.NAMESPACE,
                ContainerControlPluginConstants.CCTRL, tenantVisibilityTester);
        platform.getFeatureManager().registryScannerEnable(ContainerControlPluginConstants.CCTRL,
                                                                tenantVisibilityTester);
    }

    /**
     * Adds an event pipeline processor that wraps a container control event converter.
     */
    private void registerHostUpdaterInformation() {
        HostUpdaterManager manager = platform.getHostUpdaterManager();
        manager.registerEventPipelineProcessor(new ContainerControlHostUpdaterProcessLogs(new ContainerControlEventConverter(null)));
    }

    /**
     * Wires two callbacks. Both return at once unless the change belongs to the T0 tenant.
     */
    private void registerSettingsChangeCallbacks() {
        // Runs on load balancer hostname or port changes. It recomputes the scanner communication
        // node on a T0 system context. Only when the result is 0, meaning the load balancer, does
        // it poke the webhook sync job. An SQLException is logged; other exceptions may pass
        // through, as the callback type allows Exception.
        IVoidCallback<SettingChangeHandler.SettingChangeCallbackData, Exception> loadBalancerCallback = callbackData -> {
            if (!callbackData.getTenantInfo().isT0()) {
                return;
            }
            try {
                ILimitedContext context = Tenants.getT0SystemContext();
                try (T0Connection t0 = context.beginT0Connection()) {
                    int newNodeID = RegistryScannerNodeUtilities.updateNodeSetting(t0);
                    if (newNodeID == 0) {
                        // Node ID 0 means the load balancer is used.
                        // Poke webhook sync job to register at load balancer
                        JobScheduler.Type jobSchedulerType =
                                (new RegistryScannerWebhookSyncJobScheduler.RegistryScannerWebhookSyncJobSchedulerFactory().getJobScheduler()).getType();
                        // The poke targets the webhook sync scheduler type for the changed tenant,
                        // with null as the middle argument.
                        Scheduler.poke(jobSchedulerType, null, callbackData.getTenantInfo());
                    }
                }
            }
            catch (SQLException e) {
                log.error("Failed to update manager node info for Registry Scanner communication", e);
            }
        };
        // Registered for the communication node type, the manager node and the certificate check
        // settings. It does not recompute the node; it only pokes the webhook sync job, which
        // picks up these settings.
        IVoidCallback<SettingChangeHandler.SettingChangeCallbackData, Exception> nodeCallback = callbackData -> {
            if (!callbackData.getTenantInfo().isT0()) {
                return;
            }
            // Webhook sync job will handle changes of below global setting for registry scanner
            JobScheduler.Type jobSchedulerType =
                    (new RegistryScannerWebhookSyncJobScheduler.RegistryScannerWebhookSyncJobSchedulerFactory().getJobScheduler()).getType();
            Scheduler.poke(jobSchedulerType, null, callbackData.getTenantInfo());
        };
        // Three node settings share nodeCallback, and the two platform load balancer settings
        // share loadBalancerCallback.
        SystemSettingManager manager = platform.getSystemSettingManager();
        manager.registerOnSystemSettingChangeCallback(ContainerControlSettingEditable.communicationNodeType, nodeCallback);
        manager.registerOnSystemSettingChangeCallback(ContainerControlSettingEditable.managerNodeForRegistryScannerCommunication,
                                                      nodeCallback);
        manager.registerOnSystemSettingChangeCallback(ContainerControlSettingEditable.checkDSMCertificate, nodeCallback);
        manager.registerOnSystemSettingChangeCallback(SystemSettingEditable.systemLoadBalancerManagerHostname, loadBalancerCallback);
        manager.registerOnSystemSettingChangeCallback(SystemSettingEditable.systemLoadBalancerManagerPort, loadBalancerCallback);
    }

    /**
     * Returns the string form of the same namespace object passed to the superclass constructor.
     */
    @Override
    public String getNamespace() {
        return ContainerControlPluginConstants.NAMESPACE.getNamespace();
    }

    /**
     * Stores the version's string form in the hidden schemaVersion setting without notifying
     * managers. The connection is closed by try-with-resources, and an SQLException propagates to
     * the caller.
     */
    @Override
    public void saveSchemaVersion(PluginVersion version, Context context) throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            Settings.saveSystemSettingWithoutManagerNotification(ContainerControlSettingHidden.schemaVersion, version.toString(),
                    null, connection);
        }
    }

    /**
     * Reads back the string written by saveSchemaVersion and builds a PluginVersion from it.
     */
    @Override
    public PluginVersion getLastSchemaVersion(Context context) {
        return new PluginVersion(Settings.loadSystemSettingAsString(ContainerControlSettingHidden.schemaVersion, context));
    }
}
