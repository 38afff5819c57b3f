package com.dranotix.persistence1;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static, per-tenant cache of whole tables, keyed by table name and then by primary key. A table
 * is loaded in full on its first cached read and dropped in full on invalidation, and callers get
 * clones of what it holds.
 */
public abstract class PersistentObjectCache
{
    private static final Log log = LogFactory.getLog(PersistentObjectCache.class);

    private static boolean enabled = false;

    private static Random random = new Random();

    /**
     * Keyed by ITenantInfo, so that type's equals and hashCode decide which callers share a
     * tenant's cache. Entries are created lazily by getTenantObjectCache.
     */
    protected static ConcurrentHashMap<ITenantInfo, TenantObjectCache> tenantCache = new ConcurrentHashMap<>();

    /**
     * Fields are written only by updateMetrics while it holds the metricsMap lock.
     */
    protected static class GlobalMetrics implements PersistentObjectCacheGlobalMXBean {
        private long lastMetricsRefreshDurationMs;
        private long maxMetricsRefreshDurationMs;

        @Override
        public long getLastMetricsRefreshDurationMs() {
            return lastMetricsRefreshDurationMs;
        }

        @Override
        public long getMaxMetricsRefreshDurationMs() {
            return maxMetricsRefreshDurationMs;
        }
    }
    private static GlobalMetrics globalMetrics = new GlobalMetrics();

    /**
     * One instance per table name, summed over all tenants. Getters lock metricsMap so they never
     * read a refresh that is half done.
     */
    protected static class Metrics implements PersistentObjectCacheMXBean {
        private int tenantCount;
        private long objectCount;
        private long numSamples;
        private long maxSampleObjectSizeBytes;
        private long minSampleObjectSizeBytes;
        private long avgSampleObjectSizeBytes;
        private long estimatedTotalSizeMBytes;

        @Override
        public int getTenantCount() {
            synchronized(metricsMap) {
                return tenantCount;
            }
        }
        @Override
        public long getObjectCount() {
            synchronized(metricsMap) {
                return objectCount;
            }
        }
        @Override
        public long getNumSamples() {
            synchronized(metricsMap) {
                return numSamples;
            }
        }
        @Override
        public long getMaxSampleObjectSizeBytes() {
            synchronized(metricsMap) {
                return maxSampleObjectSizeBytes;
            }
        }
        @Override
        public long getMinSampleObjectSizeBytes() {
            synchronized(metricsMap) {
                return minSampleObjectSizeBytes;
            }
        }
        @Override
        public long getAvgSampleObjectSizeBytes() {
            synchronized(metricsMap) {
                return avgSampleObjectSizeBytes;
            }
        }
        @Override
        public long getEstimatedTotalSizeMBytes() {
            synchronized(metricsMap) {
                return estimatedTotalSizeMBytes;
            }
        }

        /**
         * Resets only the per-refresh totals. numSamples, min, max and average are kept, so they
         * build up across refreshes.
         */
        void clear() {
            tenantCount = 0;
            objectCount = 0;
            estimatedTotalSizeMBytes = 0;
        }

        /**
         * Called once per tenant per cached table on each refresh. tenantCount and objectCount add
         * up over the tenants, and one randomly chosen object is sized per call.
         */
        void updateForTenant(Map<Integer,Object> values) {
            tenantCount++;
            objectCount += values.size();
            // nothing to sample for an empty table
            if (values.isEmpty()) {
                return;
            }
            numSamples++;

            Collection<Object> objValues = values.values();
            // The index is in [0, size). HashMap values have no index access, so the iterator is
            // walked to that position, which costs time in proportion to the table size.
            int sampleIndex = PersistentObjectCache.random.nextInt(objValues.size());
            Iterator<Object> it = objValues.iterator();
            for (int i=0; i < sampleIndex; i++) {
                it.next();
            }
            Object obj = it.next();
            long sampleObjectSize = sizeOf(obj);
            // A min of 0 is read as "no sample yet", so the first sample always sets it.
            if ((sampleObjectSize < minSampleObjectSizeBytes) || (minSampleObjectSizeBytes == 0)) {
                minSampleObjectSizeBytes = sampleObjectSize;
            }
            if (sampleObjectSize > maxSampleObjectSizeBytes) {
                maxSampleObjectSizeBytes = sampleObjectSize;
            }
            // Running mean in integer arithmetic. For example, an average of 100 over 3 samples
            // plus a new sample of 200 gives (100*3+200)/4 = 125.
            avgSampleObjectSizeBytes = ((avgSampleObjectSizeBytes * (numSamples-1)) + sampleObjectSize) / numSamples;

            // For example, 2048 bytes times 1024 objects is 2 MiB, giving 2. Anything under 1 MiB
            // truncates to 0. After the last tenant, objectCount covers all tenants.
            estimatedTotalSizeMBytes = (avgSampleObjectSizeBytes * objectCount) / 1024 / 1024;
        }

