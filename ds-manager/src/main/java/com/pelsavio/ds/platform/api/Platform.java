/*
 * Keeps one Platform per Namespace in a static concurrent map, and within each Platform builds and
 * caches at most one instance of each manager class on first request. Every typed getter funnels
 * into getManager, which checks managerMap and, on a miss, calls createManager to invoke the
 * manager's one-argument Platform constructor by reflection. A failed creation is logged and
 * yields null, which the getter passes on. deregisterAll walks the cached managers so each can
 * undo its registrations for this namespace. deregisterPlatform only drops the map entry; it does
 * not call deregisterAll.
 */
package com.pelsavio.ds.platform.api;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Root object of multi-tenant platform
 */
public class Platform {
    /** The namespace of this platform */
    private Namespace namespace;

    /** A map of manager classes */
    private Map<Class<? extends AbstractManager>, AbstractManager> managerMap;

    /**
     * Static, so one logger serves every Platform; createManager is its only user here. Entries
     * are logged under the PluginContext class name, not Platform.
     */
    protected static Log log = LogFactory.getLog(PluginContext.class);

    // ////////////////////////////////////////////////////////////////////////
    // Public definitions for all of the managers. User should create a
    // convenience method
    // in this class to return the correctly typed manager
    // ////////////////////////////////////////////////////////////////////////

    public synchronized EventBasedTaskConditionManager getEventBasedTaskConditionManager() {
        // The cast holds because the map is keyed by the same class that createManager
        // instantiates. If creation failed, a null passes through the cast and the caller receives
        // null.
        return (EventBasedTaskConditionManager) getManager(EventBasedTaskConditionManager.class);
    }

    public synchronized SystemInformationManager getSystemInformationManager() {
        return (SystemInformationManager) getManager(SystemInformationManager.class);
    }

    public synchronized FeatureManager getFeatureManager() {
        return (FeatureManager) getManager(FeatureManager.class);
    }

    public synchronized DatabaseManager getDatabaseManager() {
        return (DatabaseManager) getManager(DatabaseManager.class);
    }

    public synchronized CounterManager getCounterManager() {
        return (CounterManager) getManager(CounterManager.class);
    }

    public synchronized ScreenManager getScreenManager() {
        return (ScreenManager) getManager(ScreenManager.class);
    }

    public synchronized RPCManager getRPCManager() {
        return (RPCManager) getManager(RPCManager.class);
    }

    public synchronized MenuManager getMenuManager() {
        return (MenuManager) getManager(MenuManager.class);
    }

    public synchronized AdministratorSettingManager getAdministratorSettingManager() {
        return (AdministratorSettingManager) getManager(AdministratorSettingManager.class);
    }

    public synchronized ScheduledTaskManager getScheduledTaskManager() {
        return (ScheduledTaskManager) getManager(ScheduledTaskManager.class);
    }

    public synchronized UserManager getUserManager() {
        return (UserManager) getManager(UserManager.class);
    }

    public synchronized SystemGraphManager getSystemGraphManager() {
        return (SystemGraphManager) getManager(SystemGraphManager.class);
    }

    public synchronized DashboardWidgetManager getDashboardWidgetManager() {
        return (DashboardWidgetManager) getManager(DashboardWidgetManager.class);
    }

    public synchronized DemoDataManager getDemoDataManager() {
        return (DemoDataManager) getManager(DemoDataManager.class);
    }

    /**
     * These getters are not synchronized themselves, but getManager is synchronized on the same
     * Platform instance, so map access is still serialized for every getter.
     */
    public RightsManager getRightsManager() {
        return (RightsManager) getManager(RightsManager.class);
    }

    public AlertManager getAlertTypeManager() {
        return (AlertManager) getManager(AlertManager.class);
    }

    public ActiveHostErrorManager getActiveHostErrorManager() {
        return (ActiveHostErrorManager) getManager(ActiveHostErrorManager.class);
    }

    public DiagnosticsManager getDiagnosticsManager() {
        return (DiagnosticsManager) getManager(DiagnosticsManager.class);
    }

