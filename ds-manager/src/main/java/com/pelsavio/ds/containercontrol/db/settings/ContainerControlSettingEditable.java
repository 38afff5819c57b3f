/*
 * Declares the container control plugin's settings as static constants. It defines integer and
 * string codes for states, actions, thresholds and communication types, then builds one
 * setting-info object per setting from those codes. Each setting object gets the shared
 * settingsMap, a HOST or SYSTEM scope, a flag for whether a change requires a host update and a
 * namespaced key. Type-specific arguments follow, such as allowed value/label pairs, an integer
 * range or a default. Every setting is chained with withHiddenFromAPI(true), and most also get an
 * API-friendly name. Two arrays at the end group the settings by scope, system and host.
 */
package com.pelsavio.ds.containercontrol.db.settings;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo.VRPair;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.NAMESPACE;

/**
 * Static holder with no instance state; every member is a public static constant.
 */
public class ContainerControlSettingEditable {

    /**
     * Private so the class cannot be instantiated; all access goes through the static fields.
     */
    private ContainerControlSettingEditable() {
    }

    /**
     * Passed to every setting constructor below. Java runs static initializers in textual order,
     * so this field must stay above the first setting; if it were moved below, those constructors
     * would receive null. ContainerControlSettingHidden keeps a separate map of its own.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<>();

    // Container Control settings

    public static final int CONTAINER_CONTROL_STATE_INHERITED = -1;
    /**
     * ON is 0 and OFF is 2, and code 1 is not used. containerControlState offers only these two
     * codes, stored as the strings "0" and "2", so INHERITED (-1) is not one of its selectable
     * values.
     */
    public static final int CONTAINER_CONTROL_STATE_ON = 0;
    public static final int CONTAINER_CONTROL_STATE_OFF = 2;
    public static final int CONTAINER_CONTROL_STATE_DEFAULT = CONTAINER_CONTROL_STATE_OFF;
    /**
     * The host and profile defaults are INHERITED (-1), unlike the global default, which is OFF
     * (2). None of the settings built in this file reads these two constants.
     */
    public static final int CONTAINER_CONTROL_STATE_DEFAULT_HOST = CONTAINER_CONTROL_STATE_INHERITED;
    public static final int CONTAINER_CONTROL_STATE_DEFAULT_PROFILE = CONTAINER_CONTROL_STATE_INHERITED;

    /**
     * Action codes shared by the four action settings and stored as strings through
     * String.valueOf, so DETECT is "0", BLOCK is "1" and ALLOW is "2". Not every action setting
     * accepts all three codes.
     */
    public static final int CONTAINER_CONTROL_ACTION_DETECT = 0;
    public static final int CONTAINER_CONTROL_ACTION_BLOCK = 1;
    public static final int CONTAINER_CONTROL_ACTION_ALLOW = 2;

