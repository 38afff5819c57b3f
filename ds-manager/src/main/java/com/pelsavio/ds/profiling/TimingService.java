package com.pelsavio.ds.profiling;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records how long named events took (maintenance steps, lock waits ...): the number of times,
 * the total and the longest duration per event. Events longer than the threshold are logged.
 */
public final class TimingService {

    private static final Log log = LogFactory.getLog(TimingService.class);

    private static final TimingService INSTANCE = new TimingService();

    /** Statistics of one event. */
    public static final class EventTiming {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong totalMillis = new AtomicLong();
        private final AtomicLong maxMillis = new AtomicLong();
        private volatile long lastMillis;

        void record(long millis) {
            count.incrementAndGet();
            totalMillis.addAndGet(millis);
            maxMillis.accumulateAndGet(millis, Math::max);
            lastMillis = millis;
        }

        public long getCount() {
            return count.get();
        }

        public long getTotalMillis() {
            return totalMillis.get();
        }

        public long getMaxMillis() {
            return maxMillis.get();
        }

        public long getLastMillis() {
            return lastMillis;
        }

        public double getAverageMillis() {
            long c = count.get();
            return c == 0 ? 0.0 : (double) totalMillis.get() / c;
        }
    }

    private final Map<String, EventTiming> events = new ConcurrentHashMap<String, EventTiming>();
    private volatile long logThresholdMillis = 0L;

    private TimingService() {
    }

    public static TimingService getService() {
        ProfilingService.configureFromSettings();
        return INSTANCE;
    }

    /**
     * Records that the event, started at startMillis (System.currentTimeMillis()), ended now.
     */
    public void recordEventTime(String eventName, long startMillis) {
        recordEventDuration(eventName, System.currentTimeMillis() - startMillis);
    }

    /**
     * Records the event's duration in milliseconds.
     */
    public void recordEventDuration(String eventName, long durationMillis) {
        if (eventName == null) {
            return;
        }
        long d = Math.max(0L, durationMillis);
        events.computeIfAbsent(eventName, k -> new EventTiming()).record(d);
        long threshold = logThresholdMillis;
        if (threshold > 0 && d > threshold) {
            log.info("Event " + eventName + " took " + d + " ms");
        } else if (log.isDebugEnabled()) {
            log.debug("Event " + eventName + " took " + d + " ms");
        }
    }

    /** The event's statistics, or null when it was never recorded. */
    public EventTiming getEventTiming(String eventName) {
        return events.get(eventName);
    }

    /** All events by name. */
    public Map<String, EventTiming> getEventTimings() {
        return new TreeMap<String, EventTiming>(events);
    }

    /**
     * Events longer than this are logged at info level; 0 (the default) logs none.
     */
    public void setLogThresholdMillis(long logThresholdMillis) {
        this.logThresholdMillis = logThresholdMillis;
    }

    public void reset() {
        events.clear();
    }
}
