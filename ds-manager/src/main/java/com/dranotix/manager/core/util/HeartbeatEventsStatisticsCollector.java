package com.dranotix.manager.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.JsonTelemetryEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Statistics of the events agents send in heartbeats, per event type: batches, events and the
 * largest batch. Every ten minutes the totals so far are published as one telemetry event per type
 * and start again.
 */
public class HeartbeatEventsStatisticsCollector {

    public static final String EVENT_NAME = "HeartbeatEventsStatistics";

    private static final long PUBLISH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);

    private static final HeartbeatEventsStatisticsCollector INSTANCE = new HeartbeatEventsStatisticsCollector();

    private static final ObjectMapper mapper = new ObjectMapper();

    private static final class Stats {
        private long batches;
        private long events;
        private int largestBatch;
    }

    private final Map<String, Stats> statsByType = new HashMap<>();
    private long periodStart = System.currentTimeMillis();

    HeartbeatEventsStatisticsCollector() {
    }

    public static HeartbeatEventsStatisticsCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the sizes of the batches of one heartbeat's events of the type.
     */
    public void addStats(String eventType, List<Integer> eventsPerBatch) {
        Map<String, Stats> toPublish = null;
        synchronized (this) {
            Stats stats = statsByType.computeIfAbsent(eventType, k -> new Stats());
            for (Integer count : eventsPerBatch) {
                if (count != null) {
                    stats.batches++;
                    stats.events += count;
                    stats.largestBatch = Math.max(stats.largestBatch, count);
                }
            }
            long now = System.currentTimeMillis();
            if (now - periodStart >= PUBLISH_INTERVAL_MS) {
                toPublish = new HashMap<>(statsByType);
                statsByType.clear();
                periodStart = now;
            }
        }
        if (toPublish != null) {
            for (Map.Entry<String, Stats> entry : toPublish.entrySet()) {
                ObjectNode json = mapper.createObjectNode();
                json.put("eventType", entry.getKey());
                json.put("batches", entry.getValue().batches);
                json.put("events", entry.getValue().events);
                json.put("largestBatch", entry.getValue().largestBatch);
                DSTelemetry.getInstance().publishTelemetryEvent(new JsonTelemetryEvent.Builder().withJsonString(json.toString())
                        .withCategory(DSTelemetryUtils.Category.API).withName(EVENT_NAME));
            }
        }
    }

    /**
     * The totals of the type in the current period: batches, events, largest batch.
     */
    public synchronized long[] getStats(String eventType) {
        Stats stats = statsByType.get(eventType);
        return stats == null ? new long[3] : new long[] { stats.batches, stats.events, stats.largestBatch };
    }
}