        /**
         * Rough heap-size guesses, not measured sizes. A String counts 2 bytes per char plus 40,
         * so "name" counts 48. A PersistentObject adds up its property keys and values, recursing
         * into nested values. null counts 0 and unknown types count 8.
         */
        static long sizeOf(Object obj) {
            if (obj instanceof String) {
                return (((String)obj).length() * 2) + 40;
            } else if (obj instanceof Integer) {
                return 16;
            } else if (obj instanceof Long) {
                return 16;
            } else if (obj instanceof Short) {
                return 16;
            } else if (obj instanceof Float) {
                return 16;
            } else if (obj instanceof Number) {
                return 16;
            } else if (obj instanceof Date) {
                return 32;
            } else if (obj instanceof Boolean) {
                return 16;
            } else if (obj instanceof PersistentObject) {
                long result = 0;
                PersistentObject persistObj = (PersistentObject) obj;
                for (String property : persistObj.properties.keySet()) {
                    result += sizeOf(property);
                    Object propValue = persistObj.properties.get(property);
                    result += sizeOf(propValue);
                }
                return result;

            } else if (obj == null) {
                return 0;
            }
            return 8; // try and make a guess (this should not occur)
        }
    }

    /**
     * Maps table name to its Metrics. Its monitor also guards all metrics state, including
     * GlobalMetrics.
     */
    private static Map<String,Metrics> metricsMap = new HashMap<>();


    /**
     * cache maps table name to a map of id to object. Writes to cache are done under mutex.
     * lastAccessed is set on every lookup and is read by clearCache(Date).
     */
    protected static class TenantObjectCache
    {
        protected HashMap<String, HashMap<Integer,Object>> cache = new HashMap<>();
        protected Object mutex = new Object();

        protected long lastAccessed;
    }

    static {
        // The thread is a daemon so it does not keep the JVM alive. The first refresh runs 10 s
        // after class load, and each later one runs 60 s after the previous one ends, so refreshes
        // never overlap.
        Executors.newScheduledThreadPool(1,new ThreadFactoryBuilder().setDaemon(true).setNameFormat("p1-objectcache-%d").build()).
            scheduleWithFixedDelay(() -> { updateMetrics(); },
            10,
            60,
            TimeUnit.SECONDS);

        JmxUtilities.jmxRegister(globalMetrics,"com.pelsavio.ds.caches", "group=PersistentObjectCache", "", true);
    }

    /**
     * If two threads race to create a tenant, putIfAbsent makes both use the winner's instance.
     * Every call, including clears and invalidations, creates the entry if it is missing and
     * refreshes lastAccessed.
     */
    private static TenantObjectCache getTenantObjectCache(ITenantInfo tenantInfo) {
        TenantObjectCache c = tenantCache.get(tenantInfo);
        if (c == null) {
            c = new TenantObjectCache();
            TenantObjectCache otherCache = tenantCache.putIfAbsent(tenantInfo,c);
            if (otherCache != null) c = otherCache;
        }
        c.lastAccessed = System.currentTimeMillis();
        return c;
    }

    protected static ICacheInvalidatedListener listener = null;


    // Names of the tables whose objects may be held in the cache
    protected static Set<String> tablesWithCachedObjects = Collections.synchronizedSet(new HashSet<>());

    // The following connections require an invalidation when they commit
    protected static Map<Connection, Set<String>> connectionsRequiringInvalidation = Collections.synchronizedMap(new HashMap<>());

