/*
 * Builds one descriptor object for each editable core setting when the class loads, and puts every
 * descriptor in a single shared static map. Static initialization runs in textual order. The map
 * is created first. Then come the choice arrays, built through pair and facilities. Last come the
 * setting fields, each built from the map, a SETTING_TYPE, a REQUIRES_HOST_UPDATE flag, a key made
 * by key, and a default. Choice-list settings share these arrays, so changing one array changes
 * the choices of every setting that points at it. updateSettingInfoMap merges more entries into
 * the same map later; any entry whose map key is already there is replaced.
 */
package com.dranotix.manager.core.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The core's settings that the settings pages edit, each with its key ("settings.configuration."
 * and the field's name), level and default. A TN setting (ITNSystemSettingInfo, IHostSettingInfo)
 * has a value per tenant, a T0 setting (IT0SystemSettingInfo) one for the whole manager. The
 * plug-ins add their editable settings to settingsMap through updateSettingInfoMap.
 */
public class SystemSettingEditable
{
    /**
     * Every setting below is put in this map when it is built, so it must stay the first field:
     * static fields are initialized in textual order.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /**
     * Every field below except combinedModeAffinityGroupNetwork gets its key here. For example,
     * key("demoMode") gives settings.configuration.demoMode in the core namespace. The name passed
     * is a plain string and nothing here compares it with the field name, so renaming a field
     * leaves its key as it was.
     */
    private static SettingKey key(String name)
    {
        // Plain string concatenation joins the two parts. A leading dot in the name would give two
        // dots, and a null name would give settings.configuration.null instead of an exception.
        return new SettingKey(CoreNamespace.CNS, "settings.configuration." + name);
    }

    /**
     * Every choice array except DETECTION_ENGINE_STATE_VALUES is built through this helper, and so
     * is the facilities list. All their labels therefore resolve in the core namespace.
     */
    private static SettingInfo.VRPair pair(String value, String labelKey)
    {
        // The label key is used exactly as given and no prefix is added. Callers must pass the
        // full resource name, unlike key, which prepends settings.configuration. for them.
        return new SettingInfo.VRPair(value, new Resource(CoreNamespace.CNS, labelKey));
    }

    /** Event retention choices, in minutes: a day up to a year, or never (0). */
    public static final SettingInfo.VRPair[] EVENT_PURGE_VALUES = new SettingInfo.VRPair[] {
        pair(String.valueOf(60 * 24), "settings.configuration.eventPurge.1day"),
        pair(String.valueOf(60 * 24 * 2), "settings.configuration.eventPurge.2days"),
        pair(String.valueOf(60 * 24 * 3), "settings.configuration.eventPurge.3days"),
        pair(String.valueOf(60 * 24 * 4), "settings.configuration.eventPurge.4days"),
        pair(String.valueOf(60 * 24 * 5), "settings.configuration.eventPurge.5days"),
        pair(String.valueOf(60 * 24 * 6), "settings.configuration.eventPurge.6days"),
        pair(String.valueOf(60 * 24 * 7), "settings.configuration.eventPurge.1week"),
        pair(String.valueOf(60 * 24 * 14), "settings.configuration.eventPurge.2weeks"),
        pair(String.valueOf(60 * 24 * 21), "settings.configuration.eventPurge.3weeks"),
        pair(String.valueOf(60 * 24 * 28), "settings.configuration.eventPurge.4weeks"),
        pair(String.valueOf(60 * 24 * 91), "settings.configuration.eventPurge.13weeks"),
        pair(String.valueOf(60 * 24 * 182), "settings.configuration.eventPurge.26weeks"),
        pair(String.valueOf(60 * 24 * 365), "settings.configuration.eventPurge.52weeks"),
        pair("0", "settings.configuration.eventPurge.never") };

    /**
     * Where a combined-mode virtual machine's module protection comes from: the agent (1), the
     * appliance (2), or the appliance when it is there and else the agent (3).
     */
    public static final SettingInfo.VRPair[] COMBINED_MODE_AFFINITY_VALUES = new SettingInfo.VRPair[] {
        pair("1", "settings.configuration.combinedModeAffinity.agent"),
        pair("2", "settings.configuration.combinedModeAffinity.appliance"),
        pair("3", "settings.configuration.combinedModeAffinity.applianceOrAgent") };

    /** Syslog facilities, by their number. */
    public static final SettingInfo.VRPair[] SYSLOG_FACILITY_OPTIONS = facilities();
    /** Local 0. */
    public static final String SYSLOG_FACILITY_DEFAULT = "16";
    /**
     * Held as a string like the other defaults in this class. 514 is the usual syslog port.
     */
    public static final String SYSLOG_PORT_DEFAULT = "514";

    /** Event formats: standard syslog (0), CEF (1) and LEEF (3). */
    public static final SettingInfo.VRPair[] SYSLOG_FORMAT_OPTIONS_STD_AND_CEF_FULL_AND_LEEF = new SettingInfo.VRPair[] {
        pair("0", "settings.configuration.syslogFormat.standard"),
        pair("1", "settings.configuration.syslogFormat.cef"),
        pair("3", "settings.configuration.syslogFormat.leef") };
    /**
     * Holds the same CEF and LEEF entries as the array above, without standard syslog (0). The
     * stored values skip 2, so code must match a stored value by content and never use it as an
     * array position.
     */
    public static final SettingInfo.VRPair[] SYSLOG_FORMAT_OPTIONS_CEF_FULL_AND_LEEF = new SettingInfo.VRPair[] {
        pair("1", "settings.configuration.syslogFormat.cef"),
        pair("3", "settings.configuration.syslogFormat.leef") };
    /**
     * CEF, value 1, appears in both format arrays. So this default stays a valid choice whichever
     * of the two arrays a page offers.
     */
    public static final String SYSLOG_FORMAT_DEFAULT = "1";

    /** What happens when an administrator would go over the sessions allowed: refuse the new one (0) or end the oldest (1). */
    public static final SettingInfo.VRPair[] ACTIVE_SESSION_EXCEEDED_ACTION_VALUES = new SettingInfo.VRPair[] {
        pair("0", "settings.configuration.activeSessionExceededAction.blockNew"),
        pair("1", "settings.configuration.activeSessionExceededAction.logOutOldest") };

    /** Who starts communication: either side (0), the manager (1) or the agent (2). */
    public static final SettingInfo.VRPair[] AGENT_COMMUNICATIONS_VALUES = new SettingInfo.VRPair[] {
        pair("0", "settings.configuration.agentCommunications.bidirectional"),
        pair("1", "settings.configuration.agentCommunications.managerInitiated"),
        pair("2", "settings.configuration.agentCommunications.agentInitiated") };

    /** Agent-initiated activation: off (0), for any computer (1), or only for computers already known (2). */
    public static final SettingInfo.VRPair[] AGENT_INITIATED_ACTIVATION_VALUES = new SettingInfo.VRPair[] {
        pair("0", "settings.configuration.agentInitiatedActivation.off"),
        pair("1", "settings.configuration.agentInitiatedActivation.any"),
        pair("2", "settings.configuration.agentInitiatedActivation.existing") };

