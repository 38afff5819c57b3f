/*
 * Connects the log inspection module to the manager platform and moves its older data into
 * plugin-owned tables. The platform calls installedOrUpgraded to set up settings, administrator
 * defaults, widget layouts, module code, rights and alerts. It calls start to register tables,
 * settings, system events, widgets, rights, alerts, counters, tagging, protocol helpers, HTML
 * generators and many other handlers, or startMinimal for a reduced subset, and stop to remove
 * them again. The constructor registers a legacy upgrade task whose three migrations copy log
 * inspection columns from Host, SecurityProfile, Alert2 and CounterMatch2 into plugin tables, each
 * guarded by a hidden completion flag. The inherited platform and log fields are shared by every
 * method, and LastEventManagerFactory and EventReasonEnricher hold static state that start fills
 * and stop clears.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Peer;
import com.dranotix.manager.core.db.CounterFolder;
import com.dranotix.manager.core.db.CounterMatch2;
import com.dranotix.manager.core.db.CounterMatch2Peer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.IMetadata;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.tagging.PostProcessorThread;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.upgradetasks.BaseUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.APIPackage;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.webclient.screens.AutoTagRulesBean;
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
import com.pelsavio.ds.loginspection.alerts.AlertDataFactoryLogInspection;
import com.pelsavio.ds.loginspection.alerts.AlertTypeLogInspection;
import com.pelsavio.ds.loginspection.alerts.AlertTypeLogInspectionEngineOffline;
import com.pelsavio.ds.loginspection.core.callback.LogInspectionGetAgentStatusCallback;
import com.pelsavio.ds.loginspection.core.callback.LogInspectionSecurityProfileDuplicateCallback;
import com.pelsavio.ds.loginspection.core.help.LogInspectionHelpVisibilityProvider;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionAgentStatusHelper;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionEventConverter;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionExporterImporter;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionGetEventsResponseHelper;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionSCCPFactory;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRule;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.CounterLogInspection;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionDescription;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionDescriptionPeer;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionPeer;
import com.pelsavio.ds.loginspection.db.CounterMatchLogInspection;
import com.pelsavio.ds.loginspection.db.CounterMatchLogInspectionPeer;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionActiveHostError;
import com.pelsavio.ds.loginspection.db.LogInspectionAgentEventIdentifierUpdater;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionEventResetter;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
import com.pelsavio.ds.loginspection.db.LogInspectionSelectionUtilties;
import com.pelsavio.ds.loginspection.db.LogInspectionSystemEvents;
import com.pelsavio.ds.loginspection.db.LogInspectionTenantHostUsage;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingHidden;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.loginspection.detectionengine.LogInspectionRecommendationPlugins;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.loginspection.jobs.LogInspectionHostUpdaterGetLogs;
import com.pelsavio.ds.loginspection.models.LogInspectionDecoderPropertiesBean;
import com.pelsavio.ds.loginspection.models.LogInspectionRulePropertiesBean;
import com.pelsavio.ds.loginspection.models.LogInspectionSecurityProfileWizardPlugin;
import com.pelsavio.ds.loginspection.models.LogInspectionUIExtensions;
import com.pelsavio.ds.loginspection.models.LogInspectionVisibilityTester;
import com.pelsavio.ds.loginspection.models.widgets.LogInspectionHistoryWidget;
import com.pelsavio.ds.loginspection.models.widgets.Top5DescriptionsForLogInspectionWidget;
import com.pelsavio.ds.loginspection.models.widgets.Top5HostsForLogInspectionWidget;
import com.pelsavio.ds.loginspection.models.widgets.Top5LogInspectionRulesWidget;
import com.pelsavio.ds.loginspection.notifications.LogInspectionEventNotificationSenderFactory;
import com.pelsavio.ds.loginspection.notifications.LogInspectionSnsSender;
import com.pelsavio.ds.loginspection.notifications.LogInspectionTICSender;
import com.pelsavio.ds.loginspection.report.LogInspectionAttackReportDataProvider;
import com.pelsavio.ds.loginspection.report.LogInspectionForensicAuditReportDataProvider;
import com.pelsavio.ds.loginspection.report.LogInspectionRecommendationReportDataProvider;
import com.pelsavio.ds.loginspection.report.LogInspectionSummaryReportDataProvider;
import com.pelsavio.ds.loginspection.report.LogInspectionSystemReportDataProvider;
import com.pelsavio.ds.loginspection.tagging.BuiltinLITaggingRule;
import com.pelsavio.ds.loginspection.util.LogInspectionConfigurationInformationProviderHelper;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterForReportMappers;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterTracker;
import com.pelsavio.ds.loginspection.util.LogInspectionDependencyUtilities;
import com.pelsavio.ds.loginspection.util.LogInspectionExampleProfileMap;
import com.pelsavio.ds.loginspection.util.LogInspectionNameProvider;
import com.pelsavio.ds.loginspection.util.LogInspectionSecurityEventCounter;
import com.pelsavio.ds.loginspection.util.LogInspectionSimpleNameProvider;
import com.pelsavio.ds.loginspection.util.LogInspectionSourceControl;
import com.pelsavio.ds.loginspection.util.LogInspectionTenantHostUsageUtil;
import com.pelsavio.ds.loginspection.vs.LogInspectionApplierFactory;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.AlertManager;
import com.pelsavio.ds.platform.api.CounterManager;
import com.pelsavio.ds.platform.api.DashboardWidgetManager;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.HostUpdaterManager;
import com.pelsavio.ds.platform.api.HtmlGeneratorManager;
import com.pelsavio.ds.platform.api.ProtocolManager;
import com.pelsavio.ds.platform.api.RightsManager;
import com.pelsavio.ds.platform.api.SystemEventManager;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.api.TaggingManager;
import com.pelsavio.ds.platform.api.UIExtensionsManager;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.ModuleCode;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The annotation gives the plugin ID, its own version and a minimumVersion. The class extends
 * AbstractPlugin, which supplies the platform and log fields that every method here uses, and the
 * lifecycle methods below are overrides of that base class.
 */
@Plugin(pluginID = "com.pelsavio.ds.loginspection", pluginVersion = "20.0.8", minimumVersion = "20.0.198")
public class LogInspectionPlugin extends AbstractPlugin {

    static {
        // This static block runs once when the class is loaded, before the constructor or any
        // lifecycle method. It hands the plugin's editable settings map to the core
        // SystemSettingEditable class, and initSystemSettings later passes the same map to
        // SystemSettingManager.
        SystemSettingEditable.updateSettingInfoMap(LogInspectionSettingEditable.settingsMap);
        // The hidden settings map is registered the same way. It holds the flags that the
        // migrations and the dashboard default step read and write, such as
        // migrateCoreDataToPlugin and initializeDashboardWidgets.
        SystemSettingHidden.updateSettingInfoMap(LogInspectionSettingHidden.settingsMap);
    }

    /**
     * These six rights are migrated and installed together. registerRights splits them into a rule
     * group and a decoder group, and the two groups together cover exactly these six.
     */
    public static final Rights[] liRights = {
            LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATE,
            LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE,
            LogInspectionPluginConstants.LOG_INSPECTION_RULE_DELETE,

            LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATE,
            LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATE,
            LogInspectionPluginConstants.LOG_INSPECTION_DECODER_DELETE
    };

    /**
     * The namespace is passed to the superclass before the upgrade tasks are registered.
     */
    public LogInspectionPlugin() {
        // The namespace passed here is also the one getNamespace returns, as a string, and the one
        // uninstall uses to drop administrator settings and alert configurations.
        super(LogInspectionPluginConstants.NAMESPACE);
        // Because this runs during construction, every new instance adds one more
        // LegacyUpgradeTask to the T0PostDbUpgrade registry.
        registerUpgradeTasks();
    }

