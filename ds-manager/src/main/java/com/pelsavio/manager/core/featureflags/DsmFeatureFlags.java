package com.pelsavio.manager.core.featureflags;

/**
 * The manager's feature flags; each key is the name the feature flag service knows the flag by.
 */
public enum DsmFeatureFlags {

    HELLO_WORLD("hello-world"),
    AWS_AMAZON_DETECTIVE_LINKS("aws-amazon-detective-links"),
    CONTAINER_CONTROL("container-control"),
    ENABLE_WHOIS_FEATURE("enable-whois-feature"),
    HEARTBEAT_EVENT_RETRIEVAL_TELEMETRY("heartbeat-event-retrieval-telemetry"),
    HOST_IPS_TELEMETRY("host-ips-telemetry"),
    IMDATA_ASYNC_DELETE("imdata-async-delete"),
    IM_BASELINE_METRICS("im-baseline-metrics"),
    LAST_EVENT_MANAGER("last-event-manager"),
    MARK_DELETE_BASELINE("mark-delete-baseline"),
    NEW_ALERT_WIDGET("new-alert-widget");

    private final String key;

    DsmFeatureFlags(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