    /** An activating agent whose computer is known already: refused (0), made a new computer (1), or reactivating the known one (2). */
    public static final SettingInfo.VRPair[] AGENT_INITIATED_ACTIVATION_OF_EXISTING_HOSTS_VALUES = new SettingInfo.VRPair[] {
        pair("0", "settings.configuration.agentInitiatedActivationOfExistingHosts.refuse"),
        pair("1", "settings.configuration.agentInitiatedActivationOfExistingHosts.newComputer"),
        pair("2", "settings.configuration.agentInitiatedActivationOfExistingHosts.reactivate") };

    /** Ongoing recommendation scans: off (0) or on (1). */
    public static final SettingInfo.VRPair[] DETECTION_ENGINE_STATE_VALUES = new SettingInfo.VRPair[] {
        new SettingInfo.VRPair("0", PlatformResources.OFF),
        new SettingInfo.VRPair("1", PlatformResources.ON) };

    /** Packet and payload logging forced on: none (0), packets (1), payloads (2) or both (3). */
    public static final SettingInfo.VRPair[] LOGGING_OVERRIDE_VALUES = new SettingInfo.VRPair[] {
        pair("0", "settings.configuration.loggingOverride.none"),
        pair("1", "settings.configuration.loggingOverride.packets"),
        pair("2", "settings.configuration.loggingOverride.payloads"),
        pair("3", "settings.configuration.loggingOverride.all") };

    /** The CPU a recommendation scan may use: low (1), medium (2) or high (3). */
    public static final SettingInfo.VRPair[] RECOMMENDATION_CPU_USAGE_LEVEL_VALUES = new SettingInfo.VRPair[] {
        pair("1", "settings.configuration.recommendationCPUUsageLevel.low"),
        pair("2", "settings.configuration.recommendationCPUUsageLevel.medium"),
        pair("3", "settings.configuration.recommendationCPUUsageLevel.high") };

    /** Where relays get software: the primary tenant's relays (0), the download center (1) or a web server (2). */
    public static final SettingInfo.VRPair[] RELAY_UPDATE_SOURCE_VALUES = new SettingInfo.VRPair[] {
        pair("0", "settings.configuration.relayUpdateSource.primaryTenant"),
        pair("1", "settings.configuration.relayUpdateSource.downloadCenter"),
        pair("2", "settings.configuration.relayUpdateSource.webServer") };

    /** Where a connected service's settings come from: registered by the service (0) or this tenant's (1). */
    public static final SettingInfo.VRPair[] SERVICE_SOURCE_VALUES = new SettingInfo.VRPair[] {
        pair("0", "settings.configuration.serviceSource.registered"),
        pair("1", "settings.configuration.serviceSource.manual") };

    /**
     * Builds SYSLOG_FACILITY_OPTIONS during static initialization. Each facility's stored value is
     * its position in the name list, written as a string.
     */
    private static SettingInfo.VRPair[] facilities()
    {
        // The order sets the values. Index 0 is kern and index 16 is local0, which is why
        // SYSLOG_FACILITY_DEFAULT is "16". Inserting, removing or reordering a name shifts the
        // value of every later name and changes what already-stored numbers refer to.
        String[] names = { "kern", "user", "mail", "daemon", "auth", "syslog", "lpr", "news", "uucp", "cron", "authpriv",
            "ftp", "ntp", "audit", "alert", "clock", "local0", "local1", "local2", "local3", "local4", "local5", "local6", "local7" };
        // One pair per name, 24 in all, so the array length always follows the list.
        SettingInfo.VRPair[] pairs = new SettingInfo.VRPair[names.length];
        // i runs from 0 to 23; the last pair, for local7, gets the value "23".
        for (int i = 0; i < names.length; i++)
        {
            // For i = 16 this builds pair("16", "settings.configuration.syslogFacility.local0").
            // The label key is made from the name, so every name in the list needs a resource of
            // that form.
            pairs[i] = pair(String.valueOf(i), "settings.configuration.syslogFacility." + names[i]);
        }
        // No copy is made; this array instance becomes the public SYSLOG_FACILITY_OPTIONS field.
        return pairs;
    }

    /**
     * The default "0" is the blockNew entry of ACTIVE_SESSION_EXCEEDED_ACTION_VALUES, the array
     * whose labels cover going over the allowed session count.
     */
    public static final ITNSystemSettingInfo activeSessionExceededAction =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("activeSessionExceededAction"), ACTIVE_SESSION_EXCEEDED_ACTION_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * Declared as ITNSystemSettingInfo, so callers reach it only through that interface, whatever
     * class builds it. The same holds for every field below.
     */
    public static final ITNSystemSettingInfo activeSessionsAllowed =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("activeSessionsAllowed"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_NONE);

    /**
     * Counted in UNITS_DAYS, while maximumSessionDuration and minutesToTimeout below use
     * UNITS_MINUTES. Code reading these values must apply the matching unit.
     */
    public static final ITNSystemSettingInfo administratorPasswordExpiry =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("administratorPasswordExpiry"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_DAYS);

