/*
 * Decorates an IEventStorage sink with metrics for stored events, maintenance time and tenant and
 * store lifecycle calls. Given a Redis host, it also publishes per-tenant event counts to Redis.
 * Lower layers report tenant counts through recordTenantCount into an in-memory map. Each minute a
 * scheduled task swaps that map out and adds its totals into an hourly sorted set, and every ten
 * minutes a second task folds the set from two hours back into the previous hour's. A read-write
 * lock coordinates the swap with concurrent recorders.
 */
package com.pelsavio.ds.events.stats;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.UsageInfo;
import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.HistoryObjectParameters;
import com.pelsavio.ds.events.api.IEventStorage;
import com.pelsavio.ds.events.api.PruningInformation;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.ZParams;

public class EventStorageStats extends EventStatsMetricsRegistry implements IEventStorage, IEventStatsRecorder {

    protected static final Logger log = LoggerFactory.getLogger(EventStorageStats.class);
    
    // Metrics
    private final Meter eventsArrival = metricRegistry.meter(mname("eventArrival"));
    /**
     * Records each envelope's toString length, so sizes are in characters of that text.
     */
    private final Histogram eventSizes = metricRegistry.histogram(mname("eventSizes"));
    private final Counter apiStore = metricRegistry.counter(mname("apiStore"));
    private final Timer apiMaintain = metricRegistry.timer(mname("apiMaintain"));
    private final Counter apiDeleteStore = metricRegistry.counter(mname("apiDeleteStore"));
    private final Counter apiNewTenant = metricRegistry.counter(mname("apiNewTenant"));
    /**
     * Tenant id to count since the last publish; it is volatile so recorders see the map the
     * publisher installs, and it is replaced rather than cleared.
     */
    volatile ConcurrentHashMap<Integer,AtomicLong> tenantCounters = new ConcurrentHashMap<>();
    /**
     * Recorders hold the read lock while updating; the publisher holds the write lock to swap the map.
     */
    private final ReentrantReadWriteLock tenantCountersLock = new ReentrantReadWriteLock();

    private IEventStorage sink;

    /**
     * These stay null when no Redis host was given, which stopRedisTasks checks for.
     */
    ScheduledExecutorService scheduler=null;
    String redisHost;
    JedisPool redisPool;

    final Counter redisPublishErrors = metricRegistry.counter(mname("redisPublishErrors"));
    final Counter redisPublishSuccesses = metricRegistry.counter(mname("redisPublishSuccesses"));
    
    /**
     * The main key for tenant event counts.
     */
    static String TENANT_COUNT_KEY = "tenantEvents";

    /**
     * When folding two periods' data, counts in the earlier period at or below this value are dropped.
     */
    static final double PER_TENANT_COUNT_FOLDING_CUTOFF=100;
    /**
     * The weight given to the value from the earlier period when folding two periods' data  
     */
    static final double PER_TENANT_COUNT_HOURLY_DECAY=.5;

    /**
     * This can be filled in to fix the current time during testing.
     */
    Instant currentTimeForTesting = null;

    /**
     * The number of Redis keys (hours) to keep around
     */
    int TENANT_COUNT_KEY_RETENTION_HOURS=3;

    /**
     * Zero-padded hourly date format in UTC.
     */
    static final DateTimeFormatter utcDateFormatter = DateTimeFormatter.ofPattern("yyyyMMddHH").withZone(ZoneOffset.UTC);;

    Runnable tenantEventCount2Redis = ()->{

      Instant now = currentTimeForTesting==null ? Instant.now() : currentTimeForTesting ;
      // The key names the current UTC hour, so all publishes within one hour accumulate in one
      // sorted set.
      String key = getTenantEventCountRedisKey(now);
      
      log.trace("Sending data to Redis host " + redisHost + "; key " + key);

      // When no counts arrived since the last run nothing is sent, and the key's expiry is not
      // refreshed.
      if (tenantCounters.isEmpty())
        return;

      // Read before locking; only this task replaces the field, so the value cannot change in
      // between.
      ConcurrentHashMap<Integer,AtomicLong> countsToSend = tenantCounters;
      // Taking the write lock waits for any recorder still adding to the old map, so its totals
      // are final once the new map is installed.
      tenantCountersLock.writeLock().lock();
      try {
        tenantCounters = new ConcurrentHashMap<Integer,AtomicLong>();
      } finally {
        tenantCountersLock.writeLock().unlock();
      }

      // If sending fails, the swapped-out counts are not put back into the live map, so they are
      // not resent.
      try (Jedis redis = redisPool.getResource()) {
        try (Pipeline p = redis.pipelined()) {
          for (Map.Entry<Integer, AtomicLong> count : countsToSend.entrySet()) {
            // ZINCRBY adds to the tenant's score, with the tenant id as the member, so publishes
            // within an hour sum up.
            p.zincrby(key, count.getValue().get(), count.getKey().toString());
          }
          // The key expires at the start of the fourth hour after its own: a publish at 14:37 sets
          // the hour-14 key to expire at 18:00, keeping it through hours 15 to 17.
          p.expireAt(key, now.truncatedTo(ChronoUnit.HOURS).plus(TENANT_COUNT_KEY_RETENTION_HOURS + 1, ChronoUnit.HOURS).getEpochSecond());
          // sync sends the queued commands; the success counter moves once per publish, not once
          // per tenant.
          p.sync();
          redisPublishSuccesses.inc();
        }
      } catch(Exception e) {
          redisPublishErrors.inc();
          log.warn("Sending per-tenant event counts to Redis failed",e);          
      }        
    };

