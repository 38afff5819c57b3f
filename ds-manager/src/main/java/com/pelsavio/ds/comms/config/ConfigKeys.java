/*
 * Key names for the disconnect timeout and maximum HTTP response length settings.
 */
package com.pelsavio.ds.comms.config;

public class ConfigKeys {
    private ConfigKeys() {}

    public static final String DISCONNECT_TIMEOUT_MS = "disconnectTimeoutMs";
    public static final String MAX_HTTP_RESPONSE_LENGTH = "maxHttpResponseLength";
}
