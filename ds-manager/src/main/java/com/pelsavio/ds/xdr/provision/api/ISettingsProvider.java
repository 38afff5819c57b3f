package com.pelsavio.ds.xdr.provision.api;

import com.dranotix.persistence1.IContext;

/**
 * Interface representing a Provider of Settings.
 *
 */
public interface ISettingsProvider {

    /**
     * Shared instance whose getSetting always returns an empty string, so every typed getter on it
     * returns the caller's default.
     */
    ISettingsProvider DEFAULT_SETTINGS_PROVIDER = new ISettingsProvider() {
    };

    /**
     * Returns the value of the setting that has the given name for user provided context as String.
     *
     * @param settingName
     *         the name of the setting
     * @param context
     *         the user context
     * @return the value of the setting as string
     */
    default String getSetting(String settingName, IContext context) {
        // Returns an empty string rather than null; the typed getters treat both as absent and
        // fall back to the default.
        return "";
    }

    /**
     * Returns the value of the setting that has the given name for user provided context as int.
     *
     * @param settingName
     *         the name of the setting
     * @param defaultValue
     *         the default value in case the setting is null or empty
     * @param context
     *         the user context
     * @return the value of the setting as int
     */
    default int getIntSetting(String settingName, int defaultValue, IContext context) {
        String setting = getSetting(settingName, context);
        // Only null or empty falls back to the default. Text such as "abc" or " 5" throws
        // NumberFormatException.
        return (setting != null && !setting.isEmpty()) ? Integer.parseInt(setting) : defaultValue;
    }

    /**
     * Returns the value of the setting that has the given name for user provided context as boolean.
     *
     * @param settingName
     *         the name of the setting
     * @param defaultValue
     *         the default value in case the setting is null or empty
     * @param context
     *         the user context
     * @return the value of the setting as boolean
     */
    default boolean getBooleanSetting(String settingName, boolean defaultValue, IContext context) {
        String setting = getSetting(settingName, context);
        // parseBoolean never throws: any text other than "true", ignoring case, gives false, even
        // when defaultValue is true.
        return (setting != null && !setting.isEmpty()) ? Boolean.parseBoolean(setting) : defaultValue;
    }

    /**
     * Returns the value of the setting that has the given name for user provided context as long.
     *
     * @param settingName
     *         the name of the setting
     * @param defaultValue
     *         the default value in case the setting is null or empty
     * @param context
     *         the user context
     * @return the value of the setting as long
     */
    default long getLongSetting(String settingName, long defaultValue, IContext context) {
        String setting = getSetting(settingName, context);
        // Like the int getter: non-numeric text, or a number outside the long range, throws
        // NumberFormatException.
        return (setting != null && !setting.isEmpty()) ? Long.parseLong(setting) : defaultValue;
    }
}