    public SystemSettingManager getSystemSettingManager() {
        return (SystemSettingManager) getManager(SystemSettingManager.class);
    }

    public TenantManager getTenantManager() {
        return (TenantManager) getManager(TenantManager.class);
    }

    public SourceControlManager getSourceControlManager() {
        return (SourceControlManager) getManager(SourceControlManager.class);
    }

    public ExampleProfileMapManager getExampleProfileMapManager() {
        return (ExampleProfileMapManager) getManager(ExampleProfileMapManager.class);
    }

    public SystemEventManager getSystemEventManager() {
        return (SystemEventManager) getManager(SystemEventManager.class);
    }

    public HtmlGeneratorManager getHtmlGeneratorManager() {
        return (HtmlGeneratorManager) getManager(HtmlGeneratorManager.class);
    }

    public HostManager getHostManager() {
        return (HostManager) getManager(HostManager.class);
    }

    public HostUpdaterManager getHostUpdaterManager() {
        return (HostUpdaterManager) getManager(HostUpdaterManager.class);
    }

    public JobLoadManager getJobLoadManager() {
        return (JobLoadManager) getManager(JobLoadManager.class);
    }

    public TaggingManager getTaggingManager() {
        return (TaggingManager) getManager(TaggingManager.class);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getManager(NotificationManager.class);
    }

    public ManagerMessagesManager getManagerMessagesManager() {
        return (ManagerMessagesManager) getManager(ManagerMessagesManager.class);
    }

    public UIExtensionsManager getUIExtensionsManager() {
        return (UIExtensionsManager) getManager(UIExtensionsManager.class);
    }

    public WizardManager getWizardManager() {
        return (WizardManager) getManager(WizardManager.class);
    }

    public ProtocolManager getProtocolManager() {
        return (ProtocolManager) getManager(ProtocolManager.class);
    }

    public SecurityUpdateApplierManager getSecurityUpdateApplierManager() {
        return (SecurityUpdateApplierManager) getManager(SecurityUpdateApplierManager.class);
    }

    public RecommendationsManager getRecommendationsManager() {
        return (RecommendationsManager) getManager(RecommendationsManager.class);
    }

    public DependenciesManager getDependenciesManager() {
        return (DependenciesManager) getManager(DependenciesManager.class);
    }

    public ModuleManager getModuleManager() {
        return (ModuleManager) getManager(ModuleManager.class);
    }

    public ExtensionApiManager getExtensionAPIManager() {
        return (ExtensionApiManager) getManager(ExtensionApiManager.class);
    }

    public CommandLineManager getCommandLineManager() {
        return (CommandLineManager) getManager(CommandLineManager.class);
    }

    public StartupManager getStartupManager() {
        return (StartupManager) getManager(StartupManager.class);
    }

    public JobSchedulerManager getJobSchedulerManager() {
        return (JobSchedulerManager) getManager(JobSchedulerManager.class);
    }

    public ReportDataManager getReportDataManager() {
        return (ReportDataManager) getManager(ReportDataManager.class);
    }

    public ReportVisibilityManager getReportVisibilityManager() {
        return (ReportVisibilityManager) getManager(ReportVisibilityManager.class);
    }

    public AddComputerManager getAddComputerManager() {
        return (AddComputerManager) getManager(AddComputerManager.class);
    }

    public FileSubmissionPreparerManager getFileSubmissionPreparerManager() {
        return (FileSubmissionPreparerManager) getManager(FileSubmissionPreparerManager.class);
    }

