package com.pelsavio.ds.xdr.provision.api;

import com.dranotix.persistence1.IContext;

/**
 * Interface representing an Updater of Settings
 */
public interface ISettingsUpdater {

    /**
     * Shared instance: all four saveSetting overloads keep their empty defaults, so every value is
     * discarded without error. The factory uses it when no settingsUpdater property is given.
     */
    ISettingsUpdater DEFAULT_SETTINGS_UPDATER = new ISettingsUpdater() {
    };

    /**
     * Saves a value for the specified key in the tenant's settings
     *
     * @param settingName the setting to updated
     * @param value       the value
     * @param context     the tenant's context
     * @throws Exception a setting updater based exception which can differ based on the implementation
     */
    default void saveSetting(String settingName, String value, IContext context) throws Exception {

    }

    /**
     * Updates the int setting on the tenant's settings
     *
     * @param settingName the setting to updated
     * @param value       int value
     * @param context     the tenant's context
     * @throws Exception a setting updater based exception which can differ based on the implementation
     */
    default void saveSetting(String settingName, int value, IContext context) throws Exception {

    }

    /**
     * Updates the boolean setting on the tenant's settings
     *
     * @param settingName the setting to updated
     * @param value       boolean value
     * @param context     the tenant's context
     * @throws Exception a setting updater based exception which can differ based on the implementation
     */
    default void saveSetting(String settingName, boolean value, IContext context) throws Exception {

    }

    /**
     * Updates the long setting on the tenant's settings
     *
     * @param settingName the setting to updated
     * @param value       long value
     * @param context     the tenant's context
     * @throws Exception a setting updater based exception which can differ based on the implementation
     */
    default void saveSetting(String settingName, long value, IContext context) throws Exception {

    }

}
