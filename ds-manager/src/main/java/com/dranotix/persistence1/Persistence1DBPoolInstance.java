/*
 * Keeps per-tenant JDBC connection pools built on Apache Commons DBCP2 and Pool2, and registers
 * each pool with a PoolingDriver under a pool key so that connections come from DriverManager with
 * a "jdbc:apache:commons:dbcp:" URL. The first request for a tenant runs initDatabase, which
 * builds that tenant's connection properties through the DBInstance. It then either reuses a pool
 * already stored under the same key or creates one: a tenant-keyed pool with a leak evictor, or a
 * plain GenericObjectPool. The running map links each tenant to its pool key, with databaseName
 * and dbPropertiesMap kept next to it, and pool setup and teardown lock on it. Connections handed
 * out by getConnection are tenantized and may be registered with the tenant DB lock tracker. They
 * must go back through closeConnection so the lock release, the cache clearing and the last-access
 * time are recorded, and clearCaches later closes pools that have no active connections and were
 * not used since a given date.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence.lock.ITenantDbLockTerminator;
import com.dranotix.persistence.lock.TenantDbLockManager;
import com.dranotix.persistence.lock.TenantDbLockTracker;
import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.OracleInstance;
import com.dranotix.persistence1.db.StartupInstance;
import com.dranotix.persistence1.dynalloc.DynAllocAllocator;
import com.dranotix.persistence1.dynalloc.DynAllocPoller;
import com.dranotix.persistence1.dynalloc.DynAllocPoolObjectImpl;
import com.dranotix.persistence1.dynalloc.DynAllocStateStorageRedis;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.PooledObjectState;
import org.apache.commons.pool2.impl.BaseGenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.TenantConnKeyedObjectPool;

public class Persistence1DBPoolInstance implements Persistence1Interface, ITenantDbLockTerminator
{
	/**
	 * Pairs a registered pool with the time it was last used; lastAccessed is set when the pool is
	 * created and again by each closeConnection that finds the pool, and clearCaches compares it
	 * with the stale date.
	 */
	protected static class GenericObjectPoolRecord
	{
		protected ObjectPool<PoolableConnection> connectionPool;
		protected long lastAccessed;
	}

	/**
	 * Plugged into a TenantConnKeyedObjectPool as its external evictor; at most once per interval,
	 * it invalidates connections that have stayed ALLOCATED longer than the abandon age and IDLE
	 * connections listed as older than one interval, counting and logging each.
	 */
	public static class Persistence1LeakedConnectionEvictor implements TenantConnKeyedObjectPool.ExternalEvictor {
		private TenantConnKeyedObjectPool<Integer, PoolableConnection> _connectionPool;
		private int _evictorIntervalMillis;
		private long _lastRun;
		private int _ageInMsToMarkAbandonded;
		private int _ageInMsForIdleLost;
	
		public Persistence1LeakedConnectionEvictor(
				TenantConnKeyedObjectPool<Integer, PoolableConnection> connectionPool,
				int evictorIntervalMillis,
				int ageInMsToMarkAbandonded) {
			_connectionPool = connectionPool;
			_evictorIntervalMillis = evictorIntervalMillis;
			_lastRun = 0;
			_ageInMsToMarkAbandonded = ageInMsToMarkAbandonded;
			// The idle threshold is the check interval itself, so with an interval of 30000 ms an
			// idle connection is released once listOldObjects reports it older than 30 seconds.
			_ageInMsForIdleLost = evictorIntervalMillis;
			
		}
	
		@Override
		public void evict() {
			{
				long now = System.currentTimeMillis();
				// Rate limit on the pool's calls: with an interval of 60000 and a last run at t,
				// every call before t+60000 returns at once; _lastRun starts at 0, so the first
				// call always runs.
				if ( now < _lastRun + _evictorIntervalMillis)
					return;
	
				_lastRun = now;
				// Example: now=1,000,000 and abandon age 300,000 give a threshold of 700,000,
				// which is passed to listOldObjects for the ALLOCATED state.
				long longAgeAbandondedThreshold = now - _ageInMsToMarkAbandonded;
				long longAgeLostIdleThreshold = now - _ageInMsForIdleLost;
				
				// checking for stuck in-use connections
				try {
					List<PooledObject<PoolableConnection>> connections = _connectionPool.listOldObjects(
							PooledObjectState.ALLOCATED, longAgeAbandondedThreshold);
					
					for (PooledObject<PoolableConnection> conn : connections) {
						// The properties are fetched before the object is invalidated, so the log
						// can still show the key and the stack trace recorded at borrow time.
						Map<String, Object> connProps = _connectionPool.getObjectProperties(conn
								.getObject());
						// The counter is raised before invalidating, and any exception from
						// invalidateObject is swallowed, so one failing connection neither goes
						// uncounted nor stops the loop.
						_connectionPool.incrAbandonedConnCount();
						try {
							_connectionPool.invalidateObject(conn.getObject());
						} catch (Exception e) {
						}
						logAbandondedConnection(conn, connProps);
					}
					
					// checking for stuck idle connections
					connections = _connectionPool.listOldObjects(
							PooledObjectState.IDLE, longAgeLostIdleThreshold);
					for (PooledObject<PoolableConnection> conn : connections)
					{
						Map<String, Object> connProps = _connectionPool.getObjectProperties(conn
								.getObject());
						log.info("Releasing a stuck-idle connection for tenant "+connProps.get("key")+" borrowed at "+conn.getLastBorrowTime()+" and returned at "+conn.getLastReturnTime());
						_connectionPool.incrLostIdleCount();
						try {
							_connectionPool.invalidateObject(conn.getObject());
						} catch (Exception e) {
						}
						
					}
				} catch (Throwable t) {
					// Catching Throwable keeps any failure inside the check from propagating out
					// of evict into the pool.
					log.error("Error during leaked connection testing ", t);
				}
			}
		}
	
		protected void logAbandondedConnection(
				PooledObject<PoolableConnection> conn,
				Map<String, Object> connProps) {
			// The trace is stored only when getConnectionFromPool runs with stack-trace recording
			// on; otherwise the entry is null and the log shows a hint instead.
			String stackTrace = (String) connProps.get(CONN_PROP_STACK_TRACE);
			if (stackTrace == null)
				stackTrace = "No stack trace found - ensure property dbconnpool.stackTraceForLeaks=true to get stack traces";
			log.warn("Detected connection which has been in active state too long - probable connection leak. Connection acquired at "
					+ new Date(conn.getLastBorrowTime()) + ".  Stack trace at allocation was '"+stackTrace+"'");
		}
	
		/**
		 * Assumes conn is a DelegatingConnection whose delegate is the PoolableConnection, as it
		 * is for connections handed out by the PoolingDriver; the unwrapped object is the one the
		 * pool keys its properties by. Any other connection type throws ClassCastException.
		 */
		public static PoolableConnection getPoolableConn(Connection conn) {
			DelegatingConnection<?> delegatingConnection = (DelegatingConnection<?>) conn;
			return (PoolableConnection) delegatingConnection.getDelegate();
		}

	}

	protected static final Log log = LogFactory.getLog(Persistence1DBPoolInstance.class);

	/**
	 * Property name under which the borrow-time stack trace is stored; getConnectionFromPool
	 * writes the same literal "stackTrace".
	 */
	public static final String CONN_PROP_STACK_TRACE = "stackTrace";
	
	/**
	 * Each initDatabase overwrites these from the tenant it is setting up, so they hold the values
	 * of the most recently initialized tenant and steer connection gets for every tenant.
	 */
	public boolean usePerTenantSubPooling = false;
	public boolean tenantDbLockingEnabled = false;

	/**
	 * Extra attempts allowed in getConnFromDriverMgrWithRetry after a pool timeout; with 1, a get
	 * is tried at most twice.
	 */
	private int maxRetriesOnTimeout = 1;

	private boolean recordStackTraceAtConnectionGet;
	/**
	 * Tenant to pool key; a plain HashMap that is also the monitor every pool setup or teardown
	 * synchronizes on, while the other maps are ConcurrentHashMaps.
	 */
	private Map<ITenantInfo,String> running;
	private Map<ITenantInfo,String> databaseName;
	private DBInstance dBInstance;
	private Map<ITenantInfo,Properties> dbPropertiesMap;
	/**
	 * Pool key to pool record; several tenants can map to one key and share its pool.
	 */
	private Map<String,GenericObjectPoolRecord> connectionPools;
	private PoolingDriver poolingDriver;

	private TenantDbLockTracker connLockTracker;

	public Persistence1DBPoolInstance()
	{
		running = new HashMap<ITenantInfo,String>();
		databaseName = new ConcurrentHashMap<ITenantInfo,String>();
		// Starts as a StartupInstance until initDatabase replaces it with an OracleInstance for
		// the Oracle type.
		dBInstance = new StartupInstance();
		dbPropertiesMap = new ConcurrentHashMap<ITenantInfo,Properties>();
		connectionPools = new ConcurrentHashMap<String,GenericObjectPoolRecord>();
		poolingDriver = new PoolingDriver();
		connLockTracker = null;
	}

	@Override
	public void shutdown()
	{
		// Errors from closePool are ignored so that every pool gets a close attempt before all
		// maps are cleared.
		for (String pool : connectionPools.keySet())
		{
			try { poolingDriver.closePool(pool); }
			catch ( Exception e ) {}
		}

		dbPropertiesMap.clear();
		connectionPools.clear();
		databaseName.clear();
		running.clear();
	}

	@Override
	public String getDatabaseName(ITenantInfo tenantInfo)
	{
		return databaseName.get(tenantInfo);
	}

	/**
	 * Called with the lock on running held; builds fresh dbProperties for the tenant, applies the
	 * instance-wide settings from the tenant's properties, computes the pool key, and then either
	 * maps the tenant to an existing pool or creates, configures and registers a new one.
	 * testDatabaseConnection passes perTenant=true; getConnection and refreshDatabase pass false.
	 */
	private void initDatabase(ITenantInfo tenantInfo, boolean perTenant) throws java.sql.SQLException
	{
		synchronized(running)
		{
			SelectiveEncryptionProperties properties = tenantInfo.getProperties();

			SelectiveEncryptionProperties dbProperties = new SelectiveEncryptionProperties();
			// The empty map is stored first and filled in place below, so the stored entry is the
			// same object that key lookups and DriverManager later read.
			dbPropertiesMap.put(tenantInfo, dbProperties);
			
			//make sure the dynconnalloc poller is running
			if ( P1Properties.PROP_NAME_DYNCONNALLOC_ENABLED.getValue(properties).booleanValue()) {
				// The poller and its Redis state storage are created only once, using the interval
				// of the first enabled tenant; later tenants reuse them.
				if ( DynAllocPoller.getInstance() == null ) {
					int pollTime = P1Properties.PROP_NAME_DYNCONNALLOC_INTERVAL_MILLIS.getValue(properties).intValue();
					DynAllocStateStorageRedis.setInstance( new DynAllocStateStorageRedis(pollTime) );
					DynAllocPoller.setInstance(new DynAllocPoller(pollTime));
					log.info("Creating the Dynamic Connection Allocator Poller");
				}
			}
			usePerTenantSubPooling = P1Properties.PROP_NAME_CONN_POOL_TENANT_AWARE.getValue(properties).booleanValue();
			tenantDbLockingEnabled = P1Properties.PROP_NAME_TENANT_DB_LOCK_ENABLED.getValue(properties).booleanValue();
			maxRetriesOnTimeout = P1Properties.PROP_NAME_CONN_POOL_MAX_RETRIES_ON_TIMEOUT.getValue(properties).intValue();
			if ( tenantDbLockingEnabled ) {
				connLockTracker = (TenantDbLockTracker) TenantDbLockManager.getLockManager().getLockTracker("connLock");
				// Registering this object as terminator makes a forced tenant lock release call
				// releaseObject on the held connection.
				connLockTracker.setTerminator(this);
			}

			recordStackTraceAtConnectionGet = P1Properties.PROP_NAME_CONN_POOL_LEAK_STACK_TRACE_TRACKING.getValue(properties).booleanValue();

			String dbTypeStr = P1Properties.PROP_NAME_DATABASE_TYPE.getValue(properties);
			DatabaseType dbType;
			try
			{
				// valueOf throws for null or unknown names, and either case surfaces as
				// SQLException.
				dbType = DatabaseType.valueOf(dbTypeStr);
			}
			catch ( Exception ex )
			{
				throw new SQLException("Invalid database type specified: " + dbTypeStr, ex);
			}

			try
			{
				// Only the Oracle type is accepted; loading the driver class makes it available to
				// DriverManager before any connection is requested.
				switch ( dbType )
				{
					case SqlServer :
					case Embedded :
					case Memory :
						throw new SQLException ("Invalid database type for DBPool Persistence1 instance: "+dbTypeStr);
					case Oracle:
						dBInstance = new OracleInstance();
						Class.forName("oracle.jdbc.OracleDriver");
						break;
					default :
						throw new SQLException("Unknown database type.");
				}
			}
			catch ( ClassNotFoundException ex )
			{
				throw new SQLException("Driver class for database type " + dbTypeStr + " not found.");
			}

			dBInstance.encryptSensitiveInformation(properties);

			dBInstance.setDefaultConnectionProperties(properties, dbProperties);

			// Encryption runs on the tenant properties and again on dbProperties after the
			// defaults are copied into it, so copied values pass through it too.
			dBInstance.encryptSensitiveInformation(dbProperties);

			String disableSchemaManager = properties.getProperty("database.schema.management.disable");
			// Disabling schema management skips the per-class list; both settings go to the static
			// SchemaManager, so they affect every tenant.
			if ( disableSchemaManager != null && Boolean.parseBoolean(disableSchemaManager) ) {
				SchemaManager.setDisabled(true);
			} else {
				String disabledClasses = properties.getProperty("database.schema.management.disabledClasses");
				if ( disabledClasses != null ) {
					SchemaManager.addDisabledClasses(disabledClasses.split(","));
				}
			}
			String dbName = P1Properties.PROP_NAME_DATABASE_NAME.getValue(properties);
			databaseName.put(tenantInfo,dbName);

			if ( !perTenant )
			{
				// The marker is added before getConnectionPoolKey runs, and later key lookups read
				// this same dbProperties object, so they see it too.
				dbProperties.setProperty("excludeUserFromKey", "");
			}

			String poolKey = dBInstance.getConnectionPoolKey(dbName, dbProperties);

			// Reuse path: the tenant joins the existing pool and nothing below runs, though the
			// instance-wide flags above were still refreshed.
			if (connectionPools.containsKey(poolKey))
			{
				running.put(tenantInfo,poolKey);
				return;
			}

			Properties tempProperties;
			if(dbProperties.containsKey("dbserver.user"))
			{
				// Server-level credentials go into a new Properties that uses dbProperties as
				// defaults, overriding only user and password for the connection factory while the
				// stored dbProperties stays unchanged.
				tempProperties = new Properties(dbProperties);
				tempProperties.setProperty("user",dbProperties.getProperty("dbserver.user"));
				tempProperties.setProperty("password",dbProperties.getProperty("dbserver.password"));
			}
			else
			{
				tempProperties = dbProperties;
			}

			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(dBInstance.getConnectionString(dbName,tempProperties),tempProperties);
			
			// Takes the host part before any port and then the first dot-separated label, for
			// example "host1.domain:1521" becomes "host1"; a missing property throws
			// NullPointerException here.
			String oracleServerName = properties.getProperty("database.Oracle.server").split(":")[0].split(Pattern.quote("."))[0];

			GenericObjectPoolRecord record = new GenericObjectPoolRecord();
			
			//create the connection objects, set their propertes, and register the connection pool with the poolingDriver
			PoolableConnectionFactory poolableConnFactory = new PoolableConnectionFactory(connectionFactory, null);
						
			if ( usePerTenantSubPooling ) {
				TenantConnKeyedObjectPool<Integer, PoolableConnection> connectionPool =
						new TenantConnKeyedObjectPool((PooledObjectFactory) poolableConnFactory, "dbPool-"+oracleServerName);
				int leakItervalInSec = P1Properties.PROP_NAME_CONN_POOL_LEAK_CHECK_INTERVAL.getValue(properties).intValue();
				int leakWarnTime = P1Properties.PROP_NAME_CONN_POOL_LEAK_WARN_TIME.getValue(properties).intValue();
				connectionPool.setAbandonTimeoutInSec(leakWarnTime);
				// A check interval of -1 leaves the pool without the leak evictor; seconds are
				// converted to milliseconds, so 30 becomes 30000.
				if ( leakItervalInSec != -1 )
					connectionPool.setExternalEvictor(new Persistence1LeakedConnectionEvictor(connectionPool, leakItervalInSec*1000, leakWarnTime*1000));
				if ( P1Properties.PROP_NAME_CONN_POOL_ENABLE_LOGGING_DURING_WAIT.getValue(properties).booleanValue() )
					connectionPool.setHighLoggingDuringWait(true);
				
				poolableConnFactory.setPool(connectionPool);
		        connectionPool.setLifo(true);
		        connectionPool.setBlockWhenExhausted(P1Properties.PROP_NAME_CONN_POOL_BLOCKING.getValue(properties).booleanValue());
		        connectionPool.setMaxWaitMillis(P1Properties.PROP_NAME_CONN_POOL_TIMEOUT.getValue(properties).intValue());
		        connectionPool.setMaxTotal(P1Properties.PROP_NAME_CONN_INTIAL_MAX_TOTAL.getValue(properties).intValue());
		        // -1 removes the per-tenant cap, leaving only the overall total limit to bound
		        // connections.
		        connectionPool.setMaxTotalPerKey(-1);
		        connectionPool.setMaxIdlePerKey(P1Properties.PROP_NAME_CONN_MAX_IDLE_PER_KEY.getValue(properties).intValue());
		        
				record.connectionPool = connectionPool;
				
				if ( P1Properties.PROP_NAME_DYNCONNALLOC_ENABLED.getValue(properties).booleanValue() ) {
					log.debug("Adding dynamic connection allocator for server: "+oracleServerName);
					DynAllocAllocator dynConnAllocator = new DynAllocAllocator(DynAllocStateStorageRedis.getInstance(), new DynAllocPoolObjectImpl(connectionPool, oracleServerName), properties, true);
					DynAllocPoller.getInstance().addAllocator(oracleServerName, dynConnAllocator);
				}
			}
			else {
				GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool((PooledObjectFactory) poolableConnFactory);
				poolableConnFactory.setPool(connectionPool);
				connectionPool.setBlockWhenExhausted(P1Properties.PROP_NAME_CONN_POOL_BLOCKING.getValue(properties).booleanValue());
		        connectionPool.setMaxWaitMillis(P1Properties.PROP_NAME_CONN_POOL_TIMEOUT.getValue(properties).intValue());
				connectionPool.setMaxTotal(P1Properties.PROP_NAME_CONN_INTIAL_MAX_TOTAL.getValue(properties).intValue());
				// The plain pool keeps at most 100 idle connections, a fixed value not read from
				// properties.
				connectionPool.setMaxIdle(100);
	
				record.connectionPool = connectionPool;
			}
			
			//any tweaks to idle eviction behavior
			BaseGenericObjectPool<PoolableConnection> connectionPool = (BaseGenericObjectPool<PoolableConnection>) record.connectionPool;
	        // Both pool types receive the same checks: validation on borrow, an idle sweep every
	        // 60 seconds that tests up to 10 objects, and eviction after 2 minutes idle.
	        connectionPool.setTestOnBorrow(true);
	        connectionPool.setTestOnReturn(false);
	        connectionPool.setTestWhileIdle(true);
	        connectionPool.setMinEvictableIdleTimeMillis(2*60*1000);
	        connectionPool.setNumTestsPerEvictionRun(10);
	        connectionPool.setTimeBetweenEvictionRunsMillis(60*1000);
			
			record.lastAccessed = System.currentTimeMillis();
			// The record is stored before the factory is configured and the pool registered; all
			// of this runs under the lock on running.
			connectionPools.put(poolKey,record);

			PoolableConnectionFactory poolConnFactory = poolableConnFactory;
			poolConnFactory.setValidationQuery(dBInstance.getValidationQuery());
			poolConnFactory.setPool(record.connectionPool);
			poolConnFactory.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			poolConnFactory.setDefaultReadOnly(false);
			poolConnFactory.setDefaultAutoCommit(true);

			// Registering under poolKey is what lets the URL "jdbc:apache:commons:dbcp:" plus that
			// key resolve to this pool.
			poolingDriver.registerPool(poolKey,record.connectionPool);

			running.put(tenantInfo,poolKey);
		}
	}

	/**
	 * T0 tenants return true without any test. Otherwise it initializes if needed, borrows one
	 * connection, and in every outcome closes the connection and the tenant's database; a failure
	 * to get a connection yields false, while failures during initialization propagate.
	 */
	@Override
	public boolean testDatabaseConnection(ITenantInfo tenantInfo) throws java.sql.SQLException
	{
		if(tenantInfo == null)
		{
			throw new java.sql.SQLException("Invalid call to testConnection without ITenantInfo");
		}

		boolean validConnection = false;
		if (tenantInfo.isT0())
		{
			return true;
		}

		synchronized(running)
		{
			if ( !running.containsKey(tenantInfo) )
			{
				initDatabase(tenantInfo,true);
			}
			String key = dBInstance.getConnectionPoolKey(databaseName.get(tenantInfo),dbPropertiesMap.get(tenantInfo));
			String connectionString = "jdbc:apache:commons:dbcp:" + key;
			Connection c = null;
			try
			{
				c = getConnectionFromPool(connectionString,tenantInfo,key);
				validConnection = true;
			}
			catch (java.sql.SQLException e)
			{
				validConnection = false;
			}
			finally
			{
				try
				{
					if ( c != null && !c.isClosed() )
					{
						closeConnection(c,tenantInfo);
					}
					// This runs even when the tenant was already running before the call, so its
					// mapping is removed and the next getConnection initializes it again; the pool
					// is closed only if no other tenant maps to it.
					closeDatabase(tenantInfo,true);
				}
				catch ( java.lang.Exception Ex2 )
				{
					log.error("Error during closing current database for testConnection " + tenantInfo, Ex2);
				}
			}
			return validConnection;
		}
	}

	@Override
	public Connection getConnection(int transactionIsolationLevel,ITenantInfo tenantInfo)
		throws java.sql.SQLException
	{
		if(tenantInfo == null)
		{
			throw new java.sql.SQLException("Invalid call to getConnection without ITenantInfo");
		}

		// Only initialization is done under the lock; the borrow below runs outside it, so a
		// blocked pool does not hold other tenants' setup.
		synchronized(running)
		{
			if ( !running.containsKey(tenantInfo) )
			{
				initDatabase(tenantInfo, false);
			}
		}

		// The key is recomputed from the stored database name and properties rather than read from
		// running.
		String key = dBInstance.getConnectionPoolKey(databaseName.get(tenantInfo),dbPropertiesMap.get(tenantInfo));
		String connectionString = "jdbc:apache:commons:dbcp:" + key;

		Connection c;
		try
		{
			c = getConnectionFromPool(connectionString,tenantInfo,key);
		}
		catch ( java.sql.SQLException Ex )
		{
			// Try to refresh the credentials if we can determine this is a logon exception
			if ( dBInstance.isLogonException(Ex) )
			{
				if ( log.isDebugEnabled() ) {
					log.debug("Logon exception while pulling a connection, will try to refresh, tenant: " + tenantInfo, Ex);
				} else {
					log.info("Logon exception while pulling a connection, will try to refresh, tenant: " + tenantInfo);
				}

				synchronized(running)
				{
					refreshDatabase(tenantInfo);
					initDatabase(tenantInfo, false);
				}

				c = getConnectionFromPool(connectionString,tenantInfo,key);
				log.info("Refresh of credentials succeeded, password: " + tenantInfo);
			}
			else
			{
				throw Ex;
			}
		}

		// The isolation level is applied on each call, replacing the READ_COMMITTED default set on
		// the factory.
		dBInstance.setTransactionIsolation(c,transactionIsolationLevel);
		return c;

	}

	/**
	 * Sets the tenant ID for the current thread through
	 * TenantConnKeyedObjectPool.setThreadTenantInfo when tenant-aware pooling is on, and clears it
	 * in the finally block so the value is gone once the call ends. The lock is recorded, then the
	 * connection is tenantized; any SQLException closes the connection before it is rethrown.
	 */
	private Connection getConnectionFromPool(String connectionString,ITenantInfo tenantInfo, String poolKey)
			throws java.sql.SQLException
	{
		Properties connectionProperties = dbPropertiesMap.get(tenantInfo);
		if( usePerTenantSubPooling )
			TenantConnKeyedObjectPool.setThreadTenantInfo(tenantInfo.getID());
		Connection connection = null;
		try {
			if ( usePerTenantSubPooling )
				connection = getConnFromDriverMgrWithRetry(connectionString, connectionProperties, poolKey);
			else
				connection = DriverManager.getConnection(connectionString,connectionProperties);
			try
			{
				// The lock is recorded before tenantizing, so a forced release can reach the
				// connection, and closeConnection's release has a matching acquire.
				if ( tenantDbLockingEnabled ) {
					connLockTracker.resourceAcquired(tenantInfo.getID(), connection);
				}
				
				dBInstance.tenantizeConnection(connection, tenantInfo, connectionProperties);
			}
			catch (SQLRecoverableException e)
			{
				/* try just once to get a different connection if we get this - consider it a transient logon error */
				closeConnection(connection,tenantInfo);
				if ( dBInstance.isLogonException(e) )
				{
					log.info("Logon error while assigning connection to tenant; retrying.  Tenant: "+tenantInfo, e);
					connection = DriverManager.getConnection(connectionString,connectionProperties);
					dBInstance.tenantizeConnection(connection, tenantInfo, connectionProperties);
				}
				else
				{
					// Nulling the reference stops the outer catch from closing the same connection
					// a second time.
					connection = null;
					throw e;
				}
			}
			if ( usePerTenantSubPooling && recordStackTraceAtConnectionGet ) {
				// remember where the connection was taken, for leak reports
				PoolableConnection poolConn = Persistence1LeakedConnectionEvictor.getPoolableConn(connection);
				TenantConnKeyedObjectPool<Integer,PoolableConnection> pool = (TenantConnKeyedObjectPool<Integer,PoolableConnection>)connectionPools.get(poolKey).connectionPool;
				// A new Throwable captures the current call stack, which the evictor prints when
				// it reports this connection as abandoned.
				String trace = ExceptionUtils.getStackTrace(new Throwable());
				pool.setObjectProperty(poolConn, "stackTrace", trace);
			}
			
		}
		catch ( java.sql.SQLException Ex ) {
			if ( connection != null )
				closeConnection(connection,tenantInfo);
			throw Ex;
		}
		finally
		{
			if( usePerTenantSubPooling )
				TenantConnKeyedObjectPool.setThreadTenantInfo(null);
		}
		
		// Cached invalidations tied to this connection are cleared on each successful get, as they
		// are again in closeConnection.
		PersistentObjectCache.clearInvalidationsForConnection(connection,tenantInfo);

		return connection;
	}
 
	/**
	 * Example with maxRetriesOnTimeout=1: the first failure sees count 0, which is below 1, so a
	 * timeout retries; the second failure sees 1 and throws. Errors without the timeout text are
	 * thrown at once, and with a limit of 0 the first failure throws.
	 */
	private Connection getConnFromDriverMgrWithRetry(String connectionString,
			Properties connectionProperties, String poolKey) throws SQLException {
		int count = 0;
		while ( true )
		{
			try {
				return DriverManager.getConnection(connectionString,connectionProperties);
			}
			catch ( SQLException e ) {
				if ( count++ >= maxRetriesOnTimeout )
					throw e;
				// Only the pool's wait-timeout message triggers a retry; the match is on the
				// message text, and a null message never retries.
				if ( e.getMessage() != null && e.getMessage().contains("Timeout waiting for idle object") ) {
					//retry
					TenantConnKeyedObjectPool<Integer,PoolableConnection> pool = (TenantConnKeyedObjectPool<Integer,PoolableConnection>)connectionPools.get(poolKey).connectionPool;
					pool.incrRetryCount();
					log.info("Retrying connection due to exception "+e.getMessage()+". tryCount="+count);
					continue;
				}
				throw e;
			}
		}
	}

	/**
	 * Cache invalidations are cleared first, and the finally block then records the lock release,
	 * closes the connection through the DBInstance even if it already reports closed, and stamps
	 * the pool's lastAccessed. SQLExceptions are logged, not thrown.
	 */
	@Override
	public void closeConnection(Connection connection,ITenantInfo tenantInfo)
	{
		if(connection != null)
		{
			try
			{
				PersistentObjectCache.clearInvalidationsForConnection(connection,tenantInfo);
			}
			finally
			{
				try
				{
					/*
						the following code to handle if dbcp closes the connection internally on a exception
				    */
				    // The lock release is recorded whether or not the connection is still open.
				    if ( tenantDbLockingEnabled ) {
						connLockTracker.resourceReleased(tenantInfo.getID(), connection);
					}

				    if ( !connection.isClosed() ) {

				    	dBInstance.closeConnection(connection);
				    }
				    else
				    {
				    	log.info("Connection was already closed, still proceed with another close ");
				    	try {dBInstance.closeConnection(connection); } /* this will probably throw a warning */
				    	catch (java.sql.SQLException sqlEx) { log.warn("Closing of an already closed connection threw an exception", sqlEx); }
				    }
					// The pool is found through a key recomputed from the tenant's stored name and
					// properties; after closeDatabase has removed these, only a warning is logged.
					String dbName = databaseName.get(tenantInfo);
					Properties dbProps = dbPropertiesMap.get(tenantInfo);
					if( dbName != null && dbProps != null)
					{
						String key = dBInstance.getConnectionPoolKey(dbName, dbProps);
						GenericObjectPoolRecord record = connectionPools.get(key);
						if( record != null ) {
							record.lastAccessed = System.currentTimeMillis();
						} else {
							log.warn("Unable to find connection pool for tenant "+tenantInfo.getID()+", pool id "+key);
						}
					} else {
						log.warn("Database name or properties not found for tenant "+tenantInfo.getID());
					}
				}
				catch (java.sql.SQLException e)
				{
					log.error("Unable to close connection.",e);
				}
			}
		}
	}

	@Override
	public DBInstance getDBInstance()
	{
		return dBInstance;
	}

	@Override
	public void setDBInstance(DBInstance instance)
	{
		dBInstance = instance;
	}

	@Override
	public HashMap<String,String> getInfo(ITenantInfo tenantInfo)
	{
		HashMap<String,String> info = new HashMap<String,String>();

		String poolKey = dBInstance.getConnectionPoolKey(databaseName.get(tenantInfo), dbPropertiesMap.get(tenantInfo));
		
		GenericObjectPoolRecord record = connectionPools.get(poolKey);
		// An empty map is returned when no pool exists for the key or the tenant has no database
		// name.
		if ( record == null ) return info;

		String db = databaseName.get(tenantInfo);
		if(db == null) return info;
		info.put("NUM ACTIVE",String.valueOf(record.connectionPool.getNumActive()));
		info.put("NUM IDLE",String.valueOf(record.connectionPool.getNumIdle()));
		
		// The per-key pool reports its per-key idle limits under the same labels the plain pool
		// uses for its whole-pool limits.
		if ( record.connectionPool instanceof GenericObjectPool ) {
			GenericObjectPool<?> connectionPool = (GenericObjectPool<?>)record.connectionPool;
			info.put("DATABASE NAME",db);
			info.put("MAX ACTIVE",String.valueOf(connectionPool.getMaxTotal()));
			info.put("MAX IDLE",String.valueOf(connectionPool.getMaxIdle()));
			info.put("MAX WAIT",String.valueOf(connectionPool.getMaxWaitMillis()));
			info.put("MIN EVICTABLE IDLE TIME",String.valueOf(connectionPool.getMinEvictableIdleTimeMillis())+" millis");
			info.put("MIN IDLE",String.valueOf(connectionPool.getMinIdle()));
			info.put("NUM TEST PER EVICTION RUN",String.valueOf(connectionPool.getNumTestsPerEvictionRun()));
			info.put("TEST ON BORROW",String.valueOf(connectionPool.getTestOnBorrow()));
			info.put("TEST ON RETURN",String.valueOf(connectionPool.getTestOnReturn()));
			info.put("TEST WHILE IDLE",String.valueOf(connectionPool.getTestWhileIdle()));
			info.put("TIME BETWEEN EVICTION RUNS",String.valueOf(connectionPool.getTimeBetweenEvictionRunsMillis())+" millis");
		}
		else if ( record.connectionPool instanceof TenantConnKeyedObjectPool ) {
			TenantConnKeyedObjectPool<?,?> connectionPool = (TenantConnKeyedObjectPool<?,?>)record.connectionPool;
			info.put("DATABASE NAME",db);
			info.put("MAX ACTIVE",String.valueOf(connectionPool.getMaxTotal()));
			info.put("MAX IDLE",String.valueOf(connectionPool.getMaxIdlePerKey()));
			info.put("MAX WAIT",String.valueOf(connectionPool.getMaxWaitMillis()));
			info.put("MIN EVICTABLE IDLE TIME",String.valueOf(connectionPool.getMinEvictableIdleTimeMillis())+" millis");
			info.put("MIN IDLE",String.valueOf(connectionPool.getMinIdlePerKey()));
			info.put("NUM TEST PER EVICTION RUN",String.valueOf(connectionPool.getNumTestsPerEvictionRun()));
			info.put("TEST ON BORROW",String.valueOf(connectionPool.getTestOnBorrow()));
			info.put("TEST ON RETURN",String.valueOf(connectionPool.getTestOnReturn()));
			info.put("TEST WHILE IDLE",String.valueOf(connectionPool.getTestWhileIdle()));
			info.put("TIME BETWEEN EVICTION RUNS",String.valueOf(connectionPool.getTimeBetweenEvictionRunsMillis())+" millis");
		}

		return info;
	}

	@Override
	public int getTotalActiveConnections(ITenantInfo tenantInfo)
	{
		String poolKey = dBInstance.getConnectionPoolKey(databaseName.get(tenantInfo), dbPropertiesMap.get(tenantInfo));
		GenericObjectPoolRecord record = connectionPools.get(poolKey);

		// A tenant with no matching pool reports 0.
		if ( record == null ) return 0;

		return record.connectionPool.getNumActive();
	}

	@Override
	public Properties getDBProperties(ITenantInfo tenantInfo)
	{
		return dbPropertiesMap.get(tenantInfo);
	}

	@Override
	public void clearCaches(Date staleDate)
	{
		synchronized (running)
		{
			for (String pool : connectionPools.keySet())
			{
				// We want to close unused databases
				GenericObjectPoolRecord record = connectionPools.get(pool);
				// A pool is closed only when it has no active connections and was last accessed
				// before staleDate.
				if ( record != null && record.connectionPool.getNumActive() == 0 && record.lastAccessed < staleDate.getTime() )
				{
					if (log.isDebugEnabled() )
					{
						log.debug("Clearing connection pool  " + pool);
					}
					// The keys are copied because closeDatabase removes entries from running, a
					// HashMap that would throw ConcurrentModificationException if iterated while
					// changing.
					List<ITenantInfo> runningKeys = new ArrayList<ITenantInfo>(running.size());
					runningKeys.addAll(running.keySet());
					for(ITenantInfo tenantInfo : runningKeys) {
						String pool_string = running.get(tenantInfo);
						if(pool_string != null && pool_string.equals(pool)) {
							try {
								// false removes the tenant's mapping without closing the pool,
								// which is closed and removed once below for all its tenants.
								closeDatabase(tenantInfo,false);
							}
							catch (Exception e) {
								log.error("Error while closing DB connection for tenant " + tenantInfo.getID(), e);
							}
						}
					}
					try {
						poolingDriver.closePool(pool);
					}
					catch ( SQLException exc ) {
						log.warn("Error closing connection pool " + pool,exc);
					}
					try
					{
						record.connectionPool.clear();
					}
					catch ( Exception exc )
					{
						log.warn("Error clearing connection pool " + pool,exc);
					}
					// Removing while iterating is allowed here because connectionPools is a
					// ConcurrentHashMap with a weakly consistent key set.
					connectionPools.remove(pool);
				}
			}
		}
	}

	@Override
	public void refreshDatabase(ITenantInfo tenantInfo) throws java.sql.SQLException
	{
		synchronized (running)
		{
			// Refreshing a tenant that is not running does nothing.
			if ( !running.containsKey(tenantInfo) )
			{
				return;
			}
			closeDatabase(tenantInfo,true);
			initDatabase(tenantInfo,false);
			log.info("Completed re-init for tenant database: " + tenantInfo);
		}
	}

	/**
	 * With isToClosePool, the tenants mapped to the key are counted, this one included. Example:
	 * if A and B share key K, closing A counts 2 and keeps the pool; closing B afterwards counts 1
	 * and clears, unregisters and removes it.
	 */
	@Override
	public void closeDatabase(ITenantInfo tenantInfo, boolean isToClosePool) throws java.sql.SQLException
	{
		synchronized (running)
		{
			if ( !running.containsKey(tenantInfo) )
				return;

			String poolKey = running.get(tenantInfo);
			GenericObjectPoolRecord record = connectionPools.get(poolKey);
			if ( record != null )
			{
				if ( log.isDebugEnabled() )
				{
					log.debug("Clearing connection pool for tenant " + tenantInfo.getID()+" pool id "+poolKey);
				}
				try
				{
					if ( isToClosePool )
					{
						int poolUsers = 0;
						for (String values : running.values())
						{
							if (values.equals(poolKey))
								poolUsers++;
						}
						if (poolUsers <= 1)
						{
							log.info("Closing pool " + poolKey);
							record.connectionPool.clear();
							poolingDriver.closePool(poolKey);
							connectionPools.remove(poolKey);
						}
						else
						{
							log.info("Not closing pool " + poolKey
									+ " as other tenants are using it");
						}
					}
				}
				catch (Exception e)
				{
					log.error("Error while closing DB connection for tenant " + tenantInfo.getID(), e);
				}
				// Name and properties are removed only when a pool record was found; the running
				// entry is removed either way.
				dbPropertiesMap.remove(tenantInfo);
				databaseName.remove(tenantInfo);
			}
			if (running.remove(tenantInfo) != null)
			{
				log.info("Cleared connection pool of tenant: " + tenantInfo);
			}
			else
			{
				log.warn("Cleaned DB caches for tenant, but it was not running: " + tenantInfo);
			}
		}
	}

	@Override
	public void createTenantDatabase(Connection connection, ITenantInfo itenantInfo,String[] additionalStatements) throws SQLException
	{
		// An Oracle instance also receives a proxy privilege grant on the same connection after
		// the tenant database is created.
		getDBInstance().createTenantDatabase(this, connection, itenantInfo, additionalStatements);
		if (getDBInstance() instanceof OracleInstance)
		{
			((OracleInstance)getDBInstance()).grantProxyPrivilege(connection, itenantInfo);
		}
		

	}
	
	@Override
	public void releaseObject(Object o) {
		try {
			log.info("Warning - closing connection because of tenant db lock with 'force=true'");
			dBInstance.closeConnection((java.sql.Connection)o);
		}
		catch (SQLException e) {
			log.debug("Warning - Exception closing connection on tenant db lock with 'force=true'", e);
		}
	}

	@Override
	public String getDatabaseHost(ITenantInfo tenantInfo) {
		Properties props = this.getDBProperties(tenantInfo);
		return (props != null ? this.getDBInstance().getDatabaseHost(props) : null);
	}
}
