/*
 * Declares the deep packet inspection settings that can be edited, each as a static setting-info
 * object built from a namespaced key, its allowed values or range, a default and an API name.
 * Every one is handed the shared settingsMap when it is built. DPI_MODULE_SETTINGS groups some of
 * these same objects again rather than building new ones. Integer constants give the stored codes
 * for vulnerability shield states and NSX tagging levels, and the NsxTag enum maps three threat
 * levels to tag strings. Host and system settings sit side by side, told apart only by
 * SETTING_TYPE.
 */
package com.pelsavio.ds.network.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo.VRPair;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members, which are initialized in declaration order when the class loads.
 */
public class DeepPacketInspectionSettingEditable {

    /**
     * Stored integer codes for the vulnerability shield state; INHERITED (-1) stands apart from
     * the three concrete states 0, 1 and 2.
     */
    public static final int VULNERABILITY_SHIELD_STATE_INHERITED = -1;
    public static final int VULNERABILITY_SHIELD_STATE_ON = 0;
    public static final int VULNERABILITY_SHIELD_STATE_PASSIVE = 1;
    public static final int VULNERABILITY_SHIELD_STATE_OFF = 2;
    /**
     * The system default is OFF (2), while host and profile levels default to INHERITED (-1), so a
     * new host or profile holds no concrete state of its own.
     */
    public static final int VULNERABILITY_SHIELD_STATE_DEFAULT = VULNERABILITY_SHIELD_STATE_OFF;
    public static final int VULNERABILITY_SHIELD_STATE_DEFAULT_HOST = VULNERABILITY_SHIELD_STATE_INHERITED;
    public static final int VULNERABILITY_SHIELD_STATE_DEFAULT_PROFILE = VULNERABILITY_SHIELD_STATE_INHERITED;

    /**
     * NSX tagging levels rise with severity from OFF (0) to CRITICAL (4); settings store them as
     * strings, so CRITICAL is kept as "4".
     */
    public static final int NSX_TAGGING_OFF = 0;
    public static final int NSX_TAGGING_CRITICAL = 4;
    public static final int NSX_TAGGING_HIGH = 3;
    public static final int NSX_TAGGING_MEDIUM = 2;
    public static final int NSX_TAGGING_LOW = 1;
    /**
     * Options are listed with OFF first, then from CRITICAL down to LOW; each VRPair joins the
     * string form of a level with its display resource, and both NSX tagging settings below share
     * this one array.
     */
    public static final VRPair NSX_TAGGING_OPTION[] = {
        new VRPair(String.valueOf(NSX_TAGGING_OFF), new Resource(NetworkPluginConstants.NAMESPACE, "settings.nsxTaggingDPILevel.OFF")),
        new VRPair(String.valueOf(NSX_TAGGING_CRITICAL), new Resource(NetworkPluginConstants.NAMESPACE, "settings.nsxTaggingDPILevel.CRITICAL")),
        new VRPair(String.valueOf(NSX_TAGGING_HIGH), new Resource(NetworkPluginConstants.NAMESPACE, "settings.nsxTaggingDPILevel.HIGH")),
        new VRPair(String.valueOf(NSX_TAGGING_MEDIUM), new Resource(NetworkPluginConstants.NAMESPACE, "settings.nsxTaggingDPILevel.MEDIUM")),
        new VRPair(String.valueOf(NSX_TAGGING_LOW), new Resource(NetworkPluginConstants.NAMESPACE, "settings.nsxTaggingDPILevel.LOW"))
    };

