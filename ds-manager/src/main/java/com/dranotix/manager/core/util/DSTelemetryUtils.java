package com.dranotix.manager.core.util;

/**
 * The categories the manager's telemetry events and the matching log lines are filed under.
 */
public class DSTelemetryUtils {

    public enum Category {
        UI,
        API,
        FEATURE_FLAG,
        AGENT_VERSION_CONTROL,
        APPLICATION_CONTROL,
        INTEGRITY_MONITORING,
        AWS_MARKETPLACE
    }

    private DSTelemetryUtils() {
    }
}
