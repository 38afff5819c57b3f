/*
 * Supplies event storage settings through default methods, so an empty implementation gives fixed
 * values. Those are a 28-day retention, a 3-day partition lead time and an empty string for any
 * named setting. The typed getters read getSetting and fall back to their default when it returns
 * null or empty.
 */
package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.IPartitionDurationProvider;

/**
 * {@link ISettingsProvider} provides settings for event storage and retrieval
 */
public interface ISettingsProvider {
    static final int MINS_IN_DAY = 1440;
    /**
     * Every method keeps its default here; the storage factory uses this when no settings provider
     * is configured.
     */
    static final ISettingsProvider DEFAULT_PARTITION_SETTINGS = new ISettingsProvider() { };

    /**
     * Get retention (in minutes) per table
     */
    public default int getRetentionPeriod(String settingsModule, String schema, IDBSession context) {
        // 28 * 1440 = 40320 minutes, for every module and schema.
        return 28 * MINS_IN_DAY;
    }

    public default IPartitionDurationProvider getPartitionLeadTimeProvider(IContext context) {
        // Every table gets the same lead time: 3 * 1440 = 4320 minutes.
        return tbl -> 3 * MINS_IN_DAY;
    };

    public default String getSetting(String name, IContext ctx) {
        return "";
    }

    public default int getIntSetting(String name, int defaultValue, IContext ctx) {
        String value = getSetting(name, ctx);
        if (value != null && !value.isEmpty()) {
            // Non-numeric text throws NumberFormatException instead of falling back to the
            // default.
            return Integer.parseInt(value);
        }
        return defaultValue;
    }

    public default boolean getBooleanSetting(String name, boolean defaultValue, IContext ctx) {
        String value = getSetting(name, ctx);
        if (value != null && !value.isEmpty()) {
            // parseBoolean never throws: any text other than true, ignoring case, gives false.
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }

    public default long getLongSetting(String name, long defaultValue, IContext ctx) {
        String value = getSetting(name, ctx);
        if (value != null && !value.isEmpty()) {
            // As with the int getter, a non-numeric value throws rather than returning the
            // default.
            return Long.parseLong(value);
        }
        return defaultValue;
    }
}
