/*
 * Manages per-tenant JDBC connection pools built with Apache Commons DBCP2 and Pool2, all tenants
 * sharing one database type. A tenant is set up lazily by initDatabase on its first getConnection
 * or testDatabaseConnection. The tenant's properties pick the database type and JDBC driver, fill
 * a per-tenant Properties object, and register a pool with the pooling driver under a key from the
 * DBInstance. Connections are fetched through DriverManager with the dbcp URL prefix and returned
 * through closeConnection, which stamps the pool's last-access time. The running set marks
 * initialized tenants and is also the lock for setup and teardown; refreshDatabase, closeDatabase,
 * clearCaches and shutdown drop a tenant's map entries so its next request rebuilds them.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence.lock.TenantDbLockManager;
import com.dranotix.persistence.lock.TenantDbLockTracker;
import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.SqlServerInstance;
import com.dranotix.persistence1.db.StartupInstance;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

public class Persistence1Instance implements Persistence1Interface {

    protected static final Log log = LogFactory.getLog(Persistence1Instance.class);

    /**
     * Tenants whose pool has been set up. It is also the monitor for every setup and teardown
     * block, and each access to this plain HashSet in the class happens under that lock.
     */
    private Set<ITenantInfo> running;

    /**
     * Fixed by the first initDatabase call. A later tenant with a different database.type is
     * rejected, and shutdown does not reset it.
     */
    private DatabaseType databaseType;
    private Map<ITenantInfo, String> databaseName;
    /**
     * Starts as a StartupInstance and is replaced by the type-specific instance on the first
     * initialization. It supplies connection strings, pool keys, validation queries and
     * logon-error detection.
     */
    private DBInstance dBInstance;
    private Map<ITenantInfo, Properties> dbPropertiesMap;
    /**
     * Holds one pool record per tenant. Removal here is what makes a tenant count as torn down for
     * getInfo, getTotalActiveConnections and clearCaches.
     */
    private Map<ITenantInfo, GenericObjectPoolRecord> tenantConnectionPool;
    private PoolingDriver poolingDriver;

    /**
     * An instance-wide flag that each initDatabase call overwrites from the tenant it is
     * initializing. When true, every connection handed out or released is reported to
     * connLockTracker.
     */
    public boolean tenantDbLockingEnabled = false;
    private TenantDbLockTracker connLockTracker;

    protected static class GenericObjectPoolRecord {
        protected GenericObjectPool<PoolableConnection> connectionPool;
        /**
         * Epoch millis, set when the record is created and again on each closeConnection.
         * clearCaches compares it with its stale date.
         */
        protected long lastAccessed;
    }

    public Persistence1Instance() {
        running = new HashSet<>();
        databaseName = new ConcurrentHashMap<>();
        dBInstance = new StartupInstance();
        dbPropertiesMap = new ConcurrentHashMap<>();
        poolingDriver = new PoolingDriver();
        tenantConnectionPool = new ConcurrentHashMap<>();
        connLockTracker = null;
    }

    @Override
    public void shutdown() {
        synchronized (running) {
            // Pools are closed only when some tenant is running, but the maps are cleared either
            // way. An exception from one tenant is swallowed so the remaining tenants still close.
            if (running.size() > 0) {
                for (ITenantInfo k : tenantConnectionPool.keySet()) {
                    try {
                        closeCurrentDatabase(k);
                    } catch (Exception ignore) {
                    }
                }
            }
            dbPropertiesMap.clear();
            tenantConnectionPool.clear();
            databaseName.clear();
            running.clear();
        }
    }

    @Override
    public String getDatabaseName(ITenantInfo tenantInfo) {
        return databaseName.get(tenantInfo);
    }

    /**
     * Initializes the database for the current tenant
     * 
     * @param tenantInfo
     * @throws SQLException
     */
    private void initDatabase(ITenantInfo tenantInfo) throws SQLException {
        synchronized (running) {
            SelectiveEncryptionProperties properties = tenantInfo.getProperties();
            // A fresh Properties object is stored for the tenant before any checks run. It is
            // later handed to the DBInstance, the connection factory, the pool key and every
            // DriverManager lookup for this tenant.
            Properties dbProperties = new Properties();
            dbPropertiesMap.put(tenantInfo, dbProperties);
            String dbTypeStr = properties.getProperty("database.type", "Embedded");
            DatabaseType dbType;
            try {
                // Enum valueOf is case-sensitive, so a value such as "embedded" fails here and is
                // rethrown as an SQLException wrapping the lookup error.
                dbType = DatabaseType.valueOf(dbTypeStr);
            } catch (Exception ex) {
                throw new SQLException("Invalid database type specified: " + dbTypeStr, ex);
            }
            if (databaseType != null) {
                // ensure new database type is the same as old database type
                if (!databaseType.equals(dbType)) {
                    throw new SQLException("Cannot switch database type for an initialized Persistence1 instance");
                }
            } else {
                // set up the database driver
                databaseType = dbType;
                // The DBInstance and the driver class are chosen only on the first initialization;
                // later tenants reuse them.
                dBInstance = Persistence1Interface.getDBInstance(dbType);
                try {
                    switch (databaseType) {
                    case Embedded:
                        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
                        break;
                    case Memory:
                        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
                        break;
                    case SqlServer:
                        // Use the JTDS driver, if configured to do so, otherwise use the MS SQLServer driver
                        String driver = properties.getProperty("database.SqlServer.driver", "");
                        // Any value other than jTDS, compared without case and including the empty
                        // default, selects the Microsoft driver.
                        if (SqlServerInstance.SqlServerDriver.jTDS.name().equalsIgnoreCase(driver)) {
                            Class.forName("net.sourceforge.jtds.jdbc.Driver");
                        } else {
                            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                        }
                        break;
                    case PostgreSQL:
                        Class.forName("org.postgresql.Driver");
                        break;
                    case Oracle:
                        Class.forName("oracle.jdbc.OracleDriver");
                        break;
                    case MySQL:
                        Class.forName("com.mysql.jdbc.Driver");
                        break;
                    default:
                        throw new SQLException("Unknown database type.");
                    }
                } catch (ClassNotFoundException ex) {
                    throw new SQLException("Driver class for database type " + databaseType + " not found.");
                }
            }

            // These calls run on every tenant initialization. setDefaultConnectionProperties
            // receives the still-empty dbProperties that the connection string and pool key below
            // are built from.
            dBInstance.encryptSensitiveInformation(properties);
            dBInstance.setDefaultConnectionProperties(properties, dbProperties);

            this.tenantDbLockingEnabled = P1Properties.PROP_NAME_TENANT_DB_LOCK_ENABLED.getValue(properties);
            if (this.tenantDbLockingEnabled) {
                // The tracker is looked up by the name connLock from the shared lock manager. It
                // is needed before any connection is handed out while locking is on.
                this.connLockTracker = (TenantDbLockTracker) TenantDbLockManager.getLockManager().getLockTracker(
                        "connLock");
            }

            String disableSchemaManager = properties.getProperty("database.schema.management.disable");
            // SchemaManager settings are global rather than per tenant. A full disable takes
            // precedence; otherwise a comma-separated class list is added, split without trimming,
            // so "A, B" yields "A" and " B".
            if (disableSchemaManager != null && Boolean.parseBoolean(disableSchemaManager)) {
                SchemaManager.setDisabled(true);
            } else {
                final String disabledClasses = properties.getProperty("database.schema.management.disabledClasses");
                if (disabledClasses != null) {
                    SchemaManager.addDisabledClasses(disabledClasses.split(","));
                }
            }

            // If the tenant sets no database.name, it falls back to dsm. The name is stored per
            // tenant because closeCurrentDatabase and the pool key depend on it.
            String dbName = properties.getProperty("database.name", "dsm");
            databaseName.put(tenantInfo, dbName);

            // Obtain the connection factory
            ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
                    dBInstance.getConnectionString(dbName, dbProperties), dbProperties);

            // Passing null as the JMX name means this factory is not registered with JMX.
            PoolableConnectionFactory poolableConnFactory = new PoolableConnectionFactory(connectionFactory, null);

            // Get or create an ObjectPool for the current tenant
            GenericObjectPoolRecord record = tenantConnectionPool.get(tenantInfo);
            // On a re-init for a tenant that still has a record, the existing pool is reused and
            // reconfigured below rather than replaced.
            if (record == null) {
                record = new GenericObjectPoolRecord();
                record.connectionPool = new GenericObjectPool((PooledObjectFactory) poolableConnFactory);
                record.lastAccessed = System.currentTimeMillis();
                tenantConnectionPool.put(tenantInfo, record);
            }

            GenericObjectPool<PoolableConnection> connectionPool = record.connectionPool;

            // Configure the connectionPool
            // Don't fail when the pool is exhausted
            connectionPool.setMaxTotal(-1);
            // With no total limit set above, a borrow creates a new connection instead of waiting.
            connectionPool.setBlockWhenExhausted(false);
            // Maximum of 100 instances in the IDLE state
            connectionPool.setMaxIdle(100);
            // Every 30 seconds test up to 10 instances in the IDLE state
            connectionPool.setMinEvictableIdleTimeMillis(30000L);
            // An idle connection becomes eligible for eviction after 30 s. Each evictor run
            // examines up to 10 idle connections, and testWhileIdle validates the ones it keeps.
            connectionPool.setNumTestsPerEvictionRun(10);
            // Test whenever an object is borrowed
            connectionPool.setTestOnBorrow(true);
            // Returned connections are not validated; only borrowing and the idle evictor check
            // them.
            connectionPool.setTestOnReturn(false);
            connectionPool.setTestWhileIdle(true);
            // Run the evictor thread every 30 seconds
            connectionPool.setTimeBetweenEvictionRunsMillis(30000L);

            // Attach the pool to the poolable connection factory
            poolableConnFactory.setPool(connectionPool);
            // Because testOnBorrow is on, the factory runs this query on each connection it lends
            // out.
            poolableConnFactory.setValidationQuery(dBInstance.getValidationQuery());
            poolableConnFactory.setDefaultReadOnly(false);
            poolableConnFactory.setCacheState(true);
            poolableConnFactory.setDefaultAutoCommit(true);
            // Each pooled connection starts writable, in auto-commit and READ_COMMITTED;
            // getConnection may change the isolation afterwards.
            poolableConnFactory.setDefaultTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

            // Register the pool with the driver
            String key = dBInstance.getConnectionPoolKey(dbName, dbProperties);
            // The key must match the one getConnection, testDatabaseConnection and
            // closeCurrentDatabase compute from the same name and properties, since they borrow
            // from or close the pool by it.
            poolingDriver.registerPool(key, connectionPool);

            // The tenant is marked running only after every step above succeeds, so a failed init
            // is retried on the next request.
            running.add(tenantInfo);
        }
    }

    @Override
    public boolean testDatabaseConnection(ITenantInfo tenantInfo) throws SQLException {
        if (tenantInfo == null) {
            throw new SQLException("Invalid call to testConnection without ITenantInfo");
        }

        boolean validConnection = false;
        // The pool count taken before init lets the finally block tell whether this test
        // registered a new pool.
        int originalSizePoolingDriver = 0;
        boolean isAddedNewPool = false;

        if (tenantInfo.isT0()) {
            // tenant 0 is always reported as a passing connection test
            return true;
        }

        synchronized (running) {
            boolean createdForTestConnection = false;
            if (!running.contains(tenantInfo)) {
                // Only a tenant that was not yet running is initialized here and torn down again
                // afterwards, so a test never removes a tenant that was in use.
                originalSizePoolingDriver = poolingDriver.getPoolNames().length;
                initDatabase(tenantInfo);
                createdForTestConnection = true;
            }

            // Initialize driver to use the ObjectPool
            String key = dBInstance.getConnectionPoolKey(databaseName.get(tenantInfo), dbPropertiesMap.get(tenantInfo));
            // The dbcp URL prefix makes DriverManager pass the request to the pooling driver,
            // which borrows from the pool registered under key.
            String connectionString = "jdbc:apache:commons:dbcp:" + key;
            Connection c = null;
            try {
                c = getConnectionFromPool(connectionString, tenantInfo);
                validConnection = true;
            } catch (SQLException e) {
                // Any SQLException, including one from the lock tracker, is reported as a failed
                // test instead of being thrown.
                validConnection = false;
            } finally {
                try {
                    if (c != null && !c.isClosed()) {
                        // The tracker is told the connection is released before closing, to
                        // balance the resourceAcquired done in getConnectionFromPool.
                        if (this.tenantDbLockingEnabled) {
                            this.connLockTracker.resourceReleased(tenantInfo.getID(), c);
                        }
                        c.close();
                    }

                    if (createdForTestConnection) {
                        // For example, 3 pools before and 4 after init gives true, so
                        // closeDatabase also shuts the database and closes the pool. Equal counts,
                        // where the key was already registered, only clear the pool.
                        isAddedNewPool = (originalSizePoolingDriver != poolingDriver.getPoolNames().length);
                        closeDatabase(tenantInfo, isAddedNewPool);
                        closeCurrentDatabase(tenantInfo);
                    }
                } catch (Exception e) {
                    // Cleanup failures are logged, and the result of the test is still returned.
                    log.error("Error during closing current database for testConnection " + tenantInfo, e);
                }
            }
            return validConnection;
        }
    }

    @Override
    public Connection getConnection(int transactionIsolationLevel, ITenantInfo tenantInfo) throws SQLException {
        if (tenantInfo == null) {
            throw new SQLException("Invalid call to getConnection without ITenantInfo");
        }

        // Only initialization is serialized. Borrowing below runs outside the lock so tenants do
        // not wait on each other.
        synchronized (running) {
            if (!running.contains(tenantInfo)) {
                initDatabase(tenantInfo);
            }
        }

        // Initialize driver to use the ObjectPool
        String key = dBInstance.getConnectionPoolKey(databaseName.get(tenantInfo), dbPropertiesMap.get(tenantInfo));
        String connectionString = "jdbc:apache:commons:dbcp:" + key;
        Connection c;
        try {
            c = getConnectionFromPool(connectionString, tenantInfo);
        } catch (SQLException e) {
            // force a re-init of the tenant database, only if there is a logon exception
            if (!dBInstance.isLogonException(e)) {
                throw e;
            }
            if (log.isDebugEnabled()) {
                log.debug("Logon exception while pulling a connection, will try to refresh, tenant: " + tenantInfo, e);
            } else {
                log.info("Logon exception while pulling a connection, will try to refresh, tenant: " + tenantInfo);
            }
            synchronized (running) {
                refreshDatabase(tenantInfo);
                initDatabase(tenantInfo);
            }
            c = getConnectionFromPool(connectionString, tenantInfo);
            log.info("Refresh of credentials succeeded, password: " + tenantInfo);
        }
        // Set Transcation Isolation Level
        dBInstance.setTransactionIsolation(c, transactionIsolationLevel);

        return c;
    }

    private Connection getConnectionFromPool(String connectionString, ITenantInfo tenantInfo) throws SQLException {
        // Tenant dbProperties are passed with every URL. The dbcp URL is served by the registered
        // pool, while the raw Derby URLs from closeCurrentDatabase go straight to the Derby
        // driver.
        Connection connection = DriverManager.getConnection(connectionString, dbPropertiesMap.get(tenantInfo));

        if (this.tenantDbLockingEnabled) {
            try {
                // If the tracker refuses the connection, it is closed through closeConnection
                // before the error is rethrown, so it does not stay borrowed.
                this.connLockTracker.resourceAcquired(tenantInfo.getID(), connection);
            } catch (SQLException e) {
                closeConnection(connection, tenantInfo);
                throw e;
            }
        }
        // clear any caching in PersistentObjectCache for new connection.
        PersistentObjectCache.clearInvalidationsForConnection(connection, tenantInfo);
        return connection;
    }

    @Override
    public void closeConnection(Connection connection, ITenantInfo tenantInfo) {
        if (connection != null) {
            try {
                // nothing in PersistentObjectCache should be left referencing this connection.
                PersistentObjectCache.clearInvalidationsForConnection(connection, tenantInfo);
            } finally {
                try {
                    // The lock tracker entry is released whether or not the connection is still open.
                    if (this.tenantDbLockingEnabled) {
                        this.connLockTracker.resourceReleased(tenantInfo.getID(), connection);
                    }
                    // A connection already reported closed is closed again anyway, and any error
                    // from that second close is only logged.
                    if (!connection.isClosed()) {
                        connection.close();
                    } else {
                        log.info("Connection was already closed, still proceed with another close ");
                        try {
                            connection.close();
                        } catch (SQLException sqlEx) {
                            log.warn("Closing of an already closed connection threw an exception", sqlEx);
                        }
                    }
                    // Refreshing lastAccessed on each return keeps a pool in use from being
                    // treated as stale by clearCaches.
                    GenericObjectPoolRecord record = tenantConnectionPool.get(tenantInfo);
                    if (record != null) {
                        record.lastAccessed = System.currentTimeMillis();
                    } else {
                        log.warn("Unable to find connection pool for tenant " + tenantInfo.getID());
                    }
                } catch (SQLException e) {
                    // Close errors are logged, not thrown, so callers can always release a
                    // connection without handling exceptions.
                    log.error("Unable to close connection.", e);
                }
            }
        }
    }

    @Override
    public DBInstance getDBInstance() {
        return dBInstance;
    }

    @Override
    public void setDBInstance(DBInstance instance) {
        // The instance is replaced for all tenants. Once databaseType is set, initDatabase keeps
        // whatever instance is here.
        dBInstance = instance;
    }

    /**
     * Closes databases and connection pooling the currently being used for a specific tenant.
     * 
     * @throws Exception
     */
    private void closeCurrentDatabase(ITenantInfo tenantInfo) throws Exception {
        String dbName = databaseName.get(tenantInfo);
        // A tenant with no stored name or properties was never initialized or is already torn
        // down, so there is nothing to close.
        if (dbName == null) {
            return;
        }
        Properties dbProperties = dbPropertiesMap.get(tenantInfo);
        if (dbProperties == null) {
            return;
        }
        // The create entry is held out while the drop or shutdown URL is built and used. It is
        // restored before the pool key is computed so the key matches the one used at
        // registration.
        Object oldCreateValue = dbProperties.remove("create");
        boolean runningEmbedded = DatabaseType.Embedded.equals(databaseType);
        boolean runningMemory = DatabaseType.Memory.equals(databaseType);

        try {
            if (runningMemory) {
                // Derby's drop=true removes an in-memory database and shutdown=true stops an
                // embedded one. Derby reports success for these by throwing, so the returned
                // connection is not kept.
                getConnectionFromPool(dBInstance.getConnectionString(dbName, dbProperties) + ";drop=true", tenantInfo);
            } else if (runningEmbedded) {
                getConnectionFromPool(dBInstance.getConnectionString(dbName, dbProperties) + ";shutdown=true", tenantInfo);
            }
        } catch (SQLException e) {
            // the expected shutdown error (08006 / 45000) is ignored
            if (!("08006".equals(e.getSQLState()) && e.getErrorCode() == 45000)) {
                // Any other failure is only logged, and the pool below is still closed.
                log.warn(e.getSQLState() + " " + e.getErrorCode() + " " + e.getMessage());
            }
        }
        if (oldCreateValue != null) {
            dbProperties.put("create", oldCreateValue);
        }
        String key = dBInstance.getConnectionPoolKey(dbName, dbProperties);
        // Closing the pool removes it from the pooling driver, so the dbcp URL for this key stops
        // resolving until initDatabase registers it again.
        poolingDriver.closePool(key);
        if (runningEmbedded) {
            // remove a derby lock file left behind after shutdown
            File lock = new File(dbProperties.getProperty("database.directory") + dbName + File.separator + "db.lck");
            if (lock.exists()) {
                log.debug("The derby db.lck file was not removed when database was shutdown. Attempting to manually remove.");
                lock.delete();
            }
        }
    }

    @Override
    public HashMap<String, String> getInfo(ITenantInfo tenantInfo) {
        HashMap<String, String> info = new HashMap<>();
        GenericObjectPoolRecord record = tenantConnectionPool.get(tenantInfo);
        // An empty map means the tenant has no pool record or no stored name.
        if (record == null) {
            return info;
        }
        String db = databaseName.get(tenantInfo);
        if (db == null) {
            return info;
        }
        GenericObjectPool<PoolableConnection> connectionPool = record.connectionPool;
        info.put("DATABASE NAME", db);
        info.put("MAX TOTAL", String.valueOf(connectionPool.getMaxTotal()));
        info.put("MAX IDLE", String.valueOf(connectionPool.getMaxIdle()));
        info.put("MAX WAIT", String.valueOf(connectionPool.getMaxWaitMillis()));
        info.put("MIN EVICTABLE IDLE TIME", String.valueOf(connectionPool.getMinEvictableIdleTimeMillis()) + " millis");
        info.put("MIN IDLE", String.valueOf(connectionPool.getMinIdle()));
        info.put("NUM ACTIVE", String.valueOf(connectionPool.getNumActive()));
        info.put("NUM IDLE", String.valueOf(connectionPool.getNumIdle()));
        info.put("NUM TEST PER EVICTION RUN", String.valueOf(connectionPool.getNumTestsPerEvictionRun()));
        info.put("TEST ON BORROW", String.valueOf(connectionPool.getTestOnBorrow()));
        info.put("TEST ON RETURN", String.valueOf(connectionPool.getTestOnReturn()));
        info.put("TEST WHILE IDLE", String.valueOf(connectionPool.getTestWhileIdle()));
        info.put("TIME BETWEEN EVICTION RUNS", String.valueOf(connectionPool.getTimeBetweenEvictionRunsMillis()) + " millis");
        return info;
    }

    @Override
    public int getTotalActiveConnections(ITenantInfo tenantInfo) {
        GenericObjectPoolRecord record = tenantConnectionPool.get(tenantInfo);
        // A tenant with no pool reports zero active connections instead of failing.
        if (record == null) {
            return 0;
        }
        return record.connectionPool.getNumActive();
    }

    @Override
    public Properties getDBProperties(ITenantInfo tenantInfo) {
        return dbPropertiesMap.get(tenantInfo);
    }

    @Override
    public void clearCaches(Date staleDate) {
        synchronized (running) {
            // Iterating ConcurrentHashMap keys tolerates the removals made inside the loop.
            for (ITenantInfo tenantInfo : tenantConnectionPool.keySet()) {
                // Only pools with no borrowed connections and a lastAccessed before staleDate are
                // torn down. For example, lastAccessed 1000 with staleDate 2000 is removed, while
                // 3000 is kept.
                GenericObjectPoolRecord record = tenantConnectionPool.get(tenantInfo);
                // Don't act on active pools
                if (record != null && record.connectionPool.getNumActive() == 0) {
                    // remove any stale pools
                    if (record.lastAccessed < staleDate.getTime()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Clearing connection pool for tenant " + tenantInfo.getID());
                        }
                        try {
                            closeCurrentDatabase(tenantInfo);
                        } catch (Exception e) {
                            log.error("Error while closing DB connection for tenant " + tenantInfo.getID(), e);
                        }
                        // The tenant is dropped from every map and from running, so its next
                        // getConnection reinitializes it from scratch.
                        record.connectionPool.clear();
                        tenantConnectionPool.remove(tenantInfo);
                        dbPropertiesMap.remove(tenantInfo);
                        databaseName.remove(tenantInfo);
                        running.remove(tenantInfo);
                    }
                }
            }
        }
    }

    @Override
    public void refreshDatabase(ITenantInfo tenantInfo) throws SQLException {

        synchronized (running) {
            // A tenant that is not running is neither torn down nor initialized here; its next
            // getConnection initializes it instead.
            if (!running.contains(tenantInfo)) {
                return;
            }

            GenericObjectPoolRecord record = tenantConnectionPool.get(tenantInfo);
            if (record != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Clearing connection pool for tenant " + tenantInfo.getID());
                }
                try {
                    closeCurrentDatabase(tenantInfo);
                } catch (Exception e) {
                    log.error("Error while closing DB connection for tenant " + tenantInfo.getID(), e);
                }
                record.connectionPool.clear();
                tenantConnectionPool.remove(tenantInfo);
                dbPropertiesMap.remove(tenantInfo);
                databaseName.remove(tenantInfo);
            }
            // this needs to happen even if connection pool doesn't exist
            if (running.remove(tenantInfo)) {
                log.info("Cleaned DB caches for tenant: " + tenantInfo);
            } else {
                log.warn("Cleaned DB caches for tenant, but it was not running: " + tenantInfo);
            }
        }
        // initDatabase runs after the lock is released and takes the lock again itself, so another
        // thread may initialize the tenant in between.
        initDatabase(tenantInfo);
        log.info("Completed re-init for tenant database: " + tenantInfo);
    }

    /**
     * Close down database connection caches and pools for a given tenant database.  If a pooled connection is used after this method is invoked, then
     * a new tenant database pooled connection cache will begin to be built up.
     * 
     * @param tenantInfo
     * @param isToClosePool
     * @throws SQLException
     */
    @Override
    public void closeDatabase(ITenantInfo tenantInfo, boolean isToClosePool) throws SQLException {
        // if isToClosePool is false, just clear the connection pool cache, without closing the current database
        synchronized (running) {
            // Unlike clearCaches, this ignores active connections and tears down the pool for a
            // running tenant regardless.
            if (!running.contains(tenantInfo)) {
                return;
            }
            GenericObjectPoolRecord record = tenantConnectionPool.get(tenantInfo);
            if (record != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Clearing connection pool for tenant " + tenantInfo.getID());
                }
                try {
                    // With false, the pool is only cleared and forgotten. The database is not shut
                    // down, and the pool stays registered with the pooling driver.
                    if (isToClosePool) {
                        closeCurrentDatabase(tenantInfo);
                    }
                } catch (Exception e) {
                    log.error("Error while closing DB connection for tenant " + tenantInfo.getID(), e);
                }
                record.connectionPool.clear();
                tenantConnectionPool.remove(tenantInfo);
                dbPropertiesMap.remove(tenantInfo);
                databaseName.remove(tenantInfo);
            }
            // this needs to happen even if connection pool doesn't exist
            if (running.remove(tenantInfo)) {
                log.info("Cleaned DB caches for tenant: " + tenantInfo);
            } else {
                log.warn("Cleaned DB caches for tenant, but it was not running: " + tenantInfo);
            }
        }
    }

    @Override
    public void createTenantDatabase(Connection connection, ITenantInfo itenantInfo, String[] additionalStatements) throws SQLException {
        // Creation is delegated to the current DBInstance, which receives this object so it can
        // use the tenant's pool and properties.
        getDBInstance().createTenantDatabase(this, connection, itenantInfo, additionalStatements);
    }

    @Override
    public String getDatabaseHost(ITenantInfo tenantInfo) {
        Properties props = getDBProperties(tenantInfo);
        // Returns null for a tenant with no stored properties, that is, one not initialized or
        // already torn down.
        return (props != null) ? getDBInstance().getDatabaseHost(props) : null;
    }
}
