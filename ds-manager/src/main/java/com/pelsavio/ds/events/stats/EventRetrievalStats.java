/*
 * Decorates an IEventRetrieval sink with Dropwizard metrics. Each query method bumps a shared API
 * counter, delegates to the sink, then records how many events came back in a per-type counter and
 * an overall meter. doCount is timed instead, by a per-type timer made on first use. Per-type
 * counters come from the EventStatsMetricsRegistry base. The constructor hands this object to a
 * sink that computes its own counts, and those flow through recordEventType under the "retrieval"
 * API name. With a null sink nothing is delegated and null or 0 is returned, though the API
 * counter still moves.
 */
package com.pelsavio.ds.events.stats;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventRetrieval;
import com.pelsavio.ds.events.api.IResultSetConsumer;
import com.pelsavio.ds.events.db.EventStorageDB;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper around {@link IEventRetrieval} to maintain metrics.
 */
public class EventRetrievalStats extends EventStatsMetricsRegistry implements IEventRetrieval, IEventStatsRecorder {

    protected static final Logger log = LoggerFactory.getLogger(EventRetrievalStats.class);
    
    // Metrics
    private final Counter apiRetrieve = metricRegistry.counter(mname("apiRetrieve"));
    /**
     * Marked with the number of events each call returned; a single-event lookup marks one.
     */
    private final Meter eventsRetrieval = metricRegistry.meter(mname("eventRetrieval"));
    /**
     * Keyed by the lower-cased event type name, so one timer serves each type whatever its casing.
     */
    private final ConcurrentHashMap<String,Timer> eventTypeCountTimers = new ConcurrentHashMap<>();
    
    private IEventRetrieval sink;

    /**
     * @param sink The object to wrap. If null, the methods in this object will return default values but won't do
     * anything. This is useful in unit testing.
     */

    public EventRetrievalStats(IEventRetrieval sink, MetricRegistry metricRegistry) {
        // The base rejects a null registry; field initialisers run after this call, so the
        // registry is set before the metric fields above use it.
        super(metricRegistry);
        this.sink = sink;
        // Registering here lets the sink report counts it computes itself back into this object's
        // counters.
        if (sink instanceof IEventStatsProvider) {
            ((IEventStatsProvider)sink).setEventStatsRecorder(this);
        }
    }

    @Override
    public EventProperties retrieveByEventKey(EventType type, Number eventKey, ITNSession session) throws SQLException {
        // Counted before delegating, so calls that throw are still counted while the per-type
        // count and meter below are skipped.
        apiRetrieve.inc();
        if (sink != null) {
            EventProperties event = sink.retrieveByEventKey(type,eventKey,session);
            // Recorded as one event even when the sink returns null.
            recordEventType("retrieval", type.toString(), 1);
            eventsRetrieval.mark();
            return event;
        }
        return null;
    }

    @Override
    public List<EventProperties> doSelect(EventType type, Criteria criteria, ITNSession session) throws SQLException {
        apiRetrieve.inc();
        if (sink != null) {
            List<EventProperties> events = sink.doSelect(type, criteria, session);
            markAndRecordDoSelect(type, events);
            return events;
        }
        return null;
    }

    @Override
    public List<EventProperties> doSelectExcludeProperties(EventType type, Criteria criteria, ITNSession session,
            String... excludedProperties) throws SQLException {
        apiRetrieve.inc();
        if (sink != null) {
            List<EventProperties> events = sink.doSelectExcludeProperties(type, criteria, session, excludedProperties);
            markAndRecordDoSelect(type, events);
            return events;
        }
        return null;
    }

    @Override
    public int doCount(EventType type, Criteria criteria, ITNSession session) throws SQLException {
        apiRetrieve.inc();
        // The timer starts before the sink check, so calls without a sink still record a near-zero
        // duration for this type.
        Timer.Context context = beginDoCountTimer(type.toString());
        try {
            if (sink != null) 
                return sink.doCount(type, criteria, session);
            else 
                return 0;
        } finally {
            // Stopped in finally so counts that throw are timed as well.
            context.stop();
        }
    }

    @Override
    public Date getMinDate(EventType type, ITNSession session) throws SQLException {
        apiRetrieve.inc();
        if (sink != null) return sink.getMinDate(type, session);
        return null;
    }

    @Override
    public List<EventProperties> getHistoriesByFkOrderedByDate(EventType type, Number eventKey, ITNSession session)
            throws SQLException {
        apiRetrieve.inc();
        if (sink != null) {
            List<EventProperties> eventHistories = sink.getHistoriesByFkOrderedByDate(type,eventKey,session);
            // Counted under the simple class name of the history type rather than the event type,
            // and the overall meter is not marked for histories.
            recordEventType("retrieval", EventStorageDB.historyObjectClassLookup(type).getSimpleName(), eventHistories.size());
            return eventHistories;
        }
        return null;
    }

    @Override
    public List<EventProperties> getPayloadLogDatas(List<Long> eventDataKeys, ITNSession session) throws SQLException {
        apiRetrieve.inc();
        if (sink!= null) {
            List<EventProperties> datas = sink.getPayloadLogDatas(eventDataKeys, session);
            eventsRetrieval.mark(datas.size());
            // Payload data goes under the fixed name "PayloadLogData" as well as into the meter.
            recordEventType("retrieval", "PayloadLogData", datas.size());
            return datas;
        }
        return null;
    }

    @Override
    public long getLatestID(EventType type, Number greaterThanOrEqualTo, ITNSession session) throws SQLException {
        apiRetrieve.inc();
        if (sink != null) return sink.getLatestID(type, greaterThanOrEqualTo, session);
        return 0;
    }

    @Override
    public long getLatestIDForHost(EventType type, Integer hostID, ITNSession session) throws SQLException {
        apiRetrieve.inc();
        if (sink != null) return sink.getLatestIDForHost(type, hostID, session);
        return 0;
    }
    
    private Timer.Context beginDoCountTimer(String type) {
        // The first caller's casing fixes the metric name: a type seen first as "Foo" and later as
        // "FOO" shares one timer named "events.Foo.doCount".
        return eventTypeCountTimers.computeIfAbsent(type.toLowerCase(), 
                key -> metricRegistry.timer(mname(type, "doCount"))
        ).time();
    }


    @Override
    public void recordEventType(String type, long count) {
        // Counts reported by the sink land in the same "retrieval" counters that the query methods
        // update.
        recordEventType("retrieval", type, count);
    }

    /**
     * Retrieval does not count per tenant.
     */
    @Override
    public void recordTenantCount(Integer tid, long count) { }
    
    /**
     * Shared by both select variants; both metrics grow by the list size, so it expects a non-null
     * list from the sink.
     */
    void markAndRecordDoSelect(EventType type, List<EventProperties> events) {
        eventsRetrieval.mark(events.size());
        recordEventType("retrieval", type.toString(), events.size());
        
    }

    @Override
    public void runSelectQuery(String query, IResultSetConsumer crs, ITNSession dsmSession) throws Exception {
        // Raw queries pass straight through without touching any metric, not even the API counter.
        if (sink != null) sink.runSelectQuery(query, crs, dsmSession);
    }
    
    @Override
    public void runSelectQuery(String query, IResultSetConsumer crs, ITNSession dsmSession, String specificPrefix) throws Exception {
        if (sink != null) sink.runSelectQuery(query, crs, dsmSession, specificPrefix);
    }

}
