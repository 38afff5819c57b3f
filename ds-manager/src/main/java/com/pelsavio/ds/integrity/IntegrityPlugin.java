/*
 * Connects the integrity monitoring module to the manager platform through the AbstractPlugin
 * lifecycle. installedOrUpgraded does the database setup: system and administrator settings, the
 * scan cache policy assignment, default dashboard layouts, module code, rights and alerts. start
 * registers runtime handlers, factories, callbacks and helpers with the platform managers and with
 * several static registries, and stop removes them again. startMinimal registers a smaller subset
 * that depends on the level it is given. The constructor adds LegacyUpgradeTask to the
 * post-database upgrade registry, and it runs the one-time data migrations. Each migration, the
 * scan cache assignment and the default layout step record completion in a hidden system setting,
 * so a rerun skips work that is already done.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Peer;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.CounterFolder;
import com.dranotix.manager.core.db.CounterMatch2;
import com.dranotix.manager.core.db.CounterMatch2Peer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.IMetadata;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.ScanCachePolicyObjectPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.manager.core.tagging.CompiledAutoTaggingRule;
import com.dranotix.manager.core.tagging.PostProcessorThread;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.upgradetasks.BaseUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.APIPackage;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.widget.RansomwareWidgetProvider;
import com.dranotix.manager.webclient.screens.AutoTagRulesBean;
import com.dranotix.manager.webclient.screens.ImportWizardBean;
import com.dranotix.manager.webclient.screens.RulesViewerBean;
import com.dranotix.manager.webclient.screens.SecurityProfileWizardBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.alerts.AlertDataFactoryIntegrity;
import com.pelsavio.ds.integrity.alerts.AlertTypeIntegrity;
import com.pelsavio.ds.integrity.alerts.AlertTypeIntegrityDriverOffline;
import com.pelsavio.ds.integrity.alerts.AlertTypeIntegrityRebootRequired;
import com.pelsavio.ds.integrity.alerts.AlertTypeIntegrityRuleCompileIssue;
import com.pelsavio.ds.integrity.alerts.AlertTypeIntegrityTpmNotEnabled;
import com.pelsavio.ds.integrity.alerts.AlertTypeIntegrityTpmRegistersChanged;
import com.pelsavio.ds.integrity.core.callback.IntegritySecurityProfileDuplicateCallback;
import com.pelsavio.ds.integrity.core.command.HostIntegrityScanForChangeCommand;
import com.pelsavio.ds.integrity.core.command.HostRebuildBaselineCommand;
import com.pelsavio.ds.integrity.core.help.IntegrityHelpVisibilityProvider;
import com.pelsavio.ds.integrity.core.protocol.objects.GetEntitiesResponseFactory;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegrityAgentStatusHelper;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegrityEventConverter;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegrityExporterImporter;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegrityGetEventsResponseHelper;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegritySCCPFactory;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegritySessionUtilities;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRule;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.Attribute2;
import com.pelsavio.ds.integrity.db.BaselineEntity;
import com.pelsavio.ds.integrity.db.CounterIntegrity;
import com.pelsavio.ds.integrity.db.CounterIntegrityKey;
import com.pelsavio.ds.integrity.db.CounterIntegrityKeyPeer;
import com.pelsavio.ds.integrity.db.CounterIntegrityPeer;
import com.pelsavio.ds.integrity.db.CounterMatchIntegrityRule;
import com.pelsavio.ds.integrity.db.CounterMatchIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityActiveHostError;
import com.pelsavio.ds.integrity.db.IntegrityAgentEventIdentifierUpdater;
import com.pelsavio.ds.integrity.db.IntegrityDatabasePurger;
import com.pelsavio.ds.integrity.db.IntegrityEventPeer;
import com.pelsavio.ds.integrity.db.IntegrityEventResetter;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityHostTasks;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataPeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.IntegritySelectionUtilities;
import com.pelsavio.ds.integrity.db.IntegritySystemEvents;
import com.pelsavio.ds.integrity.db.IntegrityTenantHostUsage;
import com.pelsavio.ds.integrity.db.KnownGoodHash;
import com.pelsavio.ds.integrity.db.KnownGoodHashPurger;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.StoredTESFilter;
import com.pelsavio.ds.integrity.db.SupersededEntity;
import com.pelsavio.ds.integrity.db.ToDeleteKnownGoodHash;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.integrity.detectionengine.IntegrityRecommendationPlugins;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.integrity.jobs.HostUpdaterCommandInvokeIntegrityScan;
import com.pelsavio.ds.integrity.jobs.HostUpdaterCommandInvokeRebuildBaseline;
import com.pelsavio.ds.integrity.jobs.ImEventsMigrationJob;
import com.pelsavio.ds.integrity.jobs.IntegrityGetStatusEventCallback;
import com.pelsavio.ds.integrity.jobs.IntegrityHostPostActivationCallback;
import com.pelsavio.ds.integrity.jobs.IntegrityHostUpdaterCallback;
import com.pelsavio.ds.integrity.jobs.IntegrityHostUpdaterGetLogs;
import com.pelsavio.ds.integrity.jobs.IntegrityJobLoadOffboardLoadHelper;
import com.pelsavio.ds.integrity.jobs.IntegrityJobSchedulerCallback;
import com.pelsavio.ds.integrity.jobs.IntegrityUpdateSecurityConfigurationCallback;
import com.pelsavio.ds.integrity.models.IntegritySecurityProfileWizardPlugin;
import com.pelsavio.ds.integrity.models.IntegrityUIExtensions;
import com.pelsavio.ds.integrity.models.IntegrityRulePropertiesBean;
import com.pelsavio.ds.integrity.models.IntegrityVisibilityTester;
import com.pelsavio.ds.integrity.models.widgets.IntegrityHistoryWidget;
import com.pelsavio.ds.integrity.models.widgets.Top5HostsForIntegrityWidget;
import com.pelsavio.ds.integrity.models.widgets.Top5IntegrityRulesWidget;
import com.pelsavio.ds.integrity.models.widgets.Top5KeysForIntegrityWidget;
import com.pelsavio.ds.integrity.notifications.IntegrityEventNotificationSenderFactory;
import com.pelsavio.ds.integrity.notifications.IntegritySnsSender;
import com.pelsavio.ds.integrity.notifications.IntegrityTICSender;
import com.pelsavio.ds.integrity.report.IntegrityAttackReportDataProvider;
import com.pelsavio.ds.integrity.report.IntegrityForensicAuditReportDataProvider;
import com.pelsavio.ds.integrity.report.IntegrityRecommendationReportDataProvider;
import com.pelsavio.ds.integrity.report.IntegritySummaryReportDataProvider;
import com.pelsavio.ds.integrity.report.IntegritySystemReportDataProvider;
import com.pelsavio.ds.integrity.scheduledtasks.ScanForIntegrityTaskType;
import com.pelsavio.ds.integrity.tagging.IntegrityAutoTaggingRule;
import com.pelsavio.ds.integrity.util.IntegrityConfigurationInformationProviderHelper;
import com.pelsavio.ds.integrity.util.IntegrityCounterForReportMappers;
import com.pelsavio.ds.integrity.util.IntegrityCounterTracker;
import com.pelsavio.ds.integrity.util.IntegrityCounterUtilities;
import com.pelsavio.ds.integrity.util.IntegrityExampleProfileMap;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringSimpleNameProvider;
import com.pelsavio.ds.integrity.util.IntegritySecurityEventCounter;
import com.pelsavio.ds.integrity.util.IntegritySourceControl;
import com.pelsavio.ds.integrity.util.IntegrityTenantHostUsageUtil;
import com.pelsavio.ds.integrity.util.tes.GRIDService;
import com.pelsavio.ds.integrity.util.tes.KnownGoodFacade;
import com.pelsavio.ds.integrity.util.tes.TrustedBaselineFacade;
import com.pelsavio.ds.integrity.vs.IntegrityApplierFactory;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.AlertManager;
import com.pelsavio.ds.platform.api.CounterManager;
import com.pelsavio.ds.platform.api.DashboardWidgetManager;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.HostUpdaterManager;
import com.pelsavio.ds.platform.api.HtmlGeneratorManager;
import com.pelsavio.ds.platform.api.ManagerMessagesManager;
import com.pelsavio.ds.platform.api.ProtocolManager;
import com.pelsavio.ds.platform.api.RightsManager;
import com.pelsavio.ds.platform.api.ScheduledTaskManager;
import com.pelsavio.ds.platform.api.SystemEventManager;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.api.TaggingManager;
import com.pelsavio.ds.platform.api.UIExtensionsManager;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.security.RightsGroup;
import com.pelsavio.ds.platform.objects.ui.AbstractHtmlGenerator;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetGroup;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetLayout;
import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.Plugin;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.platform.plugin.PluginVersion;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.manager.core.events.BasicEventUniqueIDGenerator;
import com.pelsavio.manager.core.events.lasteventmanager.LastEventManagerFactory;
import com.pelsavio.manager.core.events.lasteventmanager.LongAgentEventIdentifier;
import com.pelsavio.manager.core.events.publish.EventReasonEnricher;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers all platform extensions for the Integrity plugin.
 */