    /**
     * Enable the PersistentObjectCache for the passed classes.
     *
     * This is done by:
     * (1) enabling caching (i.e. only setting enabled flag)
     * (2) adding classes to the tables names store
     * (3) setting up the listener
     *
     */
    protected static void enable(Class[] classes, ICacheInvalidatedListener l)
    {
        // The table set is rebuilt from scratch. Classes that cannot be instantiated are logged
        // and skipped, and non-PersistentObject classes are skipped silently. enabled is set only
        // after the set is filled.
        listener = l;
        tablesWithCachedObjects.clear();
        for (Class clazz : classes) {
            try {
                Object o = clazz.newInstance();
                if (o instanceof PersistentObject) {
                    PersistentObject po = (PersistentObject) o;
                    String tableName = po.getSchemaTable().getTableName();
                    tablesWithCachedObjects.add(tableName);
                }
            } catch (Exception ex) { // safety net
                log.error("Unable to set up object for cache: "+clazz.getSimpleName(), ex);
            }
        }
        enabled = true;
    }

    protected static void addCacheableClass(Class<? extends PersistentObject> clazz)
    {
        // Ignored while disabled. enable clears the table set anyway, so there is nothing to keep.
        if (enabled) {
            try {
                PersistentObject po = clazz.newInstance();
                // getCacheSize serializes the whole cache, which fails on a value that is not
                // Serializable.
                if (!(po instanceof Serializable)) {
                    throw new Exception(clazz.getName()+" is not serializable");
                }
                String tableName = po.getSchemaTable().getTableName();
                tablesWithCachedObjects.add(tableName);
            } catch (Exception ex) { // safety net
                log.error("Unable to set up object for cache: "+clazz.getSimpleName(), ex);
            }
        }
    }

    protected static void removeCacheableClass(Class<? extends PersistentObject> clazz)
    {
        if (enabled) {
            try {
                PersistentObject po = clazz.newInstance();
                String tableName = po.getSchemaTable().getTableName();
                tablesWithCachedObjects.remove(tableName);
            } catch (Exception ex) { // safety net
                log.error("Unable to set up object for cache: "+clazz.getSimpleName(), ex);
            }
        }
    }

    /**
     * Pending per-connection invalidations are discarded too, so a later commit on those
     * connections invalidates nothing.
     */
    protected static void disable()
    {
        enabled = false;
        tablesWithCachedObjects.clear();
        listener = null;
        tenantCache.clear();
        connectionsRequiringInvalidation.clear();
    }

    protected static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Creates the tenant entry if absent and touches lastAccessed.
     */
    protected static int getNumberOfCachedObjects(ITenantInfo tenantInfo)
    {
        TenantObjectCache toc = getTenantObjectCache(tenantInfo);
        int i = 0;
        synchronized(toc.mutex) {
            for (String s: toc.cache.keySet()) {
                i += toc.cache.get(s).size();
            }
        }
        return i;
    }

    /**
     * Get a cached object
     *
     * The object is pulled out of the cache if possible, in which case a clone of it is returned.
     *
     * Will log a warning if switches to no cache query
     *
     * @param c data type expected
     * @param id id to use to get object
     * @param session to use to get object
     * @return <T extends Object> object found
     * @throws SQLException throws SQL exception if unable to locate the object
     */
    public static <T extends PersistentObject> T getObject(Class<T> c, Integer id, IDBSession session) throws SQLException
    {
        Set<Integer> ids = new HashSet<>(1);
        ids.add(id);
        // Only the single id is requested. An empty result becomes an SQLException, never null.
        List l = getObjects(c, ids,session);
        if (l.size()>0) {
            return (T) l.get(0);
        } else {
            throw new SQLException("Unable to locate object");
        }
    }

    /**
     * Get a set of PersistentObjects from cache
     *
     * Takes a collection of ids, so the lookup is optimized for the cache.
     *
     * Will log a warning if switches to no cache query
     *
     * @param c object type to locate
     * @param ids a set of ids for this object
     * @param session session to use to get object
     * @return List the list of objects found
     * @throws SQLException if the objects cannot be loaded
     */
    public static <T extends PersistentObject> List<T> getObjects(Class<T> c, Collection<Integer> ids, IDBSession session) throws SQLException
    {
        return getObjects(c, ids, session, true);
    }

