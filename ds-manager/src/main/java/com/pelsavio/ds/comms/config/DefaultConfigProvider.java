package com.pelsavio.ds.comms.config;

/**
 * Provides default configuration items to be used in places
 * where retrieving those configuration items is problematic
 * (e.g. AWS AppConfig SDK failures).
 *
 */
public class DefaultConfigProvider implements IConfigProvider {

    /**
     * Ignores the key and always returns the caller's default.
     */
    @Override
    public String getConfigItemAsString(String configKey, String defaultValue) {
        return defaultValue;
    }

    @Override
    public int getConfigItemAsInt(String configKey, int defaultValue) {
        return defaultValue;
    }
}