@Plugin(
        pluginID = "com.pelsavio.ds.integrity",
        pluginVersion = "20.0.10",
        minimumVersion = "20.0.198")
public class IntegrityPlugin extends AbstractPlugin {
    
    /**
     * Rights owned by this plugin. The static block fills this array once, and both installRights
     * (migrate, then install in the database) and registerRights (in-memory registration) read it,
     * so both steps always act on the same three rights.
     */
    public static final Rights[] imRights;

    static {
    	// Runs once when the class loads, before any instance exists. This merges the integrity
    	// setting definitions into the core editable and hidden setting info maps before
    	// initSystemSettings, registerSystemSettings or any lookup by a plugin setting key can
    	// run.
    	SystemSettingEditable.updateSettingInfoMap(IntegritySettingEditable.settingsMap);
    	SystemSettingHidden.updateSettingInfoMap(IntegritySettingHidden.settingsMap);
    	imRights = new Rights[]{
    	    IntegrityPluginConstants.INTEGRITY_RULE_CREATE,
    	    IntegrityPluginConstants.INTEGRITY_RULE_UPDATE,
    	    IntegrityPluginConstants.INTEGRITY_RULE_DELETE
    	};
    }

    /**
     * Passes the plugin namespace to the base class, then adds a LegacyUpgradeTask to the
     * post-database upgrade registry. Every construction adds another task instance, so the
     * registry holds this plugin's legacy migrations as soon as the plugin object exists.
     */
    public IntegrityPlugin() {
        super(IntegrityPluginConstants.NAMESPACE);

        registerUpgradeTasks();
    }


    /**
     * Lists the tables this plugin owns. The double cast through Class<?>[] is needed because Java
     * cannot create an array of the generic type Class<? extends PersistentObject<?>> directly.
     * The set matches registerPersistentObjects: the two counter classes plus the eighteen
     * persistent object classes, twenty in all. A table added here therefore also needs a line
     * there.
     */
    @Override
    public Class<? extends PersistentObject<?>>[] getTables() {
        return (Class<? extends PersistentObject<?>>[]) (Class<?>[]) new Class<?>[]{
                Attribute2.class,
                BaselineEntity.class,
                CounterIntegrity.class,
                CounterIntegrityKey.class,
                Entity.class,
                HostIntegrityRule.class,
                IntegrityHost.class,
                IntegrityRule.class,
                IntegrityRuleMetadata.class,
                IntegrityRuleMetadataOverride.class,
                IntegrityRuleOverride.class,
                IntegritySecurityProfile.class,
                IntegrityTenantHostUsage.class,
                KnownGoodHash.class,
                SecurityProfileIntegrityRule.class,
                StoredTESFilter.class,
                SupersededEntity.class,
                ToDeleteKnownGoodHash.class,
                Alert2IntegrityRule.class,
                CounterMatchIntegrityRule.class
        };
    }

    /**
     * Database setup for both a fresh install and an upgrade. Settings come first so that later
     * steps can read them. initSystemSettings logs SQLExceptions, and addAdministratorSettings,
     * scanCachePolicyAssignment, addDefaultDashboardWidgets and installAlerts log any Exception.
     * installDashboardWidgets logs only SQLExceptions from the migration. An exception from
     * installModuleCode or installRights propagates out of this method and leaves the remaining
     * steps undone.
     */
    @Override
    public void installedOrUpgraded(boolean freshInstall, Context context) throws Exception {
        // add system settings
        initSystemSettings(context);

        // add administrator settings
        addAdministratorSettings(context);

        // assign IM Scan Cache policy
        scanCachePolicyAssignment(freshInstall, context);

        // add default dashboard widgets
        addDefaultDashboardWidgets(context);

        // install modulecode
        platform.getModuleManager().installModuleCode(IntegrityPluginConstants.IM, context);

        // install dashboard widgets
        installDashboardWidgets(context);

        // install rights
        installRights(context);

        // install alerts
        installAlerts(context);
    }

    /**
     * Registers runtime extensions in a fixed order: settings and persistent objects first, then
     * system events, host tasks, messages, widgets, rights, alerts, viewers, counters, host
     * updater actions and tagging, then the managers' plugins and factories. startMinimal repeats
     * a reduced form of this. stop calls platform.deregisterAll and separately removes the host
     * tasks, the simple name provider and the last-event registrations made here.
     */
    @Override
    public void start() throws Exception {
        // The menu handlers and the override provider receive pc. The log line and
        // IntegrityUIExtensions fetch the context again through getPluginContext.
        PluginContext pc = getPluginContext();

        log.info("Integrity Monitoring Plugin Starting (" + getPluginContext().getID() + " " + getPluginContext().getVersion() + ")");
        platform.getModuleManager().registerModuleCode(IntegrityPluginConstants.IM);

        // Create a T0 system context for use in start()
        Context systemContext = Tenants.getT0SystemContext();

        platform.getExtensionAPIManager().registerApiPackage(new APIPackage("integrity"));
        registerSystemSettings();
        registerPersistentObjects();
        IntegritySystemEvents.registerSystemEvents(platform.getSystemEventManager());
        IntegritySystemEvents.registerActiveHostErrors(platform.getSystemEventManager());
        IntegrityHostTasks.registerHostTasks();
        registerManagerMessages();
        registerDashboardWidgets();
        registerRights();
        registerAlerts();
        registerActiveHostErrors();
        registerSystemEventViewers();
        registerCounterInformation();
        registerHostUpdaterInformation();
        registerTagging();
        IntegrityRecommendationPlugins.registerPlugins(platform.getRecommendationsManager());

        platform.getHostManager().registerHostPlugin(new IntegrityHostPlugin());
        platform.getHostManager().registerSecurityProfilePlugin(new IntegritySecurityProfilePlugin());
        platform.getHostManager().registerConfigurationInformationProviderHelper(new IntegrityConfigurationInformationProviderHelper());
        platform.getHostManager().registerSecurityProfileDuplicateCallback(new IntegritySecurityProfileDuplicateCallback());
        platform.getHostManager().registerSecurityProfileWizardFactory(new SecurityProfileWizardBean.SecurityProfileWizardFactory() {
            @Override
            public SecurityProfileSaveCommand.SecurityProfileWizardPlugin createPlugin() {
                return new IntegritySecurityProfileWizardPlugin();
            }
        });
        // Maps a command name requested by a host to a command object. Matching ignores case, so
        // "integrityscan" or "INTEGRITYSCAN" gives a manual scan-for-change command and
        // "rebuildbaseline" gives a rebuild baseline command, both built for the job's host ID and
        // context. Any other name makes this callback return null.
        platform.getHostManager().registerHostRequestedCommandCallback((s, j) -> {
                    if ("IntegrityScan".compareToIgnoreCase(s) == 0) {
                        return new HostIntegrityScanForChangeCommand(j.getHostID(), HostIntegrityScanForChangeCommand.IMScanType.IM_MANUAL_SCAN, j.context);
                    } else if ("RebuildBaseline".compareToIgnoreCase(s) == 0) {
                        return new HostRebuildBaselineCommand(j.getHostID(), j.context);
                    } else {
                        return null;
                    }
                });

        platform.getHostManager().registerTPMVisibilityTester(new IntegrityVisibilityTester());
        platform.getHostManager().registerTPMChangeMonitor(new IntegrityTPMChangeMonitor());
        platform.getHostManager().registerTenantHostUsageExtension(new IntegrityTenantHostUsageUtil());
        platform.getHostManager().registerCombinedModeAffinity(IntegrityPluginConstants.IM, IntegritySettingEditable.combinedModeAffinityIM, VirtualUtilities.AFFINITY_GROUP.NONE);

        // The "INTEGRITY" key used here is the same name the syslog setting uses in
        // registerSystemSettings and the same suffix the setting audit plugin tests for.
        platform.getNotificationManager().registerEventNotificationFactory("INTEGRITY", new IntegrityEventNotificationSenderFactory());
        platform.getNotificationManager().registerNotificationSenderFactory(new IntegritySnsSender.IntegritySnsSenderFactory());
        platform.getNotificationManager().registerNotificationSenderFactory(new IntegrityTICSender.IntegrityTICSenderFactory());
        platform.getDemoDataManager().registerDemoDataProvider(new IntegrityDemoDataProvider());
        platform.getSystemInformationManager().registerSystemInformationHandler(new IntegritySystemInformationHandler(platform.getSystemInformationManager()));
        platform.getDiagnosticsManager().registerDiagnostic(new IntegrityDiagnostics());
        platform.getMenuManager().registerModuleMenuHandler(new IntegrityMenuHandler(pc));
        platform.getMenuManager().registerCommonRulesMenuHandler(new IntegrityRulesMenuHandler(pc));
        platform.getMenuManager().registerEventsMenuHandler(new IntegrityEventsMenuHandler(pc));
        platform.getScheduledTaskManager().registerScheduledTaskType(new ScanForIntegrityTaskType());
        platform.getUIExtensionsManager().registerOverrideProvider(new IntegrityOverrideProvider(pc));
        platform.getSourceControlManager().registerPlugin(new IntegritySourceControl());
        platform.getFeatureManager().componentUpdateApplyLatestRuleEnable(IntegrityPluginConstants.IM);
        platform.getFeatureManager().registerFeatureSummaryProvider(new IntegrityFeatureSummaryHandler());

        platform.getExampleProfileMapManager().registerPlugin(new IntegrityExampleProfileMap());
        platform.getSecurityUpdateApplierManager().registerApplierFactory(new IntegrityApplierFactory());
        platform.getUIExtensionsManager().registerStatusProvider(new IntegrityStatusProvider());
        platform.getUIExtensionsManager().registerHelpVisibilityProvider(new IntegrityHelpVisibilityProvider());
        platform.getJobLoadManager().registerJobLoadOffboardLoadHelper(new IntegrityJobLoadOffboardLoadHelper());
        platform.getDatabaseManager().registerSecurityEventCounter(new IntegritySecurityEventCounter());
        platform.getReportDataManager().registerReportDataProviderFactory(new IntegrityRecommendationReportDataProvider.IntegrityRecommendationReportDataProviderFactory());
        platform.getReportDataManager().registerReportDataProviderFactory(new IntegritySystemReportDataProvider.IntegritySystemReportDataProviderFactory());
        platform.getReportDataManager().registerReportDataProviderFactory(new IntegritySummaryReportDataProvider.IntegritySummaryReportDataProviderFactory());
        platform.getReportDataManager().registerReportDataProviderFactory(new IntegrityAttackReportDataProvider.IntegrityAttackReportDataProviderFactory());
        platform.getReportDataManager().registerReportDataProviderFactory(new IntegrityForensicAuditReportDataProvider.IntegrityForensicAuditReportDataProviderFactory());

        platform.getProtocolManager().registerSecurityConfigurationFinalProtocolCallback(new IntegrityProtocolObjectCallback());

        // registerProtocol and registerRansomwareWidget declare checked exceptions. Any exception
        // from the helpers here ends start before GRIDService.init, the maintenance listener and
        // the last-event registration run.
        registerHtmlGenerators();
        registerRulesViewerHelpers();
        registerScripts();
        IntegrityUIExtensions.addHostsExtensions(getPluginContext(), platform.getHostManager());
        registerImportWizardProviders();
        registerProtocol();
        registerRansomwareWidget();

        log.debug("Initialize GRIDService...");
        // The T0 system context created near the top of start is used only here.
        GRIDService.init(systemContext);
        
        // After every maintenance job run, this listener runs the integrity event migration job
        // for the context it is given.
        MaintenanceJob.addMaintenanceJobRanListener((event, context) -> ImEventsMigrationJob.run(context));        
        EventReasonEnricher.registerSimpleNameProvider(EventType.INTEGRITY.toString(), new IntegrityMonitoringSimpleNameProvider());
        
        // startMinimal also calls this, so the last-event factory and updater exist in both
        // startup modes.
        registerLastEventManagerObjects();
    }
    
