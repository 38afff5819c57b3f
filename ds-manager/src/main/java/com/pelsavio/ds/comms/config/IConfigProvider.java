package com.pelsavio.ds.comms.config;

/**
 * Provides configuration items to callers, implementors are responsible for
 * defining the data source for configuration items (i.e. file, AWS AppConfig, etc).
 */
public interface IConfigProvider {

    /**
     * defaultValue is what a provider returns when it has no usable value.
     */
    public String getConfigItemAsString(String configKey, String defaultValue);

    public int getConfigItemAsInt(String configKey, int defaultValue);
}
