/*
 * Declares further Application Control settings, each built with this class's own settingsMap,
 * which is separate from the map in AppControlSettingEditable. There are three system-wide
 * operational values that do not trigger host updates, and one per-host boolean,
 * trueFileTypeCheck, that does. Two of them use HiddenSettingKey, which adds a readable label as a
 * third argument.
 */
package com.pelsavio.ds.appcontrol.db.settings;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the settings of Application Control
 */
public class AppControlSettingHidden {
    /**
     * This map is distinct from AppControlSettingEditable.settingsMap. It must also stay above the
     * descriptors, because static initialization runs in text order.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /**
     * System settings
     */
    public static final ITNSystemSettingInfo initializeDashboardWidgets =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.operational.oneTime.initializeDashboardWidgets"), false);

    /**
     * Holds the plugin schema version as a string that starts at "0.0.0". Its HiddenSettingKey
     * carries the label "App Control Plugin Schema Version".
     */
    public static final ITNSystemSettingInfo schemaVersion =
            new TNSettingInfo.TNSettingInfoString(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
                    new HiddenSettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlSchemaVersion", "App Control Plugin Schema Version"), "0.0.0", 0);

    /**
     * The only integer-range (T0) setting here. It is built with 1 and 100000 as bounds and a
     * default of 50000, which lies halfway inside that range.
     */
    public static final IT0SystemSettingInfo driftErrorThreshold =
            new T0SettingInfo.T0SettingInfoIntegerRange(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.driftErrorThreshold"), 1, 100000, 50000, 0);

    /**
     * Host settings
     */
    public static final IHostSettingInfo trueFileTypeCheck =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new HiddenSettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.trueFileTypeCheck", "Enable True File Type Checks"), false);
}
