/*
 * Declares the tunable settings for database connection pooling and database selection as typed
 * properties, each with a key, a default value and a description. Most keys sit under the
 * dbconnpool prefix and fall into three groups: dynamic connection allocation, which resizes pools
 * from measured usage; basic pool behaviour such as blocking, timeouts and limits; and leak
 * detection. The class only defines the constants; reading and applying the values happens
 * wherever these fields are used.
 */
package com.dranotix.persistence1;

import com.pelsavio.ds.utils.io.Property;

/**
 * Container for general persistence properties.
 * Useful for getting at information on useful tuning options.
 */
public class P1Properties {
    
    // ---------------------------------------------------------------------------
    // Dynamic Connection Allocation feature constants
    // ---------------------------------------------------------------------------
    
    public static final Property.IntegerProperty PROP_NAME_DYNCONNALLOC_GLOBAL_CONNECTION_TARGET = new Property.IntegerProperty(
        "dbconnpool.dynconnalloc.globalConnectionTarget", 500, "Desired number of connections across all servers for a DB server");

    /**
     * With the default of 20, a pool never shrinks below 20 connections even when its active ratio
     * stays under the reduce threshold.
     */
    public static final Property.IntegerProperty PROP_NAME_DYNCONNALLOC_MIN_CONN_PER_DB_SERVER = new Property.IntegerProperty(
        "dbconnpool.dynconnalloc.minConnPerDbServer", 20, "Minimum number of connections per server. Dyn alloc feature will not shrink pool below this number");
    
    /**
     * A fixed step of 5 connections, as opposed to the proportional factors further down.
     */
    public static final Property.IntegerProperty PROP_NAME_DYNCONNALLOC_CONN_DELTA = new Property.IntegerProperty(
        "dbconnpool.dynconnalloc.connDelta", 5, "Number of connections to increase or decrease pool by");
    
    /**
     * Default of 5000 ms means the allocator evaluates pools every 5 seconds, or 12 times a
     * minute.
     */
    public static final Property.IntegerProperty PROP_NAME_DYNCONNALLOC_INTERVAL_MILLIS = new Property.IntegerProperty(
        "dbconnpool.dynconnalloc.intervalMillis", 5000, "Frequency of examining global connection state and recommending changes");
    
    /**
     * Off by default, so all the dynconnalloc settings above and below have no effect until this
     * is set to true.
     */
    public static final Property.BooleanProperty PROP_NAME_DYNCONNALLOC_ENABLED = new Property.BooleanProperty(
        "dbconnpool.dynconnalloc.enable", false, "true to enable the Dynamic Connection Allocation feature");
    
    /**
     * Default 30000 ms, that is 30 seconds, for the Redis connection used by the allocation
     * feature.
     */
    public static final Property.IntegerProperty PROP_NAME_DYNCONNALLOC_REDIS_CONNECT_TIMEOUT = new Property.IntegerProperty(
        "dbconnpool.dynconnalloc.redisConnectTimeoutMillis", 30000, "The timeout on connecting to redis for the dynamic connection allocation feature");
    
    /**
     * Default of 1.5 means a pool of 40 that blocked while waiting would be targeted at 60
     * connections.
     */
    public static final Property.DoubleProperty PROP_NAME_DYNCONNALLOC_WAIT_INCREASE_FACTOR = new Property.DoubleProperty(
        "dbconnpool.dynconnalloc.waitIncreaseFactor", 1.5, "Proportional increase in the pool for a DSM node experiencing blocking while waiting for the connection pool");
    
    /**
     * Works with the increase threshold: a pool of 50 with 30 active has a ratio of 0.6, above the
     * default 0.5, so the default factor of 1.2 targets 60 connections.
     */
    public static final Property.DoubleProperty PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_INCREASE_FACTOR = new Property.DoubleProperty(
        "dbconnpool.dynconnalloc.activeRatioIncreaseFactor", 1.2, "Proportional increase in the pool for a DSM node with active percentage greater than the increase threshold. For example setting this to 1.15 would attempt to increase the pool by 15% if the pool usage was over the threshold specified by activeRatioIncreaseThreshold");
    
    public static final Property.DoubleProperty PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_INCREASE_THRESHOLD = new Property.DoubleProperty(
        "dbconnpool.dynconnalloc.activeRatioIncreaseThreshold", 0.5, "The threshold for declaring that a pool needs more connections.  Ratio is active/total available");
    
    /**
     * Works with the reduce threshold: a pool of 50 with 8 active has a ratio of 0.16, below the
     * default 0.2, so the default factor of 0.9 targets 45, still bounded below by the per server
     * minimum.
     */
    public static final Property.DoubleProperty PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_REDUCE_FACTOR = new Property.DoubleProperty(
        "dbconnpool.dynconnalloc.activeRatioReduceFactor", 0.9, "Proportional decrease in the pool for a DSM node with active percentage less than the reduce threshold. For example setting this to 0.9 would attempt to decrease the pool by 10% if the pool was less active than the threshold specified in activeRatioReduceThreshold");
    