    /**
     * Get a set of PersistentObjects from cache
     *
     * Takes a collection of ids, so the lookup is optimized for the cache.
     *
     * This final method allows the user to specify whether they would like to repress the warning.
     *
     * @param c object type to locate
     * @param ids a set of ids for this object
     * @param session session to use to get object
     * @param bWarnIfMissing whether to log a warning if can't use the cache
     * @return List the list of objects found
     * @throws SQLException if the objects cannot be loaded
     */
    public static <T extends PersistentObject> List<T> getObjects(Class<T> c, Collection<Integer> ids, IDBSession session, boolean bWarnIfMissing) throws SQLException
    {
        // Set up variables
        boolean useCache = enabled;
        List<T> list = new ArrayList(ids.size());
        Set<Integer> remainingIDs = new HashSet<>(ids.size());
        remainingIDs.addAll(ids);
        try {
            Object o = c.newInstance();

            // Verify the object
            if (!(o instanceof PersistentObject)) {
                throw new SQLException("Unable to get objects from the cache, invalid object type.");
            }
            PersistentObject po = (PersistentObject)o;
            String tableName = po.getSchemaTable().getTableName();
            String primaryKeyColumnName = PersistentPeer.getPrimaryKeySchemaColumn(po.getSchemaTable().getSchemaColumns()).getName();

            // Only registered tables are cached, because nothing invalidates entries for other
            // tables. Reads of other tables go straight to the database.
            if (!tablesWithCachedObjects.contains(tableName)) {
                if (bWarnIfMissing) {
                    // log a warning
                    log.warn("Attempt to get from cache an object not marked for usage in the cache. Such objects would not be invalidated as they are not being watched, so to be safe caching for this request is disabled.");
                }

                // disable the cache
                useCache = false;
            }

            if (useCache) {
                // Find the list of objects for the tenant
                TenantObjectCache toc = getTenantObjectCache(session.getTenantInfo());
                // The first check and the recheck are both made under mutex, and the recheck
                // ensures only one thread loads a table. The load reads every row of the table for
                // this tenant.
                boolean tableLoaded;
                synchronized (toc.mutex) {
                    tableLoaded = toc.cache.get(tableName) != null;
                }
                if (!tableLoaded) {
                    synchronized (toc.mutex) {
                        if (!toc.cache.containsKey(tableName)) {
                            // DoSelect handles tenancies
                            // TODO: verify that leaving out limits is harmless
                            List allObjects = null;
                            allObjects = PersistentPeer.doSelect(c, new Criteria(), session);

                            HashMap<Integer, Object> innerCache = new HashMap<>();
                            for (Object object : allObjects) {
                                PersistentObject persistentObject = (PersistentObject) object;

                                // Optimize the PersistentObject's internal HashMap for memory storage efficiency
                                persistentObject.optimizeCache(session);

                                // Keyed by primary key. If ids repeat, the last row wins.
                                Integer id = persistentObject.getPropertyAsInteger(primaryKeyColumnName);
                                innerCache.put(id, object);
                            }
                            toc.cache.put(tableName, innerCache);
                        }
                    }
                }
                // This can be null if the table was invalidated between the load and this read. In
                // that case the code falls back to the query below.
                HashMap<Integer, Object> innerCache;
                synchronized (toc.mutex) {
                    innerCache = toc.cache.get(tableName);
                }
                if (innerCache == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to read from cache for table: " + tableName + ". Switching to non-cache query");
                    }
                    useCache = false;
                } else {
                    // Set up future changes
                    Set<Integer> foundIDs = new HashSet<>(ids.size());

                    // Pull the objects in the set
                    for (Integer id : remainingIDs) {
                        Object object = innerCache.get(id);
                        if (object != null) {
                            // return a clone of the cached object
                            list.add((T) ((PersistentObject) object).clone());
                            foundIDs.add(id);
                        }
                    }
                    remainingIDs.removeAll(foundIDs);
                    // Cache hits already in list are kept. Only the ids still missing are queried
                    // below.
                    if (remainingIDs.size() > 0) {

                        // Check whether any requested id is missing from the cache
                        boolean revertToNonCacheOption = false;
                        for (Integer currentId : ids) {
                            if (remainingIDs.contains(currentId)) {
                                revertToNonCacheOption = true;
                                break;
                            }
                        }

                        if (bWarnIfMissing && revertToNonCacheOption) {
                            // log a warning
                            log.warn("Not all objects in the system for table: " + tableName + ". Switching to non-cache query");
                            for (Integer i : remainingIDs) {
                                log.warn("Remaining ID:" + i);
                            }
                        }

                        if (revertToNonCacheOption) {
                            // disable the cache
                            useCache = false;
                        }
                    }
                }
            }
            // Queries only the ids still missing. Rows found here are returned as-is and are not
            // put into the cache. Results come in HashSet iteration order, not the caller's order.
            if (!useCache) {
                Criteria criteria = new Criteria().where(tableName, primaryKeyColumnName, Where.IN, Types.INTEGER, remainingIDs.toArray());
                // TODO: verify that leaving out limits is harmless
                List foundObjects = PersistentPeer.doSelect(c, criteria, session);
                Set<Integer> foundIDs = new HashSet<>(ids.size());
                for (Object object : foundObjects) {
                    PersistentObject persistentObject = (PersistentObject) object;
                    Integer id = persistentObject.getPropertyAsInteger(primaryKeyColumnName);
                    // Rows outside the requested ids are ignored.
                    if (remainingIDs.contains(id)) {
                        list.add((T) persistentObject);
                        foundIDs.add(id);
                    }
                }
                remainingIDs.removeAll(foundIDs);
            }

            // Verify that we have all the items here
            if ((remainingIDs.size() > 0) && bWarnIfMissing) {
                // log a warning
                log.warn("Not all objects in the system for table: " + tableName + ". Returning the objects we found");
            }
            return list;

        } catch (InstantiationException ex) {
            // Reflection failures are reported as SQLException so callers handle only one checked
            // type.
            throw new SQLException("Unable to get objects from the cache, unable to instance object.");
        } catch (IllegalAccessException ex) {
            throw new SQLException("Unable to get objects from the cache, unable to access object");
        }
    }

    /**
     * Clears the cache (for the given tableName)
     *
     * NOTE: Does not notify the invalidation listener!
     *
     * @param tableName to clear (actually just invalidates the table)
     * @param tenantInfo to clear from
     */
    public static void clear(String tableName, ITenantInfo tenantInfo)
    {
        // Affects this tenant only, and creates the tenant entry if it is absent.
        TenantObjectCache toc = getTenantObjectCache(tenantInfo);
        synchronized(toc.mutex) {
            toc.cache.remove(tableName);
        }
    }

    /**
     * Clears the cache (for a given tenant)
     *
     * NOTE: Does not notify the invalidation listener!
     *
     * @param tenantInfo to clear from
     */
    public static void clearCache(ITenantInfo tenantInfo)
    {
        TenantObjectCache toc = getTenantObjectCache(tenantInfo);
        synchronized (toc.mutex) {
            toc.cache.clear();
        }
    }

    /**
     * clears all tenancies from the cache
     */
    public static void clearCache()
    {
        // Drops every tenant entry. The next access creates a fresh, empty one.
        tenantCache.clear();
    }

    /**
     * A tenant counts as stale if it was not accessed since staleDate. Its tables are emptied but
     * its entry stays. clearCache(tenantInfo) also refreshes lastAccessed.
     */
    public static void clearCache(Date staleDate) {
        Enumeration<ITenantInfo> e = tenantCache.keys();
        while (e.hasMoreElements()) {
            ITenantInfo tenantInfo = e.nextElement();
            TenantObjectCache toc = tenantCache.get(tenantInfo);
            if (toc != null && toc.lastAccessed < staleDate.getTime()) {
                clearCache(tenantInfo);
            }
        }
    }

    /**
     * Checks the specified tenant ID cache size.
     * This method blocks invalidateNow and caching operations while caclulating the cache size
     *
     * @return size of the cache in bytes
     */
    public static int getCacheSize(ITenantInfo tenantInfo)
    {
        // Uses get rather than getTenantObjectCache, so measuring neither creates an entry nor
        // touches lastAccessed. The result is the length of the Java serialization of the cache,
        // not its heap size. If serialization fails, it is the bytes written before the failure.
        // The mutex is held throughout, which blocks loads and invalidations for this tenant.
        TenantObjectCache c = tenantCache.get(tenantInfo);
        if (c != null) {
            synchronized (c.mutex) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    oos.writeObject(c.cache);
                    oos.close();
                } catch (Exception e) {
                    if (e instanceof NotSerializableException) {   // here we have the context where we can log names of non-serializable classes
                        log.warn("Error caught obtaining PersistenObjectCache cache size: " + e.getMessage() + " is not serializable");
                    } else {
                        log.warn("Error caught obtaining PersistenObjectCache cache size", e);
                    }
                }
                return bos.size();
            }
        } else {
            return 0;
        }
    }

    /**
     * Checks the cache size for all tenants
     *
     * @return size of cache in bytes
     */
    public static int getCacheSize()
    {
        int size = 0;
        for (ITenantInfo tenantInfo : tenantCache.keySet()) {
            size += getCacheSize(tenantInfo);
        }
        return size;
    }

    /**
     * PRIVATE! DO NOT USE OTHERWISE (unless you know what you are doing!)
     *
     * Removes the table from the tenant's cache and notifies the listener.
     *
     * @param tableName table to remove from cache
     */
    private static void invalidateNow(String tableName, ITenantInfo tenantInfo)
    {
        // The listener is called after the mutex is released, so it never runs while the tenant
        // lock is held.
        TenantObjectCache toc = getTenantObjectCache(tenantInfo);
        synchronized(toc.mutex) {
            toc.cache.remove(tableName);
        }
        if (listener != null) {
            listener.onTableInvalidated(tableName, tenantInfo);
        }
    }

    /**
     * Tell the PersistentObjectCache that an object has changed, so that it can determine
     * whether the object requires an invalidation to continue
     * 
     * PRIVATE! DO NOT USE OTHERWISE (unless you know what you are doing!)
     * 
     * Outside autocommit mode, invalidations do not occur until the transaction has
     * been committed.
     *
     * @param tableName name of table to invalidate
     * @param session to check for legitimate invalidation
     * @throws SQLException throws if unable to invalidate the object
     */
    protected static void invalidate(String tableName, IDBSession session) throws SQLException
    {
        // Does nothing when the cache is disabled or there is no session. In autocommit mode the
        // change is already committed. Otherwise invalidation waits for commit. Clearing earlier
        // would let another reader reload the old rows and keep them after the commit.
        if (enabled && (session != null)) {
            // don't bother if it isn't a cached object type
            if (!tablesWithCachedObjects.contains(tableName)) return;

            if (session.getConnection().getAutoCommit()) {
                // If in autocommit mode, invalidate immediately
                invalidateNow(tableName, session.getTenantInfo());
            } else {
                // Gathers the distinct table names changed on this connection until
                // clearInvalidationsForConnection runs.
                Set<String> tableNames = connectionsRequiringInvalidation.get(session.getConnection());
                if (tableNames == null) {
                    tableNames = new HashSet<>(1);
                }
                tableNames.add(tableName);
                connectionsRequiringInvalidation.put(session.getConnection(), tableNames);
            }
        }
    }

    /**
     * Tell the PersistentObjectCache to clear the invalidations for a given connection.
     * 
     * @param connection the connection to clear the invalidations for
     * @param tenantInfo the tenant info for the session (in some cases this can be different to what is in the session, such as a remote session)
     *
     * PRIVATE! DO NOT USE OTHERWISE (unless you know what you are doing!)
     *
     *  See note in 'invalidate'
     */
    protected static void clearInvalidationsForConnection(Connection connection, ITenantInfo tenantInfo)
    {
        // Invalidates under the tenantInfo given here, which may differ from the session's. The
        // pending entry is removed only after every table has been invalidated.
        if (enabled && (connection != null)) {
            // look up the pending invalidations for the connection
            Set<String> tableNames = connectionsRequiringInvalidation.get(connection);
            if (tableNames == null) return;

            // Perform the invalidations
            for (String tableName : tableNames) {
                invalidateNow(tableName, tenantInfo);
            }
            connectionsRequiringInvalidation.remove(connection);
        }
    }


    /**
     * Holds metricsMap for the whole refresh, so MBean getters wait until it ends. A Metrics for a
     * table that is no longer cached stays registered with zeroed totals. Each new table name
     * registers its own MBean named after the table.
     */
    private static void updateMetrics()
    {
        synchronized(metricsMap) {
            long begin = System.currentTimeMillis();
            metricsMap.forEach((k,v) -> {v.clear();});
            tenantCache.forEach((tenant,value) -> {
                synchronized (value.mutex) {
                    value.cache.forEach((type,values) -> {
                        Metrics metrics = metricsMap.get(type);
                        if (metrics == null) {
                            metrics = new Metrics();
                            JmxUtilities.jmxRegister(metrics,"com.pelsavio.ds.caches", "group=PersistentObjectCache,name=", type, true);
                            metricsMap.put(type, metrics);
                        }
                        metrics.updateForTenant(values);
                    });
                }
            });
            globalMetrics.lastMetricsRefreshDurationMs = System.currentTimeMillis() - begin;
            if (globalMetrics.lastMetricsRefreshDurationMs > globalMetrics.maxMetricsRefreshDurationMs) {
                globalMetrics.maxMetricsRefreshDurationMs = globalMetrics.lastMetricsRefreshDurationMs;
            }
        }
    }
}