    /**
     * The unchecked suppression is needed because Java cannot create a generic array of Class<?
     * extends PersistentObject<?>>. The method returns a raw Class array instead.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends PersistentObject<?>>[] getTables() {
        // This list and registerPersistentObjects name the same fifteen classes. The two counter
        // classes go through registerCounterClass and the rest through
        // registerPersistentObjectClass. A table added to one list must be added to the other.
        return new Class[]{
                CounterLogInspection.class,
                CounterLogInspectionDescription.class,
                LogInspectionDecoder.class,
                LogInspectionDecoderMetadata.class,
                LogInspectionHost.class,
                LogInspectionRule.class,
                LogInspectionRuleMetadata.class,
                LogInspectionRuleMetadataOverride.class,
                LogInspectionRuleOverride.class,
                LogInspectionSecurityProfile.class,
                LogInspectionTenantHostUsage.class,
                SecurityProfileLogInspectionRule.class,
                HostLogInspectionRule.class,
                Alert2LogInspectionRule.class,
                CounterMatchLogInspection.class
        };
    }

    /**
     * Install order: system settings are initialized first, then administrator settings and the
     * default widget layouts, then the module code, widget settings migration, rights and alerts.
     * Later steps load LogInspectionSettingHidden values, which initSystemSettings sets up from
     * the same settings map.
     */
    @Override
    public void installedOrUpgraded(boolean freshInstall, Context context) throws Exception {

        // initSystemSettings logs a SQLException and does not rethrow it, so the later steps still
        // run after a settings failure.
        initSystemSettings(context);
        // This step and addDefaultDashboardWidgets each open and finish their own transaction, so
        // a failure in one rolls back only that step.
        addAdministratorSettings(context);

        // Default layouts are written before installDashboardWidgets migrates the older dashboard
        // settings for the same four widget IDs.
        addDefaultDashboardWidgets(context);

        // The install step uses the same LI module code that start later registers with
        // registerModuleCode.
        platform.getModuleManager().installModuleCode(LogInspectionPluginConstants.LI, context);

        // installDashboardWidgets and installRights are declared to throw SQLException, and any
        // exception from them leaves installedOrUpgraded before installAlerts runs.
        installDashboardWidgets(context);
        // Both the rights migration and the rights installation take the same six-entry liRights
        // array.
        installRights(context);
        // installAlerts runs last. It catches each alert type's failure separately, so it never
        // ends the install early.
        installAlerts(context);
    }

    @Override
    public String getNamespace() {
        // This returns the string form of the same NAMESPACE constant given to the superclass
        // constructor.
        return LogInspectionPluginConstants.NAMESPACE.getNamespace();
    }

    /**
     * Full startup registers every extension point of the plugin. stop() undoes them through
     * platform.deregisterAll() plus the static registries cleared there.
     */
    @Override
    public void start() throws SQLException {
        // The plugin context is read once here and passed to the three menu handlers and the
        // override provider below.
        PluginContext pc = getPluginContext();

        // The startup message includes the plugin ID and version taken from the plugin context.
        log.info("Log Inspection Plugin Starting (" + getPluginContext().getID() + " " + getPluginContext().getVersion() + ")");
        // This is the same LI module code that installedOrUpgraded installs, and the one later
        // used for purge, rank, syslog, filter and feature registrations.
        platform.getModuleManager().registerModuleCode(LogInspectionPluginConstants.LI);
        // The extension API package is named "loginspection", the same lowercase name that appears
        // in the syslog descriptor.
        platform.getExtensionAPIManager().registerApiPackage(new APIPackage("loginspection"));

        // Settings are registered before the persistent object classes. Both happen before the
        // system event, widget, rights and alert registrations that follow.
        registerSystemSettings();
        registerPersistentObjects();
        // LogInspectionSystemEvents registers both the plugin's system events and its active host
        // error events with the system event manager.
        LogInspectionSystemEvents.registerSystemEvents(platform.getSystemEventManager());
        // This is separate from registerActiveHostErrors further down, which works with the active
        // host error manager and the alert mapping.
        LogInspectionSystemEvents.registerActiveHostErrors(platform.getSystemEventManager());
        // Widget and rights registration are declared to throw SQLException, which would end start
        // at this point.
        registerDashboardWidgets();
        registerRights();
        registerAlerts();
        registerActiveHostErrors();
        registerSystemEventViewers();
        registerCounterInformation();
        registerHostUpdaterInformation();
        // registerTagging is also called from startMinimal when the level is 10 or higher, so both
        // paths register the same type 16 tagging setup.
        registerTagging();
        // Recommendation plugins are added through a static helper, which receives the
        // recommendations manager.
        LogInspectionRecommendationPlugins.registerPlugins(platform.getRecommendationsManager());
        // The host manager gets six extensions in a row: host and security profile plugins, a
        // configuration information helper, a duplicate callback, a wizard factory and a tenant
        // usage extension.
        platform.getHostManager().registerHostPlugin(new LogInspectionHostPlugin());
        platform.getHostManager().registerSecurityProfilePlugin(new LogInspectionSecurityProfilePlugin());
        platform.getHostManager().registerConfigurationInformationProviderHelper(new LogInspectionConfigurationInformationProviderHelper());
        platform.getHostManager().registerSecurityProfileDuplicateCallback(new LogInspectionSecurityProfileDuplicateCallback());
        // The anonymous factory builds a new LogInspectionSecurityProfileWizardPlugin each time
        // createPlugin is called, so no wizard plugin state is shared between calls.
        platform.getHostManager().registerSecurityProfileWizardFactory(new SecurityProfileWizardBean.SecurityProfileWizardFactory() {
            @Override
            public SecurityProfileSaveCommand.SecurityProfileWizardPlugin createPlugin() {
                return new LogInspectionSecurityProfileWizardPlugin();
            }
        });
        platform.getHostManager().registerTenantHostUsageExtension(new LogInspectionTenantHostUsageUtil());
        // The host log retriever is given an event converter, and the converter is given a
        // BasicEventUniqueIDGenerator, so events fetched from hosts go through this chain.
        platform.getHostUpdaterManager().registerHostLogRetriever(new LogInspectionHostUpdaterGetLogs(new LogInspectionEventConverter(new BasicEventUniqueIDGenerator())));
        // The event notification factory is registered under the "LOGINSPECTION" key. The same
        // uppercase string is used in the syslog descriptor and in the audit key suffix check.
        platform.getNotificationManager().registerEventNotificationFactory("LOGINSPECTION", new LogInspectionEventNotificationSenderFactory());
        // The SNS sender factory is registered here and also in startMinimal at level 10 or
        // higher. The TIC sender on the next line is registered only here.
        platform.getNotificationManager().registerNotificationSenderFactory(new LogInspectionSnsSender.LogInspectionSnsSenderFactory());
        platform.getNotificationManager().registerNotificationSenderFactory(new LogInspectionTICSender.LogInspectionTICSenderFactory());
        platform.getDemoDataManager().registerDemoDataProvider(new LogInspectionDemoDataProvider());
        platform.getSystemInformationManager().registerSystemInformationHandler(new LogInspectionSystemInformationHandler(platform.getSystemInformationManager()));
        // The diagnostics handler is registered on both the full and the minimal startup path.
        platform.getDiagnosticsManager().registerDiagnostic(new LogInspectionDiagnostics());
        // Each menu handler is given the plugin context captured at the top of start.
        platform.getMenuManager().registerModuleMenuHandler(new LogInspectionMenuHandler(pc));
        platform.getMenuManager().registerCommonRulesMenuHandler(new LogInspectionRulesMenuHandler(pc));
        platform.getMenuManager().registerEventsMenuHandler(new LogInspectionEventsMenuHandler(pc));
        platform.getUIExtensionsManager().registerOverrideProvider(new LogInspectionOverrideProvider(pc));
        platform.getUIExtensionsManager().registerHelpVisibilityProvider(new LogInspectionHelpVisibilityProvider());
        platform.getSourceControlManager().registerPlugin(new LogInspectionSourceControl());
        // This enables applying the latest rules for the LI module on component updates.
        platform.getFeatureManager().componentUpdateApplyLatestRuleEnable(LogInspectionPluginConstants.LI);
        platform.getFeatureManager().registerFeatureSummaryProvider(new LogInspectionFeatureSummaryHandler());
        platform.getExampleProfileMapManager().registerPlugin(new LogInspectionExampleProfileMap());
        // The dependency provider is registered under the key "logInspection".
        platform.getDependenciesManager().registerDependencyProvider("logInspection", new LogInspectionDependencyUtilities.LogInspectionDependencyProvider());
        platform.getDatabaseManager().registerSecurityEventCounter(new LogInspectionSecurityEventCounter());
        // Five report data provider factories are registered, covering recommendation, system,
        // summary, attack and forensic audit reports.
        platform.getReportDataManager().registerReportDataProviderFactory(new LogInspectionRecommendationReportDataProvider.LogInspectionRecommendationReportDataProviderFactory());
        platform.getReportDataManager().registerReportDataProviderFactory(new LogInspectionSystemReportDataProvider.LogInspectionSystemReportDataProviderFactory());
        platform.getReportDataManager().registerReportDataProviderFactory(new LogInspectionSummaryReportDataProvider.LogInspectionSummaryReportDataProviderFactory());
        platform.getReportDataManager().registerReportDataProviderFactory(new LogInspectionAttackReportDataProvider.LogInspectionAttackReportDataProviderFactory());
        platform.getReportDataManager().registerReportDataProviderFactory(new LogInspectionForensicAuditReportDataProvider.LogInspectionForensicAuditReportDataProviderFactory());
        platform.getSecurityUpdateApplierManager().registerApplierFactory(new LogInspectionApplierFactory());
        // This callback is registered with the protocol manager separately from the four helpers
        // that registerProtocol adds.
        platform.getProtocolManager().registerSecurityConfigurationFinalProtocolCallback(new LogInspectionProtocolObjectCallback());

        // These three helpers run after all the direct registrations above.
        registerHtmlGenerators();
        registerRulesViewerHelpers();
        registerProtocol();

        // Host UI extensions and import wizard providers come from static
        // LogInspectionUIExtensions helpers.
        LogInspectionUIExtensions.addHostsExtensions(getPluginContext(), platform.getHostManager());
        LogInspectionUIExtensions.registerImportWizardProviders(platform.getUIExtensionsManager());
        // The simple name provider is registered under the event type's string form, and stop
        // removes it with the same key.
        EventReasonEnricher.registerSimpleNameProvider(EventType.LOGINSPECTION.toString(), new LogInspectionSimpleNameProvider());
        // This call is shared with startMinimal.
        registerLastEventManagerObjects();
    }

