/*
 * Declares hidden deep packet inspection settings covering payload log collection, payload log
 * batch sizes, an NSX tagging worker delay and a policy page display flag. Each is built with this
 * class's own settingsMap, separate from the editable settings' map. None is given an API-friendly
 * name. Host and system settings are mixed, and one uses a T0 setting type with a described hidden
 * key.
 */
package com.pelsavio.ds.network.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo.VRPair;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

public class DeepPacketInspectionSettingHidden {

    /**
     * Must stay above the settings that receive it, since static fields initialize in textual
     * order and it would otherwise be null when they are constructed.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    // Collect full payload PDU
    public final static IHostSettingInfo collectFullPayloadLogs = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.collectFullPayloadLogs"),
            new VRPair[]{
        new VRPair("1", PlatformResources.SETTINGS_YES_VIAHEATBEAT),
        new VRPair("2", PlatformResources.SETTINGS_YES_JUSTAGGREGATE),
        new VRPair("0", PlatformResources.NO)
    },
            "1",
            0);

    // payload logs per pass
    public final static IHostSettingInfo maxPayloadLogsPerPass = new TNSettingInfo.TNSettingInfoInteger(settingsMap,
            SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.maxPayloadLogsPerPass"),
            500, 0);
    // payload logs per batch
    public final static IT0SystemSettingInfo maxPayloadLogsPerPassT0Override = new T0SettingInfo.T0SettingInfoInteger(settingsMap,
            SETTING_TYPE.SYSTEM,
            REQUIRES_HOST_UPDATE.FALSE,
            new HiddenSettingKey(
            NetworkPluginConstants.NAMESPACE,
            "settings.configuration.maxPayloadLogsPerPassT0Override",
            "Max PayloadLogs batch size to retrieve from the agent (T0 Override)"),
            3000, 0);

    public final static ITNSystemSettingInfo payloadLogsPerBatchOverride = new TNSettingInfo.TNSettingInfoString(settingsMap,
            SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.payloadLogsPerBatchOverride"),
            "", 0);

    /**
     * System-level integer defaulting to 5000 that needs no host update when changed.
     */
    final public static ITNSystemSettingInfo nsxPayloadLogTaggingWorkerThreadDelay = new TNSettingInfo.TNSettingInfoInteger(settingsMap,
            SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.nsxPayloadLogTaggingWorkerThreadDelay"),
            5000, 8);

    /**
     * System-level boolean defaulting to true.
     */
    public static final ITNSystemSettingInfo showUnresolvedRecommendationsInfoInPolicyPage = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.showUnresolvedRecommendationsInfoInPolicyPage"), true);

}