    /**
     * Passed to every setting constructor below, so it must stay declared above them: static
     * fields initialize in textual order, and a later declaration would leave it null when those
     * constructors run.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /**
     * Host-level boolean defaulting to true that requires a host update when changed;
     * withApiFriendlyName returns the setting, so the chained call's result is what gets stored in
     * the field.
     */
    public final static IHostSettingInfo payloadLogFirstPdu = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
            SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadLogFirstPdu"),
            true).withApiFriendlyName("LogDataRuleFirstMatchEnabled");

    /**
     * Host-level boolean defaulting to false, kept outside the payloadDriver array that follows.
     */
    public final static IHostSettingInfo payloadDriverEnabled = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
            SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payload.driver.settingsEnabled"),
            false).withApiFriendlyName("EngineOptionsEnabled");

    // Driver Settings
    public static final IHostSettingInfo[] payloadDriver = {
        // timeout for ip frag
        new TNSettingInfo.TNSettingInfoIntegerSet(settingsMap,
        SETTING_TYPE.HOST,
        REQUIRES_HOST_UPDATE.TRUE,
        new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payload.driver.timeoutFragment"),
        new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 45, 60, 90, 120, 180, 240, 300, 600},
        60,
        1).withApiFriendlyName("EngineOptionFragmentedIpTimeout"),
        // max ip frag
        new TNSettingInfo.TNSettingInfoIntegerSet(settingsMap,
        SETTING_TYPE.HOST,
        REQUIRES_HOST_UPDATE.TRUE,
        new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payload.driver.maxIPFrag"),
        new int[]{10, 50, 100, 200, 500, 1000, 5000, 10000},
        1000,
        0).withApiFriendlyName("EngineOptionFragmentedIpKeepMax"),
        // icmp frag
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
        SETTING_TYPE.HOST,
        REQUIRES_HOST_UPDATE.TRUE,
        new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payload.driver.ipFragSendTimeExceeded"),
        true).withApiFriendlyName("EngineOptionFragmentedIpPacketSendIcmpEnabled"),
        // bypass mac frag
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
        SETTING_TYPE.HOST,
        REQUIRES_HOST_UPDATE.TRUE,
        new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payload.driver.bypassUnconcernedMac"),
        false).withApiFriendlyName("EngineOptionFragmentedIpUnconcernedMacAddressBypassEnabled")
    };

    /**
     * Derived from the array length, now 4, so adding or removing a driver setting changes it
     * without further edits.
     */
    public static final int PAYLOAD_DRIVER_LIMIT = payloadDriver.length;

    // Set preference for DPI protection
    public final static IHostSettingInfo combinedModeAffinityDPI = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.combinedModeAffinity.DPI"),
            SystemSettingEditable.COMBINED_MODE_AFFINITY_VALUES, String.valueOf(3), 0).withApiFriendlyName("CombinedModeProtectionSource");

    // Enable DPI protection on all enabled Virtual Interfaces
    public final static IHostSettingInfo virtualInterfaceDPIEnabled = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
            SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.virtualInterfaceDPIEnabled"), true).withApiFriendlyName("VirtualAndContainerNetworkScanEnabled");
    // Vulnerability Protection Default State
    public final static IHostSettingInfo vulnerabilityShieldState = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.vulnerabilityShieldState"),
            new VRPair[]{
        new VRPair(String.valueOf(VULNERABILITY_SHIELD_STATE_ON), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.vulnerabilityShieldState.on")),
        new VRPair(String.valueOf(VULNERABILITY_SHIELD_STATE_OFF), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.vulnerabilityShieldState.off"))
    },
            String.valueOf(VULNERABILITY_SHIELD_STATE_DEFAULT),
            0).withApiFriendlyName("State");

    // Apply automatic Recommended Rules to DPI policy API enabled
    final public static IHostSettingInfo detectionEngineStateAutoApplyDPIRules = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyDPIRules"),
            new VRPair[]{
        new VRPair(String.valueOf(0), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyDPIRules.off")),
        new VRPair(String.valueOf(1), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyDPIRules.on"))
    },
            String.valueOf(0),
            0).withApiFriendlyName("AutoApplyRecommendationsEnabled");

    /**
     * Severity rank filters are system-wide integers limited to 1 through 100; defaults step down
     * from critical 100, high 50 and medium 25 to low 1.
     */
    public static final ITNSystemSettingInfo payloadFilterCriticalRank = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SETTING_TYPE.SYSTEM,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadFilterCriticalRank"),
            1, 100, 100, 0).withApiFriendlyName("EventRankSeverityFilterCritical");

    public static final ITNSystemSettingInfo payloadFilterHighRank = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SETTING_TYPE.SYSTEM,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadFilterHighRank"),
            1, 100, 50, 0).withApiFriendlyName("EventRankSeverityFilterHigh");

    public static final ITNSystemSettingInfo payloadFilterMediumRank = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SETTING_TYPE.SYSTEM,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadFilterMediumRank"),
            1, 100, 25, 0).withApiFriendlyName("EventRankSeverityFilterMedium");

    public static final ITNSystemSettingInfo payloadFilterLowRank = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SETTING_TYPE.SYSTEM,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadFilterLowRank"),
            1, 100, 1, 0).withApiFriendlyName("EventRankSeverityFilterLow");


    /**
     * Error uses the same 1 to 100 range and shares the critical default of 100.
     */
    public static final ITNSystemSettingInfo payloadFilterErrorRank = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SETTING_TYPE.SYSTEM,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadFilterErrorRank"),
            1, 100, 100, 0).withApiFriendlyName("EventRankSeverityFilterError");

    /**
     * Retention in minutes chosen from SystemSettingEditable.EVENT_PURGE_VALUES; the default 10080
     * equals 7 days, since 7 * 24 * 60 = 10080.
     */
    final public static ITNSystemSettingInfo automaticallyDeleteDPIEventsOlderThanMinutes = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.automaticallyDeleteDPIEventsOlderThanMinutes"),
            SystemSettingEditable.EVENT_PURGE_VALUES,
            String.valueOf(10080), 2).withApiFriendlyName("RetainEventDuration");

    /**
     * Detect-mode NSX tagging level, choosing from NSX_TAGGING_OPTION and defaulting to OFF,
     * stored as "0"; the prevent-mode setting below has the same options and default but its own
     * key and API name.
     */
    final public static IHostSettingInfo payloadDetectNSXTaggingLevel = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadDetectNSXTaggingLevel"),
            NSX_TAGGING_OPTION,
            String.valueOf(NSX_TAGGING_OFF),
            0).withApiFriendlyName("NsxSecurityTaggingDetectModeLevel");

    final public static IHostSettingInfo payloadPreventNSXTaggingLevel = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadPreventNSXTaggingLevel"),
            NSX_TAGGING_OPTION,
            String.valueOf(NSX_TAGGING_OFF),
            0).withApiFriendlyName("NsxSecurityTaggingPreventModeLevel");

    /**
     * Groups six host settings, five defined in this class plus
     * SystemSettingEditable.vsuAutoAssign; the entries are references to the existing objects, so
     * no setting is built twice.
     */
    public static final IHostSettingInfo[] DPI_MODULE_SETTINGS = new IHostSettingInfo[]{
        detectionEngineStateAutoApplyDPIRules,
        payloadLogFirstPdu,
        payloadDetectNSXTaggingLevel,
        payloadPreventNSXTaggingLevel,
        SystemSettingEditable.vsuAutoAssign,
        virtualInterfaceDPIEnabled
    };

    /**
     * Maps three threat levels to fixed tag strings of the form key=value; HIGH, for example,
     * gives "IDS_IPS.threat=high".
     */
    public enum NsxTag {
        HIGH("IDS_IPS.threat=high"),
        MEDIUM("IDS_IPS.threat=medium"),
        LOW("IDS_IPS.threat=low");

        private final String tagID;

        NsxTag(String tagID) {
            this.tagID = tagID;
        }

        public String getTagID() {
            return tagID;
        }

    }
}
