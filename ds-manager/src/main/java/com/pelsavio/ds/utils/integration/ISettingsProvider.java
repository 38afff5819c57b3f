package com.pelsavio.ds.utils.integration;

/**
 * The ISettingsProvider interface defines an API to provide access to application specific settings.
 * The tenant parameter specifies the tenant ID that the caller wants the string/proxy/int setting for.
 * A default parameter specifies the value to return if there is something wrong with the caller which
 * makes it so that the method cannot return a result.
 */
public interface ISettingsProvider {
    /**
     * Get a string for the tenant specified.
     * @param settingName The setting name.
     * @param tenantID The tenant ID.
     * @return The setting value or null on error.
     */
    default String getSetting(String settingName, Integer tenantID) {
        // This default yields an empty string, not null, so an implementation that overrides
        // nothing makes every int and boolean setting fall back to its default.
        return "";
    }

    /**
     * Get the proxy settings for the specified tenant.
     * @param settingName The setting name.
     * @param tenantID The tenant ID.
     * @return The setting value or null on error.
     */
    default ProxyConfiguration getProxySetting(String settingName, Integer tenantID) {
        return null;
    }

    /**
     * Get an integer setting.
     * @param settingName The setting name.
     * @param defaultValue The default value to return on error.
     * @param tenantID The tenant ID.
     * @return The setting value or the default.
     */
    default int getIntSetting(String settingName, int defaultValue, Integer tenantID) {
        String value = getSetting(settingName, tenantID);
        if ((value == null) || value.isEmpty()) {
            return defaultValue;
        }
        // The default only covers a null or empty value; a non-numeric value throws
        // NumberFormatException instead of returning defaultValue.
        return Integer.parseInt(value);
    }

    /**
     * Get a boolean setting.
     * @param settingName The setting name.
     * @param defaultValue The default value to return on error.
     * @param tenantID The tenant ID.
     * @return The setting value or the default.
     */
    default boolean getBooleanSetting(String settingName, boolean defaultValue, Integer tenantID) {
        String value = getSetting(settingName, tenantID);
        if ((value == null) || value.isEmpty()) {
            return defaultValue;
        }
        // Any value other than "true", ignoring case, gives false, so "yes" or "1" return false
        // even when defaultValue is true.
        return Boolean.parseBoolean(value);
    }
}
