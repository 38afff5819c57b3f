package com.dranotix.persistence1;

/**
 * Implemented by PersistentObjectCache.GlobalMetrics and refreshed by its scheduled metrics task.
 */
public interface PersistentObjectCacheGlobalMXBean {

    /**
     * Returns the duration in msecs of the duration of the last
     * execution of the PersistentObjectCacheMXBean aggregate objects
     */
    public long getLastMetricsRefreshDurationMs();

    /**
     * Returns the max durtation in msecs of the duration of the
     * execution of the PersistentObjectCacheMXBean aggregate objects since the
     * last jvm startup
     */
    public long getMaxMetricsRefreshDurationMs();

}
