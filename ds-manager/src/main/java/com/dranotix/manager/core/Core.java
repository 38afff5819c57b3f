package com.dranotix.manager.core;

import com.dranotix.commoncore.util.HashService;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.manager.core.db.DatabaseServerType;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.ReportTemplateMetadataPeer;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.upgrade.TenantCoreUpgrader;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.util.ServiceUtilities;
import com.dranotix.manager.platform.initialization.GlobalPlatformHook;
import com.dranotix.persistence1.Criteria;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRecord;
import com.dranotix.manager.core.virtual.VirtualThread;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Instance;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.StartupManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.IPathProvider;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.MTDatabaseCreateException;
import com.pelsavio.ds.platform.objects.mt.MTException;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantDatabaseState;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.plugin.PluginManager;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.cloud.CloudThread;
import com.pelsavio.manager.core.connector.ConnectorComponentFactory;
import com.pelsavio.manager.core.events.EventsComponentFactory;
import com.pelsavio.manager.mt.TenantSchemaCreationLocker;
import com.pelsavio.manager.mt.TenantTemplateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The core's start and stop: the start-up of a manager node (schema, tenants, manager globals,
 * node registration, the core's platform hooks, the plug-ins and the job scheduler), the
 * initialization of a new tenant's database, and the multi-tenant module.
 * <p>
 * The program's start (web or command line) calls {@link #start} once the settings are read
 * and the primary database is reachable; {@link #shutdown} stops what it started.
 */
public class Core
{
    private static final Log log = LogFactory.getLog(Core.class);

    /** The run level of a full start: plug-ins fully started, job scheduler running. */
    public static final int RUN_LEVEL_FULL = 100;

    /** The license of the multi-tenant module, an additional feature of the primary tenant. */
    public static final LicenseCode LICENSE_MT = new LicenseCode(10,
            new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.activationCode"), "3C", 2, false);

    /** The multi-tenant module. */
    public static final ModuleCode MT = new ModuleCode("MT", "multi-tenant",
            new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.activationCode"), false, LICENSE_MT);

    /**
     * Steps of a start that the caller adds: processPreThreads runs before the background work
     * (plug-ins, scheduler) starts, processPostThreads after it. For a new tenant,
     * processPostNewTenantAdministratorAccountCreation runs once its first administrator exists.
     */
    public interface IStartupCallback
    {
        void processPreThreads(Properties properties) throws Exception;

        default void processPostThreads() throws Exception
        {
        }

        default void processPostNewTenantAdministratorAccountCreation() throws Exception
        {
        }
    }

    private static volatile boolean started = false;

    // ------------------------------------------------------------------ node start and stop

    /**
     * Starts the core on this node.
     *
     * @param properties the start settings (dsm.properties and its override file)
     * @param pathProvider the web application's paths (plug-in jars in WEB-INF/lib); null without
     *        a web application
     * @param runLevel {@link #RUN_LEVEL_FULL} for a full start; below it the plug-ins get a
     *        minimal start and no job scheduler runs
     * @param callback steps of the caller, or null
     */
    public static synchronized void start(Properties properties, IPathProvider pathProvider, int runLevel, IStartupCallback callback)
        throws Exception
    {
        if (started)
        {
            return;
        }
        if (properties != null)
        {
            Globals.init(properties);
        }
        Properties settings = Globals.get().getProperties();
        log.info("Starting the manager " + Version.productVersionString() + " at run level " + runLevel);

        SystemContext t0Context = Tenants.t0SystemContext();
        boolean freshInstall;
        try (TNConnection connection = t0Context.beginConnection())
        {
            freshInstall = !PersistentPeer.tableExists(UpgradeTaskRecord.TABLE_NAME, connection, false);
        }
        // the manager's own pre-upgrade tasks fit the old data to the schema about to be upgraded
        if (!freshInstall)
        {
            UpgradeTaskRegistries.handleCorePreDbUpgradeTasks(t0Context);
        }
        upgradePrimarySchema(t0Context);

        Tenants.reloadAndRebalanceIfNeeded(false);
        ManagerGlobals.reload();
        // loads the primary tenant's key, which also decrypts the database servers' credentials
        ManagerGlobals.getPrivateKey(t0Context);
        if (ManagerGlobals.isMultiTenant(t0Context))
        {
            registerMultiTenantModuleCode(false, t0Context);
            upgradeTenantSchemas();
        }
        startEventStore();
        registerManagerNode(t0Context);
        createPrimaryAdministratorIfNone(t0Context, settings);
        try (TNTransaction transaction = t0Context.beginTransaction())
        {
            AdministratorSetting.insertCoreDefaults(transaction);
            Right.insertCoreRights(transaction);
            t0Context.commit(transaction);
        }
        try (T0Transaction transaction = t0Context.beginT0Transaction())
        {
            ReportTemplateMetadataPeer.insertCoreTemplates(transaction);
            t0Context.commit(transaction);
        }
        // the manager's own post-upgrade tasks; a new database only records them
        UpgradeTaskRegistries.handleCoreUpgradeTasks(freshInstall, t0Context);

        if (callback != null)
        {
            callback.processPreThreads(settings);
        }

        if (pathProvider != null)
        {
            String lib = pathProvider.getRealPath("/WEB-INF/lib");
            if (lib != null)
            {
                ServiceUtilities.processDeletionsOnServiceStart(new File(lib));
            }
        }
        GlobalPlatformHook.start();
        PluginManager.start(settings, pathProvider, runLevel);
        UpgradeTaskRegistries.refreshCompletedTasks();
        // the cloud connectors; their jobs run where the job scheduler runs
        ConnectorComponentFactory.initialize(runLevel >= RUN_LEVEL_FULL);
        if (runLevel >= RUN_LEVEL_FULL)
        {
            Scheduler.start();
            // each vCenter connector's virtual thread, restarted by RESTART_VIRTUAL_THREAD
            VirtualThread.startAll();
            // each real-time cloud account's cloud thread, restarted by RESTART_CLOUD_THREAD
            CloudThread.startAll();
            StartupManager.notifyFullStart();
        }
        GlobalPlatformHook.setInitialized(true);
        started = true;

        if (callback != null)
        {
            callback.processPostThreads();
        }
        log.info("Manager started as node " + ManagerGlobals.getManagerNodeID());
    }

    /**
     * Starts the core for a program run from the command line (a tool, a test).
     *
     * @param propertiesFile the settings file: a file path, else a resource on the class path;
     *        its values override dsm.properties
     * @param pathProvider the web application's paths, or null
     * @param nodeName the name this node registers under, or null for the host name
     * @param runLevel the run level (0 for a minimal start)
     * @param callback steps of the caller, or null
     */
    public static void startCommandLine(String propertiesFile, IPathProvider pathProvider, String nodeName, int runLevel,
            IStartupCallback callback) throws Exception
    {
        Properties properties = new Properties();
        properties.putAll(Globals.get().getProperties());
        if (propertiesFile != null)
        {
            properties.putAll(readProperties(propertiesFile));
        }
        if (nodeName != null && !nodeName.isEmpty())
        {
            properties.setProperty(DsmProperties.PROP_NAME_MANAGER_MANAGERNODE.getName(), nodeName);
        }
        start(properties, pathProvider, runLevel, callback);
    }

    static Properties readProperties(String name) throws IOException
    {
        Properties properties = new Properties();
        File file = new File(name);
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                properties.load(in);
            }
            return properties;
        }
        try (InputStream in = Core.class.getClassLoader().getResourceAsStream(name))
        {
            if (in == null)
            {
                throw new IOException("No settings file " + name);
            }
            properties.load(in);
        }
        return properties;
    }

    /**
     * Stops what {@link #start} started: the job scheduler and the plug-ins. The node's record
     * keeps the time it stopped. The process itself goes on.
     */
    public static synchronized void shutdown()
    {
        log.info("Stopping the manager");
        GlobalPlatformHook.setInitialized(false);
        Scheduler.stop();
        VirtualThread.stopAll();
        CloudThread.stopAll();
        ConnectorComponentFactory.shutdown();
        try
        {
            PluginManager.stop();
        }
        catch (Exception e)
        {
            log.warn("Unable to stop the plug-ins", e);
        }
        Integer nodeID = ManagerGlobals.getManagerNodeID();
        if (nodeID != null)
        {
            try (T0Transaction transaction = Tenants.t0SystemContext().beginT0Transaction())
            {
                ManagerNode node = ManagerNodePeer.retrieveByPK(nodeID, transaction);
                if (node != null)
                {
                    node.setShutdownDate(new Date());
                    node.save(transaction);
                    transaction.commit();
                }
            }
            catch (Exception e)
            {
                log.warn("Unable to record the shutdown of node " + nodeID, e);
            }
        }
        started = false;
    }

    /** The core's tables of the primary database are created or brought up to this version. */
    /**
     * Brings the schemas of the other tenants to this version; no tenant schema may be created
     * meanwhile. A tenant whose upgrade fails is logged and left for the upgrade screen.
     */
    private static void upgradeTenantSchemas() throws SQLException
    {
        TenantSchemaCreationLocker locker = TenantSchemaCreationLocker.getInstance();
        locker.lockSchemaCreation("upgrade to " + Version.productVersionString());
        try
        {
            for (TenantInfo tenantInfo : Tenants.getAllTenantInfoDatabaseReady())
            {
                if (tenantInfo.isT0())
                {
                    continue;
                }
                try
                {
                    UpgradeTaskRegistries.handleCorePreDbUpgradeTasks(Tenants.getTenantSystemContext(tenantInfo));
                    TenantCoreUpgrader upgrader = new TenantCoreUpgrader(Tenants.getTenantSystemContext(tenantInfo),
                            AllPersistentObjects.getAllCorePersistentObjects(), Version.productVersionString(),
                            FeatureFlagClient.instance());
                    upgrader.upgradeTenant(tenantInfo.getID());
                }
                catch (Exception e)
                {
                    log.error("Unable to upgrade the database of tenant " + tenantInfo, e);
                }
            }
        }
        finally
        {
            locker.unlockSchemaCreation();
        }
    }

    /**
     * Creates or upgrades the event tables (packet logs, integrity, log inspection, application
     * control events...) of every tenant whose database is ready, through the events store.
     */
    private static void startEventStore() throws Exception
    {
        List<com.dranotix.persistence1.IContext> contexts = new ArrayList<>();
        for (TenantInfo tenantInfo : Tenants.getAllTenantInfoDatabaseReady())
        {
            contexts.add(Tenants.getTenantSystemContext(tenantInfo));
        }
        EventsComponentFactory.getEventStorage().startup(contexts);
    }

    private static void upgradePrimarySchema(SystemContext t0Context) throws Exception
    {
        List<Class<?>> tables = new ArrayList<Class<?>>();
        tables.addAll(Arrays.asList(AllPersistentObjects.getAllCoreT0PersistentObjects()));
        tables.addAll(Arrays.asList(AllPersistentObjects.getAllCorePersistentObjects()));
        @SuppressWarnings("unchecked")
        Class<? extends com.dranotix.persistence1.PersistentObject<?>>[] array = tables.toArray(new Class[tables.size()]);
        SchemaManager.run(array, null, false, false, true, null, null, null, t0Context);
    }

    /**
     * Finds this node's record by its name (the manager.node setting, else the host name), or
     * adds one, records the start and the ports and sets {@link ManagerGlobals#managerNodeID}; the
     * manager's own GUID is made with the first node.
     */
    static void registerManagerNode(SystemContext t0Context) throws SQLException
    {
        String name = (String) DsmProperties.PROP_NAME_MANAGER_MANAGERNODE.getValue(ManagerGlobals.getProperties());
        if (name == null)
        {
            name = ManagerGlobals.getManagerHostname();
        }
        Date now = new Date();
        try (T0Transaction transaction = t0Context.beginT0Transaction())
        {
            List<ManagerNode> nodes = ManagerNodePeer.doSelect(new Criteria(new Where("ManagerHostname", name)), transaction);
            ManagerNode node;
            if (nodes.isEmpty())
            {
                node = new ManagerNode();
                node.setManagerNodeGUID(new com.dranotix.commoncore.general.GUIDGenerator().toString());
                node.setManagerHostname(name);
                node.setCreateDate(now);
            }
            else
            {
                node = nodes.get(0);
            }
            node.setVersion(Version.productVersionString());
            node.setManagerPort(ManagerGlobals.getManagerPort());
            node.setHeartbeatPort(ManagerGlobals.getHeartbeatPort());
            node.setStartupDate(now);
            node.setLastActivityDate(now);
            node.setShutdownDate(null);
            node.save(transaction);
            if (Settings.loadSystemSettingAsString(SystemSettingHidden.dsmGUID, transaction).isEmpty())
            {
                Settings.saveSystemSetting(SystemSettingHidden.dsmGUID, new com.dranotix.commoncore.general.GUIDGenerator().toString(), null, transaction);
            }
            transaction.commit();
            ManagerGlobals.managerNodeID = node.getManagerNodeID();
        }
    }

    // ------------------------------------------------------------------ globals and modules

    /**
     * Reads again what the manager globals keep from the settings (license states, keys), after
     * system settings were saved.
     */
    public static void reloadManagerGlobals(ILimitedContext context)
    {
        ManagerGlobals.reload();
        if (ManagerGlobals.isMultiTenant(context))
        {
            try
            {
                registerMultiTenantModuleCode(false, Tenants.t0SystemContext());
            }
            catch (SQLException e)
            {
                log.warn("Unable to register the multi-tenant module", e);
            }
        }
    }

    /**
     * Makes the multi-tenant module known to the licensing. Whether it is licensed still depends
     * on the primary tenant's activation codes.
     *
     * @param install true when multi-tenancy is being turned on: the module's license is also
     *        evaluated again for the context's tenant
     */
    public static void registerMultiTenantModuleCode(boolean install, Context context) throws SQLException
    {
        Platform platform = Platform.getPlatform(CoreNamespace.CNS);
        if (install)
        {
            platform.getModuleManager().installModuleCode(MT, context);
        }
        else
        {
            platform.getModuleManager().registerModuleCode(MT);
        }
    }

    // ------------------------------------------------------------------ tenants

    /**
     * The primary database's server, where tenant databases go unless another server is chosen.
     * It is not a stored record: its ID is 0 and its values come from the primary tenant's
     * database settings (credentials in plain text).
     */
    public static TenantDatabaseServer getDefaultTenantDatabaseServer()
    {
        TenantInfo t0 = TenantInfo.getT0();
        TenantDatabaseServer server = new TenantDatabaseServer();
        server.setTenantDatabaseServerID(Integer.valueOf(0));
        String host = "";
        String instance = "";
        String user = "";
        String password = "";
        String name = "";
        try
        {
            SelectiveEncryptionProperties properties = t0.getProperties();
            String type = properties.getProperty("database.type", "");
            name = properties.getProperty("database.name", "");
            String hostAndPort = properties.getProperty("database." + type + ".server", "");
            int colon = hostAndPort.lastIndexOf(':');
            if (colon > 0)
            {
                host = hostAndPort.substring(0, colon);
                instance = hostAndPort.substring(colon + 1);
            }
            else
            {
                host = hostAndPort;
            }
            user = properties.getProperty("database." + type + ".user", "");
            password = properties.getProperty("database." + type + ".password", "");
        }
        catch (SQLException e)
        {
            log.warn("The primary database settings are not readable", e);
        }
        server.setName(name);
        server.setDescription(name);
        server.setIpAddress(host);
        server.setInstance(instance);
        server.setUserDomain("");
        server.setUserId(user);
        server.setUserPassword(password);
        server.setDatabaseServerType(getDatabaseServerType(t0.getDatabaseType()));
        server.setState(TenantDatabaseState.ACTIVE);
        return server;
    }

    private static DatabaseServerType getDatabaseServerType(Persistence1Interface.DatabaseType type)
    {
        if (type != null)
        {
            DatabaseServerType serverType = DatabaseServerType.getDatabaseServerType(type.getCode());
            if (serverType != null)
            {
                return serverType;
            }
        }
        return DatabaseServerType.POSTGRESQL;
    }

    /**
     * Initializes a tenant that tenant creation has just stored: creates its database and tables
     * (unless it is a cached tenant being activated, which has them), runs the callback's steps,
     * creates its first administrator with the given password, activates its activation codes and
     * sets its state: ACTIVE, CONFIRMATION_REQUIRED when the administrator must confirm first, or
     * CACHE_READY_FOR_USE for a cached tenant, which gets no administrator yet.
     *
     * @throws MTDatabaseCreateException when the database could not be created
     */
    public static void startFullTenantInitialization(Context context, TenantInfo tenantInfo, IStartupCallback callback,
            String adminAcct, String adminPass, String adminEmail, String[] activationCodes, boolean confirmationRequired,
            TenantCacheActionInfo cacheInfo) throws Exception
    {
        TenantCacheActionInfo.CacheAction action = cacheInfo == null ? TenantCacheActionInfo.CacheAction.NOT_CACHE_WORK : cacheInfo.action;
        SystemContext tenantContext = Tenants.getTenantSystemContext(tenantInfo);
        Properties settings = Globals.get().getProperties();

        if (action != TenantCacheActionInfo.CacheAction.ACTIVATING)
        {
            // no new tenant schemas while the tenants are being upgraded
            TenantSchemaCreationLocker.getInstance().checkSchemaCreationAllowed();
            createTenantDatabase(tenantInfo);
            TenantCoreUpgrader upgrader = new TenantCoreUpgrader(tenantContext, AllPersistentObjects.getAllCorePersistentObjects(),
                    Version.productVersionString(), FeatureFlagClient.instance());
            upgrader.upgradeTenant(tenantInfo.getID());
            try (TNTransaction transaction = tenantContext.beginTransaction())
            {
                AdministratorSetting.insertCoreDefaults(transaction);
                Right.insertCoreRights(transaction);
                tenantContext.commit(transaction);
            }
            // the template a primary tenant administrator took, if any, replaces the defaults
            try (TNConnection connection = tenantContext.beginConnection())
            {
                TenantTemplateService.getInstance().applyTemplate(connection.getConnection());
            }
            if (callback != null)
            {
                callback.processPreThreads(settings);
                callback.processPostThreads();
            }
        }

        if (action == TenantCacheActionInfo.CacheAction.INITIALIZING)
        {
            setTenantState(context, tenantInfo, TenantState.CACHE_READY_FOR_USE);
            return;
        }

        if (adminAcct != null)
        {
            createFirstAdministrator(tenantContext, tenantInfo, adminAcct, adminPass, adminEmail);
            if (callback != null)
            {
                callback.processPostNewTenantAdministratorAccountCreation();
            }
        }

        if (activationCodes != null)
        {
            activate(tenantContext, activationCodes);
        }

        setTenantState(context, tenantInfo, confirmationRequired ? TenantState.CONFIRMATION_REQUIRED : TenantState.ACTIVE);
        Tenants.reloadAndRebalanceIfNeeded(false);
    }

    /**
     * Creates the tenant's database on its server, through a connection to the server's
     * maintenance database.
     */
    static void createTenantDatabase(final TenantInfo tenantInfo) throws MTDatabaseCreateException
    {
        Persistence1Interface persistence = new Persistence1Instance();
        try
        {
            final SelectiveEncryptionProperties serverProperties = new SelectiveEncryptionProperties();
            serverProperties.putAll(tenantInfo.getProperties());
            serverProperties.setProperty("database.name", getMaintenanceDatabaseName(tenantInfo.getDatabaseType(),
                    tenantInfo.getProperties().getProperty("database.name")));
            ITenantInfo server = new ITenantInfo()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean isT0()
                {
                    return false;
                }

                @Override
                public Integer getID()
                {
                    return Integer.valueOf(-1);
                }

                @Override
                public String getTenantGUID()
                {
                    return null;
                }

                @Override
                public String getTenantName()
                {
                    return tenantInfo.getTenantName();
                }

                @Override
                public SelectiveEncryptionProperties getProperties()
                {
                    return serverProperties;
                }

                @Override
                public Persistence1Interface.DatabaseType getDatabaseType()
                {
                    return tenantInfo.getDatabaseType();
                }
            };
            try (Connection connection = persistence.getConnection(server))
            {
                persistence.createTenantDatabase(connection, tenantInfo, null);
            }
        }
        catch (SQLException e)
        {
            throw new MTDatabaseCreateException("Unable to create the database of tenant " + tenantInfo.getTenantName(), e);
        }
        finally
        {
            persistence.shutdown();
        }
    }

    /** The database a server always has, to connect to while the tenant's does not exist yet. */
    static String getMaintenanceDatabaseName(Persistence1Interface.DatabaseType type, String tenantDatabaseName)
    {
        if (type == Persistence1Interface.DatabaseType.PostgreSQL)
        {
            return "postgres";
        }
        if (type == Persistence1Interface.DatabaseType.SqlServer)
        {
            return "master";
        }
        return tenantDatabaseName;
    }

    /**
     * Gives a new primary tenant its first administrator, named by the administrator.username and
     * administrator.password settings, so that someone can sign in.
     */
    private static void createPrimaryAdministratorIfNone(SystemContext t0Context, Properties settings) throws Exception
    {
        String username = settings.getProperty("administrator.username");
        if (username == null || username.isEmpty())
        {
            return;
        }
        try (TNConnection connection = t0Context.beginConnection())
        {
            if (AdministratorPeer.doCount(new Criteria(), connection) > 0)
            {
                return;
            }
        }
        createFirstAdministrator(t0Context, t0Context.getTenantInfo(), username, settings.getProperty("administrator.password"), null);
        log.info("Created the first administrator " + username);
    }

    private static void createFirstAdministrator(SystemContext tenantContext, TenantInfo tenantInfo, String username, String password,
            String email) throws SQLException, java.security.NoSuchAlgorithmException
    {
        try (TNTransaction transaction = tenantContext.beginTransaction())
        {
            Integer roleID = AdministratorRolePeer.getFullAccessAdministratorRoleID(transaction);
            if (roleID == null)
            {
                AdministratorRole role = new AdministratorRole();
                role.setTBUID(AdministratorRole.FULL_ACCESS_TBUID);
                role.setName("Full Access");
                role.setDescription("");
                role.setAllHosts(true);
                role.setAllSecurityProfiles(true);
                role.setAllowGUI(true);
                role.setAllowWebService(true);
                role.save(transaction);
                roleID = role.getAdministratorRoleID();
            }
            Date now = new Date();
            Administrator administrator = new Administrator();
            administrator.setUsername(username);
            administrator.setName(username);
            administrator.setDescription("");
            administrator.setPassword(HashService.hash(password));
            administrator.setEmailAddress(email == null ? "" : email);
            administrator.setAdministratorRoleID(roleID);
            administrator.setActive(true);
            administrator.setPrimaryContact(true);
            administrator.setReceiveNotifications(true);
            administrator.setLanguage(tenantInfo.getLocale().getLanguage());
            administrator.setCountry(tenantInfo.getLocale().getCountry());
            administrator.setTimeZone(tenantInfo.getTimeZone());
            administrator.setTimeAdminCreated(now);
            administrator.setLastPasswordChange(now);
            administrator.save(transaction);
            transaction.commit();
        }
    }

    /**
     * Activates the tenant's activation codes; a code that is not genuine stops the creation
     * with its license error.
     */
    private static void activate(SystemContext tenantContext, String[] activationCodes) throws Exception
    {
        try (TNTransaction transaction = tenantContext.beginTransaction())
        {
            for (String code : activationCodes)
            {
                if (code == null || code.trim().isEmpty())
                {
                    continue;
                }
                ActivationCode activationCode = new ActivationCode();
                activationCode.setActivationCode(LicenseUtilities.composeACDash(code));
                LicenseUtilities.activate(activationCode, null, true, true, transaction);
                activationCode.save(transaction);
            }
            transaction.commit();
        }
        ManagerGlobals.recalculateLicenseStatus(tenantContext);
    }

    private static void setTenantState(Context context, TenantInfo tenantInfo, TenantState state) throws SQLException, MTException
    {
        try (T0Transaction transaction = context.beginT0Transaction())
        {
            Tenant tenant = TenantPeer.retrieveByPK(tenantInfo.getID(), transaction);
            if (tenant == null)
            {
                throw new MTException("Tenant " + tenantInfo.getID() + " no longer exists");
            }
            tenant.setState(state);
            tenant.save(transaction);
            transaction.commit();
        }
    }
}
