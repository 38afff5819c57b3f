/*
 * Declares the Application Control settings as static descriptors covering system-wide, per-host,
 * deprecated syslog and event-retention entries. Each descriptor is built from a namespaced key, a
 * storage type, a default value and a flag saying whether a change requires a host update. Integer
 * option codes are defined first as constants and then turned into strings with String.valueOf for
 * choice lists and defaults, so stored values are strings such as "0" or "2". Many descriptors are
 * chained with withApiFriendlyName or withHiddenFromAPI to control how they appear in the API. The
 * retention setting defaults to 10080 minutes, which is seven days.
 */
package com.pelsavio.ds.appcontrol.db.settings;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the settings of Application Control
 */
public class AppControlSettingEditable {
    // Values for app control state
    public final static int APP_CONTROL_STATE_INHERITED = -1;
    /**
     * The state codes are not sequential: on is 0 and off is 2, and 1 is not defined here. Compare
     * against these constants rather than treating the value as a boolean.
     */
    public final static int APP_CONTROL_STATE_ON = 0;
    public final static int APP_CONTROL_STATE_OFF = 2;

    /**
     * The system-wide default is off, so appControlState below stores its default as the string
     * "2".
     */
    public final static int APP_CONTROL_STATE_DEFAULT = APP_CONTROL_STATE_OFF;
    /**
     * Hosts and profiles default to the inherited code -1 rather than to on or off.
     * appControlState offers only the choices "0" and "2", not -1.
     */
    public final static int APP_CONTROL_STATE_DEFAULT_HOST = APP_CONTROL_STATE_INHERITED;
    public final static int APP_CONTROL_STATE_DEFAULT_PROFILE = APP_CONTROL_STATE_INHERITED;

    /**
     * Blocking unknown executables reuses the state codes, so it stores "0" for on and "2" for
     * off, and its default is "2".
     */
    public final static int APP_CONTROL_BLOCK_UNKNOWN_EXECUTABLES_DEFAULT = APP_CONTROL_STATE_OFF;

    // values for whitelist mode
    public final static int APP_CONTROL_WHITELIST_MODE_LOCAL_INVENTORY = 0;
    /**
     * Whitelist modes are plain 0 and 1, which whitelistMode below lists as the strings "0" and
     * "1".
     */
    public final static int APP_CONTROL_WHITELIST_MODE_SHARED = 1;
    /**
     * Local inventory is the default, so whitelistMode defaults to the string "0".
     */
    public final static int APP_CONTROL_WHITELIST_MODE_DEFAULT = APP_CONTROL_WHITELIST_MODE_LOCAL_INVENTORY;

    // values for inventory mode
    public final static int APP_CONTROL_INVENTORY_MODE_LOWIMPACT = 0;
    public final static int APP_CONTROL_INVENTORY_MODE_AGGRESSIVE = 1;
    /**
     * The inventory default is aggressive, which is 1, not the low-impact 0.
     */
    public final static int APP_CONTROL_INVENTORY_MODE_DEFAULT = APP_CONTROL_INVENTORY_MODE_AGGRESSIVE;

    // values for lockdown state
    public final static int APP_CONTROL_LOCKDOWN_STATE_OFF = 0;
    /**
     * Lockdown states run 0 for off, 1 for on and 2 for pending. Here on is 1 and 2 means pending,
     * unlike the app control state codes, so the two sets must not be mixed.
     */
    public final static int APP_CONTROL_LOCKDOWN_STATE_ON = 1;
    public final static int APP_CONTROL_LOCKDOWN_STATE_PENDING = 2;