    /**
     * The default reduce threshold of 0.2 sits below the increase threshold of 0.5, so ratios
     * between them cause no change.
     */
    public static final Property.DoubleProperty PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_REDUCE_THRESHOLD = new Property.DoubleProperty(
        "dbconnpool.dynconnalloc.activeRatioReduceThreshold", 0.2, "The threshold for declaring that a pool can give up connections.  Ratio is active/total available");

    public static final Property.BooleanProperty PROP_NAME_CONN_POOL_TENANT_AWARE = new Property.BooleanProperty(
        "dbconnpool.tenantAware", false, "True to enable tenant aware connection pooling.  False to leave it disabled.");

    public static final Property.BooleanProperty PROP_NAME_CONN_POOL_BLOCKING = new Property.BooleanProperty(
        "dbconnpool.blocking", true, "True to block connections when there are not enough connection.  If setting this to false consider carefully if initialMaxTotal should be -1.");
    
    /**
     * 30*1000 is 30000 ms; with the default 5000 ms allocation interval, the allocator runs six
     * times during one full wait.
     */
    public static final Property.IntegerProperty PROP_NAME_CONN_POOL_TIMEOUT = new Property.IntegerProperty(
        "dbconnpool.timeoutMs", 30*1000, "This is the timeout on waits for connections. Raising this ties up more threads if a single DB is running slowly but might allow more traffic to get through a busy DB.  30 seconds allows the dynamic allocator to run several times to add more connections");

    /**
     * The default of -1 means no limit; when dynamic allocation is enabled, the maximum is reset
     * periodically, so the configured value is only the starting point.
     */
    public static final Property.IntegerProperty PROP_NAME_CONN_INTIAL_MAX_TOTAL = new Property.IntegerProperty(
        "dbconnpool.initialMaxTotal", -1, "-1 for no limit. Note that if the dynamic connection allocation (DynAllocAllocator module) is enabled then connectionPool.setMaxTotal() is called from there periodically to update this property dynamically. Note that we need 2 Oracle sessions for each connection on TN DBs (1 for 1 on T0).");
    
    /**
     * Also -1 for no limit by default, so idle connections are kept rather than destroyed.
     */
    public static final Property.IntegerProperty PROP_NAME_CONN_MAX_IDLE_PER_KEY = new Property.IntegerProperty(
        "dbconnpool.maxIdlePerKey", -1, "-1 for no limit. Allow up to this many connections to stay in the pool rather than getting destroyed right away.");

    /**
     * 15*60 is 900 seconds, a 15 minute polling interval; -1 disables the polling.
     */
    public static final Property.IntegerProperty PROP_NAME_CONN_POOL_LEAK_CHECK_INTERVAL = new Property.IntegerProperty(
        "dbconnpool.leakCheckIntervalInSec", 15*60, "This is the interval on checks of the connection pool for leaked connections and to clean these up. -1 will disable the leak cleanup polling. ");
        
    /**
     * 4*60*60 is 14400 seconds, so a connection borrowed for more than four hours is logged and
     * closed.
     */
    public static final Property.IntegerProperty PROP_NAME_CONN_POOL_LEAK_WARN_TIME = new Property.IntegerProperty(
        "dbconnpool.leakCheckAbandonTimeInSec", 4*60*60, "This is the age threshold in seconds of borrowed connections that are logged as really old and closed.");
                
    /**
     * On by default, trading CPU and memory for a recorded allocation stack trace on each borrowed
     * connection.
     */
    public static final Property.BooleanProperty PROP_NAME_CONN_POOL_LEAK_STACK_TRACE_TRACKING = new Property.BooleanProperty(
            "dbconnpool.leakCheckStackTraceTracking", true, "True to record the allocation stack traceback to display when a connection leak is detected.  False will save some CPU and RAM.");

    /**
     * The default value Embedded is one of the four values the description lists.
     */
    public static final Property.StringProperty PROP_NAME_DATABASE_TYPE = new Property.StringProperty(
        "database.type", "Embedded", "Database type.  One of 'Embedded', 'Memory', 'SqlServer' or 'Oracle'.");

    public static final Property.StringProperty PROP_NAME_DATABASE_NAME = new Property.StringProperty(
        "database.name", "dsm", "Database name");
    
    public static final Property.BooleanProperty PROP_NAME_TENANT_DB_LOCK_ENABLED = new Property.BooleanProperty(
        "dbconnpool.tenantdblock.enable", false, "true to enable the Tenant Database Locking feature");

    /**
     * The default of 1 allows a single further attempt after the first timeout.
     */
    public static final Property.IntegerProperty PROP_NAME_CONN_POOL_MAX_RETRIES_ON_TIMEOUT = new Property.IntegerProperty(
        "dbconnpool.maxRetriesOnTimeout", 1, "Number of times the connection pool driver will try to get a connection before giving up after an initial failure");
    
    /**
     * Off by default because it logs heavily while threads wait on the pool.
     */
    public static final Property.BooleanProperty PROP_NAME_CONN_POOL_ENABLE_LOGGING_DURING_WAIT = new Property.BooleanProperty(
        "dbconnpool.enableLoggingDuringWait", false, "True to enable lots of connection pool logging while a thread is blocked waiting for a connection");
}
