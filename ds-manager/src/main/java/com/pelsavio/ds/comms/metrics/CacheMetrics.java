/*
 * Publishes a Guava CacheStats snapshot into a Spectator registry under ten metric names that
 * share one prefix. The ids are created once in the constructor. Each update() call then adds the
 * snapshot's counts to counters and sets its ratios on gauges.
 */
package com.pelsavio.ds.comms.metrics;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheStats;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;

/**
 * CacheMetrics strongly couples cacheStats to metrics names so to make it strictly typed.
 */
public final class CacheMetrics {

    private final Registry registry;
    private final Id hitCountMetric;
    private final Id hitRateMetric;
    private final Id loadCountMetric;
    private final Id loadCountExMetric;
    private final Id loadCountExRateMetric;
    private final Id loadSuccessCountMetric;
    private final Id missCountMetric;
    private final Id missRateMetric;
    private final Id reqMetric;
    private final Id totalLoadTimeMetric;
    
    /**
     * Create CacheMetrics.
     * @param registry - metrics registry
     * @param prefixWithDelim - prefix prepended to each metric name, including its trailing delimiter.
     */
    public CacheMetrics(Registry registry, String prefixWithDelim) {
        // Checked before any id is created, so a bad argument fails fast and leaves no ids behind.
        Preconditions.checkArgument(registry != null, "Metrics registry cannot be null");
        // The prefix is concatenated verbatim and must carry its own delimiter. For example,
        // "cache." yields "cache.hitCount", while "cache" would yield "cachehitCount".
        Preconditions.checkArgument(prefixWithDelim != null && !prefixWithDelim.isEmpty(), 
                                    "Cache name prefix must not be empty");
        
        this.registry = registry;
        hitCountMetric          = registry.createId(prefixWithDelim + "hitCount");
        hitRateMetric           = registry.createId(prefixWithDelim + "hitRate");
        loadCountMetric         = registry.createId(prefixWithDelim + "loadCount");
        loadCountExMetric       = registry.createId(prefixWithDelim + "loadExCount");
        loadCountExRateMetric   = registry.createId(prefixWithDelim + "loadExRate");
        loadSuccessCountMetric  = registry.createId(prefixWithDelim + "loadSuccessCount");
        missCountMetric         = registry.createId(prefixWithDelim + "missCount");
        missRateMetric          = registry.createId(prefixWithDelim + "missRate");
        reqMetric               = registry.createId(prefixWithDelim + "reqCount");
        totalLoadTimeMetric     = registry.createId(prefixWithDelim + "totalLoadTime");
    }

    /**
     * Counters accumulate across calls. Two calls whose stats report hitCount 3 and then 5 leave
     * the hit counter at 8. Gauges keep only the latest rate. totalLoadTime is Guava's nanosecond
     * total, added to a plain counter.
     */
    public void update(CacheStats stats) {
        registry.counter(hitCountMetric).increment(stats.hitCount());
        registry.gauge(hitRateMetric).set(stats.hitRate());
        registry.counter(loadCountMetric).increment(stats.loadCount());
        registry.counter(loadCountExMetric).increment(stats.loadExceptionCount());
        registry.gauge(loadCountExRateMetric).set(stats.loadExceptionRate());
        registry.counter(loadSuccessCountMetric).increment(stats.loadSuccessCount());
        registry.counter(missCountMetric).increment(stats.missCount());
        registry.gauge(missRateMetric).set(stats.missRate());
        registry.counter(reqMetric).increment(stats.requestCount());
        registry.counter(totalLoadTimeMetric).increment(stats.totalLoadTime());
    }
}
