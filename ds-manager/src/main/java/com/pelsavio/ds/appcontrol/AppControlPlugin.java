/*
 * Registers the App Control module with the manager platform: its tables, settings, rights,
 * alerts, tagging, menus, host and security profile hooks, protocol factories and host updater
 * actions. installedOrUpgraded writes one-time state through the given Context: system settings,
 * administrator settings, dashboard widget layouts, the module code, rights and alerts. start
 * registers the in-memory handlers each time the plugin runs, and startMinimal registers a smaller
 * set chosen by a startup level. The static listeners react to host, security profile and host
 * group changes; the host group listener records the target group on the App Control host row,
 * then applies the move asynchronously under a per-host lock. stop clears the platform
 * registrations and several static registries, and uninstall drops administrator settings and
 * alert configurations.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.HostGroupChangeListener;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ParentSecurityProfileChangeListener;
import com.dranotix.manager.core.db.SecurityProfileChangeListener;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.iau.IAuUtilities;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.manager.core.tagging.PostProcessorThread;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.APIPackage;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.webclient.AgentServlet;
import com.dranotix.manager.webclient.screens.AutoTagRulesBean;
import com.dranotix.manager.webclient.screens.SecurityProfileWizardBean;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.IWhenVisibleAction;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.appcontrol.alerts.AlertDataFactoryAppControlAlerts;
import com.pelsavio.ds.appcontrol.alerts.AlertTypeAppControl;
import com.pelsavio.ds.appcontrol.alerts.AlertTypeAppControlDriftThresholdError;
import com.pelsavio.ds.appcontrol.alerts.AlertTypeAppControlEngineOffline;
import com.pelsavio.ds.appcontrol.alerts.AlertTypeAppControlIncompatibleHashRulesetError;
import com.pelsavio.ds.appcontrol.alerts.AlertTypeAppControlRebootRequired;
import com.pelsavio.ds.appcontrol.core.callback.AppControlGetAgentStatusCallback;
import com.pelsavio.ds.appcontrol.core.callback.AppControlSecurityProfileDuplicateCallback;
import com.pelsavio.ds.appcontrol.core.command.HostFetchInventoryNotificationCommand;
import com.pelsavio.ds.appcontrol.core.help.AppControlHelpVisibilityProvider;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlAgentStatusHelper;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlSCCPFactory;
import com.pelsavio.ds.appcontrol.db.AppControlActiveHostError;
import com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes;
import com.pelsavio.ds.appcontrol.db.AppControlAgentEventIdentifierUpdater;
import com.pelsavio.ds.appcontrol.db.AppControlBlockAlert;
import com.pelsavio.ds.appcontrol.db.AppControlEventPeer;
import com.pelsavio.ds.appcontrol.db.AppControlEventResetter;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlHostTasks;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChange;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChangePeer;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryItem;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.AppControlSelectionUtilities;
import com.pelsavio.ds.appcontrol.db.AppControlSystemEvents;
import com.pelsavio.ds.appcontrol.db.AppControlTenantHostUsage;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingHidden;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.appcontrol.jobs.AppControlBIFFeedback;
import com.pelsavio.ds.appcontrol.jobs.AppControlHostUpdaterCallback;
import com.pelsavio.ds.appcontrol.jobs.AppControlHostUpdaterGetLogs;
import com.pelsavio.ds.appcontrol.jobs.AppControlHostUpdaterProcessLogs;
import com.pelsavio.ds.appcontrol.jobs.AppControlJobSchedulerCallback;
import com.pelsavio.ds.appcontrol.jobs.BuildInventoryJobLoadOffboardLoadHelper;
import com.pelsavio.ds.appcontrol.jobs.HostUpdaterCommandBuildInventory;
import com.pelsavio.ds.appcontrol.jobs.HostUpdaterCommandInvokeInventoryFetch;
import com.pelsavio.ds.appcontrol.jobs.HostUpdaterCommandSetTrustedUpdateMode;
import com.pelsavio.ds.appcontrol.menu.AppControlEventsMenuHandler;
import com.pelsavio.ds.appcontrol.menu.AppControlMenuHandler;
import com.pelsavio.ds.appcontrol.models.AppControlAdvancedSystemSettings;
import com.pelsavio.ds.appcontrol.models.AppControlSecurityProfileWizardPlugin;
import com.pelsavio.ds.appcontrol.models.AppControlUIExtensions;
import com.pelsavio.ds.appcontrol.models.AppControlVisibilityTester;
import com.pelsavio.ds.appcontrol.models.widgets.MaintenanceModeWidget;
import com.pelsavio.ds.appcontrol.notifications.AppControlEventNotificationSenderFactory;
import com.pelsavio.ds.appcontrol.notifications.AppControlSnsSender;
import com.pelsavio.ds.appcontrol.upgradetasks.AppControlRulesetUpgradeTask;
import com.pelsavio.ds.appcontrol.upgradetasks.RemoveHashCacheForSharedFileRulesetUpgradeTask;
import com.pelsavio.ds.appcontrol.util.AppControlConfigurationInformationProviderHelper;
import com.pelsavio.ds.appcontrol.util.AppControlNameProvider;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.appcontrol.util.AppControlSecurityEventCounter;
import com.pelsavio.ds.appcontrol.util.AppControlSimpleNameProvider;
import com.pelsavio.ds.appcontrol.util.AppControlStateChangeNotification;
import com.pelsavio.ds.appcontrol.util.AppControlTenantHostUsageUtil;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.AlertManager;
import com.pelsavio.ds.platform.api.DashboardWidgetManager;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.HostUpdaterManager;
import com.pelsavio.ds.platform.api.RightsManager;
import com.pelsavio.ds.platform.api.SystemEventManager;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.api.TaggingManager;
import com.pelsavio.ds.platform.api.TenantManager;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.RightsGroup;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetGroup;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetLayout;
import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.Plugin;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.platform.plugin.PluginVersion;
import com.pelsavio.manager.core.events.lasteventmanager.JsonTokenAgentEventIdentifier;
import com.pelsavio.manager.core.events.lasteventmanager.LastEventManagerFactory;
import com.pelsavio.manager.core.events.publish.EventReasonEnricher;
import com.pelsavio.manager.mt.TenantFeatureStateEvaluator;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The annotation supplies the plugin ID, its own version and a minimum version to the plugin
 * framework; the schema version is tracked separately in a hidden system setting through
 * saveSchemaVersion and getLastSchemaVersion.
 */
