/*
 * Declares the log inspection plugin's settings as static constants, each built with its kind
 * (host or system), a flag saying no host update is needed, a namespaced key and a default value.
 * Every constant is constructed with the shared settingsMap, so the map and the constants are set
 * up together when the class is first loaded, in the textual order of the fields. Callers read the
 * settings through these constants and their setting-info interfaces.
 */
package com.pelsavio.ds.loginspection.db.settings;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

public class LogInspectionSettingHidden {
    /**
     * Must stay declared above every setting below: static fields initialize in textual order, so
     * a setting placed before it would be handed null instead of the map.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<>();
    /**
     * Host-level integer setting with a default of 500; unlike the next constant it uses a plain
     * SettingKey.
     */
    public static final IHostSettingInfo maxLogInspectionEventsPerPass = new TNSettingInfo.TNSettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.maxLogInspectionEventsPerPass"), 500, 0);
    /**
     * System-level T0 counterpart of the setting above, with its own key and a higher default of
     * 3000; its HiddenSettingKey also carries a readable description.
     */
    public static final IT0SystemSettingInfo maxLogInspectionEventsPerPassT0Override = new T0SettingInfo.T0SettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.maxLogInspectionEventsPerPassT0Override", "Max LogInspection Events batch size to retrieve from the agent (T0 Override)"), 3000, 0);
    /**
     * System-level boolean that defaults to true, unlike the oneTime flags further down.
     */
    public static final ITNSystemSettingInfo vsuAutoAssignLogInspection = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.vsuAutoAssignLogInspection"), true);
    /**
     * Host-level choice among three values, "1", "2" and "0", each paired with a resource for its
     * label; the default "1" is the first of the listed values.
     */
    public static final IHostSettingInfo collectFullLogInspectionEvents = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.collectFullLogInspectionEvents"), new SettingInfo.VRPair[] { new SettingInfo.VRPair("1", PlatformResources.SETTINGS_YES_VIAHEATBEAT), new SettingInfo.VRPair("2", PlatformResources.SETTINGS_YES_JUSTAGGREGATE), new SettingInfo.VRPair("0", PlatformResources.NO) }, "1", 0);
    /**
     * This and the five settings after it sit under settings.operational.oneTime and all default
     * to false.
     */
    public static final ITNSystemSettingInfo initializeDashboardWidgets = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.operational.oneTime.initializeDashboardWidgets"), false);
    public static final ITNSystemSettingInfo migrateCoreDataToPlugin = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateCoreDataToPlugin"), false);
    public static final ITNSystemSettingInfo migrateAlertData = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateAlertData"), false);
    public static final ITNSystemSettingInfo migrateCounterMatchData = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateCounterMatchData"), false);
    public static final ITNSystemSettingInfo migrateRightsToPlugin = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateRightsToPlugin"), false);
    public static final ITNSystemSettingInfo migrateDashboardSettingsToPlugin = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateDashboardSettingsToPlugin"), false);
    /**
     * String setting holding a dotted version, defaulting to "0.0.0"; like the T0 override above
     * it uses a HiddenSettingKey with a readable description.
     */
    public static final ITNSystemSettingInfo schemaVersion = new TNSettingInfo.TNSettingInfoString(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.logInspectionSchemaVersion", "Log Inspection Plugin Schema Version"), "0.0.0", 0);
    /**
     * This and the next setting are system-level T0 strings whose keys differ only in the PerHost
     * part.
     */
    public static final IT0SystemSettingInfo logInspectionDetailedChangeReportMaxEventsPerHostOverride = new T0SettingInfo.T0SettingInfoString(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.logInspectionDetailedChangeReportMaxEventsPerHostOverride"), "", 0);
    public static final IT0SystemSettingInfo logInspectionDetailedChangeReportMaxEventsOverride = new T0SettingInfo.T0SettingInfoString(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.logInspectionDetailedChangeReportMaxEventsOverride"), "", 0);
    /**
     * System-level boolean defaulting to true, kept under settings.configuration like most keys
     * here.
     */
    public static final ITNSystemSettingInfo showUnresolvedRecommendationsInfoInPolicyPage = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.showUnresolvedRecommendationsInfoInPolicyPage"), true);
}