    /**
     * Public and static, so it can be called without a started plugin instance. Integrity events
     * get LongAgentEventIdentifier instances, created through the constructor reference, and an
     * IntegrityAgentEventIdentifierUpdater. stop removes both by EventType.INTEGRITY.
     */
    public static void registerLastEventManagerObjects() {
    	  LastEventManagerFactory.registerAgentEventIdentifierFactory(EventType.INTEGRITY, LongAgentEventIdentifier::new);
          LastEventManagerFactory.registerAgentEventIdentifierUpdater(EventType.INTEGRITY, new IntegrityAgentEventIdentifierUpdater());
    }

    /**
     * Reduced startup. It always registers persistent objects, diagnostics, the command-line event
     * resetter and the last-event objects. Tagging and the SNS sender factory need a level of at
     * least 10: level 9 skips them and level 10 includes them.
     */
    @Override
    public void startMinimal(int level) throws SQLException, Exception {
        log.debug("Performing minimal startup of Integrity plugin");
        registerPersistentObjects();
        platform.getDiagnosticsManager().registerDiagnostic(new IntegrityDiagnostics());
        platform.getCommandLineManager().registerEventResetter(new IntegrityEventResetter());

        if (level >= 10) {
            registerTagging();
            platform.getNotificationManager().registerNotificationSenderFactory(new IntegritySnsSender.IntegritySnsSenderFactory());
        }
        registerLastEventManagerObjects();
    }

    /**
     * Registers the protocol pieces with one ProtocolManager: the security configuration factory,
     * the exporter/importer, the event and agent status helpers and the entities response factory.
     * It then registers each name in IntegritySessionUtilities.KNOWN_COMMANDS, so an empty list
     * registers no commands.
     */
    private void registerProtocol() throws Exception {
        ProtocolManager pm = platform.getProtocolManager();
        pm.registerSCCPFactory(new IntegritySCCPFactory());

        pm.registerExporterImporter(new IntegrityExporterImporter());

        pm.registerGetEventsResponseHelper(new IntegrityGetEventsResponseHelper());
        pm.registerAgentStatusHelper(new IntegrityAgentStatusHelper());
        pm.registerResponseFactory(new GetEntitiesResponseFactory());

        for (String command : IntegritySessionUtilities.KNOWN_COMMANDS) {
            pm.registerCommand(command);
        }
    }

