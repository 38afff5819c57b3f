package com.pelsavio.ds.utils.log;

import java.util.Map;

/**
 * The mapped diagnostic context of the current thread (keys in {@link MDCKeys}), which the log
 * layout prints with each entry. Kept in the logging facade's MDC.
 */
public final class MDC {

    private MDC() {
    }

    /**
     * Sets a value for the current thread; a null value removes the key.
     */
    public static void put(String key, String value) {
        if (value == null) {
            org.slf4j.MDC.remove(key);
        } else {
            org.slf4j.MDC.put(key, value);
        }
    }

    public static String get(String key) {
        return org.slf4j.MDC.get(key);
    }

    public static void remove(String key) {
        org.slf4j.MDC.remove(key);
    }

    public static void clear() {
        org.slf4j.MDC.clear();
    }

    public static Map<String, String> getCopyOfContextMap() {
        return org.slf4j.MDC.getCopyOfContextMap();
    }
}