@Plugin(
		pluginID = "com.pelsavio.ds.appcontrol",
		pluginVersion = "20.0.6",
		minimumVersion = "20.0.198")

public class AppControlPlugin extends AbstractPlugin {

	static {
		// The static initializer runs once when the class loads, before the constructor or any
		// lifecycle method. It merges the App Control editable and hidden setting definitions into
		// the shared SystemSettingEditable and SystemSettingHidden maps.
		SystemSettingEditable.updateSettingInfoMap(AppControlSettingEditable.settingsMap);
		SystemSettingHidden.updateSettingInfoMap(AppControlSettingHidden.settingsMap);
	}

	/**
	 * Runs for a single host after start registers it with the host manager. The host's ruleset is
	 * re-verified under a lock before the policy-changed notification is sent, so the notification
	 * follows the check. The session is cast to TNSession, so any other session implementation
	 * would fail with ClassCastException.
	 */
	public static final SecurityProfileChangeListener SECURITY_PROFILE_UPDATER = (host, session) -> {
		AppControlRulesetUtilities.verifyRulesetForHostWithLock(host, (TNSession) session);
		AppControlStateChangeNotification.hostPolicyChanged(host, (TNSession) session);
	};

	/**
	 * Same sequence as the host listener, but for a parent security profile: rulesets are verified
	 * by the profile's ID under a lock, then the parent policy change is announced. It has the
	 * same TNSession cast.
	 */
	public static final ParentSecurityProfileChangeListener PARENT_SECURITY_PROFILE_UPDATER = (sp, session) -> {
		AppControlRulesetUtilities.verifyRulesetForSecurityProfileWithLock(sp.getSecurityProfileID(), (TNSession) session);
		AppControlStateChangeNotification.parentPolicyChanged(sp, (TNSession) session);
	};
	
	/**
	 * Set by createAndRegisterVisibilityTester during start and handed to every rights group in
	 * registerRights. Before that call the field is still null, so the order of the two calls in
	 * start matters.
	 */
	private AbstractVisibilityTester tenantVisibilityTester;

	/**
	 * Upgrade tasks are added at construction, so they are in the TNPostDbUpgrade registry before
	 * installedOrUpgraded or start runs.
	 */
	public AppControlPlugin() {
		super(AppControlPluginConstants.NAMESPACE);
		registerUpgradeTasks();
	}


	/**
	 * Also iterated by registerPersistentObjects, so a table added here is both returned to the
	 * framework and registered with the database manager. A new array is built on each call. The
	 * raw Class array makes the generic return type an unchecked conversion.
	 */
	public Class<? extends PersistentObject<?>>[] getTables() {

		return new Class[] {
				AppControlHost.class,
				AppControlSecurityProfile.class,
				AppControlTenantHostUsage.class,
				InventoryMetadata.class,
				
				// App Control common rules
				AppControlRuleset.class,
				AppControlRule.class,
				AppControlInventoryItem.class,
				AppControlInventoryChange.class,
				AppControlBlockAlert.class
			};
	}

	/**
	 * Runs the install steps in order. The system settings, administrator settings and dashboard
	 * widget steps log their own errors and continue. installRights can throw SQLException, which
	 * ends the sequence before installAlerts runs. Within installAlerts, a failure is logged per
	 * alert. freshInstall is not read, so a fresh install and an upgrade take the same path.
	 */
	public void installedOrUpgraded(boolean freshInstall, Context context) throws Exception {

		// System settings are initialized before addDefaultDashboardWidgets, which reads the
		// hidden initializeDashboardWidgets flag from them.
		initSystemSettings(context);

		addAdministratorSettings(context);

		addDefaultDashboardWidgets(context);

		// install the Module
		platform.getModuleManager().installModuleCode(AppControlPluginConstants.AC, context);

		// Rights definitions are written here, but rights groups are only built in registerRights
		// during start, once the visibility tester exists.
		installRights(context);

		installAlerts(context);
	}