    public BackupFileAgentEventHandlerManager getBackupFileAgentEventHandlerManager() {
        return (BackupFileAgentEventHandlerManager) getManager(BackupFileAgentEventHandlerManager.class);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Internal management functions and data for building the managers and
    // deregistering them
    // /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Create or return an existing manager of the requested class
     * 
     * @param managerClass
     * @return A manager of the requested class
     */
    private synchronized AbstractManager getManager(Class<? extends AbstractManager> managerClass) {
        // A hit returns the cached instance, so repeated calls for one class on one platform yield
        // the same manager object.
        AbstractManager m = managerMap.get(managerClass);
        if (m == null) {
            // A null result is not cached, so each later request for that class tries reflection
            // again and logs again if it still fails.
            m = createManager(managerClass);
            if (m != null) {
                managerMap.put(managerClass, m);
            }
        }
        // Null here means reflection failed for this class.
        return m;
    }

    /**
     * Run the deregisterAll for every manager in the manager map
     */
    public synchronized void deregisterAll() {
        // Only managers created through getManager on this platform are visited. The map is not
        // cleared afterwards, so later getter calls return the same instances, which can register
        // again.
        for (AbstractManager manager : managerMap.values()) {
            manager.deregisterAll();
        }
    }

    /**
     * A utility method for instantiating a manager object using reflection.
     * 
     * @param managerClass
     * @return the new manager, or null if it could not be created
     */
    private AbstractManager createManager(Class<? extends AbstractManager> managerClass) {
        try {
            // Requires a constructor whose single parameter type is exactly the runtime class of
            // this Platform. getDeclaredConstructor also finds protected and package-private
            // constructors, such as ModuleManager's and NotificationManager's. Calling them works
            // because this class is in the same package.
            Constructor<? extends AbstractManager> c = managerClass.getDeclaredConstructor(new Class[] { this.getClass() });
            return c.newInstance(new Object[] { this });
        } catch (Exception e) {
            // Every exception is caught here, including a missing constructor and a constructor
            // that throws (wrapped in InvocationTargetException). The failure is logged with the
            // class name and turned into a null return.
            log.error("Error creating manager class: " + managerClass.getName(), e);
            return null;
        }
    }

    /**
     * Private, so getPlatform is the only way to obtain an instance. Together with platformMap
     * this gives one Platform per namespace.
     */
    private Platform(Namespace namespace) {
        this.namespace = namespace;
        // A plain HashMap is enough because every read and write goes through synchronized methods
        // of this instance.
        managerMap = new HashMap<Class<? extends AbstractManager>, AbstractManager>();
    }

    /**
     * Get the namespace for this platform
     * 
     * @return the namespace
     */
    public Namespace getNamespace() {
        // Set once in the constructor. Managers read it on every registration call to scope their
        // entries.
        return namespace;
    }

    /** A static definition of the manager version to use for all plugins */
    private static final PlatformVersion platformVersion = new PlatformVersion();

    /**
     * Every platform returns the same static object, built with the no-argument PlatformVersion
     * constructor.
     */
    public PlatformVersion getPlatformVersion() {
        return platformVersion;
    }

    /**
     * The map of all platforms. Needed so we always fetch the same platform given the same namespace.
     */
    private static ConcurrentHashMap<Namespace, Platform> platformMap = new ConcurrentHashMap<Namespace, Platform>();

    /**
     * A static method to fetch or create if needed, the appropriate platform object given the
     * namespace
     * 
     * @param namespace
     * @return the Platform for the given namespace
     */
    public static Platform getPlatform(Namespace namespace) {
        // Fast path: no locking when the namespace already has a platform.
        Platform platform = platformMap.get(namespace);
        if (platform == null) {
            // Two threads can both see null and each build a Platform here. The constructor only
            // stores the namespace and an empty map, so the spare object costs nothing.
            platform = new Platform(namespace);
            // putIfAbsent is atomic: only the first thread's instance is stored, and any later
            // thread gets back the stored one instead of null.
            Platform otherPlatform = platformMap.putIfAbsent(namespace, platform);
            if (otherPlatform != null) {
                // The losing thread drops its own instance and adopts the stored one. This keeps
                // every caller of one namespace on the same Platform and the same manager cache.
                platform = otherPlatform;
            }
        }
        return platform;
    }

    /**
     * Remove the platform for the given namespace from the map
     * 
     * @param namespace
     */
    public static void deregisterPlatform(Namespace namespace) {
        // A later getPlatform for this namespace builds a new Platform with an empty manager
        // cache. References to the removed instance keep working but are no longer handed out.
        platformMap.remove(namespace);
    }
}
