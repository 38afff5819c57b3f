/*
 * Builds an event counter from the shared telemetry instance and a system helper, and schedules
 * its periodic publish job before returning it.
 */
package com.pelsavio.ds.events.api;

import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.events.counter.EventCounter;
import com.pelsavio.ds.events.counter.SystemEventCounterHelper;

import java.util.Properties;

/**
 * Creates IEventCounter instances
 */
public class EventCounterFactory {
    public static final String PUBLISH_INTERVAL_IN_SECONDS = "publishIntervalInSeconds";
    private static final Long DEFAULT_PUBLISH_INTERVAL_IN_SECONDS = 10 * 60L;
    public static IEventCounter getEventCounter(Properties props) {
        EventCounter eventCounter = new EventCounter(DSTelemetry.getInstance(), new SystemEventCounterHelper());
        // The interval must be stored as a Number object, not a string, or the cast throws
        // ClassCastException. When absent it is 600 seconds (10 * 60), narrowed to int.
        eventCounter.schedulePublishJob(((Number)props.getOrDefault(PUBLISH_INTERVAL_IN_SECONDS, DEFAULT_PUBLISH_INTERVAL_IN_SECONDS)).intValue());
        return eventCounter;
    }
}