	/**
	 * Order inside start matters in at least two places: createAndRegisterVisibilityTester must
	 * run before registerRights, because the rights groups capture the tester field.
	 * registerPersistentObjects comes early, before the handlers that work with those tables.
	 * SQLException can come from registerDashboardWidgets or registerRights and stops the
	 * remaining registrations.
	 */
	public void start() throws SQLException {

		PluginContext pc = getPluginContext();

		log.info("App Control Plugin Starting (" + getPluginContext().getID() + " " + getPluginContext().getVersion() + ")");

		// Registers the module code at runtime; installModuleCode in installedOrUpgraded is the
		// persistent counterpart.
		platform.getModuleManager().registerModuleCode(AppControlPluginConstants.AC); 

		// The extension API package name is the literal "appcontrol", separate from the plugin
		// namespace constant.
		platform.getExtensionAPIManager().registerApiPackage(new APIPackage("appcontrol"));

		registerSystemSettings();

		registerPersistentObjects();

		// These are static helpers on AppControlSystemEvents and are separate from this class's
		// own registerActiveHostErrors, which is called further down in start.
		AppControlSystemEvents.registerSystemEvents(platform.getSystemEventManager());
		AppControlSystemEvents.registerActiveHostErrors(platform.getSystemEventManager());

		AppControlHostTasks.registerHostTasks();

		// Must stay ahead of registerRights below, which passes the tester field into each
		// RightsGroup.
		createAndRegisterVisibilityTester();
		
		registerDashboardWidgets();

		registerRights();

		registerAlerts();

		registerActiveHostErrors();

		registerSystemEventViewers();

		registerTagging();

		// The host plugin, security profile plugin, configuration helper, duplicate callback,
		// wizard factory and tenant usage extension registered next are all handed to the same
		// host manager.
		platform.getHostManager().registerHostPlugin(new AppControlHostPlugin());

		platform.getHostManager().registerSecurityProfilePlugin(new AppControlSecurityProfilePlugin());

		platform.getHostManager().registerConfigurationInformationProviderHelper(new AppControlConfigurationInformationProviderHelper());

		platform.getHostManager().registerSecurityProfileDuplicateCallback(new AppControlSecurityProfileDuplicateCallback());

		// The anonymous factory returns a new AppControlSecurityProfileWizardPlugin on every
		// createPlugin call, so separate wizard runs never share one plugin instance.
		platform.getHostManager().registerSecurityProfileWizardFactory(new SecurityProfileWizardBean.SecurityProfileWizardFactory() {
			
			@Override
			public SecurityProfileSaveCommand.SecurityProfileWizardPlugin createPlugin() {
				return new AppControlSecurityProfileWizardPlugin();
			}
		});

		platform.getHostManager().registerTenantHostUsageExtension(new AppControlTenantHostUsageUtil());

		// Maps a command name requested by a host to a command object. Only "Inventory" is
		// recognised, compared ignoring case, so "inventory" or "INVENTORY" both yield a
		// HostFetchInventoryNotificationCommand for that host. Any other name returns null.
		platform.getHostManager().registerHostRequestedCommandCallback((cmd, host) -> {
			// The literal is the receiver, so a null cmd reaches compareToIgnoreCase as its
			// argument, which throws NullPointerException rather than returning null.
			if ("Inventory".compareToIgnoreCase(cmd) == 0) {
				return new HostFetchInventoryNotificationCommand(host);
			} else {
				return null;
			}
		});

		// HOST_GROUP_UPDATER is declared at the end of the class. It is a static final field
		// initialised when the class loads, so it is already set when start runs.
		platform.getHostManager().registerHostGroupChangeListener(HOST_GROUP_UPDATER);

		platform.getHostManager().registerSecurityProfileChangeListener(SECURITY_PROFILE_UPDATER);

		platform.getHostManager().registerParentSecurityProfileChangeListener(PARENT_SECURITY_PROFILE_UPDATER);

		// Event notifications are keyed by the "APPCONTROL" string. The SNS sender factory is also
		// registered in startMinimal at level 10 or higher.
		platform.getNotificationManager().registerEventNotificationFactory("APPCONTROL", new AppControlEventNotificationSenderFactory());
		platform.getNotificationManager().registerNotificationSenderFactory(new AppControlSnsSender.AppControlSnsSenderFactory());

		platform.getSystemInformationManager().registerSystemInformationHandler(new AppControlSystemInformationHandler(platform.getSystemInformationManager()));

		platform.getDiagnosticsManager().registerDiagnostic(new AppControlDiagnostics());

		// App Control module and menus

		platform.getMenuManager().registerModuleMenuHandler(new AppControlMenuHandler(pc));
		platform.getMenuManager().registerEventsMenuHandler(new AppControlEventsMenuHandler(pc));
		platform.getMenuManager().registerCommonRulesMenuHandler(new AppControlRulesetsMenuHandler(pc));

		// App Control feature registration and updater rules

		platform.getUIExtensionsManager().registerOverrideProvider(new AppControlOverrideProvider(pc));

		platform.getUIExtensionsManager().registerHelpVisibilityProvider(new AppControlHelpVisibilityProvider());

		platform.getUIExtensionsManager().registerStatusProvider(new AppControlStatusProvider());

		// Enables applying the latest component update rule for the AC module, then adds the
		// feature summary provider and the tenant feature used by the visibility tester.
		platform.getFeatureManager().componentUpdateApplyLatestRuleEnable(AppControlPluginConstants.AC);
		platform.getFeatureManager().registerFeatureSummaryProvider(new AppControlFeatureSummaryHandler());
		platform.getFeatureManager().registerTenantFeature(AppControlPluginConstants.APPLICATION_FEATURE);

		platform.getDatabaseManager().registerSecurityEventCounter(new AppControlSecurityEventCounter());

		// offboardloads

		platform.getJobLoadManager().registerJobLoadOffboardLoadHelper(new BuildInventoryJobLoadOffboardLoadHelper());

		// protocol

		platform.getProtocolManager().registerSecurityConfigurationFinalProtocolCallback(new AppControlProtocolObjectCallback());

		// HostUpdater action plugins

		registerHostUpdaterInformation();

		// register the AC protocol extensions

		registerProtocol();

		// advanced settings page

		platform.getSystemSettingManager().registerSettingsFieldset(new AppControlAdvancedSystemSettings());

		// UIExtension (list of hosts - tabs and action buttons)
		AppControlUIExtensions.addHostsExtensions(AppControlPlugin.this.getPluginContext(), platform.getHostManager());

		// App Control file provider

		AgentServlet.registerFileProvider(new AppControlFileProvider());

		// register the IAuUpdateSourcePlugins
		IAuUtilities.registerDSMUpdateSourcePlugin(AppControlPluginConstants.NAMESPACE, (source, isRelay, session) -> {
			// Used for update sources on the manager side. "ruleset" is advertised only when the
			// source is a relay and serveRulesetsFromRelays is true. Because of short-circuit
			// evaluation, the setting is not even loaded for a non-relay source.
			if (isRelay && Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, session)) {
				source.addHas("ruleset");
			}
		});