    /**
     * Every descriptor below receives this map at construction. It must stay above them because
     * static fields initialize in text order; if it were moved lower, each constructor would get
     * null.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /**
     * System settings
     */
    public static final ITNSystemSettingInfo serveRulesetsFromRelays =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.serveRulesetsFromRelays"),
            false).withApiFriendlyName("ServeRulesetsFromRelaysEnabled");

    /**
     * Host settings
     */
    public static final IHostSettingInfo appControlState =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlState"), new SettingInfo.VRPair[]{
                            new SettingInfo.VRPair(String.valueOf(APP_CONTROL_STATE_ON), new Resource(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlState.on")),
                            new SettingInfo.VRPair(String.valueOf(APP_CONTROL_STATE_OFF), new Resource(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlState.off"))},
                    String.valueOf(APP_CONTROL_STATE_DEFAULT), 0
            ).withApiFriendlyName("State");

    /**
     * The key says blockUnknownSoftware, but the API exposes the setting as
     * ExecutionEnforcementLevel. Its choices are "0" (on) and "2" (off), with "2" as the default.
     * It is marked as requiring a host update, so a change has to reach the agents.
     */
    public static final IHostSettingInfo blockUnknownSoftware =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlBlockUnknownSoftware"), new SettingInfo.VRPair[]{
                            new SettingInfo.VRPair(String.valueOf(APP_CONTROL_STATE_ON), new Resource(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlBlockUnknownSoftware.on")),
                            new SettingInfo.VRPair(String.valueOf(APP_CONTROL_STATE_OFF), new Resource(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlBlockUnknownSoftware.off"))},
                    String.valueOf(APP_CONTROL_BLOCK_UNKNOWN_EXECUTABLES_DEFAULT), 0
            ).withApiFriendlyName("ExecutionEnforcementLevel");

    /**
     * Offers "0" for local inventory and "1" for shared, and defaults to "0". The API exposes it
     * under the name RulesetMode.
     */
    public static final IHostSettingInfo whitelistMode =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlWhitelistMode"), new SettingInfo.VRPair[]{
                            new SettingInfo.VRPair(String.valueOf(APP_CONTROL_WHITELIST_MODE_LOCAL_INVENTORY), new Resource(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlWhitelistMode.local")),
                            new SettingInfo.VRPair(String.valueOf(APP_CONTROL_WHITELIST_MODE_SHARED), new Resource(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlWhitelistMode.shared"))},
                    String.valueOf(APP_CONTROL_WHITELIST_MODE_DEFAULT), 0
            ).withApiFriendlyName("RulesetMode");

    /**
     * A per-host boolean that defaults to false and is kept out of the API by
     * withHiddenFromAPI(true). It is a true/false flag and is separate from the integer
     * inventory-mode codes above.
     */
    public static final IHostSettingInfo lowImpactScan =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlLowImpactScan"), false
            ).withHiddenFromAPI(true);

    /**
     * A free-text host setting that is hidden from the API, like lowImpactScan.
     */
    public static final IHostSettingInfo shareWhitelistAs =
            new TNSettingInfo.TNSettingInfoString(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlShareWhitelistAs"), "", 0
            ).withHiddenFromAPI(true);

    /**
     * A long-valued host setting with a default of 0L. The API exposes it as SharedRulesetId,
     * which pairs it with the shared ruleset mode of whitelistMode.
     */
    public static final IHostSettingInfo sharedWhitelistId =
            new TNSettingInfo.TNSettingInfoLong(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlSharedWhitelistId"), 0L, 0
            ).withApiFriendlyName("SharedRulesetId");

    /**
     * Syslog settings
     */

    @Deprecated
    public static final IHostSettingInfo syslogOverride =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.syslogOverride.APPCONTROL"), false);

    /**
     * Like the other deprecated syslog entries, this is a boolean that defaults to false. Its key
     * ends in ".APPCONTROL" to scope it to this module.
     */
    @Deprecated
    public static final IHostSettingInfo forwardLogs =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.forwardLogs.APPCONTROL"), false);

    /**
     * Its key extends the forwardLogs key with ".direct", so the two are stored as separate
     * settings.
     */
    @Deprecated
    public static final IHostSettingInfo directForwardLogs =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.forwardLogs.APPCONTROL.direct"), false);

    /**
     * Stores the syslog host as a string. Like the other deprecated syslog entries, it has no API
     * name and is not chained with withHiddenFromAPI.
     */
    @Deprecated
    public static final IHostSettingInfo syslogHost =
            new TNSettingInfo.TNSettingInfoString(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.syslogHost.APPCONTROL"), "", 22);

    /**
     * Takes its default from the core SystemSettingEditable.SYSLOG_PORT_DEFAULT, so it follows the
     * core port default rather than keeping its own. It is stored as a string, not a number.
     */
    @Deprecated
    public static final IHostSettingInfo syslogPort =
            new TNSettingInfo.TNSettingInfoString(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.syslogPort.APPCONTROL"), SystemSettingEditable.SYSLOG_PORT_DEFAULT, 21);

    /**
     * Reuses the core facility option set and default, so any change to those core constants
     * changes this setting's allowed values too.
     */
    @Deprecated
    public static final IHostSettingInfo syslogFacility =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.syslogFacility.APPCONTROL"), SystemSettingEditable.SYSLOG_FACILITY_OPTIONS,
                    SystemSettingEditable.SYSLOG_FACILITY_DEFAULT, 0);

    /**
     * Limits the choices to the core SYSLOG_FORMAT_OPTIONS_CEF_FULL_AND_LEEF set and uses the core
     * format default.
     */
    @Deprecated
    public static final IHostSettingInfo syslogFormat =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.syslogFormat.APPCONTROL"),
                    SystemSettingEditable.SYSLOG_FORMAT_OPTIONS_CEF_FULL_AND_LEEF, SystemSettingEditable.SYSLOG_FORMAT_DEFAULT, 0);

    /**
     * Unlike the deprecated fields above it, this is not deprecated and is exposed to the API as
     * SyslogConfigId. Its default is the string "0" and its description resource is
     * PlatformResources.BLANK.
     */
    public static final IHostSettingInfo syslogConfigurationID =
            new TNSettingInfo.TNSettingInfoSyslogConfiguration(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.syslogConfigurationID.APPCONTROL"), "0",
                    PlatformResources.BLANK).withApiFriendlyName("SyslogConfigId");

    /**
     * Event Retention Duration
     */
    public static final ITNSystemSettingInfo automaticallyDeleteAppControlEventsOlderThanMinutes =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.automaticallyDeleteAppControlEventsOlderThanMinutes"),
                    SystemSettingEditable.EVENT_PURGE_VALUES,
                    String.valueOf(10080),
                    2
            ).withApiFriendlyName("RetainEventDuration");

    /**
     * Generated events per minute
     */
    public static final IHostSettingInfo generatedEventsPerMinute =
            new TNSettingInfo.TNSettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(AppControlPluginConstants.NAMESPACE, "settings.configuration.generatedEventsPerMinute.APPCONTROL"), 0, 0
            ).withHiddenFromAPI(true);

    /**
     * All System Settings defined here must be added to this list
     */
    public static final ISystemSettingInfo APP_CONTROL_MODULE_SYSTEM_SETTINGS[] = {
            serveRulesetsFromRelays,
            automaticallyDeleteAppControlEventsOlderThanMinutes
    };

    /**
     * Host settings of the module
     */
    public static final IHostSettingInfo APP_CONTROL_MODULE_HOST_SETTINGS[] = {
            blockUnknownSoftware,
            lowImpactScan,
            shareWhitelistAs,
            sharedWhitelistId,
            whitelistMode
    };
}
