package com.pelsavio.ds.events.telemetry;

public class DsTelemetryUtils {

    /**
     * Should not be constructed as it's a utility class.
     */
    private DsTelemetryUtils() {
    }

    /**
     * Category that every builder in this package sets in build(), whatever category the caller
     * passed.
     */
    public static final String DS_EVENTS_CATEGORY = "DSEVENTS";
}
