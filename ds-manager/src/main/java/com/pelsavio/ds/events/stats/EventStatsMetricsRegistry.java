/*
 * Base for the stats wrappers: it holds the registry and creates counters on first use, keyed by
 * API, type, host or tenant. Each counter is cached in a concurrent map so later calls reuse it.
 * Every metric name gets the "events" prefix through mname.
 */
package com.pelsavio.ds.events.stats;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.ConcurrentHashMap;

public abstract class EventStatsMetricsRegistry {

    protected final MetricRegistry metricRegistry;
    private final ConcurrentHashMap<String, Counter> perDBHostCounters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> eventTypeCounters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Counter> tenantCounters = new ConcurrentHashMap<>();
    
    public void recordApiCountPerDB(String apiName, String dbIdentifier, int size) {
        // Calls without a host identifier are ignored, so they reach no counter.
        if (dbIdentifier == null)
            return;
        // The key is the apiName and the lower-cased host, so each API keeps its own counter.
        perDBHostCounters.computeIfAbsent(apiName + "." + dbIdentifier.toLowerCase(), 
                key -> metricRegistry.counter(mname(apiName,"db","host",dbIdentifier))
        ).inc(size);
    }

    protected void recordNewTenantPerDb(String dbIdentifier, String eventType) {
        if (dbIdentifier == null)
            return;
        // Each call adds one to the counter for this host and event type, so it counts new-tenant
        // calls rather than holding a total.
        tenantCounters.computeIfAbsent(dbIdentifier.toLowerCase() + "." + eventType.toLowerCase(),
                key -> metricRegistry.counter(mname("host",dbIdentifier, eventType, "tenants"))
        ).inc(1);
    }

    /**
     * The key includes apiName, so each API keeps its own counter for a type.
     */
    protected void recordEventType(String apiName, String type, long count) {
        // Lower-casing the key merges types that differ only in case; the metric name keeps the
        // casing of the first call.
        eventTypeCounters.computeIfAbsent(apiName + "." + type.toLowerCase(), 
                key -> metricRegistry.counter(mname(apiName, type+"Count"))
        ).inc(count);
    }
    
    protected EventStatsMetricsRegistry(MetricRegistry metricRegistry) {
        if (metricRegistry == null) throw new IllegalArgumentException("Can't have a null metric registry");
        this.metricRegistry = metricRegistry;
    }

    /**
     * Joins the parts with dots after the prefix; mname("retrieval", "FooCount") gives
     * "events.retrieval.FooCount".
     */
    public static String mname(String... names) {
        return MetricRegistry.name("events", names);
    }

}
