/*
 * Defines the integrity module's settings as static descriptors, each built once when the class
 * loads. Every descriptor gets the shared settingsMap, a key in the integrity namespace, its
 * allowed values or value type, and a default. The declared interface type and the SETTING_TYPE
 * argument mark each one as host-scoped or system-scoped. Most also get a name through
 * withApiFriendlyName or are hidden with withHiddenFromAPI. A final array groups four of the host
 * descriptors.
 */
package com.pelsavio.ds.integrity.db.settings;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

import static com.dranotix.manager.core.db.settings.SystemSettingEditable.COMBINED_MODE_AFFINITY_VALUES;
import static com.dranotix.manager.core.db.settings.SystemSettingEditable.EVENT_PURGE_VALUES;
import static com.dranotix.manager.core.db.settings.SystemSettingEditable.SYSLOG_FACILITY_DEFAULT;
import static com.dranotix.manager.core.db.settings.SystemSettingEditable.SYSLOG_FACILITY_OPTIONS;
import static com.dranotix.manager.core.db.settings.SystemSettingEditable.SYSLOG_FORMAT_DEFAULT;
import static com.dranotix.manager.core.db.settings.SystemSettingEditable.SYSLOG_FORMAT_OPTIONS_CEF_FULL_AND_LEEF;
import static com.dranotix.manager.core.db.settings.SystemSettingEditable.SYSLOG_PORT_DEFAULT;

/**
 * Has only static members; static initializers run top to bottom, so a field can use only fields
 * declared above it.
 */
public class IntegritySettingEditable {

    /**
     * -1 marks the inherited state; the host and profile defaults further down use the same -1, so
     * a new host or profile starts out inherited rather than off.
     */
    public static final int SYSTEM_INTEGRITY_STATE_INHERITED = -1;
    /**
     * ON and REALTIME both hold 0, so a stored 0 matches either constant and comparing against one
     * tells nothing about the other.
     */
    public static final int SYSTEM_INTEGRITY_STATE_ON = 0; // Monitor for changes, take action
    public static final int SYSTEM_INTEGRITY_STATE_REALTIME = 0; // Monitor changes in real time
    /**
     * NO_ON_CHANGE (1) and OFF (2) are the only two values offered by the systemIntegrityState
     * choice list below.
     */
    public static final int SYSTEM_INTEGRITY_STATE_NO_ON_CHANGE = 1; // Monitor for changes, take no action
    /**
     * OFF and DEFAULT are both 2, so the system-wide default is off.
     */
    public static final int SYSTEM_INTEGRITY_STATE_OFF = 2;
    /**
     * Has the same value as OFF; the systemIntegrityState descriptor below uses OFF directly as
     * its default, not this constant.
     */
    public static final int SYSTEM_INTEGRITY_STATE_DEFAULT = 2;
    /**
     * Equal to INHERITED, so a host with no value of its own starts out inherited.
     */
    public static final int SYSTEM_INTEGRITY_STATE_DEFAULT_HOST = -1;
    /**
     * Also equal to INHERITED, like the host default.
     */
    public static final int SYSTEM_INTEGRITY_STATE_DEFAULT_PROFILE = -1;

    // Content hash algorithms
    public static final String SYSTEM_INTEGRITY_HASH_SHA1 = "sha1";
    /**
     * These strings are the values saved under systemIntegrityHash, so changing their spelling
     * changes what is stored.
     */
    public static final String SYSTEM_INTEGRITY_HASH_SHA256 = "sha256";
    /**
     * The hash setting below is declared as a plain string with a default, not as a choice set, so
     * the setting definition itself does not limit it to these three names.
     */
    public static final String SYSTEM_INTEGRITY_HASH_MD5 = "md5";
    /**
     * SHA1 is the default, so a host with no hash value set uses "sha1".
     */
    public static final String SYSTEM_INTEGRITY_HASH_DEFAULT = SYSTEM_INTEGRITY_HASH_SHA1;

