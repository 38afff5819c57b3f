package com.pelsavio.ds.network.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds Network plugin settings that are not in the editable set. Every one is system-wide and
 * none requires a host update.
 */
public class NetworkSettingHidden {

    /**
     * This map is separate from NetworkSettingEditable.settingsMap. As there, it must stay above
     * the settings built with it, or they would receive null during static initialization.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /**
     * Empty by default.
     */
    public static final ITNSystemSettingInfo dsmHostnameForSSL = new TNSettingInfo.TNSettingInfoString(settingsMap,
        SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.dsmHostnameForSSL"), "", 0);

    /**
     * The default is a single tag with a '|' on each side.
     */
    public static final ITNSystemSettingInfo defaultApplicationTypeTags = new TNSettingInfo.TNSettingInfoString(settingsMap,
        SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.defaultApplicationTypeTags"), "|group:intrusion|", 0);

    // Threshold (%) for combining "not used" parts of pie charts into "Other" in TreeMaps
    public static final ITNSystemSettingInfo applicationTypeTreeMapOther = new TNSettingInfo.TNSettingInfoString(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.applicationTypeTreeMapOther"), "0.010", 0);

    // when true, Reconnaissance data for the Most Common Scans dashlet will be retrieved from [PORTSCAN_SWEEP_SUMMARY]
    // table instead of [PORTSCAN_COUNTER_MATCH_TAB] table
    public static final ITNSystemSettingInfo disableReconnaissanceDemoData = new TNSettingInfo.TNSettingInfoBoolean(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.disableReconnaissanceDemoData"), false);

    /**
     * One-time operational flag that is off by default. Its key sits under
     * "settings.operational.oneTime" like the migration flags below.
     */
    public static final ITNSystemSettingInfo initializeDashboardWidgets = new TNSettingInfo.TNSettingInfoBoolean(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.operational.oneTime.initializeDashboardWidgets"), false);

    // this migration pushes existing data (i.e. instances of RemoteControlNonDefaultSyslogServer) to the new location
    // if and only if an existing plugin migration has just completed for the Network module
    public final static ITNSystemSettingInfo migrateCoreDataToPlugin = new TNSettingInfo.TNSettingInfoBoolean(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateCoreDataToPlugin"), false);

    // this migration pushes existing data (i.e. instances of Alert ) to the new location
    // if and only if an existing plugin migration has just completed for the Network module
    public final static ITNSystemSettingInfo migrateAlertData = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
        SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateAlertData"), false);

    // this migration pushes existing data (i.e. instances of PortscanCounterMatch) to the new location
    // if and only if an existing plugin migration has just completed for the Network module
    public final static ITNSystemSettingInfo migrateCounterMatchData = new TNSettingInfo.TNSettingInfoBoolean(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateCounterMatchData"), false);

    // this migration pushes existing data (i.e. the Agent rights string on Users) to the new location
    // if and only if an existing plugin migration has just completed for the Network module
    public final static ITNSystemSettingInfo migrateRightsToPlugin = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
        SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateRightsToPlugin"), false);

    // this migration pushes existing data (i.e. the dashboard animation and other settings) 
    // to the new location within the plugin-based settings code
    // if and only if an existing plugin migration has just completed for the Network module
    public final static ITNSystemSettingInfo migrateDashboardSettingsToPlugin = new TNSettingInfo.TNSettingInfoBoolean(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateDashboardSettingsToPlugin"), false);

    /**
     * Flag indicating whether raw packet data is sent to DSM in syslog messages. Default is false.
     */
    public static final ITNSystemSettingInfo sendPacketDataViaDSMSyslog = new TNSettingInfo.TNSettingInfoBoolean(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.sendPacketDataViaDSMSyslog"), false);

    /**
     * Uses HiddenSettingKey, which carries a readable label, instead of SettingKey. The value is a
     * plain string that defaults to "0.0.0".
     */
    public static final ITNSystemSettingInfo schemaVersion = new TNSettingInfo.TNSettingInfoString(settingsMap,
        SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.networkSchemaVersion", "Network Plugin Schema Version"), "0.0.0", 0);

}