    /**
     * This is static and shared by start and startMinimal, so the event identifier factory and
     * updater exist at both startup levels. stop() unregisters both.
     */
    public static void registerLastEventManagerObjects() {
        // The factory is a constructor reference, so each identifier requested for LOGINSPECTION
        // is a new LongAgentEventIdentifier.
        LastEventManagerFactory.registerAgentEventIdentifierFactory(EventType.LOGINSPECTION, LongAgentEventIdentifier::new);
        // One updater instance is shared for the event type until stop unregisters it.
        LastEventManagerFactory.registerAgentEventIdentifierUpdater(EventType.LOGINSPECTION, new LogInspectionAgentEventIdentifierUpdater());
    }

    /**
     * The host updater manager gets an agent status callback for host status events. The log
     * retriever is registered directly in start.
     */
    private void registerHostUpdaterInformation() {
        HostUpdaterManager manager = platform.getHostUpdaterManager();
        // This is the only registration in this helper.
        manager.registerHostStatusEventRetriever(new LogInspectionGetAgentStatusCallback());
    }

    /**
     * Reduced startup registers only persistence, diagnostics, the event resetter and last-event
     * objects. Tagging and the SNS sender are added only when level is 10 or higher.
     */
    @Override
    public void startMinimal(int level) throws SQLException, Exception {
        // Unlike start, this path does not register settings, rights, widgets, alerts, menus,
        // reports or protocol helpers.
        log.debug("Performing minimal startup of log inspection plugin");
        // Persistent objects are registered first, so the diagnostics and event resetter that
        // follow have the tables available.
        registerPersistentObjects();

        // This is the same diagnostics class that start registers.
        platform.getDiagnosticsManager().registerDiagnostic(new LogInspectionDiagnostics());
        // The event resetter is registered only on the minimal path, through the command line
        // manager.
        platform.getCommandLineManager().registerEventResetter(new LogInspectionEventResetter());
        // The 10 is compared with the level argument. Any lower level skips both the tagging setup
        // and the SNS sender.
        if (level >= 10) {
            registerTagging();
            platform.getNotificationManager().registerNotificationSenderFactory(new LogInspectionSnsSender.LogInspectionSnsSenderFactory());
        }
        // The last-event objects are registered whatever the level.
        registerLastEventManagerObjects();
    }

    /**
     * All four helpers go to the same protocol manager: the SCCP factory, the exporter and
     * importer, the get-events response helper and the agent status helper.
     */
    private void registerProtocol() {
        ProtocolManager protocolManager = platform.getProtocolManager();
        protocolManager.registerSCCPFactory(new LogInspectionSCCPFactory());
        protocolManager.registerExporterImporter(new LogInspectionExporterImporter());
        protocolManager.registerGetEventsResponseHelper(new LogInspectionGetEventsResponseHelper());
        protocolManager.registerAgentStatusHelper(new LogInspectionAgentStatusHelper());
    }