    /**
     * Unified configuration settings map
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /**
     * settingsMap is declared above this line, so it is already built when it is passed here; if
     * it were moved below the descriptors, each of them would receive null. Choices are stored as
     * the strings "1" and "2" made by String.valueOf from the int constants, and the default is
     * "2" (off). Renumbering those constants changes what is stored and what older stored values
     * mean.
     */
    public static final IHostSettingInfo systemIntegrityState =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.systemIntegrityState"),
                    new SettingInfo.VRPair[]{
                            new SettingInfo.VRPair(String.valueOf(SYSTEM_INTEGRITY_STATE_NO_ON_CHANGE),
                                    new Resource(IntegrityPluginConstants.NAMESPACE, "settings.configuration.systemIntegrityState.no_on_change")),
                            new SettingInfo.VRPair(String.valueOf(SYSTEM_INTEGRITY_STATE_OFF),
                                    new Resource(IntegrityPluginConstants.NAMESPACE, "settings.configuration.systemIntegrityState.off"))
                    }, String.valueOf(SYSTEM_INTEGRITY_STATE_OFF), 0)
                    .withApiFriendlyName("State");

    /**
     * This and the other deprecated syslog descriptors below have no API-friendly name, unlike
     * most of the descriptors that are not deprecated.
     */
    @Deprecated
    public static final IHostSettingInfo syslogOverride =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.syslogOverride.INTEGRITY"), false);
    /**
     * Boolean host descriptor with a default of false that needs a host update when changed.
     */
    @Deprecated
    public static final IHostSettingInfo forwardLogs =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.forwardLogs.INTEGRITY"), false);
    /**
     * Its key differs from forwardLogs only by the ".direct" suffix, so the two are stored as
     * separate values.
     */
    @Deprecated
    public static final IHostSettingInfo directForwardLogs =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.forwardLogs.INTEGRITY.direct"), false);
    /**
     * Host name is kept as a free string with no preset value.
     */
    @Deprecated
    public static final IHostSettingInfo syslogHost =
            new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.syslogHost.INTEGRITY"),
                    "", 22);

    /**
     * The port is held as a string descriptor, not an integer one, and its default comes from the
     * core SYSLOG_PORT_DEFAULT.
     */
    @Deprecated
    public static final IHostSettingInfo syslogPort =
            new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.syslogPort.INTEGRITY"),
                    SYSLOG_PORT_DEFAULT, 21);

    /**
     * Facility choices and default come from the core SystemSettingEditable constants, so they
     * change whenever those change.
     */
    @Deprecated
    public static final IHostSettingInfo syslogFacility =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.syslogFacility.INTEGRITY"),
                    SYSLOG_FACILITY_OPTIONS, SYSLOG_FACILITY_DEFAULT, 0);

    /**
     * The format choice set is the core list named for CEF full and LEEF, with the core default.
     */
    @Deprecated
    public static final IHostSettingInfo syslogFormat =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.syslogFormat.INTEGRITY"),
                    SYSLOG_FORMAT_OPTIONS_CEF_FULL_AND_LEEF, SYSLOG_FORMAT_DEFAULT, 0);
    /**
     * Not deprecated, and it has an API name; its default is the string "0", and the display
     * resource is the platform's BLANK resource.
     */
    public static final IHostSettingInfo syslogConfigurationID =
            new TNSettingInfo.TNSettingInfoSyslogConfiguration(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.syslogConfigurationID.INTEGRITY"),
                    "0", PlatformResources.BLANK)
                    .withApiFriendlyName("SyslogConfigId");

    /**
     * Only the five listed counts can be chosen; the default of 500000 is the middle one, so it is
     * one of the allowed values.
     */
    public static final IHostSettingInfo maxIMScanCacheSize =
            new TNSettingInfo.TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.cacheOptimizationScan.maxIMScanCacheSize"),
                    new int[]{100000,
                            250000,
                            500000,
                            750000,
                            1000000}, 500000, 0)
                    .withApiFriendlyName("VirtualApplianceOptimizationScanCacheEntriesMax");

    /**
     * The three choices are the core SystemSetting workload constants turned into strings, and the
     * default is String.valueOf(WORKLOAD_HIGH), so a host uses the high CPU level until changed.
     */
    public static final IHostSettingInfo systemIntegrityCPULimitLevel =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE,
                            "settings.configuration.systemIntegrityCPULimitLevel"),
                    new SettingInfo.VRPair[]{
                            new SettingInfo.VRPair(String.valueOf(SystemSetting.WORKLOAD_HIGH),
                                    new Resource(IntegrityPluginConstants.NAMESPACE, "integrityProperties.CPUUsage.high")),
                            new SettingInfo.VRPair(String.valueOf(SystemSetting.WORKLOAD_MED),
                                    new Resource(IntegrityPluginConstants.NAMESPACE, "integrityProperties.CPUUsage.medium")),
                            new SettingInfo.VRPair(String.valueOf(SystemSetting.WORKLOAD_LOW),
                                    new Resource(IntegrityPluginConstants.NAMESPACE, "integrityProperties.CPUUsage.low"))
                    }, String.valueOf(SystemSetting.WORKLOAD_HIGH), 0)
                    .withApiFriendlyName("CpuUsageLevel");

    // Combined mode affinity for IM
    public static final IHostSettingInfo combinedModeAffinityIM =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE,
                            "settings.configuration.combinedModeAffinity.IM"),
                    COMBINED_MODE_AFFINITY_VALUES,
                    String.valueOf(1), 0)
                    .withApiFriendlyName("CombinedModeProtectionSource");

    // real time state
    public static final IHostSettingInfo systemRealtime =
            new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.systemIntegrityState.on"), false)
                    .withApiFriendlyName("RealtimeEnabled");

    // file hash format
    public static final IHostSettingInfo systemIntegrityHash =
            new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.systemIntegrityHash"),
                    SYSTEM_INTEGRITY_HASH_DEFAULT, 0)
                    .withApiFriendlyName("ContentHashAlgorithm");

    // auto apply recommended integrity rules
    public static final IHostSettingInfo detectionEngineStateAutoApplyIntegrityRules =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyIntegrityRules"),
                    new SettingInfo.VRPair[]{
                            new SettingInfo.VRPair(String.valueOf(0),
                                    new Resource(IntegrityPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyIntegrityRules.off")),
                            new SettingInfo.VRPair(String.valueOf(1),
                                    new Resource(IntegrityPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyIntegrityRules.on"))
                    }, String.valueOf(0), 0)
                    .withApiFriendlyName("AutoApplyRecommendationsEnabled");


    // this is a setting that only applies to the system
    public static final ITNSystemSettingInfo integrityCriticalRank =
            new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.integrityCriticalRank"), 1, 100, 100, 0)
                    .withApiFriendlyName("EventRankSeverityCritical");

    // this is a setting that only applies to the system
    public static final ITNSystemSettingInfo integrityHighRank =
            new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.integrityHighRank"), 1, 100, 50, 0)
                    .withApiFriendlyName("EventRankSeverityHigh");

    // this is a setting that only applies to the system
    public static final ITNSystemSettingInfo integrityMediumRank =
            new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.integrityMediumRank"), 1, 100, 25, 0)
                    .withApiFriendlyName("EventRankSeverityMedium");

    // this is a setting that only applies to the system
    public static final ITNSystemSettingInfo integrityLowRank =
            new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.integrityLowRank"), 1, 100, 1, 0)
                    .withApiFriendlyName("EventRankSeverityLow");

    /**
     * The default is 60 * 24 * 7 = 10080 minutes. It is given as a string because the choices come
     * from the core EVENT_PURGE_VALUES set.
     */
    public static final ITNSystemSettingInfo automaticallyDeleteIntegrityEventsOlderThanMinutes =
            new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE,
                            "settings.configuration.automaticallyDeleteIntegrityEventsOlderThanMinutes"),
                    EVENT_PURGE_VALUES, String.valueOf(60 * 24 * 7), 2) // Default 7 days
                    .withApiFriendlyName("RetainEventDuration");

    // internal only
    public static final IHostSettingInfo generatedEventsPerMinute =
            new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE,
                            "settings.configuration.generatedEventsPerMinute.INTEGRITY"), 0, 0).withHiddenFromAPI(true);

    /**
     * Host descriptor whose default is an empty string and whose display resource is the
     * platform's BLANK resource; it does not need a host update when changed.
     */
    public static final IHostSettingInfo integrityMonitoringScanCacheConfig =
            new TNSettingInfo.TNSettingInfoScanCacheObject(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.integrityMonitoringScanCacheConfig"),
                    "",
                    PlatformResources.BLANK)
                    .withApiFriendlyName("ScanCacheConfigId");
    /**
     * Must stay below the four fields it lists: moved above them, it would be built during class
     * loading while they are still null. It holds exactly four host descriptors, in the order
     * written; the trailing comma is allowed in a Java array initializer.
     */
    public final static IHostSettingInfo[] INTEGRITY_MODULE_SETTINGS = new IHostSettingInfo[]{
            IntegritySettingEditable.detectionEngineStateAutoApplyIntegrityRules,
            IntegritySettingEditable.integrityMonitoringScanCacheConfig,
            IntegritySettingEditable.systemIntegrityHash,
            IntegritySettingEditable.systemIntegrityCPULimitLevel,
    };
}