    /**
     * The default argument is CONTAINER_CONTROL_STATE_OFF, not CONTAINER_CONTROL_STATE_DEFAULT, so
     * changing only the DEFAULT constant would leave this setting's default at "2". This setting
     * is also absent from CONTAINER_CONTROL_MODULE_HOST_SETTINGS.
     */
    public static final IHostSettingInfo containerControlState = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.containerControlState"),
            new VRPair[]{
                    new VRPair(String.valueOf(CONTAINER_CONTROL_STATE_ON), new Resource(NAMESPACE, "settings.configuration.containerControl.containerControlState.on")),
                    new VRPair(String.valueOf(CONTAINER_CONTROL_STATE_OFF), new Resource(NAMESPACE, "settings.configuration.containerControl.containerControlState.off")),
            },
            String.valueOf(CONTAINER_CONTROL_STATE_OFF),
            0).withApiFriendlyName("State").withHiddenFromAPI(true);

    /**
     * ALLOW (2), which makes this the only action setting whose default is ALLOW; the setting
     * below accepts all three actions.
     */
    public static final int CONTAINER_CONTROL_UNSCANNED_IMAGE_ACTION_DEFAULT = CONTAINER_CONTROL_ACTION_ALLOW;
    public static final IHostSettingInfo unscannedImageAction = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.unscannedImagesAction"),
            new VRPair[]{
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_DETECT), new Resource(NAMESPACE, "settings.configuration.containerControl.action.detect")),
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_BLOCK), new Resource(NAMESPACE, "settings.configuration.containerControl.action.block")),
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_ALLOW), new Resource(NAMESPACE, "settings.configuration.containerControl.action.allow")),
            },
            String.valueOf(CONTAINER_CONTROL_UNSCANNED_IMAGE_ACTION_DEFAULT),
            0).withApiFriendlyName("UnscannedImageAction").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_MALWARE_DETECTED_ACTION_DEFAULT = CONTAINER_CONTROL_ACTION_DETECT;
    /**
     * Only DETECT and BLOCK are offered, so "2" (ALLOW) is not an allowed value here; the default
     * is DETECT ("0").
     */
    public static final IHostSettingInfo malwareDetectedAction = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.malwareDetectedAction"),
            new VRPair[]{
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_DETECT), new Resource(NAMESPACE, "settings.configuration.containerControl.action.detect")),
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_BLOCK), new Resource(NAMESPACE, "settings.configuration.containerControl.action.block")),
            },
            String.valueOf(CONTAINER_CONTROL_MALWARE_DETECTED_ACTION_DEFAULT),
            0).withApiFriendlyName("MalwareDetectedAction").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_PRIVILEGED_CONTAINER_ACTION_DEFAULT = CONTAINER_CONTROL_ACTION_DETECT;
    /**
     * Like malwareDetectedAction, this offers only DETECT and BLOCK and defaults to DETECT ("0").
     */
    public static final IHostSettingInfo privilegedContainerAction = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.privilegedContainerAction"),
            new VRPair[]{
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_DETECT), new Resource(NAMESPACE, "settings.configuration.containerControl.action.detect")),
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_BLOCK), new Resource(NAMESPACE, "settings.configuration.containerControl.action.block")),
            },
            String.valueOf(CONTAINER_CONTROL_PRIVILEGED_CONTAINER_ACTION_DEFAULT),
            0).withApiFriendlyName("PrivilegedContainerAction").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_VULNERABILITY_EXCEED_THRESHOLD_ACTION_DEFAULT = CONTAINER_CONTROL_ACTION_DETECT;
    /**
     * Accepts all three actions, but unlike unscannedImageAction it defaults to DETECT ("0"), not
     * ALLOW.
     */
    public static final IHostSettingInfo vulnerabilityExceedThresholdAction = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.vulnerabilityExceedThresholdAction"),
            new VRPair[]{
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_DETECT), new Resource(NAMESPACE, "settings.configuration.containerControl.action.detect")),
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_BLOCK), new Resource(NAMESPACE, "settings.configuration.containerControl.action.block")),
                    new VRPair(String.valueOf(CONTAINER_CONTROL_ACTION_ALLOW), new Resource(NAMESPACE, "settings.configuration.containerControl.action.allow")),
            },
            String.valueOf(CONTAINER_CONTROL_VULNERABILITY_EXCEED_THRESHOLD_ACTION_DEFAULT),
            0).withApiFriendlyName("VulnerabilityExceedThresholdAction").withHiddenFromAPI(true);

    /**
     * Equals DETECT (0); no setting built in this file takes its default from this constant.
     */
    public static final int CONTAINER_CONTROL_ACTION_GENERAL_DEFAULT = CONTAINER_CONTROL_ACTION_DETECT;

    /**
     * The value -1 is also the lower bound of every threshold range below. That makes it an
     * accepted stored value, and it is the default of every threshold.
     */
    public static final int CONTAINER_CONTROL_THR_IGNORE = -1;

    public static final int CONTAINER_CONTROL_THR_VUL_DEFCON1_DEFAULT = CONTAINER_CONTROL_THR_IGNORE;
    /**
     * The bounds are -1 and Integer.MAX_VALUE. The default argument is
     * CONTAINER_CONTROL_THR_IGNORE itself rather than the matching *_DEFAULT constant, and the
     * same holds for all seven threshold settings. Changing one severity's *_DEFAULT constant
     * alone therefore does not change that setting's default.
     */
    public static final IHostSettingInfo defcon1VulThreshold = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.threshold.defcon1"),
            -1, Integer.MAX_VALUE,
            CONTAINER_CONTROL_THR_IGNORE,
            0).withApiFriendlyName("VulnerabilityThresholdDefcon1").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_THR_VUL_CRITICAL_DEFAULT = CONTAINER_CONTROL_THR_IGNORE;
    public static final IHostSettingInfo criticalVulThreshold = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.threshold.critical"),
            -1, Integer.MAX_VALUE,
            CONTAINER_CONTROL_THR_IGNORE,
            0).withApiFriendlyName("VulnerabilityThresholdCritical").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_THR_VUL_HIGH_DEFAULT = CONTAINER_CONTROL_THR_IGNORE;
    public static final IHostSettingInfo highVulThreshold = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.threshold.high"),
            -1, Integer.MAX_VALUE,
            CONTAINER_CONTROL_THR_IGNORE,
            0).withApiFriendlyName("VulnerabilityThresholdHigh").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_THR_VUL_MEDIUM_DEFAULT = CONTAINER_CONTROL_THR_IGNORE;
    public static final IHostSettingInfo mediumVulThreshold = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.threshold.medium"),
            -1, Integer.MAX_VALUE,
            CONTAINER_CONTROL_THR_IGNORE,
            0).withApiFriendlyName("VulnerabilityThresholdMedium").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_THR_VUL_LOW_DEFAULT = CONTAINER_CONTROL_THR_IGNORE;
    public static final IHostSettingInfo lowVulThreshold = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.threshold.low"),
            -1, Integer.MAX_VALUE,
            CONTAINER_CONTROL_THR_IGNORE,
            0).withApiFriendlyName("VulnerabilityThresholdLow").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_THR_VUL_NEGLIGIBLE_DEFAULT = CONTAINER_CONTROL_THR_IGNORE;
    public static final IHostSettingInfo negligibleVulThreshold = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.threshold.negligible"),
            -1, Integer.MAX_VALUE,
            CONTAINER_CONTROL_THR_IGNORE,
            0).withApiFriendlyName("VulnerabilityThresholdNegligible").withHiddenFromAPI(true);

    public static final int CONTAINER_CONTROL_THR_VUL_UNKNOWN_DEFAULT = CONTAINER_CONTROL_THR_IGNORE;
    public static final IHostSettingInfo unknownVulThreshold = new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.threshold.unknown"),
            -1, Integer.MAX_VALUE,
            CONTAINER_CONTROL_THR_IGNORE,
            0).withApiFriendlyName("VulnerabilityThresholdUnknown").withHiddenFromAPI(true);

    /**
     * This and the next two are boolean host settings that default to false and, unlike most
     * settings here, get no API-friendly name.
     */
    public static final IHostSettingInfo forceDigestOnly = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.forceDigestOnly"),
            false).withHiddenFromAPI(true);

    public static final IHostSettingInfo blockImageImport = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.blockImageImport"),
            false).withHiddenFromAPI(true);

    public static final IHostSettingInfo blockImageLoad = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.blockImageLoad"),
            false).withHiddenFromAPI(true);

    /**
     * A system-scoped setting whose allowed values are reused from
     * SystemSettingEditable.EVENT_PURGE_VALUES rather than listed here. Its default is 60 * 24 * 7
     * = 10080, passed as the string "10080"; the key names the unit as minutes.
     */
    public static final ITNSystemSettingInfo automaticallyDeleteContainerControlEventsOlderThanMinutes = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NAMESPACE, "settings.configuration.automaticallyDeleteContainerControlEventsOlderThanMinutes"),
            SystemSettingEditable.EVENT_PURGE_VALUES,
            String.valueOf(60 * 24 * 7), // a week by default
            2).withApiFriendlyName("RetainEventDuration").withHiddenFromAPI(true);

    /**
     * The only HOST-scoped setting in this file built with REQUIRES_HOST_UPDATE.FALSE. It is a
     * plain integer with default 0 and no API-friendly name.
     */
    public static final IHostSettingInfo generatedEventsPerMinute = new TNSettingInfo.TNSettingInfoInteger(settingsMap,
            SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NAMESPACE, "settings.configuration.generatedEventsPerMinute.CONTAINERCONTROL"),
            0,
            0).withHiddenFromAPI(true);

    /**
     * The same value, 0, is passed for both integer arguments of the manager-node assignment
     * setting below.
     */
    public static final int CONTAINER_CONTROL_MANAGER_NODE_DEFAULT = 0;
    public static final IT0SystemSettingInfo managerNodeForRegistryScannerCommunication = new T0SettingInfo.T0SettingInfoManagerNodeAssignment(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.managerNodeForRegistryScannerCommunication"),
            CONTAINER_CONTROL_MANAGER_NODE_DEFAULT, CONTAINER_CONTROL_MANAGER_NODE_DEFAULT).withApiFriendlyName("RegistryScannerManagerNode").withHiddenFromAPI(true);

    /**
     * These literal strings are the stored setting values, not display labels, and the
     * load-balancer value contains a space ("load balancer"). Code comparing a stored value should
     * use these constants rather than retyping the strings.
     */
    public static final String CONTAINER_CONTROL_COMMUNICATION_TYPE_NODE = "node";
    public static final String CONTAINER_CONTROL_COMMUNICATION_TYPE_LOADBALANCER = "load balancer";

    /**
     * A system-scoped string choice between the two constants above, defaulting to "node".
     */
    public static final IT0SystemSettingInfo communicationNodeType = new T0SettingInfo.T0SettingInfoCustomSet(settingsMap,
            SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
            new SettingKey(NAMESPACE, "settings.configuration.containerControl.managerCommunicationNodeType"),
            new VRPair[]{
                    new VRPair(CONTAINER_CONTROL_COMMUNICATION_TYPE_NODE,  new Resource(NAMESPACE, "settings.configuration.containerControl.managerCommunicationNodeType.Node")),
                    new VRPair(CONTAINER_CONTROL_COMMUNICATION_TYPE_LOADBALANCER, new Resource(NAMESPACE, "settings.configuration.containerControl.managerCommunicationNodeType.LoadBalancer")),
            },
            CONTAINER_CONTROL_COMMUNICATION_TYPE_NODE,
            0).withApiFriendlyName("CommunicationNodeType").withHiddenFromAPI(true);

    /**
     * The only boolean setting in this file whose default is true.
     */
    public static final boolean CONTAINER_CONTROL_CHECK_DSM_CERT_DEFAULT = true;
    public static final IT0SystemSettingInfo checkDSMCertificate =
            new T0SettingInfo.T0SettingInfoBoolean(settingsMap,
                    SystemSetting.SETTING_TYPE.SYSTEM, SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
                    new SettingKey(NAMESPACE, "settings.configuration.containerControl.checkDSMCertificate"),
                    CONTAINER_CONTROL_CHECK_DSM_CERT_DEFAULT).withApiFriendlyName("CheckDsmCertificateEnabled").withHiddenFromAPI(true);

    /**
     * Lists the four SYSTEM-scoped settings declared above. T0 and TN setting types are mixed in
     * this array, which compiles only because both are assignable to ISystemSettingInfo.
     */
    public static final ISystemSettingInfo CONTAINER_CONTROL_MODULE_SYSTEM_SETTINGS[] = {
            automaticallyDeleteContainerControlEventsOlderThanMinutes,
            managerNodeForRegistryScannerCommunication,
            communicationNodeType,
            checkDSMCertificate
    };

    /**
     * Holds 15 host-scoped settings, every IHostSettingInfo above except containerControlState.
     * The order differs from declaration order, with malware and privileged actions placed after
     * the thresholds. A new host setting joins this group only if it is added here by hand.
     */
    public static final IHostSettingInfo CONTAINER_CONTROL_MODULE_HOST_SETTINGS[] = {
            unscannedImageAction,
            vulnerabilityExceedThresholdAction,
            defcon1VulThreshold,
            criticalVulThreshold,
            highVulThreshold,
            mediumVulThreshold,
            lowVulThreshold,
            negligibleVulThreshold,
            unknownVulThreshold,
            malwareDetectedAction,
            privilegedContainerAction,
            forceDigestOnly,
            blockImageImport,
            blockImageLoad,
            generatedEventsPerMinute
    };

}