    /**
     * Folds the counts from two hours ago (N-2) into those from the previous hour (N-1), so that the
     * history of tenant detection counts doesn't grow without bound. Does nothing unless both keys exist.
     */
    Runnable consolidateTenantCounts = ()->{
      Instant now = currentTimeForTesting==null? Instant.now() : currentTimeForTesting;

      log.trace("Consolidating tenant counts in " + this.redisHost);
      
      // At 14:05 this key and the next are the ones for hours 13 and 12.
      String nowMinus1 = getTenantEventCountRedisKey(now.minus(1,ChronoUnit.HOURS));
      String nowMinus2 = getTenantEventCountRedisKey(now.minus(2,ChronoUnit.HOURS));

      try (Jedis redis = redisPool.getResource()) {
        
        // WATCH makes the transaction below abort if another client changes either key before
        // EXEC; this process's publisher writes only the current hour's key.
        redis.watch(nowMinus1, nowMinus2);

        // EXISTS with two keys returns how many exist, and only when both do is there anything to
        // fold.
        if (Long.valueOf(2).equals(redis.exists(nowMinus1, nowMinus2))) {
            try (Transaction txn = redis.multi()) {
                txn.zremrangeByScore(nowMinus2, Double.MIN_VALUE, PER_TENANT_COUNT_FOLDING_CUTOFF); 
                // ZUNIONSTORE sums by default: a tenant with 300 in N-2 and 40 in N-1 ends with
                // 0.5*300+40 = 190, and one with 80 in N-2 was already cut and keeps its N-1
                // score.
                txn.zunionstore(nowMinus1,new ZParams().weightsByDouble(PER_TENANT_COUNT_HOURLY_DECAY,1.),nowMinus2,nowMinus1); // weight nowMinus2 by decay
                // Later runs in the same hour find N-2 gone and only unwatch, so each hour is
                // folded once.
                txn.del(nowMinus2);
                txn.exec();
            }
        } else 
            redis.unwatch();
        
      } catch(Exception e) {
        // Failures here share the publish error counter.
        redisPublishErrors.inc();
        log.warn("Consolidating per-tenant event counts in Redis failed",e);
      }      
    };

    
    public EventStorageStats(IEventStorage sink, String redisHost, MetricRegistry metricRegistry) {
        super(metricRegistry);
        this.sink = sink;
        if (sink instanceof IEventStatsProvider) {
            ((IEventStatsProvider)sink).setEventStatsRecorder(this);
        }
        // Without a Redis host no pool or tasks are created, and tenant counts are ignored.
        if (redisHost != null) configRedis(redisHost);
    }

    private void configRedis(String redisHost) {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // At most five connections, and borrowers block when all are in use; idle connections are
        // tested, and evicted after two idle minutes.
        poolConfig.setMaxTotal(5);
        poolConfig.setMaxIdle(2);
        poolConfig.setMinIdle(0);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(false);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setMinEvictableIdleTimeMillis(120000 /*2 minutes*/);
        poolConfig.setTimeBetweenEvictionRunsMillis(120000 /*2 minutes*/);
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setBlockWhenExhausted(true);
        // A host without a port gets Redis's default 6379; a host that already contains ':' is
        // used as given.
        if (redisHost.indexOf(':') < 0)
            redisHost = redisHost + ":6379";
        this.redisHost = redisHost;
        redisPool =new JedisPool(poolConfig, URI.create("redis://" + redisHost));
        // Daemon threads keep the scheduler from holding the JVM open.
        scheduler = Executors.newScheduledThreadPool(2, (r)->{
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });
        // The first publish runs a minute after construction and then every minute; consolidation
        // first runs at ten minutes and then every ten.
        scheduler.scheduleAtFixedRate(tenantEventCount2Redis, 1, 1, TimeUnit.MINUTES);
        scheduler.scheduleAtFixedRate(consolidateTenantCounts, 10, 10, TimeUnit.MINUTES);
    }

    static String getTenantEventCountRedisKey(Instant forTime) {
        StringBuilder key = new StringBuilder(32);
        key.append(TENANT_COUNT_KEY).append("_");
        // The key is "tenantEvents_" then the UTC date and hour, so an instant at 09:30 UTC gives
        // a key ending in "09".
        utcDateFormatter.formatTo(forTime,key);
        return key.toString();
    }

    /**
     * Shuts the scheduler down, so no further task runs start, then closes the connection pool.
     */
    public void stopRedisTasks() {
        // No further task runs start, and the connection pool is closed.
        if (scheduler != null)
            scheduler.shutdown();
        if (redisPool != null)
            redisPool.close();
    }

