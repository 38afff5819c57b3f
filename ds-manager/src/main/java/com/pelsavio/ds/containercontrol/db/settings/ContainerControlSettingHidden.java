/*
 * Declares container control system settings keyed with HiddenSettingKey, which carries a display
 * label besides the namespace and key string. They are registered through a settingsMap separate
 * from the editable settings' map. All are system-scoped and need no host update. They hold
 * integer defaults for four job scheduler periods and a webhook sync delay, plus a string schema
 * version that defaults to "0.0.0".
 */
package com.pelsavio.ds.containercontrol.db.settings;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;

import java.util.HashMap;
import java.util.Map;

import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.NAMESPACE;

/**
 * Static holder with no instance state.
 */
public class ContainerControlSettingHidden {

    /**
     * Private so the class cannot be instantiated.
     */
    private ContainerControlSettingHidden() {
    }

    /**
     * Passed to every setting constructor below and separate from
     * ContainerControlSettingEditable.settingsMap. Because static fields initialize in textual
     * order, it must stay above the settings that use it.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<>();

    /**
     * A TN integer setting with default 10 and a final argument of 2.
     */
    public static final ITNSystemSettingInfo defaultImageUpdateSchedulerPeriod = new TNSettingInfo.TNSettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(NAMESPACE, "settings.configuration.defaultContainerControlImageActionUpdateJobSchedulerPeriod",
            "Image Action Update Job Scheduler Period"), 10, 2);

    /**
     * Built as a T0 setting rather than TN, unlike the periods around it; its default is 10.
     */
    public static final IT0SystemSettingInfo defaultRegistryScannerNodeRecoverySchedulerPeriod = new T0SettingInfo.T0SettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(NAMESPACE, "settings.configuration.defaultRegistryScannerNodeRecoveryJobSchedulerPeriod",
            "Registry Scanner Node Recovery Job Scheduler Period"), 10, 2);

    /**
     * Its default of 60 is six times that of the other scheduler periods here.
     */
    public static final ITNSystemSettingInfo defaultRegistryScannerStatusCheckSchedulerPeriod = new TNSettingInfo.TNSettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(NAMESPACE, "settings.configuration.defaultRegistryScannerStatusCheckJobSchedulerPeriod",
            "Registry Scanner Status Check Job Scheduler Period"), 60, 2);

    /**
     * The field name and the key string share the same spelling, "Reterieve"; the default is 10.
     */
    public static final ITNSystemSettingInfo defaultRegistryScannerReterieveFirstReportSchedulerPeriod = new TNSettingInfo.TNSettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(NAMESPACE, "settings.configuration.defaultRegistryScannerReterieveFirstReportJobSchedulerPeriod",
            "Registry Scanner Reterieve First Report Job Scheduler Period"), 10, 2);

    /**
     * The delay for the registry scanner webhook synchronization job to be triggered.
     */
    public static final IT0SystemSettingInfo defaultRegistryScannerWebhookSyncJobDelay = new T0SettingInfo.T0SettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(NAMESPACE, "settings.configuration.defaultRegistryScannerWebhookSyncJobDelay",
                    "Registry Scanner Webhook Job Delay"), 5, 1);

    /**
     * A string setting with default "0.0.0" and a final argument of 0, where the integer settings
     * above pass 2 or 1.
     */
    public static final ITNSystemSettingInfo schemaVersion = new TNSettingInfo.TNSettingInfoString(
            settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new HiddenSettingKey(NAMESPACE, "settings.configuration.containerControlSchemaVersion", "Container Control Plugin Schema Version"),
            "0.0.0",
            0);
}