		// Used for update sources on the relay side. isRelay is ignored here, so "ruleset" is
		// advertised whenever serveRulesetsFromRelays is true. For example, with the setting true
		// and isRelay false, this plugin adds "ruleset" while the manager-side one does not.
		IAuUtilities.registerRelayUpdateSourcePlugin(AppControlPluginConstants.NAMESPACE, (source, isRelay, session) -> {
			if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, session)) {
				source.addHas("ruleset");
			}
		});

		TenantManager tm = platform.getTenantManager();
		// The BIF feedback callback is registered with the tenant manager.
		tm.registerBIFCallback(new AppControlBIFFeedback());

        // The listener ignores jobID. After each maintenance job run, it checks for pending host
        // group changes using the context it is given.
        MaintenanceJob.addMaintenanceJobRanListener((jobID, myContext) -> {
            AppControlInventoryChangePeer.checkForPendingHostGroupChanges(myContext);
        });

		// Keyed by the APPCONTROL event type string; stop deregisters with the same key.
		EventReasonEnricher.registerSimpleNameProvider(EventType.APPCONTROL.toString(), new AppControlSimpleNameProvider());

		// Shared with startMinimal, so agent event identifiers for APPCONTROL are registered on
		// both startup paths.
		registerLastEventManagerObjects();
	}

	/**
	 * A single tester instance is registered in two places: in ManagerGlobals under the namespace
	 * and AC module code, and as the actions tab visibility condition. stop removes only the
	 * ManagerGlobals entry by namespace; the platform-side registrations are left to
	 * deregisterAll.
	 */
	private void createAndRegisterVisibilityTester() {
		tenantVisibilityTester = new AbstractVisibilityTester() {

			@Override
			public boolean isVisible(ILimitedContext context) {
				// Tenant 0 always sees App Control. Any other tenant sees it only when the
				// application feature is visible for that tenant's ID. With short-circuit
				// evaluation, the tenant info is not consulted for tenant 0.
				return (context.isT0() ||
						TenantFeatureStateEvaluator.getInstance().isFeatureVisible(AppControlPluginConstants.APPLICATION_FEATURE, context.getTenantInfo().getID()));
			}

			// hideUnlicensedModules is ignored; this overload gives the same answer as the
			// single-argument form.
			@Override
			public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
				return isVisible(context);
			}
		};
		// Registered under the namespace and AC module code; stop removes it from ManagerGlobals
		// by namespace only.
		ManagerGlobals.registerVisibilityTester(AppControlPluginConstants.NAMESPACE, AppControlPluginConstants.AC, tenantVisibilityTester);
		platform.getMenuManager().registerActionsTabVisibilityCondition(tenantVisibilityTester);
	}

	/**
	 * Public and static so both start and startMinimal can call it without depending on instance
	 * state. stop unregisters both entries by event type.
	 */
	public static void registerLastEventManagerObjects() {
		// The constructor reference gives the factory a new JsonTokenAgentEventIdentifier per
		// request, not a shared instance.
		LastEventManagerFactory.registerAgentEventIdentifierFactory(EventType.APPCONTROL, JsonTokenAgentEventIdentifier::new);
		LastEventManagerFactory.registerAgentEventIdentifierUpdater(EventType.APPCONTROL, new AppControlAgentEventIdentifierUpdater());
	}

	/**
	 * Registers a subset of handlers for reduced startups. At any level it registers persistent
	 * objects, diagnostics, the event resetter and last-event objects. At level 10 or higher it
	 * also adds tagging and the SNS sender factory: level 9 skips both, level 10 includes them.
	 * The event resetter is registered only on this path, not in start.
	 */
	public void startMinimal(int minimalStartupLevel) throws SQLException, Exception {

		log.debug("Performing minimal startup of app control plugin");

		// always needed
		registerPersistentObjects();

		platform.getDiagnosticsManager().registerDiagnostic(new AppControlDiagnostics());

		platform.getCommandLineManager().registerEventResetter(new AppControlEventResetter());

		// The threshold is inclusive, so exactly 10 already enables tagging and SNS notifications.
		if (minimalStartupLevel >= 10) {

			registerTagging();

			platform.getNotificationManager().registerNotificationSenderFactory(new AppControlSnsSender.AppControlSnsSenderFactory());
		}

		// Registered last, after the level-dependent block, so it happens whatever the level.
		registerLastEventManagerObjects();
	}

	/**
	 * Adds the App Control SCCP factory and agent status helper to the protocol manager; start
	 * calls this after the host updater actions.
	 */
	private void registerProtocol() {

		platform.getProtocolManager().registerSCCPFactory(new AppControlSCCPFactory());
		platform.getProtocolManager().registerAgentStatusHelper(new AppControlAgentStatusHelper());
	}

	/**
	 * The connection is opened in try-with-resources, so it is closed on both success and failure.
	 * Both the editable and hidden setting maps are passed together in a raw Map array.
	 */
	private void initSystemSettings(Context context) {
		try (TNConnection conn = context.beginConnection()) {
			SystemSettingManager.initSystemSettings(conn,
					new Map[] { AppControlSettingEditable.settingsMap, AppControlSettingHidden.settingsMap });
		} catch (SQLException sqle) {
			// The SQLException is logged and not rethrown, so installedOrUpgraded continues to the
			// administrator settings even if system settings could not be initialized.
			log.error("Could not initialize System Settings", sqle);
		}
	}

	/**
	 * Ties the AC module code to its purge age setting, its list of included setting keys, audit
	 * visibility, and syslog configuration.
	 */
	private void registerSystemSettings() {
		SystemSettingManager ssm = platform.getSystemSettingManager();
		// The purge setting is a minute count; events older than that many minutes are the ones it
		// covers.
		ssm.registerPurgeSetting(AppControlPluginConstants.AC, AppControlSettingEditable.automaticallyDeleteAppControlEventsOlderThanMinutes);
		// The filter names every setting key that belongs to the AC module: each host setting,
		// each system setting, and the appControlState setting.
		ssm.registerSettingFilter(new SettingFilter(AppControlPluginConstants.AC) {
			@Override
			public String[] getInclude() {
				// The array has room for all host settings, all system settings, and one extra
				// slot for appControlState. For example, 3 host and 4 system settings give 8
				// slots: indices 0–2 for host keys, 3–6 for system keys, and 7 for the state key.
				// A new array is built on each call.
				String[] array = new String[AppControlSettingEditable.APP_CONTROL_MODULE_HOST_SETTINGS.length
						+ AppControlSettingEditable.APP_CONTROL_MODULE_SYSTEM_SETTINGS.length + 1];
				int i = 0;
				// i is shared across both loops and keeps counting, so system keys start right
				// after the host keys.
				for (int s = 0; s < AppControlSettingEditable.APP_CONTROL_MODULE_HOST_SETTINGS.length; s++) {
					array[i++] = AppControlSettingEditable.APP_CONTROL_MODULE_HOST_SETTINGS[s].getKey();
				}
				for (int s = 0; s < AppControlSettingEditable.APP_CONTROL_MODULE_SYSTEM_SETTINGS.length; s++) {
					array[i++] = AppControlSettingEditable.APP_CONTROL_MODULE_SYSTEM_SETTINGS[s].getKey();
				}
				// After both loops, i equals the sum of the two lengths, which is the single
				// remaining last index.
				array[i] = AppControlSettingEditable.appControlState.getKey();

				return array;
			}
		});
		
		// Decides which setting keys belong to App Control in the audit view. Keys are matched by
		// a case-sensitive "APPCONTROL" suffix.
		ssm.registerSettingAuditPlugin(new AdvancedSettingPlugin.SettingAuditPlugin() {
			@Override
			public boolean isRecognized(String settingKey) {
				// Only a suffix check: a key such as "xAPPCONTROL" is recognised, while
				// "appcontrol" in lower case is not.
				return settingKey.endsWith("APPCONTROL");
			}

			@Override
			public boolean isVisible(String settingKey, boolean hideUnlicensedModules, ILimitedContext context) {
				// An App Control key is visible only when the AC module is visible for the given
				// context and licence flag. Keys not owned by App Control are always reported as
				// visible.
				if (settingKey.endsWith("APPCONTROL")) {
					return ManagerGlobals.isVisible(AppControlPluginConstants.AC, hideUnlicensedModules, context);
				}
				// Not an APPCONTROL setting
				return true;
			}
		});
		
		// Registers the App Control syslog configuration and events-per-minute settings under the
		// AC module code, with the "APPCONTROL" and "appcontrol" names passed positionally
		// alongside the integer array.
		ssm.registerSyslogSetting(new AdvancedSettingPlugin.SyslogSetting(new ModuleCode[] { AppControlPluginConstants.AC },
																		  new int[] {2, 3}, 
																		  "APPCONTROL", 
																		  "appcontrol", 
																		  AppControlSettingEditable.syslogConfigurationID, 
																		  AppControlSettingEditable.generatedEventsPerMinute));
	}

	/**
	 * A local string holds the viewer key so the same value is used for both the viewer
	 * registration and the target type exception.
	 */
	private void registerSystemEventViewers() {

		String TypeKey = "AppControlEvent";

		SystemEventManager sem = platform.getSystemEventManager();
		sem.registerViewer(TypeKey, new AppControlSystemEventViewers.AppControlEventViewer());
		// Links the AppControlJSONEvent class to the "AppControlEvent" key registered just above.
		SystemEventPeer.registerTargetTypeException(AppControlJSONEvent.class, TypeKey);
	}

	/**
	 * Called from both start and startMinimal, so the table list and purger are present on every
	 * startup path.
	 */
	private void registerPersistentObjects() {

		DatabaseManager dm = platform.getDatabaseManager();

		for (Class<? extends PersistentObject<?>> tableClass : getTables()) {
			// Every class returned by getTables is registered with the same false flag.
			dm.registerPersistentObjectClass(tableClass, false);
		}

		// The purger is registered after the tables.
		dm.registerPurger(new AppControlDatabasePurger());
	}

	/**
	 * Each alert type is installed in its own try block, so one failure is logged and the rest are
	 * still attempted.
	 */
	private void installAlerts(Context context) {
		for (AlertTypeAppControl alert : AlertTypeAppControl.allAppControlAlerts) {
			try {
				platform.getAlertTypeManager().installAlertType(alert, context);
			} catch (Exception e) {
				log.error("Unable to register alert", e);
			}
		}
	}

	/**
	 * The alert data factory is registered before the alert types. As in installAlerts, each alert
	 * type is registered in its own try block so one failure does not stop the others.
	 */
	private void registerAlerts() {
		platform.getAlertTypeManager().registerAlertDataFactory(new AlertDataFactoryAppControlAlerts());

		for (AlertTypeAppControl alert : AlertTypeAppControl.allAppControlAlerts) {
			try {
				platform.getAlertTypeManager().registerAlertType(alert);
			} catch (Exception e) {
				log.error("Unable to register alert", e);
			}
		}
	}


	/**
	 * After the active host error plugin is added, four alert types are each mapped to one active
	 * host error type, using new alert instances created only for the mapping.
	 */
	private void registerActiveHostErrors() {
		platform.getActiveHostErrorManager().registerPlugin(new AppControlActiveHostError());
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAppControlEngineOffline(), AppControlActiveHostErrorTypes.APPCONTROL_ENGINE_OFFLINE);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAppControlDriftThresholdError(), AppControlActiveHostErrorTypes.APP_CONTROL_DRIFT_THRESHOLD_ERROR);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAppControlIncompatibleHashRulesetError(),
			AppControlActiveHostErrorTypes.APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAppControlRebootRequired(), AppControlActiveHostErrorTypes.APP_CONTROL_REBOOT_REQUIRED);
	}


	/**
	 * Writes the rights definitions through the install context. An SQLException propagates and
	 * stops installedOrUpgraded before installAlerts.
	 */
	private void installRights(Context context) throws SQLException {

		// install right definitions

		RightsManager rm = platform.getRightsManager();
		
		rm.installRights(AppControlPluginConstants.ALL_APP_CONTROL_RIGHTS, context); 
	}

	/**
	 * Registers the rights definitions, then four rights groups. Each group has its own resource
	 * title and rights set, while all four share the app_control.svg icon and
	 * tenantVisibilityTester. Because the tester is captured at construction, calling this before
	 * createAndRegisterVisibilityTester would give every group a null tester.
	 */
	private void registerRights() throws SQLException {

		// register right definitions and right groups

		RightsManager rm = platform.getRightsManager();

		rm.registerRights(AppControlPluginConstants.ALL_APP_CONTROL_RIGHTS); 

		// register right groups
		PluginContext pc = getPluginContext();

		RightsGroup appControlRulesetsRightsGroup = new RightsGroup(
				pc.getResource("rightGroups.appControlRulesets"),
				AppControlPluginConstants.ALL_RULESET_RIGHTS,
				pc.getAssetPath("images/icons/app_control.svg"),
				tenantVisibilityTester);

		RightsGroup appControlRuleRightsGroup = new RightsGroup(
				pc.getResource("rightGroups.appControlRule"),
				AppControlPluginConstants.ALL_RULE_RIGHTS,
				pc.getAssetPath("images/icons/app_control.svg"),
				tenantVisibilityTester);

		RightsGroup appControlDriftRightsGroup = new RightsGroup(
				pc.getResource("rightGroups.appControlDrift"),
				AppControlPluginConstants.ALL_DRIFT_RIGHTS,
				pc.getAssetPath("images/icons/app_control.svg"),
				tenantVisibilityTester);

		RightsGroup appControlSoftwareInventoryRightsGroup = new RightsGroup(
				pc.getResource("rightGroups.appControlSoftwareInventory"),
				AppControlPluginConstants.ALL_SOFTWARE_INVENTORY_RIGHTS,
				pc.getAssetPath("images/icons/app_control.svg"),
				tenantVisibilityTester);

		// register the rights groups
		rm.registerRightsGroup(appControlRulesetsRightsGroup);
		rm.registerRightsGroup(appControlRuleRightsGroup);
		rm.registerRightsGroup(appControlDriftRightsGroup);
		rm.registerRightsGroup(appControlSoftwareInventoryRightsGroup);
	}

	/**
	 * Taggable type 256 appears in the type registration, the selection helper, the rules
	 * customization and the "…256" resource keys, so any change must be made in all of them
	 * together.
	 */
	private void registerTagging() {

		TaggingManager tm = platform.getTaggingManager();

		// Register App Control Events (taggable type 256) as taggable objects

		tm.registerTaggableType(256, true, EventType.APPCONTROL.toString());

		// register selection helper and summary provider
		
		PostProcessorThread.SummaryFieldProvider summaryProvider = new PostProcessorThread.SummaryFieldProvider() {
			// Of the arguments, only loadedHosts and session are used. The locale, administrator,
			// manager node and forLogging arguments are not passed on.
			public void populateSummaryFields(List<? extends ITagableObject> objects, Locale locale,
					List<Administrator> loadedAdmins, AuditAdministratorProvider auditAdministratorProvider,
					boolean forLogging, List<ManagerNode> loadedManagerNodes,
					AuditManagerNodeProvider auditManagerNodeProvider,
					List<LightHost> loadedHosts,
					TNSession session) throws SQLException {
				
				// Because of generic erasure, this unchecked cast checks nothing. An element of
				// another type would only fail later, when it is used as an AppControlJSONEvent.
				List<AppControlJSONEvent> typedObjects = (List<AppControlJSONEvent>) objects;

				AppControlEventPeer.populateSummaryFields(
					typedObjects,
					new HostNameProvider(loadedHosts, session), 
					new AppControlNameProvider(session), 
					new TagSummaryProvider(),
					true,
					session);
			}
		};
		
		// Attaches the event selection helper, built with the App Control tagging properties, and
		// the summary provider above to taggable type 256.
		tm.registerSelectionHelper(new AppControlSelectionUtilities.AppControlEventHelper(AppControlPluginConstants.appControlTaggingProperties), 256, summaryProvider);
		
		// register tagging rules

		AutoTagRulesBean.AutoTagRulesCustomization customization = new AutoTagRulesBean.AutoTagRulesCustomization(
				false,
				null,
				getPluginContext().getResource("autoTagRules.title.type.256"),
				null,
				getPluginContext().getResource("all.tagging.type.singular.256"),
				getPluginContext().getResource("all.tagging.type.plural.256"));
		// The customization fills the auto-tag rules title and the singular and plural type names
		// from the plugin's resources, and leaves its other options false or null.
		tm.registerRulesCustomization(256, customization);
	}


	/**
	 * platform.deregisterAll runs first. The static registries filled during start are then
	 * cleared one by one: the ManagerGlobals visibility tester, both IAu update source plugins,
	 * host tasks, the simple name provider and both last-event entries.
	 */
	public void stop() {
		platform.deregisterAll();
		
		// Removed by namespace, matching how createAndRegisterVisibilityTester registered it.
		ManagerGlobals.removeVisibilityTester(AppControlPluginConstants.NAMESPACE);
		
		// deregister the IAuUpdateSourcePlugins
		IAuUtilities.deregisterRelayUpdateSourcePlugin(AppControlPluginConstants.NAMESPACE);
		IAuUtilities.deregisterDSMUpdateSourcePlugin(AppControlPluginConstants.NAMESPACE);
		
		// Counterpart of AppControlHostTasks.registerHostTasks in start.
		AppControlHostTasks.deregisterHostTasks();

		EventReasonEnricher.deregisterSimpleNameProvider(EventType.APPCONTROL.toString());
		
		LastEventManagerFactory.unregisterAgentEventIdentifierFactory(EventType.APPCONTROL);
		LastEventManagerFactory.unregisterAgentEventIdentifierUpdater(EventType.APPCONTROL);

		System.out.println("App Control Plugin Stopped");
	}

	/**
	 * When the plugin context has no jar, this returns immediately without dropping anything or
	 * logging.
	 */
	public void uninstall(Context context) {
		if (getPluginContext().getJar() == null) {
			return;
		}

		// Any failure is logged and not rethrown; a failure dropping administrator settings also
		// skips the alert configurations, and the uninstall message is logged either way.
		try {
			AdministratorSettingManager.dropAdministratorSettings(AppControlPluginConstants.NAMESPACE, context);
			AlertManager.dropAlertConfigurations(AppControlPluginConstants.NAMESPACE, context);
		} catch (Exception e) {
			log.error("Could not drop Administrator Settings or Alert Configurations", e);
		}

		log.info("App Control Plugin Uninstalled");
	}

	/**
	 * Returns false unconditionally.
	 */
	public boolean canUninstall() {
		return false;
	}

	/**
	 * Add Administrator specific settings creation for AC
	 */
	private void addAdministratorSettings(Context context) {

		// tx starts as null, so the finally block can refer to it even if beginTransaction throws.
		// The rollback in finally runs on every path, including after a successful commit and with
		// tx still null, so this method depends on context.rollback accepting both.
		TNTransaction tx = null;
		try {
			tx = context.beginTransaction();

			AdministratorSettingManager administratorSettingManager = platform.getAdministratorSettingManager();
			// The current settings map is read once inside the same transaction and passed to each
			// insert call.
			Map<AdminSettingKey, AdministratorSetting> settingsMap = administratorSettingManager.getSettings(tx);
			// AC
			administratorSettingManager.insertAdministratorSetting(tx, "appControlEvents.tags.visible",
					"true", settingsMap);
			administratorSettingManager.insertAdministratorSetting(tx, "appControlEvents.path.visible",
					"true", settingsMap);
			administratorSettingManager.insertAdministratorSetting(tx, "appControlEvents.filename.visible",
					"true", settingsMap);
			administratorSettingManager.insertAdministratorSetting(tx, "appControlEvents.user.visible",
					"true", settingsMap);
			administratorSettingManager.insertAdministratorSetting(tx, "appControlRules.tags.visible",
					"true", settingsMap);
			// Setting keys are built from the icon constants. The merged AC icon column on hosts
			// and the AC icon on security profiles default to hidden ("false"), while the
			// maintenance mode status column defaults to visible.
			administratorSettingManager.insertAdministratorSetting(tx,
					"hosts." + AppControlPluginConstants.SUMMARY_MERGED_AC_ICON + ".visible", "false", settingsMap);
			administratorSettingManager.insertAdministratorSetting(tx,
					"securityProfiles." + AppControlPluginConstants.SUMMARY_AC_ICON + ".visible", "false", settingsMap);
			administratorSettingManager.insertAdministratorSetting(tx,
					"hosts.summaryAcMaintenanceModeStatus.visible", "true", settingsMap);

			// All eight inserts commit together; an exception on any of them skips the commit, and
			// the logged error stops the sequence of inserts.
			context.commit(tx);
		} catch (Exception e) {
			log.error("Error while attempting to add adminstrator settings: ", e);
		} finally {
			context.rollback(tx);
		}
	}

	/**
	 * Registers the default widget layouts only once, guarded by the hidden
	 * initializeDashboardWidgets flag. On the first run the flag is false, so three layouts are
	 * registered at positions (0,0), (0,2) and (0,3), and the flag is set to true. Later installs
	 * or upgrades see true and skip the block.
	 */
	private void addDefaultDashboardWidgets(Context context) {
		TNTransaction tx = null;
		try {
			tx = context.beginTransaction();

			// The flag is read through the same transaction that later saves it.
			if (!Settings.loadSystemSettingAsBoolean(AppControlSettingHidden.initializeDashboardWidgets, tx)) {
				DashboardWidgetManager dwm = platform.getDashboardWidgetManager();
				dwm.registerWidgetLayout(new DashboardWidgetLayout(AppControlPluginConstants.AC, "appControlHistory", 0, 0));
				dwm.registerWidgetLayout(new DashboardWidgetLayout(AppControlPluginConstants.AC, "top5AppControlRules", 0, 2));
				dwm.registerWidgetLayout(new DashboardWidgetLayout(AppControlPluginConstants.AC, "top5DescriptionsForAppControl", 0, 3));
				// The flag is saved in the same transaction as the check, so it persists only if
				// the commit below succeeds; after a failed commit, the next run reads false
				// again.
				Settings.saveSystemSetting(AppControlSettingHidden.initializeDashboardWidgets, true, null, tx);
			}
			// The commit runs even when the flag was already set and nothing was changed.
			context.commit(tx);
		} catch (Exception e) {
			log.error("Error while attempting to add default dashboard widgets: ", e);
		} finally {
			context.rollback(tx);
		}
	}

	/**
	 * Adds the log retriever, event pipeline processor, the four job actions, the spool callback,
	 * the status event retriever and the host updater callback to one HostUpdaterManager.
	 */
	private void registerHostUpdaterInformation() {

		HostUpdaterManager hum = platform.getHostUpdaterManager();

		hum.registerHostLogRetriever(new AppControlHostUpdaterGetLogs());
		hum.registerEventPipelineProcessor(new AppControlHostUpdaterProcessLogs());
		registerFetchInventoryAction(hum);
		registerBuildInventoryAction(hum);
		registerTrustedUpdatesActions(hum);
		hum.registerHostJobSchedulerSpoolCallback(new AppControlJobSchedulerCallback());
		hum.registerHostStatusEventRetriever(new AppControlGetAgentStatusCallback());

		// A single callback instance is created and registered for the lifetime of the plugin.
		AppControlHostUpdaterCallback hostUpdaterCallback = new AppControlHostUpdaterCallback();
		hum.registerHostUpdaterCallback(hostUpdaterCallback);
	}

	/**
	 * The supplier creates a new HostUpdaterCommandInvokeInventoryFetch for each job. With
	 * CAN_QUEUE_TRUE the action is registered as queueable, and the resource key gives its display
	 * name.
	 */
	private void registerFetchInventoryAction(HostUpdaterManager hum) {
		hum.registerAction("FETCH_INVENTORY", new Resource(AppControlPluginConstants.NAMESPACE, "systemInformation.information.jobs.hostJobs.fetch_inventory"),
			() -> new HostUpdaterCommandInvokeInventoryFetch(), HostUpdaterJob.CAN_QUEUE_TRUE);
	}

	private void registerBuildInventoryAction(HostUpdaterManager hum) {
		hum.registerAction("BUILD_INVENTORY", new Resource(AppControlPluginConstants.NAMESPACE, "systemInformation.information.jobs.hostJobs.build_inventory"),
			() -> new HostUpdaterCommandBuildInventory(), HostUpdaterJob.CAN_QUEUE_TRUE);
	}

	/**
	 * Both actions use HostUpdaterCommandSetTrustedUpdateMode and differ only in the flag: true
	 * for START_TRUSTED_UPDATES and false for STOP_TRUSTED_UPDATES. Each job gets a new command
	 * instance.
	 */
	private void registerTrustedUpdatesActions(HostUpdaterManager hum) {
		hum.registerAction("START_TRUSTED_UPDATES", new Resource(AppControlPluginConstants.NAMESPACE, "systemInformation.information.jobs.hostJobs.startAutoAuthorize"),
			() -> new HostUpdaterCommandSetTrustedUpdateMode(true), HostUpdaterJob.CAN_QUEUE_TRUE);
		hum.registerAction("STOP_TRUSTED_UPDATES", new Resource(AppControlPluginConstants.NAMESPACE, "systemInformation.information.jobs.hostJobs.stopAutoAuthorize"),
			() -> new HostUpdaterCommandSetTrustedUpdateMode(false), HostUpdaterJob.CAN_QUEUE_TRUE);
	}

	/**
	 * Public and called from the constructor. Both tasks go to the same "TNPostDbUpgrade"
	 * registry, ruleset upgrade first.
	 */
	public void registerUpgradeTasks() {
		UpgradeTaskRegistries.getRegistry("TNPostDbUpgrade").pluginAdd(new AppControlRulesetUpgradeTask());
		UpgradeTaskRegistries.getRegistry("TNPostDbUpgrade").pluginAdd(new RemoveHashCacheForSharedFileRulesetUpgradeTask());
	}

	/**
	 * The widget group uses the AppControlVisibilityTester singleton, not the
	 * tenantVisibilityTester field used by the rights groups.
	 */
	private void registerDashboardWidgets() throws SQLException {

		PluginContext context = getPluginContext();
		final DashboardWidgetManager widgetManager = platform.getDashboardWidgetManager();

		// The group returned here is passed to the maintenance mode widget, so the widget's
		// visibility comes from the group's tester.
		final DashboardWidgetGroup APP_CONTROL_GROUP = widgetManager.registerWidgetGroup(
				"appControlGroup",
				context.getResource("all.widgetGroup.appControlGroup"),
				AppControlVisibilityTester.getInstance(),
				AppControlPluginConstants.FEATURE_ICON_AC);

		// App Control Maintenance Mode
		widgetManager.registerDashboardWidget("maintenanceMode",
				context.getResource("all.widget.maintenanceMode"),
				2, 1,
				APP_CONTROL_GROUP, MaintenanceModeWidget.class);
	}

	/**
	 * Returns the namespace string carried by the NAMESPACE constant, the same one passed to the
	 * superclass constructor.
	 */
	@Override
	public String getNamespace() {
		return (AppControlPluginConstants.NAMESPACE.getNamespace());
	}
	
	/**
	 * Stores the version's string form in the hidden schemaVersion setting without notifying
	 * managers. The connection is closed by try-with-resources, and an SQLException propagates to
	 * the caller.
	 */
	@Override
	public void saveSchemaVersion(PluginVersion version, Context context) throws SQLException {
		try (TNConnection connection = context.beginConnection()) {
			Settings.saveSystemSettingWithoutManagerNotification(
					AppControlSettingHidden.schemaVersion, version.toString(), null, connection);
		}
	}

	/**
	 * Reads the string saved by saveSchemaVersion back into a PluginVersion, so the two depend on
	 * toString and the String constructor agreeing on format.
	 */
	@Override
	public PluginVersion getLastSchemaVersion(Context context) {
		// No fallback is applied to the loaded string; whatever is stored is passed straight to
		// the PluginVersion constructor.
		return new PluginVersion(Settings.loadSystemSettingAsString(AppControlSettingHidden.schemaVersion, context));
	}

	/**
	 * Runs in two phases. First, within the caller's session, it records the target group on the
	 * App Control host row. Then, once that session's changes are visible, it applies the pending
	 * change asynchronously in a new transaction of the tenant's system context.
	 */
	private static final HostGroupChangeListener HOST_GROUP_UPDATER = (id, newhostGroup, session) -> {
		// The tenant ID is read from the session here, before the asynchronous action, so the
		// action only needs this captured value.
		final Integer TENANT_ID = session.getTenantInfo().getID();
		// A null target group is stored as -1. For example, a host removed from every group gets
		// MOVETOHOSTGROUP = -1, and a move to group 42 stores 42.
		AppControlHostPeer.doUpdate(
				new Values().add(AppControlHost.MOVETOHOSTGROUP, newhostGroup == null ? Integer.valueOf(-1) : newhostGroup),
				AppControlHost.HOSTID.eq(id),
				session);
		// Deferring until the changes are visible means the asynchronous transaction can read the
		// MOVETOHOSTGROUP value written just above.
		session.performWhenChangesVisibleAsync(new IWhenVisibleAction() {
			@Override
			public void doAction() {
				try {
					SystemContext syscontext = Tenants.getTenantSystemContext(TENANT_ID);

					// The lock is keyed by the host ID, so concurrent moves of the same host are
					// applied one at a time, while different hosts do not block each other.
					Locks.withLockNoExceptions(AppControlPluginConstants.MOVE_HOST_GROUP_LOCK, id, syscontext,
							"Moving host group for app control host", () -> {
								// The transaction is closed by try-with-resources. It is committed
								// only if applyHostGroupChange returns normally.
								try (ITNTransaction t = syscontext.beginTransaction()) {

									// Apply the pending host group change for this host
									AppControlInventoryChangePeer.applyHostGroupChange((ITNSession) t, id);
									// The commit goes through the system context that opened the
									// transaction.
									syscontext.commit(t);
								} catch (Throwable thrown) {
									// rethrow never returns. The throw keyword is only there for
									// the compiler, which lets the original Throwable escape the
									// lambda unwrapped. The outer catch then ignores any Exception
									// that reaches it.
									throw rethrow(thrown);
								}
							});
				} catch (Exception e) {
					// Nothing to do here
				}
			}
		});
	};

	// Rethrows any throwable without wrapping it, bypassing checked exception declarations
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased and unchecked, so it never throws ClassCastException. The
		// original Throwable keeps its type and stack trace, and the method never completes
		// normally.
		throw (T) thrown;
	}
}
