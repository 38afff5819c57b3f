/*
 * Feature flags, each paired with a fixed string key that getKey returns.
 */
package com.pelsavio.ds.comms;

public enum DsmCommsFeatureFlags {

    AGENT_COMMS_FACADE_PROPERTY_NAME("agentCommsFacade"),
    ACT_DISCONNECT_TIMEOUT_MS("act-disconnect-timeout-ms"),
    IOT_RE_REGISTER("iot-re-register"),
    AWS_APPCONFIG_ENABLED("aws-appconfig-enabled"),
    NATIVE_EPOLL_ENABLED("native-epoll-enabled"),
    ENABLE_DSA_METRICS("enable-dsa-metrics"),
    STEAKSAUCE_TRAFFIC_TRACER_ENABLED("steaksauce-traffic-tracer-enabled");
    /**
     * Keys differ from the constant names, so matching by key must use getKey rather than name();
     * for example, ENABLE_DSA_METRICS maps to "enable-dsa-metrics".
     */
    private final String key;

    DsmCommsFeatureFlags(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