    /**
     * The only administrator password rule here whose upper number is small (64) rather than
     * Integer.MAX_VALUE. Its third number, 8, lies between the other two.
     */
    public static final ITNSystemSettingInfo administratorPasswordMinimumLength =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("administratorPasswordMinimumLength"), 1, 64, 8, SettingInfo.UNITS_NONE);

    /**
     * This and the next three password flags are per-tenant system booleans. Only
     * RequireNotSameAsUser starts as true.
     */
    public static final ITNSystemSettingInfo administratorPasswordRequireCase =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("administratorPasswordRequireCase"), false);

    public static final ITNSystemSettingInfo administratorPasswordRequireMix =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("administratorPasswordRequireMix"), false);

    /**
     * Starts as true, unlike its siblings, so a new tenant has this check on before anyone edits
     * the page.
     */
    public static final ITNSystemSettingInfo administratorPasswordRequireNotSameAsUser =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("administratorPasswordRequireNotSameAsUser"), true);

    /**
     * Last of the four administrator password flags, all with REQUIRES_HOST_UPDATE.FALSE, since
     * they concern manager sign-in rather than hosts.
     */
    public static final ITNSystemSettingInfo administratorPasswordRequireSpecial =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("administratorPasswordRequireSpecial"), false);

    /**
     * The first HOST-level setting, flagged REQUIRES_HOST_UPDATE.TRUE. Its default "0" is the
     * bidirectional entry of AGENT_COMMUNICATIONS_VALUES.
     */
    public static final IHostSettingInfo agentCommunications =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("agentCommunications"), AGENT_COMMUNICATIONS_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * This and the next two fields form one group, all HOST-level with host update required. The
     * flag and the password are stored as separate settings.
     */
    public static final IHostSettingInfo agentHardening =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("agentHardening"), false);

    /**
     * A boolean kept apart from agentHardeningPasswordValue, so the stored password can stay while
     * this flag is off.
     */
    public static final IHostSettingInfo agentHardeningPasswordFlag =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("agentHardeningPasswordFlag"), false);

    /**
     * Password type, with an empty default and no units argument, unlike the string settings.
     */
    public static final IHostSettingInfo agentHardeningPasswordValue =
        new TNSettingInfo.TNSettingInfoPassword(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("agentHardeningPasswordValue"), "");

    /**
     * The default "0" is the off entry of AGENT_INITIATED_ACTIVATION_VALUES. The other
     * agentInitiatedActivation fields below sit under the same key prefix.
     */
    public static final ITNSystemSettingInfo agentInitiatedActivation =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("agentInitiatedActivation"), AGENT_INITIATED_ACTIVATION_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * Starts as true, while most booleans in this class start as false.
     */
    public static final ITNSystemSettingInfo agentInitiatedActivationAllowHostname =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("agentInitiatedActivationAllowHostname"), true);

    /**
     * An IP list with an empty default, labelled PlatformResources.NONE where numeric settings
     * take a units constant.
     */
    public static final ITNSystemSettingInfo agentInitiatedActivationIPList =
        new TNSettingInfo.TNSettingInfoIPList(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("agentInitiatedActivationIPList"), "", PlatformResources.NONE);

    /**
     * Uses its own three-value array. The default "0" is the refuse entry, the first of those
     * three values.
     */
    public static final ITNSystemSettingInfo agentInitiatedActivationOfExistingHosts =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("agentInitiatedActivationOfExistingHosts"), AGENT_INITIATED_ACTIVATION_OF_EXISTING_HOSTS_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * A T0 password in the agentInitiatedActivation group, so there is one value for the whole
     * manager while its siblings are per tenant.
     */
    public static final IT0SystemSettingInfo agentInitiatedActivationPrimaryTenantPassword =
        new T0SettingInfo.T0SettingInfoPassword(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("agentInitiatedActivationPrimaryTenantPassword"), "");

    /**
     * A security-profile field with an empty default, labelled PlatformResources.NONE in the same
     * way as the proxy-assignment fields.
     */
    public static final ITNSystemSettingInfo agentInitiatedActivationSecurityProfile =
        new TNSettingInfo.TNSettingInfoSecurityProfile(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("agentInitiatedActivationSecurityProfile"), "", PlatformResources.NONE);

    /**
     * A HOST-level interval in UNITS_SECONDS. Its third number, 60, lies between 1 and 3600 (3600
     * seconds is one hour).
     */
    public static final IHostSettingInfo agentLogFlushInterval =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("agentLogFlushInterval"), 1, 3600, 60, SettingInfo.UNITS_SECONDS);

    /**
     * The first of the global proxy assignments. Each one takes an empty default and
     * PlatformResources.NONE; the T0 variants are built from T0SettingInfo.
     */
    public static final ITNSystemSettingInfo agentUpdateProxyID =
        new TNSettingInfo.TNSettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("agentUpdateProxyID"), "", PlatformResources.NONE);

    /**
     * A per-tenant system boolean that starts as false, with no host update.
     */
    public static final ITNSystemSettingInfo agentlessVCloudProtectionEnabled =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("agentlessVCloudProtectionEnabled"), false);

    /**
     * Starts as false, unlike allowPacketDataCaptureInNetworkEvents a few lines below, which
     * starts as true.
     */
    public static final ITNSystemSettingInfo allowEncryptedDataCollection =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowEncryptedDataCollection"), false);

    /**
     * Works at system level per tenant. The HOST-level inactiveAgentCleanupOverride further down
     * carries a related per-host value.
     */
    public static final ITNSystemSettingInfo allowInactiveAgentCleanup =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowInactiveAgentCleanup"), false);

    /**
     * One of the system booleans here whose default is true.
     */
    public static final ITNSystemSettingInfo allowPacketDataCaptureInNetworkEvents =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowPacketDataCaptureInNetworkEvents"), true);

    /**
     * Starts as false, like allowReactivateUnknownVM below; both can be enabled separately.
     */
    public static final ITNSystemSettingInfo allowReactivateClonedVM =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowReactivateClonedVM"), false);

    /**
     * Per-tenant and starts as false.
     */
    public static final ITNSystemSettingInfo allowReactivateUnknownVM =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowReactivateUnknownVM"), false);

    /**
     * The first of six T0 allowRun and allowSync booleans. Each gives one value for the whole
     * manager rather than one per tenant.
     */
    public static final IT0SystemSettingInfo allowRunHostDiscovery =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowRunHostDiscovery"), true);

    /**
     * A T0 boolean that starts as true.
     */
    public static final IT0SystemSettingInfo allowRunPortScan =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowRunPortScan"), true);

    /**
     * A T0 boolean. Among the allowRun flags it alone starts as false.
     */
    public static final IT0SystemSettingInfo allowRunScriptScheduledTask =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowRunScriptScheduledTask"), false);

    /**
     * A T0 boolean that starts as true, like allowSyncWithDirectories.
     */
    public static final IT0SystemSettingInfo allowSyncWithCloudConnectors =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowSyncWithCloudConnectors"), true);

    /**
     * A T0 boolean that starts as true.
     */
    public static final IT0SystemSettingInfo allowSyncWithDirectories =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowSyncWithDirectories"), true);

    /**
     * Unlike the other two allowSyncWith flags, this one starts as false.
     */
    public static final IT0SystemSettingInfo allowSyncWithVCenter =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("allowSyncWithVCenter"), false);

    /**
     * A per-tenant system boolean that starts as true.
     */
    public static final ITNSystemSettingInfo autoRequiresUpdate =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("autoRequiresUpdate"), true);

    /**
     * The first of three purge settings that share EVENT_PURGE_VALUES and UNITS_MINUTES. The
     * default "10080" is 60 * 24 * 7, which matches the one-week entry.
     */
    public static final ITNSystemSettingInfo automaticallyDeleteCountersOlderThanMinutes =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("automaticallyDeleteCountersOlderThanMinutes"), EVENT_PURGE_VALUES, "10080", SettingInfo.UNITS_MINUTES);

    /**
     * Same array, default and unit as the counters setting. Editing EVENT_PURGE_VALUES changes the
     * choices of all three purge settings together.
     */
    public static final ITNSystemSettingInfo automaticallyDeleteEventsOlderThanMinutes =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("automaticallyDeleteEventsOlderThanMinutes"), EVENT_PURGE_VALUES, "10080", SettingInfo.UNITS_MINUTES);

    /**
     * The third purge setting. A stored "0" matches the never entry of EVENT_PURGE_VALUES, and
     * "525600" (60 * 24 * 365) matches the 52-week entry.
     */
    public static final ITNSystemSettingInfo automaticallyDeleteServerLogsOlderThanMinutes =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("automaticallyDeleteServerLogsOlderThanMinutes"), EVENT_PURGE_VALUES, "10080", SettingInfo.UNITS_MINUTES);

    /**
     * A per-tenant system boolean that starts as true.
     */
    public static final ITNSystemSettingInfo automaticallyUpdateIPs =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("automaticallyUpdateIPs"), true);

    /**
     * This and the next three AWS fields are per-tenant system settings with no host update.
     */
    public static final ITNSystemSettingInfo awsExternalIdRetrievalEnabled =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsExternalIdRetrievalEnabled"), false);

    /**
     * The access key is a plain string, while its partner awsManagerIdentitySecretKey uses the
     * password type.
     */
    public static final ITNSystemSettingInfo awsManagerIdentityAccessKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsManagerIdentityAccessKey"), "", SettingInfo.UNITS_NONE);

    /**
     * Password type with an empty default, the secret half of the access-key pair above.
     */
    public static final ITNSystemSettingInfo awsManagerIdentitySecretKey =
        new TNSettingInfo.TNSettingInfoPassword(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsManagerIdentitySecretKey"), "");

    /**
     * A boolean that starts as false. It is stored apart from the two key fields, so the keys keep
     * their values whichever way it is set.
     */
    public static final ITNSystemSettingInfo awsManagerIdentityUseRole =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsManagerIdentityUseRole"), false);

    /**
     * The SNS access key is a plain string, while awsSnsSecretKey below uses the password type.
     */
    public static final ITNSystemSettingInfo awsSnsAccessKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsSnsAccessKey"), "", SettingInfo.UNITS_NONE);

    /**
     * A boolean that starts as false, stored apart from awsSnsConfig.
     */
    public static final ITNSystemSettingInfo awsSnsAdvancedConfig =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsSnsAdvancedConfig"), false);

    /**
     * A free-form string with an empty default and UNITS_NONE.
     */
    public static final ITNSystemSettingInfo awsSnsConfig =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsSnsConfig"), "", SettingInfo.UNITS_NONE);

    /**
     * A boolean that starts as false. The other awsSns fields keep their values whether it is on
     * or off.
     */
    public static final ITNSystemSettingInfo awsSnsEnabled =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsSnsEnabled"), false);

    /**
     * Password type, the secret half of the SNS key pair.
     */
    public static final ITNSystemSettingInfo awsSnsSecretKey =
        new TNSettingInfo.TNSettingInfoPassword(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsSnsSecretKey"), "");

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo awsSnsTopicArn =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("awsSnsTopicArn"), "", SettingInfo.UNITS_NONE);

    /**
     * A T0 string, so one certificate value serves the whole manager rather than each tenant.
     */
    public static final IT0SystemSettingInfo azureSSOCertificate =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("azureSSOCertificate"), "", SettingInfo.UNITS_NONE);

    /**
     * A per-tenant integer setting whose first and third numbers are both 0. It carries
     * UNITS_NONE, not a rate unit.
     */
    public static final ITNSystemSettingInfo bandwidthLimitation =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("bandwidthLimitation"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_NONE);

    /**
     * A per-tenant system boolean that starts as true.
     */
    public static final ITNSystemSettingInfo canHostContactGlobalIAU =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("canHostContactGlobalIAU"), true);

    /**
     * A boolean that starts as true, like the relay flag on the next setting.
     */
    public static final ITNSystemSettingInfo canRoamingAgentUpdateComponent =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("canRoamingAgentUpdateComponent"), true);

    /**
     * A per-tenant system boolean that starts as true.
     */
    public static final ITNSystemSettingInfo canRoamingRelaysGetSoftwareUpdatesFromDLC =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("canRoamingRelaysGetSoftwareUpdatesFromDLC"), true);

    /**
     * A HOST-level proxy assignment with host update required. It forms a group with the two
     * census booleans that follow.
     */
    public static final IHostSettingInfo censusProxyIDForGlobalServer =
        new TNSettingInfo.TNSettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("censusProxyIDForGlobalServer"), "", PlatformResources.NONE);

    /**
     * A HOST-level boolean that starts as true, with host update required.
     */
    public static final IHostSettingInfo censusUseGlobalServer =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("censusUseGlobalServer"), true);

    /**
     * Starts as false, so a host does not go through the proxy in censusProxyIDForGlobalServer
     * until this is turned on.
     */
    public static final IHostSettingInfo censusUseProxyForGlobalServer =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("censusUseProxyForGlobalServer"), false);

    /**
     * Builds its SettingKey directly instead of through key. Its key,
     * settings.configuration.combinedModeAffinity.group.NETWORK, is not the field name. The
     * default "3" is the applianceOrAgent entry of COMBINED_MODE_AFFINITY_VALUES.
     */
    public static final IHostSettingInfo combinedModeAffinityGroupNetwork =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(CoreNamespace.CNS, "settings.configuration.combinedModeAffinity.group.NETWORK"), COMBINED_MODE_AFFINITY_VALUES, "3", SettingInfo.UNITS_NONE);

    /**
     * A string with an empty default. It pairs with the report-only boolean on the next setting.
     */
    public static final ITNSystemSettingInfo contentSecurityPolicy =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("contentSecurityPolicy"), "", SettingInfo.UNITS_NONE);

    /**
     * A boolean that starts as false, stored apart from the policy string.
     */
    public static final ITNSystemSettingInfo contentSecurityPolicyReportOnly =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("contentSecurityPolicyReportOnly"), false);

    /**
     * This and the next two fields share the ddan prefix. The API key is a plain string, not a
     * password.
     */
    public static final ITNSystemSettingInfo ddanAPIKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("ddanAPIKey"), "", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo ddanAddress =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("ddanAddress"), "", SettingInfo.UNITS_NONE);

    /**
     * Shares SERVICE_SOURCE_VALUES with soListSourceTMCM. The default "0" is the registered entry.
     */
    public static final ITNSystemSettingInfo ddanSource =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("ddanSource"), SERVICE_SOURCE_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default. This field takes no FORMAT_ constant.
     */
    public static final ITNSystemSettingInfo defaultAlertEmail =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("defaultAlertEmail"), "", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo defaultApplianceAgentVersion =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("defaultApplianceAgentVersion"), "", SettingInfo.UNITS_NONE);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo defaultForNewAdministratorsHideUnlicensedModules =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("defaultForNewAdministratorsHideUnlicensedModules"), false);

    /**
     * HOST-level, in UNITS_MINUTES, with host update required. 1440 is 60 * 24, one day in
     * minutes, and the third number, 10, lies within 1 to 1440.
     */
    public static final IHostSettingInfo defaultHeartbeatPeriod =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("defaultHeartbeatPeriod"), 1, 1440, 10, SettingInfo.UNITS_MINUTES);

    /**
     * A per-tenant boolean. The T0 maxDemoModeTenantCount further down is a single value for the
     * whole manager.
     */
    public static final ITNSystemSettingInfo demoMode =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("demoMode"), false);

    /**
     * Uses DETECTION_ENGINE_STATE_VALUES, whose labels are the platform's OFF and ON resources.
     * The default "0" is OFF.
     */
    public static final ITNSystemSettingInfo detectionEngineState =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("detectionEngineState"), DETECTION_ENGINE_STATE_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * A per-tenant system boolean that starts as true.
     */
    public static final ITNSystemSettingInfo dsruAutoApplyNewDSRUs =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("dsruAutoApplyNewDSRUs"), true);

    /**
     * Counted in UNITS_DAYS. Its numbers are 1, 365 and 30, and 30 lies within the first two.
     */
    public static final ITNSystemSettingInfo durationWithoutCommunicationBeforeAgentInactive =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("durationWithoutCommunicationBeforeAgentInactive"), 1, 365, 30, SettingInfo.UNITS_DAYS);

    /**
     * This and enableDDAnSubmission are separate booleans, and both start as false.
     */
    public static final ITNSystemSettingInfo enableAutoDDAnSubmission =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableAutoDDAnSubmission"), false);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo enableDDAnSubmission =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableDDAnSubmission"), false);

    /**
     * A boolean that starts as false. It forms a group with the two feedbackInteval fields below.
     */
    public static final ITNSystemSettingInfo enableFeedback =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableFeedback"), false);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo enableHttpStrictTransportSecurity =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableHttpStrictTransportSecurity"), false);

    /**
     * Stored apart from enableWindowsAutomaticAgentUpgrade, so each platform is switched on its
     * own. Both start as false.
     */
    public static final ITNSystemSettingInfo enableLinuxAutomaticAgentUpgrade =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableLinuxAutomaticAgentUpgrade"), false);

    /**
     * Starts as false. It forms a group with the mdr string, password and proxy fields further
     * down.
     */
    public static final ITNSystemSettingInfo enableMDR =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableMDR"), false);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo enableSuspiciousObjectListDetection =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableSuspiciousObjectListDetection"), false);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo enableSuspiciusFileFeedback =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableSuspiciusFileFeedback"), false);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo enableTelemetryService =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableTelemetryService"), false);

    /**
     * The Windows partner of enableLinuxAutomaticAgentUpgrade. It also starts as false.
     */
    public static final ITNSystemSettingInfo enableWindowsAutomaticAgentUpgrade =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enableWindowsAutomaticAgentUpgrade"), false);

    /**
     * A T0 boolean. It goes with the T0 text fields termsAndConditionsMessageText and
     * termsAndConditionsTitleText below.
     */
    public static final IT0SystemSettingInfo enforceTermsAndConditions =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("enforceTermsAndConditions"), false);

    /**
     * A HOST-level string with an empty default and host update required.
     */
    public static final IHostSettingInfo environmentVariables =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("environmentVariables"), "", SettingInfo.UNITS_NONE);

    /**
     * A T0 boolean, while its partner importT0RelayList is per tenant (TN).
     */
    public static final IT0SystemSettingInfo exportT0RelayList =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("exportT0RelayList"), false);

    /**
     * One of the few strings with a non-empty default, "en_US".
     */
    public static final ITNSystemSettingInfo exportedDiagnosticPackageLocale =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("exportedDiagnosticPackageLocale"), "en_US", SettingInfo.UNITS_NONE);

    /**
     * Starts as "UTF-8", a standard Java charset name.
     */
    public static final ITNSystemSettingInfo exportedFileCharacterEncoding =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("exportedFileCharacterEncoding"), "UTF-8", SettingInfo.UNITS_NONE);

    /**
     * Counted in UNITS_MINUTES. Its partner feedbackIntevalByThreats uses UNITS_NONE, since it
     * holds a count and not a time.
     */
    public static final ITNSystemSettingInfo feedbackIntevalByMinutes =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("feedbackIntevalByMinutes"), 1, Integer.MAX_VALUE, 5, SettingInfo.UNITS_MINUTES);

    /**
     * A count with UNITS_NONE. Its numbers are 1, Integer.MAX_VALUE (2147483647) and 10.
     */
    public static final ITNSystemSettingInfo feedbackIntevalByThreats =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("feedbackIntevalByThreats"), 1, Integer.MAX_VALUE, 10, SettingInfo.UNITS_NONE);

    /**
     * The first of four forceT0 booleans. Each is T0, so one value covers the whole manager, and
     * each starts as false.
     */
    public static final IT0SystemSettingInfo forceT0DataPrivacySettings =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("forceT0DataPrivacySettings"), false);

    /**
     * A T0 boolean that starts as false.
     */
    public static final IT0SystemSettingInfo forceT0PurgeSettings =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("forceT0PurgeSettings"), false);

    /**
     * A T0 boolean that starts as false.
     */
    public static final IT0SystemSettingInfo forceT0SMTPSettings =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("forceT0SMTPSettings"), false);

    /**
     * The last forceT0 boolean, for syslog settings. It starts as false.
     */
    public static final IT0SystemSettingInfo forceT0SyslogSettings =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("forceT0SyslogSettings"), false);

    /**
     * A HOST-level proxy assignment, built the same way as censusProxyIDForGlobalServer but for
     * the gfr prefix.
     */
    public static final IHostSettingInfo gfrProxyIDForGlobalServer =
        new TNSettingInfo.TNSettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("gfrProxyIDForGlobalServer"), "", PlatformResources.NONE);

    /**
     * A HOST-level boolean that starts as true, with host update required.
     */
    public static final IHostSettingInfo gfrUseGlobalServer =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("gfrUseGlobalServer"), true);

    /**
     * Starts as false, like censusUseProxyForGlobalServer.
     */
    public static final IHostSettingInfo gfrUseProxyForGlobalServer =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("gfrUseProxyForGlobalServer"), false);

    /**
     * Per tenant (TN), while exportT0RelayList is T0.
     */
    public static final ITNSystemSettingInfo importT0RelayList =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("importT0RelayList"), false);

    /**
     * One of the HOST-level fields that pass REQUIRES_HOST_UPDATE.FALSE.
     */
    public static final IHostSettingInfo inactiveAgentCleanupOverride =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, key("inactiveAgentCleanupOverride"), false);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo industryType =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("industryType"), "", SettingInfo.UNITS_NONE);

    /**
     * The default "0" is the none entry of LOGGING_OVERRIDE_VALUES. Value 3 stands for packets and
     * payloads together.
     */
    public static final IHostSettingInfo loggingOverride =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("loggingOverride"), LOGGING_OVERRIDE_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * A T0 proxy assignment, one per manager, while agentUpdateProxyID is per tenant.
     */
    public static final IT0SystemSettingInfo managerCloudProxyID =
        new T0SettingInfo.T0SettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("managerCloudProxyID"), "", PlatformResources.NONE);

    /**
     * A T0 manager-node assignment. It is the only field here built with
     * T0SettingInfoManagerNodeAssignment, and it passes two zeros where the other fields pass a
     * default and a label.
     */
    public static final IT0SystemSettingInfo managerNodeForNSX =
        new T0SettingInfo.T0SettingInfoManagerNodeAssignment(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("managerNodeForNSX"), 0, 0);

    /**
     * A T0 proxy assignment with an empty default.
     */
    public static final IT0SystemSettingInfo managerUpdateProxyID =
        new T0SettingInfo.T0SettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("managerUpdateProxyID"), "", PlatformResources.NONE);

    /**
     * A HOST-level field whose first and third numbers are both 0, with host update required.
     */
    public static final IHostSettingInfo maxConcurentScans =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("maxConcurentScans"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_NONE);

    /**
     * A T0 integer whose third number is 10. It caps across the whole manager, alongside the
     * per-tenant demoMode flag.
     */
    public static final IT0SystemSettingInfo maxDemoModeTenantCount =
        new T0SettingInfo.T0SettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("maxDemoModeTenantCount"), 0, Integer.MAX_VALUE, 10, SettingInfo.UNITS_NONE);

    /**
     * A HOST-level field in UNITS_SECONDS, with both of its small numbers 0.
     */
    public static final IHostSettingInfo maxHostClockShift =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("maxHostClockShift"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_SECONDS);

    /**
     * HOST-level, with numbers 1, 100 and 2. It sits near defaultHeartbeatPeriod, which is also a
     * HOST setting.
     */
    public static final IHostSettingInfo maxMissedHeartbeats =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("maxMissedHeartbeats"), 1, 100, 2, SettingInfo.UNITS_NONE);

    /**
     * Its numbers are 1, Integer.MAX_VALUE and 5. The security-updates count below uses 10.
     */
    public static final ITNSystemSettingInfo maximumAgentInstallersArchived =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("maximumAgentInstallersArchived"), 1, Integer.MAX_VALUE, 5, SettingInfo.UNITS_NONE);

    /**
     * Its numbers are 1, Integer.MAX_VALUE and 10.
     */
    public static final ITNSystemSettingInfo maximumSecurityUpdatesArchived =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("maximumSecurityUpdatesArchived"), 1, Integer.MAX_VALUE, 10, SettingInfo.UNITS_NONE);

    /**
     * Counted in UNITS_MINUTES, with first and third numbers 0.
     */
    public static final ITNSystemSettingInfo maximumSessionDuration =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("maximumSessionDuration"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_MINUTES);

    /**
     * This and the next four fields form the mdr group. The GUID is a plain string.
     */
    public static final ITNSystemSettingInfo mdrCompanyGUID =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("mdrCompanyGUID"), "", SettingInfo.UNITS_NONE);

    /**
     * A per-tenant proxy assignment. It is only one of the mdr fields, and mdrUseProxy is stored
     * apart from it.
     */
    public static final ITNSystemSettingInfo mdrProxyID =
        new TNSettingInfo.TNSettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("mdrProxyID"), "", PlatformResources.NONE);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo mdrServerURL =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("mdrServerURL"), "", SettingInfo.UNITS_NONE);

    /**
     * Password type, so the token is held like the other secrets in this class.
     */
    public static final ITNSystemSettingInfo mdrServiceToken =
        new TNSettingInfo.TNSettingInfoPassword(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("mdrServiceToken"), "");

    /**
     * A boolean that starts as false. mdrProxyID keeps its value whichever way this is set.
     */
    public static final ITNSystemSettingInfo mdrUseProxy =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("mdrUseProxy"), false);

    /**
     * Counted in UNITS_MINUTES, with numbers 1, Integer.MAX_VALUE and 30.
     */
    public static final ITNSystemSettingInfo minutesToTimeout =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("minutesToTimeout"), 1, Integer.MAX_VALUE, 30, SettingInfo.UNITS_MINUTES);

    /**
     * A T0 string, one message for the whole manager.
     */
    public static final IT0SystemSettingInfo motdText =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("motdText"), "", SettingInfo.UNITS_NONE);

    /**
     * A T0 boolean that starts as true.
     */
    public static final IT0SystemSettingInfo newTenantsRunComponentUpdate =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("newTenantsRunComponentUpdate"), true);

    /**
     * This and nonRecordingSystemEvents are plain strings with empty defaults.
     */
    public static final ITNSystemSettingInfo nonNotifyingSystemEvents =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("nonNotifyingSystemEvents"), "", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo nonRecordingSystemEvents =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("nonRecordingSystemEvents"), "", SettingInfo.UNITS_NONE);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo onlineHelpKeepLocal =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("onlineHelpKeepLocal"), false);

    /**
     * A HOST-level boolean that starts as false, with host update required.
     */
    public static final IHostSettingInfo onlyUpdatePatterns =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("onlyUpdatePatterns"), false);

    /**
     * A boolean that starts as false. It goes with administratorPasswordExpiry, which is counted
     * in days.
     */
    public static final ITNSystemSettingInfo passwordExpirySendEmail =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("passwordExpirySendEmail"), false);

    /**
     * A per-tenant integer whose first and third numbers are 0.
     */
    public static final ITNSystemSettingInfo pendingAgentUpdateAlertLimit =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("pendingAgentUpdateAlertLimit"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_NONE);

    /**
     * A HOST-level boolean that starts as true, with host update required.
     */
    public static final IHostSettingInfo performEngineUpdate =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("performEngineUpdate"), true);

    /**
     * A port list on HOST level with no host update. Its default "1-1024" is written as a range in
     * one string.
     */
    public static final IHostSettingInfo portsToScan =
        new TNSettingInfo.TNSettingInfoPortList(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, key("portsToScan"), "1-1024", PlatformResources.NONE);

    /**
     * A plain T0 integer with a 0 default and no range arguments.
     */
    public static final IT0SystemSettingInfo primaryDatabaseServerState =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("primaryDatabaseServerState"), 0, SettingInfo.UNITS_NONE);

    /**
     * T0, while the other primaryTenantAccess fields below are per tenant.
     */
    public static final IT0SystemSettingInfo primaryTenantAccessAllowEnabled =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("primaryTenantAccessAllowEnabled"), false);

    /**
     * A per-tenant flag that starts as false, stored apart from primaryTenantAccessRevokeFlag.
     */
    public static final ITNSystemSettingInfo primaryTenantAccessAllowFlag =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("primaryTenantAccessAllowFlag"), false);

    /**
     * Counted in UNITS_HOURS. Its third number, 24, equals one day.
     */
    public static final ITNSystemSettingInfo primaryTenantAccessHoursDuration =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("primaryTenantAccessHoursDuration"), 1, Integer.MAX_VALUE, 24, SettingInfo.UNITS_HOURS);

    /**
     * A per-tenant flag that starts as false.
     */
    public static final ITNSystemSettingInfo primaryTenantAccessRevokeFlag =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("primaryTenantAccessRevokeFlag"), false);

    /**
     * The only date setting here. Its default is new Date(0L), epoch millisecond 0, and the Date
     * object is built once during class initialization.
     */
    public static final ITNSystemSettingInfo primaryTenantAccessStartDate =
        new TNSettingInfo.TNSettingInfoDate(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("primaryTenantAccessStartDate"), new Date(0L));

    /**
     * A per-tenant proxy assignment. It pairs with the useProxyForDDAn boolean further down.
     */
    public static final ITNSystemSettingInfo proxyIDForDDAn =
        new TNSettingInfo.TNSettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("proxyIDForDDAn"), "", PlatformResources.NONE);

    /**
     * A per-tenant proxy assignment. It pairs with useProxyForTMCM.
     */
    public static final ITNSystemSettingInfo proxyIDForTMCM =
        new TNSettingInfo.TNSettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("proxyIDForTMCM"), "", PlatformResources.NONE);

    /**
     * A string with an empty default. It pairs with the report-only boolean below, like
     * contentSecurityPolicy.
     */
    public static final ITNSystemSettingInfo publicKeyPinPolicy =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("publicKeyPinPolicy"), "", SettingInfo.UNITS_NONE);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo publicKeyPinPolicyReportOnly =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("publicKeyPinPolicyReportOnly"), false);

    /**
     * Counted in UNITS_DAYS, with first and third numbers 0.
     */
    public static final ITNSystemSettingInfo purgeInactiveExternalAdministratorsAfterDays =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("purgeInactiveExternalAdministratorsAfterDays"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_DAYS);

    /**
     * One of the HOST-level fields that pass REQUIRES_HOST_UPDATE.FALSE.
     */
    public static final IHostSettingInfo raiseAgentOfflineErrorsForInactiveVMs =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, key("raiseAgentOfflineErrorsForInactiveVMs"), false);

    /**
     * The default "3" is the high entry of RECOMMENDATION_CPU_USAGE_LEVEL_VALUES. That array
     * starts at 1, not 0.
     */
    public static final ITNSystemSettingInfo recommendationCPUUsageLevel =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("recommendationCPUUsageLevel"), RECOMMENDATION_CPU_USAGE_LEVEL_VALUES, "3", SettingInfo.UNITS_NONE);

    /**
     * HOST-level, in UNITS_HOURS, with host update required.
     */
    public static final IHostSettingInfo recommendationMonitorInterval =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("recommendationMonitorInterval"), 0, Integer.MAX_VALUE, 0, SettingInfo.UNITS_HOURS);

    /**
     * A HOST-level boolean that starts as false, with host update required.
     */
    public static final IHostSettingInfo relayState =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("relayState"), false);

    /**
     * The default "0" is the primaryTenant entry of RELAY_UPDATE_SOURCE_VALUES.
     * relayUpdateSourceURL is stored apart from it.
     */
    public static final ITNSystemSettingInfo relayUpdateSource =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("relayUpdateSource"), RELAY_UPDATE_SOURCE_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default, held whichever source is chosen.
     */
    public static final ITNSystemSettingInfo relayUpdateSourceURL =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("relayUpdateSourceURL"), "", SettingInfo.UNITS_NONE);

    /**
     * Counted in UNITS_DAYS, with third number 30, the same as the service-provider warning below.
     */
    public static final ITNSystemSettingInfo samlIdentityProviderExpiryWarningInDays =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("samlIdentityProviderExpiryWarningInDays"), 0, Integer.MAX_VALUE, 30, SettingInfo.UNITS_DAYS);

    /**
     * The certificate is a plain string, while samlServiceProviderPrivateKey uses the password
     * type.
     */
    public static final ITNSystemSettingInfo samlServiceProviderCertificate =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("samlServiceProviderCertificate"), "", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo samlServiceProviderEntityID =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("samlServiceProviderEntityID"), "", SettingInfo.UNITS_NONE);

    /**
     * Counted in UNITS_DAYS, with third number 30.
     */
    public static final ITNSystemSettingInfo samlServiceProviderExpiryWarningInDays =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("samlServiceProviderExpiryWarningInDays"), 0, Integer.MAX_VALUE, 30, SettingInfo.UNITS_DAYS);

    /**
     * Password type, the secret half of the SAML certificate pair.
     */
    public static final ITNSystemSettingInfo samlServiceProviderPrivateKey =
        new TNSettingInfo.TNSettingInfoPassword(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("samlServiceProviderPrivateKey"), "");

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo samlServiceProviderServiceName =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("samlServiceProviderServiceName"), "", SettingInfo.UNITS_NONE);

    /**
     * A T0 boolean. Its per-tenant partner is usePrimaryTenantCTDSetting further down.
     */
    public static final IT0SystemSettingInfo sharePrimaryTenantCTDSetting =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("sharePrimaryTenantCTDSetting"), false);

    /**
     * A T0 boolean. Its per-tenant partner is usePrimaryTenantMDRSetting.
     */
    public static final IT0SystemSettingInfo sharePrimaryTenantMDRSetting =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("sharePrimaryTenantMDRSetting"), false);

    /**
     * A T0 boolean that starts as false.
     */
    public static final IT0SystemSettingInfo showForgotPassword =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("showForgotPassword"), false);

    /**
     * A T0 boolean that starts as false.
     */
    public static final IT0SystemSettingInfo showRememberMeOption =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("showRememberMeOption"), false);

    /**
     * A T0 boolean that starts as true, like showSNSSettings.
     */
    public static final IT0SystemSettingInfo showSNMPSettings =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("showSNMPSettings"), true);

    /**
     * A T0 boolean that starts as true.
     */
    public static final IT0SystemSettingInfo showSNSSettings =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("showSNSSettings"), true);

    /**
     * Its numbers are 1, Integer.MAX_VALUE and 5.
     */
    public static final ITNSystemSettingInfo signInAttemptsAllowed =
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("signInAttemptsAllowed"), 1, Integer.MAX_VALUE, 5, SettingInfo.UNITS_NONE);

    /**
     * A HOST-level proxy assignment with host update required. It has no UseProxy or
     * UseGlobalServer boolean beside it, unlike census and gfr.
     */
    public static final IHostSettingInfo smartScanProxyIDForGlobalServer =
        new TNSettingInfo.TNSettingInfoGlobalProxyAssignment(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("smartScanProxyIDForGlobalServer"), "", PlatformResources.NONE);

    /**
     * This and the next five fields make up the SMTP group. The bounce address is a plain string.
     */
    public static final ITNSystemSettingInfo smtpBounceEmail =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("smtpBounceEmail"), "", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo smtpFromEmail =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("smtpFromEmail"), "", SettingInfo.UNITS_NONE);

    /**
     * Password type, while smtpUsername stays a plain string.
     */
    public static final ITNSystemSettingInfo smtpPassword =
        new TNSettingInfo.TNSettingInfoPassword(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("smtpPassword"), "");

    /**
     * A boolean that starts as false, stored apart from the username and password.
     */
    public static final ITNSystemSettingInfo smtpRequiresAuthentication =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("smtpRequiresAuthentication"), false);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo smtpStartTLS =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("smtpStartTLS"), false);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo smtpUrl =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("smtpUrl"), "", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo smtpUsername =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("smtpUsername"), "", SettingInfo.UNITS_NONE);

    /**
     * Shares SERVICE_SOURCE_VALUES with ddanSource. The default "0" is the registered entry.
     */
    public static final ITNSystemSettingInfo soListSourceTMCM =
        new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("soListSourceTMCM"), SERVICE_SOURCE_VALUES, "0", SettingInfo.UNITS_NONE);

    /**
     * A T0 boolean that starts as false.
     */
    public static final IT0SystemSettingInfo softwareInventoryAutoDownload =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("softwareInventoryAutoDownload"), false);

    /**
     * A T0 boolean, while webserviceAPIEnabled at the end is per tenant.
     */
    public static final IT0SystemSettingInfo statusMonitoringAPIEnabled =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("statusMonitoringAPIEnabled"), false);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo supportAllRegions =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("supportAllRegions"), false);

    /**
     * A per-tenant system boolean that starts as false.
     */
    public static final ITNSystemSettingInfo supportPreLegoAgents =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("supportPreLegoAgents"), false);

    /**
     * A HOST-level boolean that starts as false, with host update required.
     */
    public static final IHostSettingInfo suppressNotifications =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, key("suppressNotifications"), false);

    /**
     * Takes the string "0" and PlatformResources.BLANK, where the other assignment-style fields
     * take "" and NONE.
     */
    public static final ITNSystemSettingInfo syslogConfigurationID =
        new TNSettingInfo.TNSettingInfoSyslogConfiguration(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("syslogConfigurationID"), "0", PlatformResources.BLANK);

    /**
     * Passes SettingInfo.FORMAT_HOSTNAME where most string settings pass a units constant.
     */
    public static final ITNSystemSettingInfo systemEventNotificationsSnmpAddress =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemEventNotificationsSnmpAddress"), "", SettingInfo.FORMAT_HOSTNAME);

    /**
     * A boolean that starts as false. The address and port fields beside it keep their values
     * whether it is on or off.
     */
    public static final ITNSystemSettingInfo systemEventNotificationsSnmpEnabled =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemEventNotificationsSnmpEnabled"), false);

    /**
     * The port is held as a string with FORMAT_PORT. The load balancer ports below are integers.
     * 162 is the usual SNMP trap port.
     */
    public static final ITNSystemSettingInfo systemEventNotificationsSnmpPort =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemEventNotificationsSnmpPort"), "162", SettingInfo.FORMAT_PORT);

    /**
     * This and the next five fields are T0 hostname and port pairs. Each hostname passes
     * FORMAT_HOSTNAME.
     */
    public static final IT0SystemSettingInfo systemLoadBalancerHeartbeatHostname =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemLoadBalancerHeartbeatHostname"), "", SettingInfo.FORMAT_HOSTNAME);

    /**
     * 65535 is 2^16 - 1, the largest TCP or UDP port number.
     */
    public static final IT0SystemSettingInfo systemLoadBalancerHeartbeatPort =
        new T0SettingInfo.T0SettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemLoadBalancerHeartbeatPort"), 0, 65535, 0, SettingInfo.UNITS_NONE);

    /**
     * A T0 hostname that passes FORMAT_HOSTNAME.
     */
    public static final IT0SystemSettingInfo systemLoadBalancerManagerHostname =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemLoadBalancerManagerHostname"), "", SettingInfo.FORMAT_HOSTNAME);

    /**
     * Has the same 0 and 65535 numbers as the heartbeat port.
     */
    public static final IT0SystemSettingInfo systemLoadBalancerManagerPort =
        new T0SettingInfo.T0SettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemLoadBalancerManagerPort"), 0, 65535, 0, SettingInfo.UNITS_NONE);

    /**
     * A T0 hostname that passes FORMAT_HOSTNAME.
     */
    public static final IT0SystemSettingInfo systemLoadBalancerRelayHostname =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemLoadBalancerRelayHostname"), "", SettingInfo.FORMAT_HOSTNAME);

    /**
     * Has the same 0 and 65535 numbers as the other two load balancer ports.
     */
    public static final IT0SystemSettingInfo systemLoadBalancerRelayPort =
        new T0SettingInfo.T0SettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemLoadBalancerRelayPort"), 0, 65535, 0, SettingInfo.UNITS_NONE);

    /**
     * A plain T0 integer with a 0 default and no range arguments.
     */
    public static final IT0SystemSettingInfo systemMultiTenantConfigurationType =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemMultiTenantConfigurationType"), 0, SettingInfo.UNITS_NONE);

    /**
     * A plain T0 integer with a 0 default.
     */
    public static final IT0SystemSettingInfo systemMultiTenantLicenseModeType =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("systemMultiTenantLicenseModeType"), 0, SettingInfo.UNITS_NONE);

    /**
     * The first of three numbered T0 strings, each with an empty default.
     */
    public static final IT0SystemSettingInfo tenantHostUsageID1 =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("tenantHostUsageID1"), "", SettingInfo.UNITS_NONE);

    /**
     * A T0 string with an empty default.
     */
    public static final IT0SystemSettingInfo tenantHostUsageID2 =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("tenantHostUsageID2"), "", SettingInfo.UNITS_NONE);

    /**
     * A T0 string with an empty default.
     */
    public static final IT0SystemSettingInfo tenantHostUsageID3 =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("tenantHostUsageID3"), "", SettingInfo.UNITS_NONE);

    /**
     * A T0 string. It pairs with the title field below and with enforceTermsAndConditions.
     */
    public static final IT0SystemSettingInfo termsAndConditionsMessageText =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("termsAndConditionsMessageText"), "", SettingInfo.UNITS_NONE);

    /**
     * A T0 string with an empty default.
     */
    public static final IT0SystemSettingInfo termsAndConditionsTitleText =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("termsAndConditionsTitleText"), "", SettingInfo.UNITS_NONE);

    /**
     * The API key is a plain string here, as it is for ddanAPIKey.
     */
    public static final ITNSystemSettingInfo tmcmAPIKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("tmcmAPIKey"), "", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default.
     */
    public static final ITNSystemSettingInfo tmcmAddress =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("tmcmAddress"), "", SettingInfo.UNITS_NONE);

    /**
     * A plain string with an empty default, held as a single string rather than a list type.
     */
    public static final ITNSystemSettingInfo updateWebServerList =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("updateWebServerList"), "", SettingInfo.UNITS_NONE);

    /**
     * A per-tenant boolean. Its T0 partner is sharePrimaryTenantCTDSetting.
     */
    public static final ITNSystemSettingInfo usePrimaryTenantCTDSetting =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("usePrimaryTenantCTDSetting"), false);

    /**
     * A per-tenant boolean. Its T0 partner is sharePrimaryTenantMDRSetting.
     */
    public static final ITNSystemSettingInfo usePrimaryTenantMDRSetting =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("usePrimaryTenantMDRSetting"), false);

    /**
     * A boolean that starts as false. proxyIDForDDAn keeps its value whichever way this is set.
     */
    public static final ITNSystemSettingInfo useProxyForDDAn =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("useProxyForDDAn"), false);

    /**
     * A boolean that starts as false. It pairs with proxyIDForTMCM.
     */
    public static final ITNSystemSettingInfo useProxyForTMCM =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("useProxyForTMCM"), false);

    /**
     * A HOST-level boolean that starts as true, with REQUIRES_HOST_UPDATE.FALSE.
     */
    public static final IHostSettingInfo vsuAutoAssign =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, key("vsuAutoAssign"), true);

    /**
     * A per-tenant boolean that starts as false.
     */
    public static final ITNSystemSettingInfo webserviceAPIEnabled =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("webserviceAPIEnabled"), false);

    /**
     * The last core setting. Settings added after it must also be declared below settingsMap and
     * below any choice array they use.
     */
    public static final ITNSystemSettingInfo whoisIP =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, key("whoisIP"), "", SettingInfo.UNITS_NONE);

    /**
     * Adds a plug-in's editable settings to settingsMap.
     */
    public static void updateSettingInfoMap(Map<String, ISettingInfo> pluginSettingsMap)
    {
        // HashMap.putAll copies every entry in. An entry whose map key is already present replaces
        // the core or earlier plug-in descriptor, and a null argument throws NullPointerException.
        settingsMap.putAll(pluginSettingsMap);
    }
}