    /**
     * A SQLException here is logged and not rethrown, so the install continues even if the
     * settings could not be initialized. The connection is closed in all cases.
     */
    private void initSystemSettings(Context context) {
        // The connection starts as null so that the finally block can pass it to context.close
        // even when beginConnection throws.
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            // The raw Map array holds the editable map and then the hidden map, the same two maps
            // the static block registers at class load.
            SystemSettingManager.initSystemSettings(connection, new Map[] {
                    LogInspectionSettingEditable.settingsMap,
                    LogInspectionSettingHidden.settingsMap});

        } catch (SQLException ex) {
            // Only SQLException is caught here. Any other exception type would leave the method
            // and reach installedOrUpgraded.
            log.error("Could not initialize System Settings", ex);
        } finally {
            context.close(connection);
        }
    }

    private void registerSystemSettings() {
        // Every registration in this method goes through this one system setting manager.
        SystemSettingManager manager = platform.getSystemSettingManager();

        // Events older than the minutes held in this setting are the ones tied to purging for the
        // LI module.
        manager.registerPurgeSetting(LogInspectionPluginConstants.LI, LogInspectionSettingEditable.automaticallyDeleteLogInspectionEventsOlderThanMinutes);

        // All four rank settings share one fieldset resource, so they are grouped together.
        Resource liRanking = new Resource(LogInspectionPluginConstants.NAMESPACE, "settings.fieldset.logInspectionRanking");
        // The rank settings are registered in the order critical, high, medium and low. All four
        // use the LI module and the same liRanking resource.
        manager.registerRankSetting(LogInspectionPluginConstants.LI, liRanking, LogInspectionSettingEditable.logInspectionCriticalRank);
        manager.registerRankSetting(LogInspectionPluginConstants.LI, liRanking, LogInspectionSettingEditable.logInspectionHighRank);
        manager.registerRankSetting(LogInspectionPluginConstants.LI, liRanking, LogInspectionSettingEditable.logInspectionMediumRank);
        manager.registerRankSetting(LogInspectionPluginConstants.LI, liRanking, LogInspectionSettingEditable.logInspectionLowRank);

        // One syslog descriptor bundles the LI module code, a fixed int array, the uppercase and
        // lowercase event names, the syslog configuration ID setting and the events-per-minute
        // setting.
        manager.registerSyslogSetting(new AdvancedSettingPlugin.SyslogSetting(
                new ModuleCode[]{LogInspectionPluginConstants.LI},
                new int[]{0,2,3},
                "LOGINSPECTION",
                "loginspection",
                LogInspectionSettingEditable.syslogConfigurationID,
                LogInspectionSettingEditable.generatedEventsPerMinute
        ));

        // The filter is tied to the LI module code, and its include list is rebuilt from the
        // settings constants on every call to getInclude.
        manager.registerSettingFilter(new SettingFilter(LogInspectionPluginConstants.LI){
            @Override
            public String[] getInclude() {
                // The array is one longer than the module settings list. The extra last slot holds
                // the logInspectionState key. For example, with 5 module settings the result has 6
                // keys: indices 0 to 4 hold the module settings and index 5 holds
                // logInspectionState.
                String[] array = new String[LogInspectionSettingEditable.LOG_INSPECTION_MODULE_SETTINGS.length + 1];
                // n is the next free slot. Inside the loop it equals i, and after the loop it
                // equals the module settings length, which is the extra last slot.
                int n = 0;
                // Each module setting adds its key, and the order of
                // LOG_INSPECTION_MODULE_SETTINGS is kept.
                for (int i=0; i<LogInspectionSettingEditable.LOG_INSPECTION_MODULE_SETTINGS.length; i++) {
                    array[n++] = LogInspectionSettingEditable.LOG_INSPECTION_MODULE_SETTINGS[i].getKey();
                }
                // If the module settings list is empty, the array has a single slot and the filter
                // includes only the logInspectionState key.
                array[n] = LogInspectionSettingEditable.logInspectionState.getKey();
                return array;
            }
        });

        // The audit plugin decides, by the suffix of an audit key, whether the key belongs to log
        // inspection and whether it is shown.
        manager.registerSettingAuditPlugin(new AdvancedSettingPlugin.SettingAuditPlugin() {
            @Override
            public boolean isRecognized(String uniqueKey) {
                // The check is case sensitive. A key ending in "LOGINSPECTION" is recognized,
                // while one ending in "loginspection" is not. A null key throws
                // NullPointerException.
                return uniqueKey.endsWith("LOGINSPECTION");
            }

            @Override
            public boolean isVisible(String uniqueKey, boolean hideUnlicensedModulesAuditDesc, ILimitedContext context) {
                // Only recognized keys go through the licensing visibility check, which uses the
                // LI module, the hide-unlicensed flag and the caller's context.
                if (uniqueKey.endsWith("LOGINSPECTION")) {
                    return ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, context);
                } else {
                    // Keys that do not end in "LOGINSPECTION" are always reported as visible, so
                    // this plugin never hides other modules' audit entries.
                    return true;
                }
            }
        });
    }

    private void registerSystemEventViewers() {
        // This local name is used twice, once for the viewer registration and once for the target
        // type exception below.
        String eventName = "LogInspectionEvent";

        SystemEventManager manager = platform.getSystemEventManager();

        // The event viewer is registered by name, while the rule and decoder viewers on the next
        // lines are registered by class.
        manager.registerViewer(eventName, new LogInspectionSystemEventViewers.LogInspectionEventViewer());
        // Rule and decoder system events each get their own viewer class from
        // LogInspectionSystemEventViewers.
        manager.registerViewer(LogInspectionRule.class, new LogInspectionSystemEventViewers.LogInspectionRuleViewer());
        manager.registerViewer(LogInspectionDecoder.class, new LogInspectionSystemEventViewers.LogInspectionDecoderViewer());
        // The JSON event class is mapped to the same "LogInspectionEvent" name the viewer is
        // registered under. The two names must stay identical.
        SystemEventPeer.registerTargetTypeException(LogInspectionJSONEvent.class, eventName);
    }

    /**
     * Both start and startMinimal call this method, so the table classes and the purger are
     * registered at every startup level.
     */
    private void registerPersistentObjects() {
        DatabaseManager databaseManager = platform.getDatabaseManager();

        // The two counter tables go through registerCounterClass, which takes no flag. The
        // remaining tables go through registerPersistentObjectClass.
        databaseManager.registerCounterClass(CounterLogInspection.class);
        databaseManager.registerCounterClass(CounterLogInspectionDescription.class);
        // Only LogInspectionDecoder and LogInspectionRule pass true as the second argument. Every
        // other table passes false.
        databaseManager.registerPersistentObjectClass(LogInspectionDecoder.class, true);
        databaseManager.registerPersistentObjectClass(LogInspectionDecoderMetadata.class, false);
        databaseManager.registerPersistentObjectClass(LogInspectionHost.class, false);
        databaseManager.registerPersistentObjectClass(LogInspectionRule.class, true);
        databaseManager.registerPersistentObjectClass(LogInspectionRuleMetadata.class, false);
        databaseManager.registerPersistentObjectClass(LogInspectionRuleMetadataOverride.class, false);
        databaseManager.registerPersistentObjectClass(LogInspectionRuleOverride.class, false);
        databaseManager.registerPersistentObjectClass(LogInspectionSecurityProfile.class, false);
        databaseManager.registerPersistentObjectClass(LogInspectionTenantHostUsage.class, false);
        databaseManager.registerPersistentObjectClass(SecurityProfileLogInspectionRule.class, false);
        databaseManager.registerPersistentObjectClass(HostLogInspectionRule.class, false);
        databaseManager.registerPersistentObjectClass(Alert2LogInspectionRule.class, false);
        databaseManager.registerPersistentObjectClass(CounterMatchLogInspection.class, false);

        // The database purger is registered after all the tables it might touch.
        databaseManager.registerPurger(new LogInspectionDatabasePurger());
    }

    private void installAlerts(Context context) {
        // Each alert type is installed in its own try, so one failure is logged and the remaining
        // types are still installed. registerAlerts follows the same rule.
        for (AlertTypeLogInspection alertType : AlertTypeLogInspection.allLogInspectionAlerts) {
            try {
                // installAlertType receives the install context, while registerAlerts registers
                // the same types without a context.
                platform.getAlertTypeManager().installAlertType(alertType, context);
            } catch (Exception ex) {
                log.error("Unable to register alert", ex);
            }
        }
    }

    /**
     * The alert data factory is registered before the alert types. It is outside the per-type try,
     * so a failure there leaves the method.
     */
    private void registerAlerts() {
        platform.getAlertTypeManager().registerAlertDataFactory(new AlertDataFactoryLogInspection());

        for (AlertTypeLogInspection alertType : AlertTypeLogInspection.allLogInspectionAlerts) {
            try {
                // The loop walks the same allLogInspectionAlerts list as installAlerts, so the
                // installed and registered types match.
                platform.getAlertTypeManager().registerAlertType(alertType);
            } catch (Exception ex) {
                log.error("Unable to register alert", ex);
            }
        }
    }

    private void registerActiveHostErrors() {
        // The active host error plugin is registered before the alert mapping that refers to its
        // LOGINSPECTION_ENGINE_OFFLINE type.
        platform.getActiveHostErrorManager().registerPlugin(new LogInspectionActiveHostError());
        // The engine offline alert is mapped to the LOGINSPECTION_ENGINE_OFFLINE active host
        // error.
        AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeLogInspectionEngineOffline(),
                LogInspectionActiveHostError.Type.LOGINSPECTION_ENGINE_OFFLINE);
    }

    private void installDashboardWidgets(Context context) throws SQLException {

        // The manager is fetched even though only the migration call below uses it.
        DashboardWidgetManager widgetManager = platform.getDashboardWidgetManager();

        // These IDs must match the ones used in registerDashboardWidgets and the default layouts.
        // A failed migration is logged and does not stop the install.
        String[] widgetsToUpdate = {
                "top5HostsForLogInspection", "top5LogInspectionRules",
                "logInspectionHistory", "top5DescriptionsForLogInspection"
        };

        try {
            // The hidden migrateDashboardSettingsToPlugin setting is passed along with the widget
            // IDs and the install context.
            widgetManager.migrateDashboardSettings(widgetsToUpdate, LogInspectionSettingHidden.migrateDashboardSettingsToPlugin, context);
        } catch (SQLException ex) {
            // Only SQLException from the migration is caught here. A failure in
            // getDashboardWidgetManager is not covered by this try.
            log.error("Error while attempting to migrate dashboard settings to Plugins: ", ex);
        }

    }

    private void registerDashboardWidgets() throws SQLException {
        // The plugin context supplies the resource keys for the group and widget titles.
        PluginContext pc = getPluginContext();
        DashboardWidgetManager widgetManager = platform.getDashboardWidgetManager();
        // The group is registered first and passed to all four widgets. It carries a visibility
        // tester and the LI feature icon.
        DashboardWidgetGroup LOG_INSPECTION_GROUP = widgetManager.registerWidgetGroup("logInspectionGroup", pc.getResource("all.widgetGroup.logInspectionGroup"), LogInspectionVisibilityTester.getInstance(), LogInspectionPluginConstants.FEATURE_ICON_LI);
        // Each widget ID here must match installDashboardWidgets and addDefaultDashboardWidgets.
        // The third and fourth numbers are 1 and 1 for every widget except logInspectionHistory,
        // which uses 2 and 1.
        widgetManager.registerDashboardWidget("top5HostsForLogInspection", pc.getResource("all.widget.top5HostsForLogInspection"), 1, 1, LOG_INSPECTION_GROUP, Top5HostsForLogInspectionWidget.class);
        widgetManager.registerDashboardWidget("top5LogInspectionRules", pc.getResource("all.widget.top5LogInspectionRules"), 1, 1, LOG_INSPECTION_GROUP, Top5LogInspectionRulesWidget.class);
        widgetManager.registerDashboardWidget("logInspectionHistory", pc.getResource("all.widget.logInspectionHistory"), 2, 1, LOG_INSPECTION_GROUP, LogInspectionHistoryWidget.class);
        widgetManager.registerDashboardWidget("top5DescriptionsForLogInspection", pc.getResource("all.widget.top5DescriptionsForLogInspection"), 1, 1, LOG_INSPECTION_GROUP, Top5DescriptionsForLogInspectionWidget.class);
    }

    private void installRights(Context context) throws SQLException {
        // The instance manager performs the install, while the migration is a static call on
        // RightsManager.
        RightsManager rightsManager = platform.getRightsManager();

        // Existing rights are migrated before installation, and the hidden migrateRightsToPlugin
        // setting is passed along.
        RightsManager.migrateRights(liRights, LogInspectionSettingHidden.migrateRightsToPlugin, context);
        // Installation runs only after migrateRights returns, because an exception from the
        // migration skips it.
        rightsManager.installRights(liRights, context);
    }

    private void registerRights() throws SQLException {

        RightsManager rightsManager = platform.getRightsManager();
        // All six rights are registered before either group is built from them.
        rightsManager.registerRights(liRights);

        PluginContext pc = getPluginContext();
        // The rule group holds the three rule rights and uses the log_inspection.svg icon from the
        // plugin's assets.
        RightsGroup logInspectionRuleRightsGroup = new RightsGroup(pc.getResource("rightGroups.logInspectionRules"),
                new Rights[] {
                        LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATE,
                        LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE,
                        LogInspectionPluginConstants.LOG_INSPECTION_RULE_DELETE},
                pc.getAssetPath("images/icons/log_inspection.svg"));
        // The group is registered right after it is built.
        rightsManager.registerRightsGroup(logInspectionRuleRightsGroup);

        // The decoder group holds the three decoder rights and uses its own
        // log_inspection_decoders.svg icon.
        RightsGroup logInspectionDecoderRightsGroup = new RightsGroup(pc.getResource("rightGroups.logInspectionDecoders"),
                new Rights[] {
                        LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATE,
                        LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATE,
                        LogInspectionPluginConstants.LOG_INSPECTION_DECODER_DELETE},
                pc.getAssetPath("images/icons/log_inspection_decoders.svg"));
        // The two groups have no right in common and together list all six entries of liRights.
        rightsManager.registerRightsGroup(logInspectionDecoderRightsGroup);
    }

    private void registerHtmlGenerators() {
        // All three class registrations below go through this one manager.
        HtmlGeneratorManager manager = platform.getHtmlGeneratorManager();

        // LogInspectionRule
        AbstractHtmlGenerator htmlGenerator = new AbstractHtmlGenerator() {
            @Override
            public String getLinkListOutput(Object obj, Locale locale) {
                // Only LogInspectionRule and LightLogInspectionRule fill these fields. Any other
                // object produces a link with "logInspectionRuleID=null", an empty icon source and
                // an empty name.
                Integer objID = null;
                // Empty defaults mean that an unmatched object still yields a well-formed anchor
                // string instead of an exception.
                String icon = "";
                String name = "";
                // Full and light rule objects expose the same three getters, so both branches fill
                // the fields the same way.
                if (obj instanceof LogInspectionRule) {
                    LogInspectionRule o = (LogInspectionRule)obj;
                    objID = o.getLogInspectionRuleID();
                    icon = o.getIcon();
                    name = o.getFullName();
                }
                else if (obj instanceof LightLogInspectionRule) {
                    LightLogInspectionRule o = (LightLogInspectionRule)obj;
                    objID = o.getLogInspectionRuleID();
                    icon = o.getIcon();
                    name = o.getFullName();
                }

                // For rule ID 42 the onclick calls windowOpenScreen with the namespace,
                // 'LogInspectionRuleProperties', 'logInspectionRuleID=42', true and the dialog's
                // default width and height. The icon is then sized to Images.ICON_SIZE, and the
                // name is HTML-encoded through EncodingUtilities.
                return "<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" +
                        LogInspectionPluginConstants.NAMESPACE.getNamespace() +
                        "', 'LogInspectionRuleProperties', 'logInspectionRuleID=" +
                        objID +
                        "', true, " +
                        LogInspectionRulePropertiesBean.DIALOG_DEFAULT_WIDTH +
                        ", " +
                        LogInspectionRulePropertiesBean.DIALOG_DEFAULT_HEIGHT +
                        ");\"><img src=\"" +
                        icon +
                        "\" height=\"" +
                        Images.ICON_SIZE +
                        "\" width=\"" +
                        Images.ICON_SIZE +
                        "\" class=\"img_middle\" /> " +
                        EncodingUtilities.encodeHTML(name) +
                        "</a>";
            }
        };

        // One generator instance serves both the full and the light rule class.
        manager.registerGenerator(LogInspectionRule.class, htmlGenerator);
        // The rule generator is registered for the light class as well, because its instanceof
        // checks handle LightLogInspectionRule.
        manager.registerGenerator(LightLogInspectionRule.class, htmlGenerator);

        // LogInspectionDecoder
        htmlGenerator = new AbstractHtmlGenerator() {
            // This generator has no instanceof branches, unlike the rule generator.
            @Override
            public String getLinkListOutput(Object obj, Locale locale) {
                // This cast throws ClassCastException for anything that is not a
                // LogInspectionDecoder. The generator is registered for that class only.
                LogInspectionDecoder payloadFilter = (LogInspectionDecoder)obj;

                // The link has the same layout as the rule link, but opens
                // LogInspectionDecoderProperties with logInspectionDecoderID and the decoder
                // dialog's default size.
                return "<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" +
                        LogInspectionPluginConstants.NAMESPACE.getNamespace() +
                        "', 'LogInspectionDecoderProperties' ,'logInspectionDecoderID=" +
                        payloadFilter.getLogInspectionDecoderID() +
                        "', true, " +
                        LogInspectionDecoderPropertiesBean.DIALOG_DEFAULT_WIDTH +
                        ", " +
                        LogInspectionDecoderPropertiesBean.DIALOG_DEFAULT_HEIGHT +
                        ");\"><img src=\"" +
                        payloadFilter.getIcon() +
                        "\" height=\"" +
                        Images.ICON_SIZE +
                        "\" width=\"" +
                        Images.ICON_SIZE +
                        "\" class=\"img_middle\" /> " +
                        EncodingUtilities.encodeHTML(payloadFilter.getFullName()) +
                        "</a>";
            }
        };

        // The decoder generator is registered only for LogInspectionDecoder, which the cast above
        // requires.
        manager.registerGenerator(LogInspectionDecoder.class, htmlGenerator);

    }

    private void registerRulesViewerHelpers() {
        // Both lookups are registered with the UI extensions manager at the end of the method.
        UIExtensionsManager manager = platform.getUIExtensionsManager();

        // The rule lookup supplies the object, its metadata, its rule XML and its file XML for the
        // rules viewer.
        RulesViewerBean.RuleViewerObjectLookup logInspectionRuleLookup = new RulesViewerBean.RuleViewerObjectLookup() {
            @Override
            public VCPersistentObject getObject(Integer objectID, TNConnection con) throws SQLException {
                // The rule is loaded by primary key on the caller's connection.
                LogInspectionRule logInspectionRule = LogInspectionRulePeer.retrieveByPK(objectID, con);
                // Confidential rules are refused with a SQLException, so the viewer cannot load
                // their content.
                if (logInspectionRule.getConfidential()) {
                    throw new SQLException("This cannot be viewed because it is confidential.");
                }
                return logInspectionRule;
            }

            @Override
            public List<? extends IMetadata> getMetadatas(Integer objectID, TNConnection con) throws SQLException {
                // Metadata rows are selected by the rule ID and not taken from the loaded object.
                return LogInspectionRuleMetadataPeer.doSelectWhereLogInspectionRuleID(objectID, con);
            }

            @Override
            public String getRules(Integer objectID, VCPersistentObject object, List<? extends IMetadata> logInspectionRuleMetadatas, ILimitedContext context) throws Exception {
                // The metadata list is cast unchecked to LogInspectionRuleMetadata. This holds
                // because getMetadatas above returns rule metadata for the same ID. The flag true
                // and two nulls are passed to getRuleXMLWithoutContext.
                return ((LogInspectionRule) object).getRuleXMLWithoutContext(true, (List<LogInspectionRuleMetadata>)logInspectionRuleMetadatas, null, null, context);
            }

            @Override
            public String getFiles(Integer objectID, VCPersistentObject object, List<? extends IMetadata> logInspectionRuleMetadatas, ILimitedContext context) throws Exception {
                // File XML is built from the same arguments as the rule XML, using
                // getFileXMLWithoutContext.
                return ((LogInspectionRule) object).getFileXMLWithoutContext(true, (List<LogInspectionRuleMetadata>)logInspectionRuleMetadatas, null, null, context);
            }
        };

        // The decoder lookup defines only getObject, getMetadatas and getRules, and it has no
        // confidential check.
        RulesViewerBean.RuleViewerObjectLookup logInspectionDecoderLookup = new RulesViewerBean.RuleViewerObjectLookup() {
            @Override
            public VCPersistentObject getObject(Integer objectID, TNConnection con) throws SQLException {
                // The decoder is loaded by primary key with no extra checks.
                return LogInspectionDecoderPeer.retrieveByPK(objectID, con);
            }

            @Override
            public List<? extends IMetadata> getMetadatas(Integer objectID, TNConnection con) throws SQLException {
                // Decoder metadata is selected by the decoder ID on the same connection.
                return LogInspectionDecoderMetadataPeer.doSelectWhereLogInspectionDecoderID(objectID, con);
            }

            @Override
            public String getRules(Integer objectID, VCPersistentObject object, List<? extends IMetadata> logInspectionDecoderMetadatas, ILimitedContext context) throws Exception {
                // The list is cast to decoder metadata, which holds because getMetadatas supplies
                // it. Only the true flag and the context are passed on.
                return ((LogInspectionDecoder) object).getDecoderXMLWithoutContext(true, (List<LogInspectionDecoderMetadata>)logInspectionDecoderMetadatas, context);
            }
        };

        // These lookup keys, "loginspectionrule" and "loginspectiondecoder", are the names the
        // rules viewer uses to find each lookup.
        manager.registerRuleViewerObjectLookup("loginspectionrule", logInspectionRuleLookup);
        manager.registerRuleViewerObjectLookup("loginspectiondecoder", logInspectionDecoderLookup);
    }

    private void registerCounterInformation() {
        // Both counter folders and the report mapper go to the same counter manager.
        CounterManager manager = platform.getCounterManager();

        // Each folder wraps the helper from its counter peer. This one is for
        // CounterLogInspection.
        CounterFolder<CounterLogInspection> counterLogInspectionFolder = new CounterFolder<>(new CounterLogInspectionPeer.CounterLogInspectionHelper());
        manager.registerCounterFolder(counterLogInspectionFolder);

        // The description counter folder is built the same way, using the helper from
        // CounterLogInspectionDescriptionPeer.
        CounterFolder<CounterLogInspectionDescription> counterLogInspectionDescriptionFolder = new CounterFolder<>(new CounterLogInspectionDescriptionPeer.CounterLogInspectionDescriptionHelper());
        manager.registerCounterFolder(counterLogInspectionDescriptionFolder);

        // The report mapper translates the log inspection rule counters for reports.
        manager.registerCounterForReportMapper(new LogInspectionCounterForReportMappers.CounterLogInspectionRuleMapper());
    }

    private void registerTagging() {
        // Every registration in this method, including the counter tracker, goes to this one
        // tagging manager.
        TaggingManager manager = platform.getTaggingManager();

        // The tagging type number 16 is used as a shared key. It appears in registerTaggableType,
        // registerSelectionHelper, registerRulesCustomization and the "...type.16" resource keys,
        // so all of them must change together.
        manager.registerTaggableType(16, true, EventType.LOGINSPECTION.toString());

        // The summary provider fills summary fields on tagged events. It is registered together
        // with the type 16 selection helper.
        PostProcessorThread.SummaryFieldProvider logInspectionSummaryProvider = new PostProcessorThread.SummaryFieldProvider() {
            public void populateSummaryFields(List<? extends ITagableObject> l, Locale locale, List<Administrator> administrators, AuditAdministratorProvider aap, boolean populateExtendedDescriptions, List<ManagerNode> managerNodes, AuditManagerNodeProvider amnp, List<LightHost> lightHosts, TNSession connection) throws SQLException {
                // This is an unchecked cast. It holds only while the list handed in for type 16
                // contains LogInspectionJSONEvent objects.
                @SuppressWarnings("unchecked")
                List<LogInspectionJSONEvent> events = (List<LogInspectionJSONEvent>) l;
                // Host names are resolved through the supplied light hosts on the session, and
                // rule names through a LogInspectionNameProvider on the same session. The flag
                // true is passed through.
                LogInspectionEventPeer.populateSummaryFields(events, new HostNameProvider(lightHosts, connection), new LogInspectionNameProvider(connection), new TagSummaryProvider(), true, connection);
            }
        };
        // The selection helper is built from the plugin's tagging properties and registered for
        // type 16 together with the summary provider.
        manager.registerSelectionHelper(new LogInspectionSelectionUtilties.LogInspectionEventHelper(LogInspectionPluginConstants.logInspectionTaggingProperties), 16, logInspectionSummaryProvider);

        // The customization arguments give the title, singular and plural type names, the setting
        // name "logInspectionApplyTagsToGroups" and its label resource.
        AutoTagRulesBean.AutoTagRulesCustomization rulesCustomization = new AutoTagRulesBean.AutoTagRulesCustomizationWithToolbar(false, null,
                getPluginContext().getResource("autoTagRules.title.type.16"),
                null,
                getPluginContext().getResource("all.tagging.type.singular.16"),
                getPluginContext().getResource("all.tagging.type.plural.16"),
                "logInspectionApplyTagsToGroups",
                getPluginContext().getResource("autoTagRules.logInspectionApplyTagsToGroups")){

            @Override
            public boolean getApplyTagsToGroups(TNConnection con) throws SQLException {
                // The current value is read from the editable logInspectionApplyTagsToGroups
                // system setting on the given connection.
                return Settings.loadSystemSetting(LogInspectionSettingEditable.logInspectionApplyTagsToGroups, con).getValueAsBoolean();
            }

            @Override
            public String saveNewApplyTagsToGroups(boolean applyTagsToGroups, TNTransaction transaction) throws SQLException {
                // The stored value is read inside the caller's transaction, so the compare and the
                // save see the same data.
                boolean currentLogInspectionApplyTagsToGroups = Settings.loadSystemSetting(LogInspectionSettingEditable.logInspectionApplyTagsToGroups, transaction).getValueAsBoolean();
                // The setting is saved only when the requested value differs from the stored one.
                if (applyTagsToGroups != currentLogInspectionApplyTagsToGroups) {
                    // The save is wrapped in an XML element named SystemSettings, which is the
                    // simple class name "SystemSetting" plus "s".
                    XMLWriter xmlWriter = new XMLWriter();
                    xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");
                    Settings.saveSystemSetting(LogInspectionSettingEditable.logInspectionApplyTagsToGroups, applyTagsToGroups, xmlWriter, transaction);
                    xmlWriter.writeEndElement();
                    // The XML written during the save is returned to the caller.
                    return xmlWriter.toString();
                }
                // null signals that nothing changed. For example, asking for true when true is
                // already stored writes nothing and returns null.
                return null;
            }
        };
        // The customization is registered under the same type 16 as the taggable type and the
        // selection helper.
        manager.registerRulesCustomization(16, rulesCustomization);
        manager.registerBuiltInTaggingRule(new BuiltinLITaggingRule());
        // The counter tracker class is paired with the JSON event class, the same class the
        // summary provider receives.
        manager.registerCounterTracker(LogInspectionCounterTracker.class, LogInspectionJSONEvent.class);
    }

    @Override
    public void stop() {

        // The platform registrations are dropped first. The static EventReasonEnricher and
        // LastEventManagerFactory entries made in start are then removed by event type.
        platform.deregisterAll();
        // This key must match the one used in start, which is the string form of
        // EventType.LOGINSPECTION.
        EventReasonEnricher.deregisterSimpleNameProvider(EventType.LOGINSPECTION.toString());
        // Both LastEventManagerFactory entries are removed, matching what
        // registerLastEventManagerObjects added on either startup path.
        LastEventManagerFactory.unregisterAgentEventIdentifierFactory(EventType.LOGINSPECTION);
        LastEventManagerFactory.unregisterAgentEventIdentifierUpdater(EventType.LOGINSPECTION);

        // The stop message goes to standard output, not to the plugin's logger.
        System.out.println("Log Inspection Plugin Stopped");
    }

    @Override
    public void uninstall(Context context) {

        // Without a jar the method returns at once and drops nothing.
        if (getPluginContext().getJar() == null)
            return;

        // Failures while dropping administrator settings or alert configurations are logged, so
        // uninstall still completes.
        try {
            // Administrator settings are dropped by this plugin's namespace, then alert
            // configurations by the same namespace.
            AdministratorSettingManager.dropAdministratorSettings(LogInspectionPluginConstants.NAMESPACE, context);
            // If the settings drop throws, this line is skipped because both calls share one try
            // block.
            AlertManager.dropAlertConfigurations(LogInspectionPluginConstants.NAMESPACE, context);
        } catch (Exception e) {
            // not a showstopper
            log.error("Could not drop Administrator Settings or Alert Configurations", e);
        }

        // The uninstall message is logged even when the drop step failed.
        log.info("Log Inspection Plugin Uninstalled");
    }

    /**
     * Always false, so this plugin reports that it cannot be uninstalled.
     */
    public boolean canUninstall() {
        // The result does not depend on any state or setting.
        return false;
    }

    /**
     * Runs the three legacy migrations in a fixed order against the T0 system context. Each
     * catches its own exceptions, so a failure in one does not stop the next.
     */
    void migrateData() throws SQLException {
        // Every migration gets the T0 system context, not the context passed to the upgrade task.
        Context systemContext = Tenants.getT0SystemContext();

        // Host and profile data goes first, then alert links, then counter matches. Each is
        // guarded by its own hidden flag.
        migrateHostData(systemContext);
        migrateAlertData(systemContext);
        migrateCounterMatchData(systemContext);
    }

    /**
     * Moves the log inspection columns held on Host and SecurityProfile into the plugin's own
     * LogInspectionHost and LogInspectionSecurityProfile records, all in one transaction. Only the
     * properties listed in the criteria are populated on the selected rows.
     */
    private void migrateHostData(Context context) {
        // The completion flag is read before any transaction is opened, so a finished migration
        // costs only this one read.
        if (Settings.loadSystemSettingAsBoolean(LogInspectionSettingHidden.migrateCoreDataToPlugin, context)) {
            log.debug("Skipping Data Migration (Aready Complete)");
            return;
        }
        
        // The transaction starts as null so the finally block can refer to it even when
        // beginTransaction throws.
        TNTransaction transaction = null;        
        try {
            transaction = context.beginTransaction();

            // Move LogInspectionHost
            Criteria criteria = new Criteria();
            // Only the ID and the four log inspection columns are loaded for each host.
            criteria.addPropertyToPopulate("HostID");
            criteria.addPropertyToPopulate("LogInspectionState");
            criteria.addPropertyToPopulate("LastLogInspectionEventID");
            criteria.addPropertyToPopulate("LastLogInspectionEventFetch");
            criteria.addPropertyToPopulate("LocalLogInspectionDatabaseGUID");

            // Every host returned is processed in the loop, and each one is saved inside the same
            // transaction.
            List<Host> hosts = HostPeer.doSelectWithHiddenNoExtensions(criteria, transaction);
            for (Host host : hosts) {
                LogInspectionHost logInspectionHost = new LogInspectionHost();
                // Each new LogInspectionHost is keyed by the host's ID, giving one new record per
                // migrated host.
                logInspectionHost.setHostID(host.getHostID());
                logInspectionHost.setLogInspectionState(host.getPropertyAsInteger("LogInspectionState"));
                logInspectionHost.setLastLogInspectionEventID(host.getPropertyAsLong("LastLogInspectionEventID"));
                // The old LastLogInspectionEventFetch column is copied into the new record's
                // LastLogInspectionLogFetch field.
                logInspectionHost.setLastLogInspectionLogFetch(host.getPropertyAsDate("LastLogInspectionEventFetch"));
                // A null GUID on the host becomes an empty string on the new record, never null.
                logInspectionHost.setLocalLogInspectionDatabaseGUID(host.getPropertyAsString("LocalLogInspectionDatabaseGUID")==null ? "" : host.getPropertyAsString("LocalLogInspectionDatabaseGUID"));

                // After copying, the old host columns are emptied: both event fields become null
                // and the GUID becomes "". A partly run migration that was committed would
                // therefore find nothing left to copy.
                host.setProperty("LastLogInspectionEventID", null);
                host.setProperty("LastLogInspectionEventFetch", null);
                host.setProperty("LocalLogInspectionDatabaseGUID", "");

                // The new record is attached under the "loginspectionhosts" key of the host's
                // properties before the host is saved in the same transaction.
                host.getProperties().put("loginspectionhosts",logInspectionHost);
                // Saving the host in this transaction writes both the cleared columns and the
                // attached record.
                host.save(transaction);
            }

            // Move LogInspectionSecurityProfile
            hosts.clear();
            // The same Criteria object is reused for security profiles. It is cleared first so the
            // host property list does not carry over.
            criteria.clear();
            // For security profiles only the ID and LogInspectionState are loaded.
            criteria.addPropertyToPopulate("SecurityProfileID");
            criteria.addPropertyToPopulate("LogInspectionState");

            // Every security profile returned is copied in the loop below.
            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelectNoExtensions(criteria, transaction);
            for (SecurityProfile securityProfile : securityProfiles) {
                LogInspectionSecurityProfile logInspectionSecurityProfile = new LogInspectionSecurityProfile();
                logInspectionSecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
                // Only the state is carried over, and no columns on the old security profile are
                // reset.
                logInspectionSecurityProfile.setLogInspectionState(securityProfile.getPropertyAsInteger("LogInspectionState"));

                // The new record goes under the "loginspectionsecurityprofiles" key before the
                // profile is saved in this same transaction.
                securityProfile.getProperties().put("loginspectionsecurityprofiles",logInspectionSecurityProfile);
                securityProfile.save(transaction);
            }

            // Flag Migration as Complete
            Settings.saveSystemSetting(LogInspectionSettingHidden.migrateCoreDataToPlugin, true, null, transaction);
            // The commit covers the host copies, the profile copies and the completion flag
            // together.
            context.commit(transaction);
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so migrateData continues with the alert
            // migration.
            log.error("Error while attempting to migrate data to Plugins: ", ex);
        } finally {
            // The finally block passes the transaction to context.rollback on every path, even
            // after a successful commit or when it is still null.
            context.rollback(transaction);
        }
    }

    /**
     * Each migration keeps its own completion flag in a hidden system setting. A flag that is
     * already true skips the step, so the step runs at most once successfully. The flag is saved
     * in the same transaction as the data it marks. If anything throws before commit, the error is
     * only logged and the flag stays false, so the whole step is tried again on the next upgrade
     * run.
     */
    private void migrateAlertData(Context context) {
        // If this flag is true the method returns before opening a transaction.
        if (Settings.loadSystemSettingAsBoolean(LogInspectionSettingHidden.migrateAlertData, context)) {
            log.debug("Skipping Data Migration (Aready Complete)");
            return;
        }

        // The transaction starts as null for the same reason as in migrateHostData.
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            //get all the alerts that have the log inspectionruleid defined
            Where whereLinkedToLogInspectionRule = new Where("LogInspectionRuleID", Where.IS_NOT_NULL);

            // The Where object built for this select is kept, so the later update targets exactly
            // the rows selected here.
            List<Alert2> logInspectionRuleAlerts = Alert2Peer.doSelect(new Criteria(whereLinkedToLogInspectionRule), transaction);

            List<Alert2LogInspectionRule> newAlert2LogInspectionRules = new ArrayList<Alert2LogInspectionRule>();
            // One Alert2LogInspectionRule link row is built for each alert. For example, three
            // matching alerts give three rows.
            for (Alert2 alert : logInspectionRuleAlerts) {
                Alert2LogInspectionRule alert2LogInspectionRule = new Alert2LogInspectionRule();
                alert2LogInspectionRule.setAlert2ID(alert.getAlert2ID());
                // The rule ID is read through the migration getter, so the value copied is the one
                // still stored on the alert.
                alert2LogInspectionRule.setLogInspectionRuleID(alert.getLogInspectionRuleIDForMigration());
                newAlert2LogInspectionRules.add(alert2LogInspectionRule);
            }
            // The new link rows are inserted before LogInspectionRuleID is nulled on Alert2. The
            // update uses the same IS NOT NULL condition that selected the alerts, so doing it
            // first would lose the rule IDs still to be copied. With no matching alerts, both the
            // insert and the update are skipped and only the flag is saved.
            if (newAlert2LogInspectionRules.size() > 0) {
                // All link rows are written in one batch insert within the transaction.
                Alert2LogInspectionRulePeer.doBatchInsert(newAlert2LogInspectionRules, transaction);
                Values v = new Values();
                // The single column set by the update is LogInspectionRuleID, set to an SQL
                // INTEGER null.
                v.add("LogInspectionRuleID", Types.INTEGER, null);
                // delete log inspection references from alert2
                Alert2Peer.doUpdate(v, whereLinkedToLogInspectionRule,transaction);
            }
            // Flag Alert Migration as Complete
            Settings.saveSystemSetting(LogInspectionSettingHidden.migrateAlertData, true, null, transaction);
            // The commit covers the insert, the null update and the completion flag together.
            context.commit(transaction);
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the counter match migration still runs
            // next.
            log.error("Error while attempting to migrate data to Plugins: ", ex);
        } finally {
            context.rollback(transaction);
        }

    }

    private void migrateCounterMatchData(Context context) {
        // The counter match migration has its own completion flag, separate from the alert and
        // host flags.
        if (Settings.loadSystemSettingAsBoolean(LogInspectionSettingHidden.migrateCounterMatchData, context)) {
            log.debug("Skipping Data Migration (Aready Complete)");
            return;
        }

        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            // This condition selects the rows to copy and, later, the rows to clear.
            Where whereLinkedToLogInspection = new Where("LogInspectionRuleID", Where.IS_NOT_NULL);

            // Only CounterMatch2 rows with a non-null LogInspectionRuleID are loaded.
            List<CounterMatch2> oldMatches = CounterMatch2Peer.doSelect(new Criteria(whereLinkedToLogInspection), transaction);

            List<CounterMatchLogInspection> newCounterMatchLogInspections = new ArrayList<CounterMatchLogInspection>();
            for (CounterMatch2 oldMatch : oldMatches) {
                CounterMatchLogInspection counterMatchLogInspection = new CounterMatchLogInspection();
                // Each copy keeps the host ID and the rule ID taken from the old match.
                counterMatchLogInspection.setHostID(oldMatch.getHostID());
                counterMatchLogInspection.setLogInspectionRuleID(oldMatch.getLogInspectionRuleIDForMigration());
                newCounterMatchLogInspections.add(counterMatchLogInspection);
            }

            // Same ordering rule as the alert migration: the copies go in first, and only then is
            // LogInspectionRuleID cleared on CounterMatch2, using the condition that found them.
            // Only the host ID and rule ID are carried into each new CounterMatchLogInspection
            // row.
            if (newCounterMatchLogInspections.size() > 0) {
                // All copies are written in one batch before any old reference is cleared.
                CounterMatchLogInspectionPeer.doBatchInsert(newCounterMatchLogInspections, transaction);
                Values v = new Values();
                v.add("LogInspectionRuleID", Types.INTEGER, null);
                //delete the linked log inspection references from countermatch2
                CounterMatch2Peer.doUpdate(v, whereLinkedToLogInspection, transaction);
            }

            // Flag CounterMatch Migration as Complete
            Settings.saveSystemSetting(LogInspectionSettingHidden.migrateCounterMatchData, true, null, transaction);
            // The commit covers the insert, the clear and the completion flag together. If
            // anything throws before it, the flag stays false.
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to migrate data to Plugins: ", ex);
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Inserts default per-administrator display settings: tag columns are shown and the two
     * summary icons are hidden. Any failure is logged and the transaction is rolled back in
     * finally.
     */
    private void addAdministratorSettings(Context context) {
        // All five settings are inserted in one transaction, so they are committed together or not
        // at all.
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            AdministratorSettingManager administratorSettingManager = platform.getAdministratorSettingManager();
            // The current settings map is fetched once and passed to each of the five inserts.
            Map<AdminSettingKey, AdministratorSetting> settings = administratorSettingManager.getSettings(transaction);
            // Tag columns are switched on for three lists: log inspection events, rules and
            // decoders.
            administratorSettingManager.insertAdministratorSetting(transaction, "logInspectionEvents.tags.visible", "true", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "logInspectionRules.tags.visible", "true", settings);
            administratorSettingManager.insertAdministratorSetting(transaction, "logInspectionDecoders.tags.visible", "true", settings);
            // The host summary key is built from the SUMMARY_MERGED_LI_ICON constant in the form
            // "hosts.<constant>.visible", and is stored as "false".
            administratorSettingManager.insertAdministratorSetting(transaction, "hosts." + LogInspectionPluginConstants.SUMMARY_MERGED_LI_ICON + ".visible", "false", settings);
            // The security profile key uses a different constant, SUMMARY_LI_ICON, in the same
            // "<list>.<constant>.visible" form.
            administratorSettingManager.insertAdministratorSetting(transaction, "securityProfiles." + LogInspectionPluginConstants.SUMMARY_LI_ICON + ".visible", "false", settings);
            // The commit comes after all five inserts. If any insert throws, none of the five is
            // committed.
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to add adminstrator settings: ", ex);
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Default layouts are added only while the hidden initializeDashboardWidgets flag is false,
     * and the flag is set in the same transaction. Three of the four widgets get a default
     * position; top5HostsForLogInspection does not.
     */
    private void addDefaultDashboardWidgets(Context context) {
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            // The flag is read inside the transaction that will also set it.
            boolean defaultDashboardWidgetsAlreadyLoaded = Settings.loadSystemSettingAsBoolean(LogInspectionSettingHidden.initializeDashboardWidgets, transaction);
            // Once the flag has been saved as true, later installs and upgrades skip all three
            // layouts.
            if (!defaultDashboardWidgetsAlreadyLoaded) {
                DashboardWidgetManager manager = platform.getDashboardWidgetManager();

                // Each layout names the LI module, a widget ID and two numbers, which are 0 and 0
                // for the history widget.
                manager.registerWidgetLayout(new DashboardWidgetLayout(LogInspectionPluginConstants.LI, "logInspectionHistory", 0, 0));
                manager.registerWidgetLayout(new DashboardWidgetLayout(LogInspectionPluginConstants.LI, "top5LogInspectionRules", 0, 2));
                manager.registerWidgetLayout(new DashboardWidgetLayout(LogInspectionPluginConstants.LI, "top5DescriptionsForLogInspection", 0, 3));
                // The flag is saved in the same transaction as the layout step.
                Settings.saveSystemSetting(LogInspectionSettingHidden.initializeDashboardWidgets, true, null, transaction);
            }
            // Commit runs even when the flag was already true, and in that case no change was made
            // in the transaction.
            context.commit(transaction);
        } catch (Exception ex) {
            log.error("Error while attempting to add default dashboard widgets: ", ex);
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Wraps all pre-10.0 data migration as one upgrade task at version "0.0.1". doModify ignores
     * the context it is given and migrates through the T0 system context instead.
     */
    class LegacyUpgradeTask extends BaseUpgradeTask<Context> {
        protected LegacyUpgradeTask() {
            // The task is named by its class name and carries the plugin namespace, the version
            // string "0.0.1" and a fixed description.
            super(LegacyUpgradeTask.class.getName(),
                    LogInspectionPluginConstants.NAMESPACE.getNamespace(),
                    "0.0.1",
                    "This upgradetask contains all of the pre-10.0 upgrade tasks.  No rollback information is available.");
        }

        @Override
        public void doModify(Context upgradeTaskParameter) throws Exception {
            // The upgradeTaskParameter is ignored, and migrateData uses the T0 system context
            // instead.
            migrateData();
        }
    }

    /**
     * Called from the constructor, so the legacy task is added to the "T0PostDbUpgrade" registry
     * each time a plugin instance is built.
     */
    public void registerUpgradeTasks() {
        // The legacy task is added with pluginAdd to the registry named "T0PostDbUpgrade".
        UpgradeTaskRegistries.getRegistry("T0PostDbUpgrade")
                .pluginAdd(new LegacyUpgradeTask());
    }

    /**
     * The schema version is stored as a string in a hidden setting without notifying manager
     * nodes. The connection is closed by try-with-resources even on failure.
     */
    public void saveSchemaVersion(PluginVersion version, Context context) throws SQLException {
        // The connection is opened from the given context and is closed automatically when the
        // block ends.
        try (TNConnection connection = context.beginConnection()) {
            // The version is stored through its toString form, and getLastSchemaVersion parses
            // that same string back.
            Settings.saveSystemSettingWithoutManagerNotification(
                    LogInspectionSettingHidden.schemaVersion,
                    version.toString(),
                    null,
                    connection);
        }
    }

    /**
     * Parses whatever string saveSchemaVersion stored in the hidden setting.
     */
    public PluginVersion getLastSchemaVersion(Context context) {
        // The value is loaded as a string from the hidden schemaVersion setting and passed
        // straight to the PluginVersion constructor.
        return new PluginVersion(Settings.loadSystemSettingAsString(LogInspectionSettingHidden.schemaVersion, context));
    }
}