    /**
     * Adds any integrity system setting rows that are missing from the database, from both the
     * editable and the hidden setting maps. Only SQLException is caught and logged. The finally
     * block closes the connection whether or not initialisation succeeded.
     */
    private void initSystemSettings(Context context) {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            //Add the settings we may have missed, if missing, add as stored setting.
            SystemSettingManager.initSystemSettings(connection, new Map[]{IntegritySettingEditable.settingsMap, IntegritySettingHidden.settingsMap});

        } catch (SQLException ex) {
            log.error("Could not initialize System Settings", ex);
        } finally {
            context.close(connection);
        }
    }
    
    /**
     * Assigns the integrity on-demand scan cache policy to the base security profile once per
     * database. A fresh install only records the completion flag. An upgrade checks the flag
     * first, so the lookup and assignment are retried until the flag has been committed.
     * Everything runs in one transaction that is committed only at the end, and any Exception is
     * logged and not rethrown.
     */
    private void scanCachePolicyAssignment(boolean freshInstall, Context context) throws SQLException {

        
        try (TNTransaction transaction = context.beginTransaction()) {
            if (freshInstall) {
                Settings.saveSystemSetting(IntegritySettingHidden.basePolicyIMScanCacheAssignment, true, null, transaction);
            } else {
                // check to see if the task was already run for this database
                boolean scanCacheAssignmentCompleted = Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.basePolicyIMScanCacheAssignment, context);
                // The flag is read through the context, not through the transaction opened above.
                if (scanCacheAssignmentCompleted) {
                    log.debug("Skipping IM Scan Cache Configuration Assignment (Already Complete)");
                    return;
                }

                log.info("Installing IM Scan Cache Configuration Assignment");

                // TB UID for Integrity Monitoring On Demand Scan Cache Policy
                String integrityDemandScanCacheTBUID = "E243FBE9-C70F-6866-707F-A646FAC8910D";
                
                // Get the Base Product Security Profile
                Criteria criteria = new Criteria();
                Where whereClause = new Where("TBUID", "7093AE39-7273-36FF-D31B-A32FD1EF2B7C");
                criteria.setWhere(whereClause);
                List<SecurityProfile> baseProfile = SecurityProfilePeer.doSelectNoExtensions(criteria, transaction);
                
                // If no profile carries the TBUID, the method returns before committing and before
                // saving the completion flag, so the next upgrade tries the assignment again.
                if (baseProfile == null || baseProfile.isEmpty()) {
                    return;
                }
                
                Integer baseProfileId = baseProfile.get(0).getSecurityProfileID();
                
                // Only make this assignment if a Scan Cache Policy has not been assigned yet.
                Setting imScanCache = Settings.loadSecurityProfileSetting(IntegritySettingEditable.integrityMonitoringScanCacheConfig, baseProfileId, transaction);
                
                // A non-empty existing value is left unchanged. The completion flag is still saved
                // below in that case, so later upgrades do not revisit the profile.
                if (imScanCache.getValueAsString() == null || imScanCache.getValueAsString().isEmpty()) {
                    // get the Scan Cache Policy Object ID via TBUID
                    Criteria imCriteria = new Criteria().setWhere(new Where("TBUID", integrityDemandScanCacheTBUID));
                    List<ScanCachePolicyObject> integrityScanCachePolicy = ScanCachePolicyObjectPeer.doSelect(imCriteria, transaction);
                    
                    // A missing policy object also returns without the flag and without a commit,
                    // so a later upgrade does the work.
                    if (integrityScanCachePolicy == null || integrityScanCachePolicy.isEmpty()) {
                        return;
                    }
                    
                    Integer integrityMonitorinScanCachePolicyId = integrityScanCachePolicy.get(0).getScanCachePolicyObjectID();
                
                    // assign the "IM - Integrity Monitoring On Demand Scan Cache Policy" to the base product security profile
                    AdvancedSetting settingIM = new AdvancedSetting(IntegritySettingEditable.integrityMonitoringScanCacheConfig);
                    // The stored value is the prefix followed by the policy object ID. For
                    // example, ID 42 gives "SCANCACHEOBJECTID:42".
                    settingIM.setValue("SCANCACHEOBJECTID:" + integrityMonitorinScanCachePolicyId);
                    Settings.saveSecurityProfileSetting(settingIM.getHostSettingInfo(), baseProfileId, settingIM.getValue(), (XMLWriter) null, transaction);
                }
                
                // Saved on both the newly-assigned path and the already-set path, so later
                // upgrades stop at the flag check above.
                Settings.saveSystemSetting(IntegritySettingHidden.basePolicyIMScanCacheAssignment, true, null, transaction);
            }

            // Commits the flag and any new profile setting together. A fresh install also reaches
            // this commit, with only the flag written.
            context.commit(transaction);
            
        } catch (Exception ex) {
            log.error("Error while attempting to add default dashboard widgets: ", ex);
        }
    }

    /**
     * Registers setting metadata with the system setting manager under the IM module code. This
     * covers the purge and scan settings, four rank settings grouped under one fieldset resource,
     * a syslog setting, a module setting filter and an audit plugin.
     */
    private void registerSystemSettings() {
    	ModuleCode IM = IntegrityPluginConstants.IM;

        SystemSettingManager manager = platform.getSystemSettingManager();
        manager.registerPurgeSetting(IM, IntegritySettingEditable.automaticallyDeleteIntegrityEventsOlderThanMinutes);
        manager.registerScanSetting(IM, IntegritySettingEditable.maxIMScanCacheSize);

        //Integrity Ranking
        Resource inRanking = new Resource(IntegrityPluginConstants.NAMESPACE, "settings.fieldset.integrityRanking");
        manager.registerRankSetting(IM, inRanking, IntegritySettingEditable.integrityCriticalRank);
        manager.registerRankSetting(IM, inRanking, IntegritySettingEditable.integrityHighRank);
        manager.registerRankSetting(IM, inRanking, IntegritySettingEditable.integrityMediumRank);
        manager.registerRankSetting(IM, inRanking, IntegritySettingEditable.integrityLowRank);

        // Ties the IM module to the "INTEGRITY" and "integrity" names and to the syslog
        // configuration and events-per-minute settings. The int array is passed through as given.
        AdvancedSettingPlugin.SyslogSetting is = new AdvancedSettingPlugin.SyslogSetting(
                new ModuleCode[]{IM},
                new int[]{2, 3},
                "INTEGRITY",
                "integrity",
                IntegritySettingEditable.syslogConfigurationID,
                IntegritySettingEditable.generatedEventsPerMinute);
        
        manager.registerSyslogSetting(is);

        // Builds the include list for the IM filter: the key of every module setting, then the
        // system integrity state key. With five module settings the array has six slots: keys at
        // indexes 0 to 4 and systemIntegrityState at index 5. n always ends equal to the module
        // setting count, so the extra slot is always filled.
        manager.registerSettingFilter(new SettingFilter(IM) {
            public String[] getInclude() {
                String[] array = new String[IntegritySettingEditable.INTEGRITY_MODULE_SETTINGS.length + 1];
                int n = 0;
                for (int i = 0; i < IntegritySettingEditable.INTEGRITY_MODULE_SETTINGS.length; i++) {
                    array[n++] = IntegritySettingEditable.INTEGRITY_MODULE_SETTINGS[i].getKey();
                }
                array[n] = IntegritySettingEditable.systemIntegrityState.getKey(); // also include the system integrity setting
                return array;
            }
        });

        // Claims audit keys that end in "INTEGRITY". A key such as "xINTEGRITY" is recognised and
        // is visible only when ManagerGlobals.isVisible allows the IM module for the
        // hide-unlicensed flag and context. Keys without that suffix are reported visible.
        manager.registerSettingAuditPlugin(new AdvancedSettingPlugin.SettingAuditPlugin() {
            @Override
            public boolean isRecognized(String uniqueKey) {
                return uniqueKey.endsWith("INTEGRITY");
            }

            @Override
            public boolean isVisible(String uniqueKey, boolean hideUnlicensedModulesAuditDesc, ILimitedContext context) {
                if (uniqueKey.endsWith("INTEGRITY")) {
                    return ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, context);
                } else {
                    return true;
                }
            }
        });
    }

    /**
     * The same "IntegrityEvent" name keys both the event viewer and the target type exception for
     * IntegrityJSONEvent, so the two must stay equal. Rule events use a viewer keyed by the
     * IntegrityRule class.
     */
    private void registerSystemEventViewers() {
        String eventName = "IntegrityEvent";

        SystemEventManager manager = platform.getSystemEventManager();
        manager.registerViewer(eventName, new IntegritySystemEventViewers.IntegrityEventViewer());
        manager.registerViewer(IntegrityRule.class, new IntegritySystemEventViewers.IntegrityRuleViewer());

        SystemEventPeer.registerTargetTypeException(IntegrityJSONEvent.class, eventName);
    }

    /**
     * Registers the two counter classes apart from the other persistent classes, then adds two
     * purgers. IntegrityRule, IntegritySecurityProfile and IntegrityTenantHostUsage are registered
     * with true and the rest with false. A class added to getTables needs a matching line here.
     */
    private void registerPersistentObjects() {
        DatabaseManager databaseManager = platform.getDatabaseManager();

        databaseManager.registerCounterClass(CounterIntegrity.class);
        databaseManager.registerCounterClass(CounterIntegrityKey.class);

        databaseManager.registerPersistentObjectClass(Attribute2.class, false);
        databaseManager.registerPersistentObjectClass(BaselineEntity.class, false);
        databaseManager.registerPersistentObjectClass(Entity.class, false);
        databaseManager.registerPersistentObjectClass(HostIntegrityRule.class, false);
        databaseManager.registerPersistentObjectClass(IntegrityHost.class, false);
        databaseManager.registerPersistentObjectClass(IntegrityRule.class, true);
        databaseManager.registerPersistentObjectClass(IntegrityRuleMetadata.class, false);
        databaseManager.registerPersistentObjectClass(IntegrityRuleMetadataOverride.class, false);
        databaseManager.registerPersistentObjectClass(IntegrityRuleOverride.class, false);
        databaseManager.registerPersistentObjectClass(IntegritySecurityProfile.class, true);
        databaseManager.registerPersistentObjectClass(IntegrityTenantHostUsage.class, true);
        databaseManager.registerPersistentObjectClass(KnownGoodHash.class, false);
        databaseManager.registerPersistentObjectClass(SecurityProfileIntegrityRule.class, false);
        databaseManager.registerPersistentObjectClass(StoredTESFilter.class, false);
        databaseManager.registerPersistentObjectClass(SupersededEntity.class, false);
        databaseManager.registerPersistentObjectClass(ToDeleteKnownGoodHash.class, false);
        databaseManager.registerPersistentObjectClass(Alert2IntegrityRule.class, false);
        databaseManager.registerPersistentObjectClass(CounterMatchIntegrityRule.class, false);

        databaseManager.registerPurger(new IntegrityDatabasePurger());
        databaseManager.registerPurger(new KnownGoodHashPurger());
    }

    /**
     * Installs every alert type in allIntegrityAlerts. Each install has its own try, so a failure
     * for one type is logged and the loop continues with the next.
     */
    private void installAlerts(Context context) {
        for (AlertTypeIntegrity alertType : AlertTypeIntegrity.allIntegrityAlerts) {
            try {
                platform.getAlertTypeManager().installAlertType(alertType, context);
            } catch (Exception ex) {
                log.error("Unable to install alert", ex);
            }
        }
    }

    /**
     * The alert data factory is registered before the alert types. As in installAlerts, a failing
     * alert type is logged and skipped without stopping the rest.
     */
    private void registerAlerts() {
        platform.getAlertTypeManager().registerAlertDataFactory(new AlertDataFactoryIntegrity());

        for (AlertTypeIntegrity alertType : AlertTypeIntegrity.allIntegrityAlerts) {
            try {
                platform.getAlertTypeManager().registerAlertType(alertType);
            } catch (Exception ex) {
                log.error("Unable to register alert", ex);
            }
        }
    }

    /**
     * Maps five integrity alert types to active host error types, each through a new alert type
     * instance: compile issue, driver offline, TPM not enabled, TPM registers changed and reboot
     * required.
     */
    private void registerActiveHostErrors() {
        platform.getActiveHostErrorManager().registerPlugin(new IntegrityActiveHostError());

        AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeIntegrityRuleCompileIssue(), IntegrityActiveHostError.Type.INTEGRITY_COMPILE_ISSUE);
        AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeIntegrityDriverOffline(), IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_DRIVER_OFFLINE);
        AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeIntegrityTpmNotEnabled(), IntegrityActiveHostError.Type.HOST_SYSTEM_INTEGRITY_TPM_ERROR);
        AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeIntegrityTpmRegistersChanged(), IntegrityActiveHostError.Type.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED);
        AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeIntegrityRebootRequired(), IntegrityActiveHostError.Type.INTEGRITY_REBOOT_REQUIRED);
    }

    /**
     * Migrates dashboard settings for the four integrity widget IDs. These IDs must match the ones
     * registered in registerDashboardWidgets. The hidden setting is passed along with them, and a
     * SQLException from the migration is logged rather than thrown.
     */
    private void installDashboardWidgets(Context context) throws SQLException {
        DashboardWidgetManager widgetManager = platform.getDashboardWidgetManager();

        String[] widgetsToUpdate = new String[]{"top5HostsForIntegrity", "top5IntegrityRules", "integrityHistory", "top5KeysForIntegrity"};
        try {
            widgetManager.migrateDashboardSettings(widgetsToUpdate, IntegritySettingHidden.migrateDashboardSettingsToPlugin, context);
        } catch (SQLException ex) {
            log.error("Error while attempting to migrate dashboard settings to Plugins: ", ex);
        }
    }

    private void registerDashboardWidgets() throws SQLException {
        PluginContext pc = getPluginContext();
        DashboardWidgetManager widgetManager = platform.getDashboardWidgetManager();

        // Each widget below joins this group, and the IntegrityVisibilityTester singleton decides
        // whether the group is visible. integrityHistory is registered with 2 in the first size
        // argument, where the other three use 1.
        DashboardWidgetGroup INTEGRITY_GROUP = widgetManager.registerWidgetGroup("integrityGroup", pc.getResource("all.widgetGroup.integrityGroup"), IntegrityVisibilityTester.getInstance(), IntegrityPluginConstants.FEATURE_ICON_IM);
        widgetManager.registerDashboardWidget("top5HostsForIntegrity", pc.getResource("all.widget.top5HostsForIntegrity"), 1, 1, INTEGRITY_GROUP, Top5HostsForIntegrityWidget.class);
        widgetManager.registerDashboardWidget("top5IntegrityRules", pc.getResource("all.widget.top5IntegrityRules"), 1, 1, INTEGRITY_GROUP, Top5IntegrityRulesWidget.class);
        widgetManager.registerDashboardWidget("integrityHistory", pc.getResource("all.widget.integrityHistory"), 2, 1, INTEGRITY_GROUP, IntegrityHistoryWidget.class);
        widgetManager.registerDashboardWidget("top5KeysForIntegrity", pc.getResource("all.widget.top5KeysForIntegrity"), 1, 1, INTEGRITY_GROUP, Top5KeysForIntegrityWidget.class);
    }

    /**
     * Rights migration runs before installation, and both use the imRights array. migrateRights
     * also receives the migrateRightsToPlugin hidden setting. A SQLException from either call
     * propagates to installedOrUpgraded.
     */
    private void installRights(Context context) throws SQLException {
        RightsManager rightsManager = platform.getRightsManager();

        RightsManager.migrateRights(imRights, IntegritySettingHidden.migrateRightsToPlugin, context);
        rightsManager.installRights(imRights, context);
    }

    /**
     * Registers imRights in memory, then a rights group that lists the same three rights with the
     * integrity monitoring icon. Adding a right means updating both imRights and the array in this
     * group.
     */
    private void registerRights() throws SQLException {
        RightsManager rightsManager = platform.getRightsManager();
        rightsManager.registerRights(imRights);

        PluginContext pc = getPluginContext();

        // register new rights group for Integrity-related rights
        RightsGroup integrityRuleRightsGroup = new RightsGroup(
                pc.getResource("rightGroups.integrityRules"),
                new Rights[]{
                    IntegrityPluginConstants.INTEGRITY_RULE_CREATE,
                    IntegrityPluginConstants.INTEGRITY_RULE_UPDATE,
                    IntegrityPluginConstants.INTEGRITY_RULE_DELETE,
                },
                pc.getAssetPath("images/icons/integrity_monitoring.svg"));
        rightsManager.registerRightsGroup(integrityRuleRightsGroup);
    }

    /**
     * One anonymous generator serves both rule classes. It reads the ID, icon and full name from
     * either an IntegrityRule or a LightIntegrityRule and builds a link that opens the
     * IntegrityRuleProperties screen in the plugin namespace at the dialog's default width and
     * height.
     */
    private void registerHtmlGenerators() {
        AbstractHtmlGenerator htmlGenerator = new AbstractHtmlGenerator() {
            @Override
            public String getLinkListOutput(Object obj, Locale locale) {
                Integer objID = null;
                String icon = "";
                String name = "";
                String namespace = IntegrityPluginConstants.NAMESPACE.getNamespace();
                if (obj instanceof IntegrityRule) {
                    IntegrityRule o = (IntegrityRule) obj;
                    objID = o.getIntegrityRuleID();
                    icon = o.getIcon();
                    name = o.getFullName();
                } else if (obj instanceof LightIntegrityRule) {
                    LightIntegrityRule o = (LightIntegrityRule) obj;
                    objID = o.getIntegrityRuleID();
                    icon = o.getIcon();
                    name = o.getFullName();
                }
                // For rule ID 7, the onclick passes 'integrityRuleID=7' as the screen parameter
                // string. The icon is drawn at Images.ICON_SIZE in both dimensions, followed by
                // the HTML-encoded name.
                return "<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" + namespace + "', 'IntegrityRuleProperties', 'integrityRuleID=" + objID + "', true, " + IntegrityRulePropertiesBean.DIALOG_DEFAULT_WIDTH + ", " + IntegrityRulePropertiesBean.DIALOG_DEFAULT_HEIGHT + ");\"><img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " + EncodingUtilities.encodeHTML(name) + "</a>";
            }
        };

        HtmlGeneratorManager manager = platform.getHtmlGeneratorManager();
        manager.registerGenerator(IntegrityRule.class, htmlGenerator);
        manager.registerGenerator(LightIntegrityRule.class, htmlGenerator);
    }

    /**
     * Lets the shared rules viewer show integrity rules under the "integrityrule" key. getObject
     * loads the rule by primary key, getMetadatas loads its metadata rows, and getRules renders
     * the rule XML from both.
     */
    private void registerRulesViewerHelpers() {
        RulesViewerBean.RuleViewerObjectLookup integrityLookup = new RulesViewerBean.RuleViewerObjectLookup() {
            @Override
            public VCPersistentObject getObject(Integer objectID, TNConnection con) throws SQLException {
                IntegrityRule integrityRule = IntegrityRulePeer.retrieveByPK(objectID, con);
                // A confidential rule is refused with a SQLException, so the viewer never receives
                // its content.
                if (integrityRule.getConfidential()) {
                    throw new SQLException("This cannot be viewed because it is confidential.");
                }
                return integrityRule;
            }

            @Override
            public List<? extends IMetadata> getMetadatas(Integer objectID, TNConnection con) throws SQLException {
                return IntegrityRuleMetadataPeer.doSelectWhereIntegrityRuleID(objectID, con);
            }

            @Override
            public String getRules(Integer objectID, VCPersistentObject object, List<? extends IMetadata> integrityRuleMetadatas, ILimitedContext context) throws Exception {
            	// The casts rely on getObject and getMetadatas above having supplied an
            	// IntegrityRule and IntegrityRuleMetadata rows for this key.
            	return ((IntegrityRule) object).getRuleXMLWithoutContext(true, (List<IntegrityRuleMetadata>) integrityRuleMetadatas, null, null, context);
            }
        };
        
        platform.getUIExtensionsManager().registerRuleViewerObjectLookup("integrityrule", integrityLookup);
    }

    /**
     * Registers one counter folder per counter class, each built from its peer's helper. It then
     * registers the mapper that links integrity counters to rule objects in reports.
     */
    private void registerCounterInformation() {
        CounterManager manager = platform.getCounterManager();

        CounterFolder<CounterIntegrity> counterIntegrityFolder = new CounterFolder<CounterIntegrity>(new CounterIntegrityPeer.CounterIntegrityHelper());
        manager.registerCounterFolder(counterIntegrityFolder);

        CounterFolder<CounterIntegrityKey> counterIntegrityKeyFolder = new CounterFolder<CounterIntegrityKey>(new CounterIntegrityKeyPeer.CounterIntegrityKeyHelper());
        manager.registerCounterFolder(counterIntegrityKeyFolder);

        // Report counter -> object mappers
        manager.registerCounterForReportMapper(new IntegrityCounterForReportMappers.CounterIntegrityRuleMapper());
    }

    private void registerScripts() {
        UIExtensionsManager manager = platform.getUIExtensionsManager();
        manager.registerScript("Find string in Integrity Rule", "print(com.pelsavio.ds.integrity.scripts.IntegrityScripts.findIntegrityRulesWithString(\"...\", context));");
        manager.registerScript("Find regex pattern in Integrity Rule", "print(com.pelsavio.ds.integrity.scripts.IntegrityScripts.findIntegrityRulesWithPattern(\"...\", context));");
        manager.registerScript("Show all Integrity Rules", "print(com.pelsavio.ds.integrity.scripts.IntegrityScripts.dumpAllIntegrityRuleContents(context));");
    }

    /**
     * Both actions can be queued, and their suppliers build a new command on each call. The
     * callbacks registered after them connect integrity to job spooling, host updates, log
     * retrieval, status events, security configuration updates and post-activation.
     */
    private void registerHostUpdaterInformation() {
        HostUpdaterManager manager = platform.getHostUpdaterManager();
        manager.registerAction("SYSTEM_INTEGRITY_SCAN", () -> new HostUpdaterCommandInvokeIntegrityScan(true), HostUpdaterJob.CAN_QUEUE_TRUE);
        manager.registerAction("SYSTEM_INTEGRITY_REBUILD_BASELINE", () -> new HostUpdaterCommandInvokeRebuildBaseline(true), HostUpdaterJob.CAN_QUEUE_TRUE);
        manager.registerHostJobSchedulerSpoolCallback(new IntegrityJobSchedulerCallback());
        manager.registerHostUpdaterCallback(new IntegrityHostUpdaterCallback());
        manager.registerHostLogRetriever(new IntegrityHostUpdaterGetLogs(new IntegrityEventConverter(new BasicEventUniqueIDGenerator())));
        manager.registerHostStatusEventRetriever(new IntegrityGetStatusEventCallback());
        manager.registerHostUpdateSecurityConfigurationCallack(new IntegrityUpdateSecurityConfigurationCallback());
        manager.registerHostPostActivationCallback(new IntegrityHostPostActivationCallback());
    }

    /**
     * Registers three purge message types. START and ONGOING both mark a purge as ongoing for the
     * tenant, and COMPLETE marks it stopped. The numbers are the type codes registered with each
     * name.
     */
    private void registerManagerMessages() {
        ManagerMessagesManager manager = platform.getManagerMessagesManager();
        manager.registerType("INTEGRITY_PURGING_START", 600, (managerMessage, tenantContext) -> ConcurrentEntityAccessManager.purgeOngoing(tenantContext));
        manager.registerType("INTEGRITY_PURGING_ONGOING", 601, (managerMessage, tenantContext) -> ConcurrentEntityAccessManager.purgeOngoing(tenantContext));
        manager.registerType("INTEGRITY_PURGING_COMPLETE", 602, (managerMessage, tenantContext) -> ConcurrentEntityAccessManager.purgeStopped(tenantContext));
    }

    /**
     * Makes integrity events taggable. The value 8 is used for the taggable type, the selection
     * helper and the rules customization, and it must be the same in all three. Auto-tag rule
     * criteria types 2, 3 and 4 all build an IntegrityAutoTaggingRule through one shared factory.
     */
    private void registerTagging() {
        TaggingManager manager = platform.getTaggingManager();

        manager.registerTaggableType(8, true, EventType.INTEGRITY.toString());

        PostProcessorThread.SummaryFieldProvider integritySummaryProvider = new PostProcessorThread.SummaryFieldProvider() {
            @Override
            public void populateSummaryFields(List<? extends ITagableObject> l, Locale locale, List<Administrator> administrators, AuditAdministratorProvider aap, boolean populateExtendedDescriptions, List<ManagerNode> managerNodes, AuditManagerNodeProvider amnp, List<LightHost> lightHosts, TNSession con) throws SQLException {
                // The cast assumes the helper registered for type 8 below passes only
                // IntegrityJSONEvent objects. Host names come from the given light hosts and
                // session, and both trailing boolean flags are passed as true.
                List<IntegrityJSONEvent> events = (List<IntegrityJSONEvent>) l;
                IntegrityEventPeer.populateSummaryFields(events, locale, new HostNameProvider(lightHosts, con), new IntegrityMonitoringNameProvider(con), new TagSummaryProvider(), true, true, con);
            }
        };
        manager.registerSelectionHelper(new IntegritySelectionUtilities.IntegrityEventHelper(IntegrityPluginConstants.integrityTaggingProperties), 8, integritySummaryProvider);

        // Customises the auto-tag rules screen for type 8 with the wizard screen path (starting at
        // TesType), plus the title, the empty-list text and the singular and plural type names
        // from plugin resources.
        AutoTagRulesBean.AutoTagRulesCustomization rulesCustomization = new AutoTagRulesBean.AutoTagRulesCustomization(
                true,
                getPluginContext().getScreenPath("TESTagWizard", "startingPage=TesType"),
                getPluginContext().getResource("autoTagRules.title.type.8"),
                getPluginContext().getResource("all.tagging.noItems.integrity"),
                getPluginContext().getResource("all.tagging.type.singular.8"),
                getPluginContext().getResource("all.tagging.type.plural.8")
        );
        manager.registerRulesCustomization(8, rulesCustomization);

        // Runs when an auto-tag rule is deleted. Criteria type 2 saves a ToDeleteKnownGoodHash row
        // holding the rule ID in the caller's session, then removes the rule from KnownGoodFacade
        // for the session's tenant. Type 4 only removes it from TrustedBaselineFacade. Any other
        // type, including 3, does nothing here.
        IVoidCallback<AutoTagRule.DeleteCallbackData, SQLException> deleteCallback = callbackData -> {
            // Record the deleted rule in ToDeleteKnownGoodHash and drop it from the facades
            AutoTagRule tagRule = callbackData.getAutoTagRule();
            if (tagRule.getCriteriaType() == 2) {
                ToDeleteKnownGoodHash tdkgh = new ToDeleteKnownGoodHash();

                tdkgh.setAutoTagRuleID(tagRule.getAutoTagRuleID());
                // The row is saved before the facade removal, so if save throws a SQLException the
                // facade removal does not run and the exception leaves the callback.
                tdkgh.save(callbackData.getSession());

                KnownGoodFacade.removeRule(tagRule.getAutoTagRuleID(), callbackData.getSession().getTenantInfo());
            }else if(tagRule.getCriteriaType() == 4){
            	TrustedBaselineFacade.removeRule(tagRule.getAutoTagRuleID(), callbackData.getSession().getTenantInfo());
            }
        };
        manager.registerAutoTagRuleDeleteCallback(deleteCallback);

        CompiledAutoTaggingRule.TaggingRuleFactory ruleFactory = new CompiledAutoTaggingRule.TaggingRuleFactory() {
            @Override
            public CompiledAutoTaggingRule createRule(AutoTagRule autoTagRule, List<HostGroup> allHostGroups, List<SecurityProfile> allSecurityProfiles, Map<Integer, Administrator> administratorIDToAdministrator, TNSession connection) throws Exception {
                return new IntegrityAutoTaggingRule(autoTagRule, allHostGroups, allSecurityProfiles, administratorIDToAdministrator, connection);
            }
        };

        manager.registerTaggingRuleFactory(2, ruleFactory);
        manager.registerTaggingRuleFactory(3, ruleFactory);
        manager.registerTaggingRuleFactory(4, ruleFactory);

        manager.registerCounterTracker(IntegrityCounterTracker.class, IntegrityJSONEvent.class);
    }

    /**
     * Adds integrity rules to the import wizard through a SingleRightImportProvider. The provider
     * receives the INTEGRITY_RULE_IMPORTED constant, the INTEGRITY_RULE_CREATE right and the
     * title, details and info resources.
     */
    private void registerImportWizardProviders() {
        UIExtensionsManager manager = platform.getUIExtensionsManager();

        ImportWizardBean.ImportProvider integrityRuleImportProvider = new ImportWizardBean.SingleRightImportProvider(
                "IntegrityRule",
                IntegrityRule.class,
                IntegrityPluginConstants.INTEGRITY_RULE_IMPORTED,
                new Resource(IntegrityPluginConstants.NAMESPACE, "importWizard.typeIntegrityRule.title"),
                new Resource(IntegrityPluginConstants.NAMESPACE, "importWizard.typeIntegrityRule.details"),
                new Resource(IntegrityPluginConstants.NAMESPACE, "importWizard.typeIntegrityRule.info"),
                IntegrityPluginConstants.INTEGRITY_RULE_CREATE);

        manager.registerImportWizardProvider(integrityRuleImportProvider);
    }

    /**
     * Supplies the integrity series for the ransomware widget: its namespace, bar colour and icon,
     * the IntegrityEvents screen name, a localised legend, the ransomware counter for the given
     * filters, a search string and a license check for IM.
     */
    private void registerRansomwareWidget() throws SQLException {
        DashboardWidgetManager manager = platform.getDashboardWidgetManager();

        manager.registerRansomwareWidgetModuleAdapter(IntegrityPluginConstants.NAMESPACE, new RansomwareWidgetProvider.RansomwareWidgetModuleAdapter() {
            @Override
            public Namespace getNamespace() {
                return IntegrityPluginConstants.NAMESPACE;
            }

            @Override
            public Color getBarColor() {
                return IntegrityPluginConstants.RANSOMWARE_BAR_COLOR_IM;
            }

            @Override
            public String getIconPath() {
                return IntegrityPluginConstants.RANSOMWARE_ICON_IM.getEffectivePath();
            }

            @Override
            public String getScreenName() {
                return "IntegrityEvents";
            }

            @Override
            public String getLegendDisplayName(ILimitedContext context) {
                // Resolved through getNamespace, so the legend key is looked up in the plugin
                // namespace for the caller's locale.
                return Resource.getString(getNamespace(), context.getLocale(), "all.widget.ransomwareHistory.im");
            }

            @Override
            public long getCounter(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection) throws SQLException {
                return IntegrityCounterUtilities.getCounterRansomwareIM(timeFilter, hostFilter, tagFilter, connection);
            }

            // Builds query parameters for a LIKE search on summaryReason over the date range. With
            // searchIndex 2 and dates of 1000 and 2000 ms, it gives
            // "searchOpen=true&from=1000&to=2000&searchActive_2=true&searchType_2=LIKE&searchColumn_2=summaryReason&searchQuery_2=ransomware".
            // URL-encoding "ransomware" leaves it unchanged.
            @Override
            public String getSearchCriteria(Date startDate, Date endDate, int searchIndex, ILimitedContext context) {
                try {
                    return "searchOpen=true&from=" + startDate.getTime()
                        + "&to=" + endDate.getTime()
                        + "&searchActive_" + searchIndex + "=true"
                        + "&searchType_" + searchIndex + "=" + "LIKE"
                        + "&searchColumn_" + searchIndex + "=summaryReason"
                        + "&searchQuery_" + searchIndex + "=" + URLEncoder.encode("ransomware", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run. If it does, it logs through the enclosing plugin's logger and returns
                    // an empty string.
                    IntegrityPlugin.this.log.warn("Caught UnsupportedEncodingException encoding link, ignoring.", e);
                    return "";
                }
            }

            @Override
            public boolean isLicensed(ILimitedContext context) {
                return ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, context);
            }
        });
    }

    /**
     * Calls platform.deregisterAll first. It then removes the host tasks, the INTEGRITY simple
     * name provider and both last-event registrations through their own static calls, matching
     * what start and registerLastEventManagerObjects added.
     */
    @Override
    public void stop() {
        platform.deregisterAll();
        IntegrityHostTasks.deregisterHostTasks();
        
        EventReasonEnricher.deregisterSimpleNameProvider(EventType.INTEGRITY.toString());
        LastEventManagerFactory.unregisterAgentEventIdentifierFactory(EventType.INTEGRITY);
        LastEventManagerFactory.unregisterAgentEventIdentifierUpdater(EventType.INTEGRITY);

        System.out.println("Integrity Monitoring Plugin Stopped");
    }

    /**
     * Removes this namespace's administrator settings, alert configurations and scheduled tasks.
     * It returns at once when the plugin context has no jar. The three drops share one try, so if
     * the first or second throws, the later ones are skipped and the error is logged.
     */
    @Override
    public void uninstall(Context context) {
        if (getPluginContext().getJar() == null) {
            return;
        }

        // removes the administrator settings, alert configurations and scheduled tasks of this namespace
        try {
            AdministratorSettingManager.dropAdministratorSettings(IntegrityPluginConstants.NAMESPACE, context);
            AlertManager.dropAlertConfigurations(IntegrityPluginConstants.NAMESPACE, context);
            ScheduledTaskManager.dropScheduledTasks(IntegrityPluginConstants.NAMESPACE, context);
        } catch (Exception ex) {
            log.error("Could not drop Administrator Settings, Alert Configurations or Scheduled Tasks", ex);
        }

        log.info("Integrity Monitoring Plugin Uninstalled");
    }

    @Override
    public boolean canUninstall() {
        return false;
    }

    /**
     * Runs the four legacy migrations in order with a T0 system context. Each checks its own
     * hidden completion flag, uses its own transaction and logs its own failure. One failing
     * migration therefore does not stop the rest, and because its flag was not saved, it runs
     * again the next time this method runs.
     */
    void migrateData() throws SQLException {
        Context systemContext = Tenants.getT0SystemContext();
        migrateHostData(systemContext);
        migrateAlertData(systemContext);
        migrateCounterMatchData(systemContext);
        migrateScheduledTaskData(systemContext);
    }

    /**
     * Moves integrity columns from Host into new IntegrityHost objects, then moves
     * SystemIntegrityState from SecurityProfile into IntegritySecurityProfile. Only the listed
     * properties are populated, hidden hosts are included, and all changes commit together with
     * the completion flag in one transaction.
     */
    private void migrateHostData(Context context) {
        // A true flag means an earlier run committed. The flag is read through the context, before
        // any transaction exists.
        if (Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.migrateCoreDataToPlugin, context)) {
            log.debug("Skipping Data Migration (Aready Complete)");
            return;
        }

        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            // Host/IntegrityHost
            Criteria criteria = new Criteria();
            criteria.addPropertyToPopulate("HostID");
            criteria.addPropertyToPopulate("SystemIntegrityState");
            criteria.addPropertyToPopulate("IntegrityScanState");
            criteria.addPropertyToPopulate("RebuildBaselineState");
            criteria.addPropertyToPopulate("LastAgentEntityID");
            criteria.addPropertyToPopulate("LastIntegrityLogFetch");
            criteria.addPropertyToPopulate("LastIntegrityScanComplete");
            criteria.addPropertyToPopulate("LastFullBaselineComplete");
            criteria.addPropertyToPopulate("LastAgentIntegrityEventID");
            criteria.addPropertyToPopulate("LocalIntegrityDatabaseGUID");
            criteria.addPropertyToPopulate(Host.BEGANSUPPORTINGVIEWABLEBASELINE);
            List<Host> hosts = HostPeer.doSelectWithHiddenNoExtensions(criteria, transaction);
            for (Host host : hosts) {
                IntegrityHost integrityHost = new IntegrityHost();
                integrityHost.setHostID(host.getHostID());
                integrityHost.setSystemIntegrityState(host.getPropertyAsInteger("SystemIntegrityState"));
                integrityHost.setIntegrityScanState(host.getPropertyAsInteger("IntegrityScanState"));
                integrityHost.setRebuildBaselineState(host.getPropertyAsInteger("RebuildBaselineState"));
                // LastAgentEntityID is read as an Integer but stored as a long, so 1234 becomes
                // 1234L. A null value leaves the IntegrityHost field unset.
                Integer lastAgentEntityID = host.getPropertyAsInteger("LastAgentEntityID");
                if (lastAgentEntityID != null) {
                    integrityHost.setLastAgentEntityID(lastAgentEntityID.longValue());
                }
                integrityHost.setLastIntegrityLogFetch(host.getPropertyAsDate("LastIntegrityLogFetch"));
                integrityHost.setLastIntegrityScanComplete(host.getPropertyAsDate("LastIntegrityScanComplete"));
                integrityHost.setLastFullBaselineComplete(host.getPropertyAsDate("LastFullBaselineComplete"));
                integrityHost.setLastAgentIntegrityEventID(host.getPropertyAsLong("LastAgentIntegrityEventID"));
                // A missing GUID becomes the empty string, which matches the empty string written
                // back to Host below.
                integrityHost.setLocalIntegrityDatabaseGUID(host.getPropertyAsString("LocalIntegrityDatabaseGUID") == null ? "" : host.getPropertyAsString("LocalIntegrityDatabaseGUID"));
                integrityHost.setBeganSupportingViewableBaseline(host.getPropertyAsDate(Host.BEGANSUPPORTINGVIEWABLEBASELINE));

                // null out any existing data
                host.setProperty("LastAgentEntityID", null);
                host.setProperty("LastIntegrityLogFetch", null);
                host.setProperty("LastIntegrityScanComplete", null);
                host.setProperty("LastFullBaselineComplete", null);
                host.setProperty("LastAgentIntegrityEventID", null);
                host.setProperty("LocalIntegrityDatabaseGUID", "");
                host.setProperty(Host.BEGANSUPPORTINGVIEWABLEBASELINE, null);

                // The IntegrityHost is attached under the "integrityhosts" key of the host's
                // property map, and the host is then saved in the migration transaction along with
                // its cleared columns.
                host.getProperties().put("integrityhosts", integrityHost);
                host.save(transaction);
            }
            // The criteria object is cleared and reused for the security profile query, so its
            // properties to populate start empty.
            hosts.clear();
            criteria.clear();

            // SecurityProfile/IntegritySecurityProfile
            criteria.addPropertyToPopulate("SecurityProfileID");
            criteria.addPropertyToPopulate("SystemIntegrityState");
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelectNoExtensions(criteria, transaction);
            for (SecurityProfile securityProfile : securityProfiles) {
                IntegritySecurityProfile integritySecurityProfile = new IntegritySecurityProfile();
                integritySecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
                integritySecurityProfile.setSystemIntegrityState(securityProfile.getPropertyAsInteger("SystemIntegrityState"));

                securityProfile.getProperties().put("integritysecurityprofiles", integritySecurityProfile);
                securityProfile.save(transaction);
            }

            // mark the task as complete and commit changes
            Settings.saveSystemSetting(IntegritySettingHidden.migrateCoreDataToPlugin, true, null, transaction);
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to migrate data to Plugins: ", ex);
        } finally {
            // close transaction
            context.rollback(transaction);
        }
    }

    /**
     * Copies each Alert2 link to an integrity rule into a new Alert2IntegrityRule row, then nulls
     * IntegrityRuleID on the Alert2 rows. The same Where condition selects the rows and drives the
     * update.
     */
    private void migrateAlertData(Context context) {
        if (Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.migrateAlertData, context)) {
            log.debug("Skipping Data Migration (Aready Complete)");
            return;
        }

        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            // Alert2/Alert2IntegrityRule
            Where whereLinkedToIntegrityRule = new Where("IntegrityRuleID", Where.IS_NOT_NULL);
            // Where.IS_NOT_NULL selects every Alert2 row that still has an IntegrityRuleID.
            // getIntegrityRuleIDForMigration supplies that value for each new link row.
            List<Alert2> integrityRuleAlerts = Alert2Peer.doSelect(new Criteria(whereLinkedToIntegrityRule), transaction);
            List<Alert2IntegrityRule> newAlert2IntegrityRules = new ArrayList<>();
            for (Alert2 alert : integrityRuleAlerts) {
                Alert2IntegrityRule alert2IntegrityRule = new Alert2IntegrityRule();
                alert2IntegrityRule.setAlert2ID(alert.getAlert2ID());
                alert2IntegrityRule.setIntegrityRuleID(alert.getIntegrityRuleIDForMigration());
                newAlert2IntegrityRules.add(alert2IntegrityRule);
            }

            // With no linked alerts, the batch insert and the update are skipped, but the
            // completion flag is still saved, so the migration does not run again.
            if (newAlert2IntegrityRules.size() > 0) {
                Alert2IntegrityRulePeer.doBatchInsert(newAlert2IntegrityRules, transaction);

                Values v = new Values();
                v.add("IntegrityRuleID", Types.INTEGER, null);
                Alert2Peer.doUpdate(v, whereLinkedToIntegrityRule, transaction);
            }

            // mark the task as complete and commit changes
            Settings.saveSystemSetting(IntegritySettingHidden.migrateAlertData, true, null, transaction);
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to migrate data to Plugins: ", ex);
        } finally {
            // close transaction
            context.rollback(transaction);
        }
    }

    /**
     * Follows the same pattern as migrateAlertData, for CounterMatch2. Each linked match becomes a
     * CounterMatchIntegrityRule that carries only the host ID and the rule ID, then the old column
     * is nulled. An empty result still marks the migration complete.
     */
    private void migrateCounterMatchData(Context context) {
        if (Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.migrateCounterMatchData, context)) {
            log.debug("Skipping Data Migration (Aready Complete)");
            return;
        }

        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            // CounterMatch2/CounterMatchIntegrityRule
            Where whereLinkedToIntegrityRule = new Where("IntegrityRuleID", Where.IS_NOT_NULL);
            List<CounterMatch2> oldMatches = CounterMatch2Peer.doSelect(new Criteria(whereLinkedToIntegrityRule), transaction);
            List<CounterMatchIntegrityRule> newCounterMatchIntegrityRules = new ArrayList<>();
            for (CounterMatch2 oldMatch : oldMatches) {
                CounterMatchIntegrityRule counterMatchIntegrityRule = new CounterMatchIntegrityRule();
                counterMatchIntegrityRule.setHostID(oldMatch.getHostID());
                counterMatchIntegrityRule.setIntegrityRuleID(oldMatch.getIntegrityRuleIDForMigration());
                newCounterMatchIntegrityRules.add(counterMatchIntegrityRule);
            }

            if (newCounterMatchIntegrityRules.size() > 0) {
                CounterMatchIntegrityRulePeer.doBatchInsert(newCounterMatchIntegrityRules, transaction);

                Values v = new Values();
                v.add("IntegrityRuleID", Types.INTEGER, null);
                CounterMatch2Peer.doUpdate(v, whereLinkedToIntegrityRule, transaction);
            }

            // mark the task as complete and commit changes
            Settings.saveSystemSetting(IntegritySettingHidden.migrateCounterMatchData, true, null, transaction);
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to migrate data to Plugins: ", ex);
        } finally {
            // close transaction
            context.rollback(transaction);
        }
    }

    /**
     * Inserts seven administrator settings in one transaction. The existing settings map is read
     * once and passed to every insert. No completion flag guards this method, so it runs on every
     * install or upgrade. Two of the keys are built around summary icon constants.
     */
    private void addAdministratorSettings(Context context) {
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            AdministratorSettingManager administratorSettingManager = platform.getAdministratorSettingManager();
            Map<AdminSettingKey, AdministratorSetting> settings = administratorSettingManager.getSettings(transaction);
            administratorSettingManager.insertAdministratorSetting(transaction, "integrityRules.tags.visible", "true", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "integrityEvents.tags.visible", "true", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "integrityEvents.summaryRank.visible", "true", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "integrityEvents.summaryChange.visible", "true", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "hosts." + IntegrityPluginConstants.SUMMARY_MERGED_IM_ICON + ".visible", "false", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "securityProfiles." + IntegrityPluginConstants.SUMMARY_IM_ICON + ".visible", "false", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "integrity.tes", "true", settings);

            // commit changes
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to add adminstrator settings: ", ex);
        } finally {
            // close transaction
            context.rollback(transaction);
        }
    }

    /**
     * Adds layouts for integrityHistory, top5IntegrityRules and top5KeysForIntegrity, but not
     * top5HostsForIntegrity, once per database as recorded by the hidden flag. The flag is read
     * inside the transaction and saved with the layouts, and the commit runs whether or not any
     * layouts were added.
     */
    private void addDefaultDashboardWidgets(Context context) {
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            if (!Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.initializeDashboardWidgets, transaction)) {
                DashboardWidgetManager manager = platform.getDashboardWidgetManager();
                manager.registerWidgetLayout(new DashboardWidgetLayout(IntegrityPluginConstants.IM, "integrityHistory", 0, 0));
                manager.registerWidgetLayout(new DashboardWidgetLayout(IntegrityPluginConstants.IM, "top5IntegrityRules", 0, 2));
                manager.registerWidgetLayout(new DashboardWidgetLayout(IntegrityPluginConstants.IM, "top5KeysForIntegrity", 0, 3));

                // mark the task as complete and commit changes
                Settings.saveSystemSetting(IntegritySettingHidden.initializeDashboardWidgets, true, null, transaction);
            }

            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to add default dashboard widgets: ", ex);
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Sets the plugin namespace on scheduled tasks whose Type is 17 and whose Namespace is the
     * empty string. Tasks that already carry a namespace do not match, so a task migrated once is
     * not changed again.
     */
    private void migrateScheduledTaskData(Context context) {
        if (Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.migrateScheduledTaskData, context)) {
            log.debug("Skipping Data Migration (Aready Complete)");
            return;
        }

        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            // update the scheduled task's namespace
            Where whereTaskType = new Where("Type", Integer.valueOf(17));
            Where whereCNS = new Where("Namespace", "");
            Where whereFinal = new Where(whereTaskType, Where.AND, whereCNS);

            Values v = new Values();
            v.add("Namespace", Types.VARCHAR, IntegrityPluginConstants.NAMESPACE.getNamespace());

            // A single bulk update on the matching rows, with no tasks loaded into memory. The
            // completion flag is saved in the same transaction.
            ScheduledTaskPeer.doUpdate(v, whereFinal, transaction);

            // mark the task as complete and commit changes
            Settings.saveSystemSetting(IntegritySettingHidden.migrateScheduledTaskData, true, null, transaction);
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to migrate data to Plugins: ", ex);
        } finally {
            // close transaction
            context.rollback(transaction);
        }
    }

    /**
     * Public, and called from the constructor. Each call adds a new LegacyUpgradeTask to the
     * "T0PostDbUpgrade" registry.
     */
    public void registerUpgradeTasks() {
        UpgradeTaskRegistries.getRegistry("T0PostDbUpgrade").pluginAdd(new LegacyUpgradeTask());
    }

    @Override
    public String getNamespace() {
        return IntegrityPluginConstants.NAMESPACE.getNamespace();
    }

    /**
     * Stores the version's string form in a hidden system setting. getLastSchemaVersion parses the
     * same setting back, so the two methods must keep using the same key and a string that
     * PluginVersion can read.
     */
    @Override
    public void saveSchemaVersion(PluginVersion version, Context context) throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            Settings.saveSystemSettingWithoutManagerNotification(IntegritySettingHidden.schemaVersion, version.toString(), null, connection);
        }
    }

    @Override
    public PluginVersion getLastSchemaVersion(Context context) {
        return new PluginVersion(Settings.loadSystemSettingAsString(IntegritySettingHidden.schemaVersion, context));
    }

    /**
     * A non-static inner class, so doModify can call migrateData on the enclosing plugin instance.
     * It is registered under the plugin namespace with version 0.0.1.
     */
    class LegacyUpgradeTask extends BaseUpgradeTask<Context> {

        protected LegacyUpgradeTask() {
            super(LegacyUpgradeTask.class.getName(), IntegrityPluginConstants.NAMESPACE.getNamespace(), "0.0.1",
                    "This upgradetask contains all of the pre-10.0 upgrade tasks.  No rollback information is available.");
        }

        @Override
        public void doModify(Context upgradeTaskParameter) throws Exception {
            IntegrityPlugin.this.migrateData();
        }
    }
}