    @Override
    public void store(List<EventEnvelope> events) throws Exception {
        apiStore.inc();
        // Metrics are recorded before delegation, so batches whose store fails are still counted,
        // and an empty list still bumps apiStore.
        eventsArrival.mark(events.size());
        events.forEach(e-> eventSizes.update(e.toString().length()));
        if (sink != null) sink.store(events);
    }

    @Override
    public void maintainStore(IContext tenantContext, Map<String, String> errors, BooleanSupplier continuationCb,
            Consumer<Throwable> exceptionHandler) {
        Timer.Context context = apiMaintain.time();
        try {
            if (sink != null) sink.maintainStore(tenantContext, errors, continuationCb, exceptionHandler);
        } finally {
            context.stop();
        }
    }

    /**
     * This is a callback from lower levels that consumes the event counts available 
     * there.  We needn't pass it on.
     */
    @Override
    public void recordEventType(String type, long count) {
        // A null API name is dropped by MetricRegistry.name, so these counters are named
        // "events.<type>Count" with no API part.
        recordEventType(null, type, count);
    }
    
    @Override
    public void recordTenantCount(Integer tid, long count) {
        // Counts are dropped when Redis is not configured, since no task would publish them.
        if (redisHost==null)
            return;
        
        // The read lock lets many recorders update at once while holding off the publisher's swap.
        tenantCountersLock.readLock().lock();
        try {
            // computeIfAbsent creates one counter per tenant, and the AtomicLong keeps concurrent
            // additions for the same tenant from being lost.
            tenantCounters.computeIfAbsent(tid, x->new AtomicLong(0)).addAndGet(count);
        } finally {
            tenantCountersLock.readLock().unlock();
        }
    }

    @Override
    public void startup(List<IContext> contexts) throws Exception {
        if (sink != null) sink.startup(contexts);
    }

    @Override
    public void startupForUnitTests(IContext context, boolean minimally) throws Exception {
        if (sink != null) sink.startupForUnitTests(context,minimally);
    }

    @Override
    public void shutdownForUnitTests(IContext context, boolean minimally) throws Exception {
        if (sink != null) sink.shutdownForUnitTests(context, minimally);
    }

    @Override
    public void storeDump(IContext context, int hoursToDump, XMLWriter xmlWriter) throws Exception {
        if (sink != null) sink.storeDump(context, hoursToDump, xmlWriter);
    }

    @Override
    public UsageInfo getSpaceUsage(IContext tenantContext) throws Exception {
        if (sink != null) return sink.getSpaceUsage(tenantContext);
        // Unlike most pass-throughs here, this has no default result and throws when there is no
        // sink; runSchemaManager does the same.
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetStore(IContext context, String eventType) throws Exception {
        if (sink != null) sink.resetStore(context, eventType);
    }

    @Override
    public boolean notifyChange(IContext context, String changeType, String... args) throws Exception {
        if (sink != null) return sink.notifyChange(context, changeType, args);
        return false;
    }

    @Override
    public boolean runSchemaManager(SchemaManager.SchemaManagerParameters parms, IContext context) throws Exception {
        if (sink != null) return sink.runSchemaManager(parms, context);
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Map<String, String>> getEventStorageProperties(IContext context, String... props)
            throws Exception {
        if (sink != null) return sink.getEventStorageProperties(context, props);
        return null;
    }

    @Override
    public boolean getPartitionCreationStatements(Instant asOf, long leadTimeMs, List<String> ddl, IContext context)
            throws Exception {
        if (sink != null) return sink.getPartitionCreationStatements(asOf, leadTimeMs, ddl, context);
        return false;
    }

    @Override
    public Map<String, Map<String, String>> mapSchemaNames(String srcDB, String targetDB) {
        if (sink != null) return sink.mapSchemaNames(srcDB, targetDB);
        return null;
    }

    @Override
    public void createHistoryObject(EventType type, Number eventKey, HistoryObjectParameters params, ITNSession session)
            throws Exception {
        // Creating a history object counts as a store API call.
        apiStore.inc();
        if (sink != null) sink.createHistoryObject(type,eventKey,params,session);
    }

    @Override
    public void newTenant(IContext context) throws Exception {
        apiNewTenant.inc();
        if (sink != null) sink.newTenant(context);
    }

    @Override
    public void createEventsDb(IContext context, String prefix) throws Exception {
        if (sink != null) sink.createEventsDb(context, prefix);
    }

    @Override
    public void createEventsDbWithServer(IContext context, String prefix, Integer storageServerId) throws Exception {
        if (sink != null) sink.createEventsDbWithServer(context,prefix,storageServerId);
    }

    @Override
    public void deleteStore(ITenantInfo tinfo, String prefix) throws Exception {
        apiDeleteStore.inc();
        if (sink != null) sink.deleteStore(tinfo, prefix);
    }

    @Override
    public Map<String, PruningInformation> getPruningInfo(IContext context) throws Exception {
        if (sink != null) return sink.getPruningInfo(context);
        return null;

    }

    @Override
    public void updateSequenceValues(Integer tenantId, Map<EventType, Number> eventSequenceValues) throws Exception {
        if (sink != null) sink.updateSequenceValues(tenantId, eventSequenceValues);
    }

}
