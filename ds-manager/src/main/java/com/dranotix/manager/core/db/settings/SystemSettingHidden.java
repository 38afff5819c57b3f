/*
 * Declares the core's hidden setting definitions as static fields. Each one is built with a typed
 * setting-info constructor that is handed the shared settingsMap, a setting type, a host-update
 * flag, a key and a default value. Most keys come from hidden(), which places the name under
 * "settings.configuration." in CoreNamespace.CNS and derives the description from the camel-case
 * name through describe(). The logging settings instead use their own subclass, key prefix and
 * written descriptions, and they carry the logger names they govern. Static fields initialize in
 * textual order, so hidden() and describe() run during class initialization, and
 * updateSettingInfoMap later merges plug-in entries into the same map.
 */
package com.dranotix.manager.core.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The core's settings that no settings page shows: internal state (versions, dates, flags of
 * upgrades), limits and thresholds, and switches for support and development. Only the hidden
 * settings screen (for the primary tenant) lists them, by their description. The plug-ins add
 * their hidden settings to settingsMap through updateSettingInfoMap.
 */
public class SystemSettingHidden
{
    /**
     * Every setting below is put in this map when it is built, so it must stay the first field.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /** The prefix of the keys of the logging level settings. */
    public static final String LOGGING_KEY_PREFIX = "settings.logging.";

    /**
     * Builds the key for every field below that is not a logging setting. For example,
     * "apiMetricsEnabled" becomes the key "settings.configuration.apiMetricsEnabled" with the
     * description "Api metrics enabled". The one string is both the key suffix and the source of
     * the description, so renaming it changes both.
     */
    private static SettingKey hidden(String name)
    {
        return new HiddenSettingKey(CoreNamespace.CNS, "settings.configuration." + name, describe(name));
    }

    /**
     * "maximumNumberOfSavedSearches" gives "Maximum number of saved searches".
     */
    static String describe(String name)
    {
        // Splits the name into words at changes of case, upper-cases the first letter of the first
        // word, and lower-cases each later word unless it looks like an acronym. For example,
        // "bAllowRightsOnComputers" splits into "b", "Allow", "Rights", "On", "Computers" and
        // becomes "B allow rights on computers".
        StringBuilder text = new StringBuilder();
        // The first alternative splits between a lowercase letter or digit and an uppercase
        // letter. The second splits inside a run of capitals, just before the capital that starts
        // a lowercase word. So "registeredDdanAPIKey" gives "registered", "Ddan", "API", "Key",
        // and "dsmGUID" gives "dsm", "GUID". Both alternatives are zero-width lookarounds, so no
        // characters are lost. The lookbehind cannot match at index 0, so there is never a leading
        // empty word. Characters such as '.' are not split points.
        for (String word : name.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"))
        {
            // The builder is empty only before the first word is appended. Every later append
            // starts with a space, so this check picks out the first word alone. An empty name
            // yields one empty word, and charAt(0) then throws StringIndexOutOfBoundsException.
            if (text.length() == 0)
            {
                // Only the first character changes; the rest of the first word keeps its case. So
                // "dsm" becomes "Dsm", and a leading "Ddan" would stay "Ddan".
                text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            else
            {
                // A word of two or more characters whose second character is uppercase is treated
                // as an acronym and kept as is. So "API" stays "API", while "Ddan" becomes "ddan"
                // and "Key" becomes "key", which gives "Registered ddan API key". A one-letter
                // word such as "V" is always lowercased. Words are joined by single spaces, and
                // nothing is trimmed.
                text.append(' ').append(word.length() > 1 && Character.isUpperCase(word.charAt(1)) ? word : word.toLowerCase());
            }
        }
        return text.toString();
    }

    /**
     * The level of the java.util.logging loggers it names (their first one's level shows; a
     * save sets all of them). The value is a level name, or "" for the parent's level. It only
     * holds while the manager runs: the hidden settings screen reads and sets the loggers.
     */
    public static class T0SettingInfoLogging extends T0SettingInfo.T0SettingInfoString
    {
        private static final long serialVersionUID = 1L;
        /**
         * Holds the logger names in the order they were given. It is a private copy set once in
         * the constructor and never replaced.
         */
        private final String[] targets;

        /**
         * Unlike hidden(), the key here is LOGGING_KEY_PREFIX plus the name, and the description
         * is passed in rather than derived. So the name "manager" becomes the key
         * "settings.logging.manager". The default is "" with no units. Calling with no logger
         * names gives an empty targets array.
         */
        public T0SettingInfoLogging(Map<String, ISettingInfo> settingsMap, String name, String description, String... targets)
        {
            super(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
                new HiddenSettingKey(CoreNamespace.CNS, LOGGING_KEY_PREFIX + name, description), "", SettingInfo.UNITS_NONE);
            // Cloning detaches the stored array from the caller's array. A caller that later
            // writes into an array it passed explicitly as the varargs cannot change which loggers
            // this setting names. A null array passed as the varargs makes clone() throw
            // NullPointerException.
            this.targets = targets.clone();
        }

        public String[] getTargets()
        {
            // Returns a new copy on every call, so callers may sort or overwrite the result
            // without affecting this setting.
            return targets.clone();
        }
    }

    /**
     * Its key is "settings.logging.manager" and it names two package loggers. The first package
     * listed is the one whose level the hidden settings screen shows.
     */
    public static final ISystemSettingInfo loggingManager = new T0SettingInfoLogging(settingsMap, "manager",
        "Logging level: manager", "com.dranotix.manager", "com.pelsavio.manager");
    /**
     * The description says "database" while the key ends in "persistence". This works because
     * logging descriptions are written by hand, not derived from the name.
     */
    public static final ISystemSettingInfo loggingPersistence = new T0SettingInfoLogging(settingsMap, "persistence",
        "Logging level: database", "com.dranotix.persistence1", "com.dranotix.persistence");
    /**
     * Names a single package logger under the key "settings.logging.plugins".
     */
    public static final ISystemSettingInfo loggingPlugins = new T0SettingInfoLogging(settingsMap, "plugins",
        "Logging level: modules", "com.pelsavio.ds");
    /**
     * Its one logger lies under the package named by loggingPlugins. In java.util.logging, a
     * logger with no level of its own takes its parent's level. So while this setting holds "",
     * its logger follows whatever level the plugins setting gives that parent package.
     */
    public static final ISystemSettingInfo loggingAgentCommunications = new T0SettingInfoLogging(settingsMap, "agentCommunications",
        "Logging level: agent communications", "com.pelsavio.ds.comms");

    /**
     * The first field built with hidden(). Its description is derived as "Agent deployment script
     * enable certificate validation for agent download by default", and its default is true.
     */
    public static final IT0SystemSettingInfo agentDeploymentScriptEnableCertificateValidationForAgentDownloadByDefault =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("agentDeploymentScriptEnableCertificateValidationForAgentDownloadByDefault"), true);

    /**
     * Fields built from TNSettingInfo are declared as ITNSystemSettingInfo, or as IHostSettingInfo
     * when their type is HOST. Fields built from T0SettingInfo are declared as
     * IT0SystemSettingInfo. The two families are mixed freely through the list, so each field's
     * constructor and its declared interface must be changed together.
     */
    public static final ITNSystemSettingInfo allowOnlyVCenter =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("allowOnlyVCenter"), false);

    public static final IT0SystemSettingInfo alwaysHideUnlicensedModules =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("alwaysHideUnlicensedModules"), false);

    public static final IT0SystemSettingInfo apiMetricsEnabled =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("apiMetricsEnabled"), false);

    /**
     * String settings take a units argument, and here it is always SettingInfo.UNITS_NONE. The
     * default is empty.
     */
    public static final ITNSystemSettingInfo applianceNetmask =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("applianceNetmask"), "", SettingInfo.UNITS_NONE);

    /**
     * An integer default of 5 with no units. Its description is derived as "Available advanced
     * search bars".
     */
    public static final ITNSystemSettingInfo availableAdvancedSearchBars =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("availableAdvancedSearchBars"), 5, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo azureConnectWebAppURL =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("azureConnectWebAppURL"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo bAllowRightsOnComputers =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("bAllowRightsOnComputers"), true);

    /**
     * Every Date setting in this class defaults to new Date(0L), which is the epoch (zero
     * milliseconds). Each field gets its own Date object.
     */
    public static final ITNSystemSettingInfo bifFeedbackLastRunTime =
        new TNSettingInfo.TNSettingInfoDate(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("bifFeedbackLastRunTime"), new Date(0L));

    public static final IT0SystemSettingInfo bigIntUpgradeWorkerDsmNode =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("bigIntUpgradeWorkerDsmNode"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo canEditSupportPreLegoAgentsOption =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("canEditSupportPreLegoAgentsOption"), true);

    public static final ITNSystemSettingInfo countPacketDestinationPortEnabled =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("countPacketDestinationPortEnabled"), true);

    public static final ITNSystemSettingInfo countPacketSourceIPEnabled =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("countPacketSourceIPEnabled"), true);

    public static final ITNSystemSettingInfo countPayloadSourceIPEnabled =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("countPayloadSourceIPEnabled"), true);

    /**
     * The default is 90 with no units. Here and for memory, the warning default (70) sits below
     * the critical default (90). The two values are separate settings, and nothing in this class
     * ties one to the other.
     */
    public static final IT0SystemSettingInfo cpuCriticalThreshold =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("cpuCriticalThreshold"), 90, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo cpuWarningThreshold =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("cpuWarningThreshold"), 70, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo defaultGRIDServiceHostOverride =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("defaultGRIDServiceHostOverride"), "", SettingInfo.UNITS_NONE);

    /**
     * An integer state with a default of 0 and no units.
     */
    public static final ITNSystemSettingInfo defaultRelayListUpdateState =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("defaultRelayListUpdateState"), 0, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo diagnosticMaxLogsForAgentDiagnostic =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("diagnosticMaxLogsForAgentDiagnostic"), 10, SettingInfo.UNITS_NONE);

    /**
     * 300 in UNITS_SECONDS, which is 300 / 60 = 5 minutes.
     */
    public static final ITNSystemSettingInfo diagnosticMaxWaitForAgentDiagnostic =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("diagnosticMaxWaitForAgentDiagnostic"), 300, SettingInfo.UNITS_SECONDS);

    public static final ITNSystemSettingInfo diagnosticMaximumFileSize =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("diagnosticMaximumFileSize"), 100, SettingInfo.UNITS_NONE);

    /**
     * 5 in UNITS_SECONDS. The name, spelling included, becomes both the key suffix and the
     * description "Diagnostic sleep for agent diagnositc".
     */
    public static final ITNSystemSettingInfo diagnosticSleepForAgentDiagnositc =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("diagnosticSleepForAgentDiagnositc"), 5, SettingInfo.UNITS_SECONDS);

    /**
     * The default is 10000 rows with no units. This is a plain count, unlike the timed diagnostic
     * settings above it.
     */
    public static final ITNSystemSettingInfo diagnosticTableRowLimit =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("diagnosticTableRowLimit"), 10000, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo displayRansomwareWidgetNotice =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("displayRansomwareWidgetNotice"), true);

    public static final IT0SystemSettingInfo dsJmxDataLoggingEnabled =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("dsJmxDataLoggingEnabled"), false);

    /**
     * JMX data logging uses an integer count of 5 here and a size of 10 in the next setting, both
     * with no units.
     */
    public static final IT0SystemSettingInfo dsJmxLogFileRotations =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("dsJmxLogFileRotations"), 5, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo dsJmxLogFileSize =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("dsJmxLogFileSize"), 10, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo dsmGUID =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("dsmGUID"), "", SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo dsmUpgradePlatformString =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("dsmUpgradePlatformString"), "", SettingInfo.UNITS_NONE);

    /**
     * Uses the Password variant, which takes a default but no units argument. This differs from
     * editorUsername below, which is a plain string.
     */
    public static final ITNSystemSettingInfo editorPassword =
        new TNSettingInfo.TNSettingInfoPassword(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("editorPassword"), "");

    public static final ITNSystemSettingInfo editorUsername =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("editorUsername"), "", SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo enableFailOpenNetworking =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("enableFailOpenNetworking"), false);

    /**
     * Held as a string with an empty default, not as an integer.
     */
    public static final ITNSystemSettingInfo enableHostsBeanSqlLoggingByTenantId =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("enableHostsBeanSqlLoggingByTenantId"), "", SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo enableRelayVisibility =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("enableRelayVisibility"), false);

    public static final ITNSystemSettingInfo environment =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("environment"), 0, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo eventWarningThreshold =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("eventWarningThreshold"), 1000, SettingInfo.UNITS_NONE);

    /**
     * This setting and forwarderSnsStartSendDate both default to the epoch, so until one is set
     * the start and end values are equal.
     */
    public static final ITNSystemSettingInfo forwarderSnsEndSendDate =
        new TNSettingInfo.TNSettingInfoDate(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("forwarderSnsEndSendDate"), new Date(0L));

    public static final ITNSystemSettingInfo forwarderSnsStartSendDate =
        new TNSettingInfo.TNSettingInfoDate(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("forwarderSnsStartSendDate"), new Date(0L));

    public static final IT0SystemSettingInfo helpCenterUrl =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("helpCenterUrl"), "", SettingInfo.UNITS_NONE);

    /**
     * Kept as a string setting with an empty default, as are lastAppliedDSRUDate and
     * lastInstalledVSUDate. This differs from the Date-typed settings, which default to the epoch.
     */
    public static final ITNSystemSettingInfo installedVSUDate =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("installedVSUDate"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo installedVSUInDetectOnlyMode =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("installedVSUInDetectOnlyMode"), false);

    public static final ITNSystemSettingInfo installedVSUTagType =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("installedVSUTagType"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo installedVSUVersion =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("installedVSUVersion"), "", SettingInfo.UNITS_NONE);

    /**
     * The phase is an integer starting at 0, while the matching start value in the next setting is
     * a string starting empty.
     */
    public static final ITNSystemSettingInfo integrityMonitoringEventUpgradePhase =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("integrityMonitoringEventUpgradePhase"), 0, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo integrityMonitoringEventUpgradeStart =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("integrityMonitoringEventUpgradeStart"), "", SettingInfo.UNITS_NONE);

    /**
     * A string list paired with the boolean invalidSystemSettings below. The list defaults to
     * empty and the flag to false.
     */
    public static final ITNSystemSettingInfo invalidSystemSettingList =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("invalidSystemSettingList"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo invalidSystemSettings =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("invalidSystemSettings"), false);

    public static final IT0SystemSettingInfo jobWarningThreshold =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("jobWarningThreshold"), 1000, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo lastAppliedDSRUDate =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("lastAppliedDSRUDate"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo lastCheckDateOfProcessedSoftwareUpdateInventory =
        new TNSettingInfo.TNSettingInfoDate(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("lastCheckDateOfProcessedSoftwareUpdateInventory"), new Date(0L));

    public static final ITNSystemSettingInfo lastInstalledVSUDate =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("lastInstalledVSUDate"), "", SettingInfo.UNITS_NONE);

    /** The product version the tenant's core tables were last created or upgraded for. */
    public static final ITNSystemSettingInfo coreSchemaVersion =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("coreSchemaVersion"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo lastInstalledVSUVersion =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("lastInstalledVSUVersion"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo lastSNSFailedEventTime =
        new TNSettingInfo.TNSettingInfoDate(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("lastSNSFailedEventTime"), new Date(0L));

    public static final ITNSystemSettingInfo licenseInfoLastUpdated =
        new TNSettingInfo.TNSettingInfoDate(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("licenseInfoLastUpdated"), new Date(0L));

    /**
     * The default is 10 with no units.
     */
    public static final IT0SystemSettingInfo lowDiskWarningThreshold =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("lowDiskWarningThreshold"), 10, SettingInfo.UNITS_NONE);

    /**
     * The default is 10 saved dashboards, while maximumNumberOfSavedSearches defaults to 50. Both
     * are integers with no units.
     */
    public static final ITNSystemSettingInfo maximumNumberOfSavedDashboards =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("maximumNumberOfSavedDashboards"), 10, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo maximumNumberOfSavedSearches =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("maximumNumberOfSavedSearches"), 50, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo memoryCriticalThreshold =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("memoryCriticalThreshold"), 90, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo memoryWarningThreshold =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("memoryWarningThreshold"), 70, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo migrateSyslogSettings =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("migrateSyslogSettings"), false);

    /**
     * 60 in UNITS_SECONDS, which is one minute. It is the same default as nodeCheckPeriod and
     * systemCheckPeriod.
     */
    public static final IT0SystemSettingInfo monitoringCheckPeriod =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("monitoringCheckPeriod"), 60, SettingInfo.UNITS_SECONDS);

    /**
     * 10240 in UNITS_KILOBYTES, which is 10240 / 1024 = 10 MB. Its description is derived as
     * "Multipart max size KB", because "KB" has an uppercase second character and keeps its
     * capitals.
     */
    public static final ITNSystemSettingInfo multipartMaxSizeKB =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("multipartMaxSizeKB"), 10240, SettingInfo.UNITS_KILOBYTES);

    public static final ITNSystemSettingInfo newDSRUAvailable =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("newDSRUAvailable"), false);

    public static final IT0SystemSettingInfo nodeCheckPeriod =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("nodeCheckPeriod"), 60, SettingInfo.UNITS_SECONDS);

    public static final IT0SystemSettingInfo nodesWarningFailRate =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("nodesWarningFailRate"), 10, SettingInfo.UNITS_NONE);

    /**
     * The overall status defaults to 0. The per-tenant status, tenantBigIntDataMigrationStatus,
     * also starts at 0 but is built from the TN family.
     */
    public static final IT0SystemSettingInfo overallBigIntDataMigrationStatus =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("overallBigIntDataMigrationStatus"), 0, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo patternRegionOverride =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("patternRegionOverride"), "", SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo platformJmxDataLoggingEnabled =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("platformJmxDataLoggingEnabled"), false);

    public static final ITNSystemSettingInfo pluginKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("pluginKey"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo privateKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("privateKey"), "", SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo profileComponent =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("profileComponent"), "", SettingInfo.UNITS_NONE);

    /**
     * 0 in UNITS_MILLISECONDS, as for profileMethodsLongerThan.
     */
    public static final IT0SystemSettingInfo profileMaintenanceJobsLongerThan =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("profileMaintenanceJobsLongerThan"), 0, SettingInfo.UNITS_MILLISECONDS);

    public static final IT0SystemSettingInfo profileMethodsLongerThan =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("profileMethodsLongerThan"), 0, SettingInfo.UNITS_MILLISECONDS);

    public static final IT0SystemSettingInfo profileService =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("profileService"), "", SettingInfo.UNITS_NONE);

    /**
     * The default of -1 is the only negative default in this class.
     */
    public static final IT0SystemSettingInfo profileTenant =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("profileTenant"), -1, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo profilingEnabled =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("profilingEnabled"), false);

    /**
     * The default is 1000 with no units.
     */
    public static final ITNSystemSettingInfo purgeBatchSizeLow =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("purgeBatchSizeLow"), 1000, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo recommendationCPUUsageLimitation =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("recommendationCPUUsageLimitation"), 100, SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo registeredDdanAPIKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("registeredDdanAPIKey"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo registeredDdanAddress =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("registeredDdanAddress"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo registeredTmcmAPIKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("registeredTmcmAPIKey"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo registeredTmcmAddress =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("registeredTmcmAddress"), "", SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo restrictTenantLogging =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("restrictTenantLogging"), false);

    public static final IT0SystemSettingInfo showEngineUpdateSetting =
        new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("showEngineUpdateSetting"), false);

    public static final ITNSystemSettingInfo showRuleXMLTabForContexts =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("showRuleXMLTabForContexts"), false);

    /**
     * 1800 in UNITS_SECONDS, which is 1800 / 60 = 30 minutes.
     */
    public static final IT0SystemSettingInfo ssoSessionTokenExpirationTime =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("ssoSessionTokenExpirationTime"), 1800, SettingInfo.UNITS_SECONDS);

    /**
     * The only setting here built with REQUIRES_HOST_UPDATE.TRUE. It is of HOST type and is
     * declared as IHostSettingInfo.
     */
    public static final IHostSettingInfo standby =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, hidden("standby"), false);

    public static final IT0SystemSettingInfo supportURL =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("supportURL"), "", SettingInfo.UNITS_NONE);

    /**
     * 10 in UNITS_SECONDS.
     */
    public static final ITNSystemSettingInfo syslogConnectTimeout =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("syslogConnectTimeout"), 10, SettingInfo.UNITS_SECONDS);

    public static final IT0SystemSettingInfo systemCheckPeriod =
        new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("systemCheckPeriod"), 60, SettingInfo.UNITS_SECONDS);

    public static final ITNSystemSettingInfo tagWizardCountSimilar =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("tagWizardCountSimilar"), true);

    public static final ITNSystemSettingInfo tenantAwsExternalId =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("tenantAwsExternalId"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo tenantBigIntDataMigrationStatus =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("tenantBigIntDataMigrationStatus"), 0, SettingInfo.UNITS_NONE);

    public static final IT0SystemSettingInfo tenantDefaultHideModules =
        new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("tenantDefaultHideModules"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendTolerance =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("trendTolerance"), 10, SettingInfo.UNITS_NONE);

    /** The XDR provisioning state of a tenant (xdr.provision reads and writes these by key). */
    public static final ITNSystemSettingInfo trendXDRApiKey =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.apiKey"), "", SettingInfo.UNITS_NONE);

    /**
     * Names that contain a dot keep it in the key, as in "settings.configuration." followed by the
     * dotted name. describe() never splits at '.', so a name like "Group.someValue" gets the
     * description "Group.some value".
     */
    public static final ITNSystemSettingInfo trendXDRApiUser =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.apiUser"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDRClientCertificate =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.clientCertificate"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDRCommonLogReceiverUrl =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.commonLogReceiverUrl"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDRCompanyID =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.companyID"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDREnableTrendXDR =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.enableTrendXDR"), false);

    public static final ITNSystemSettingInfo trendXDRIdpApiUrl =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.idpApiUrl"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDRIsTrendXDRAvailable =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.isTrendXDRAvailable"), false);

    public static final ITNSystemSettingInfo trendXDRRegistrationProductId =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.registrationProductId"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDRRegistrationState =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.registrationState"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDRRegistrationUrlOverride =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.registrationUrlOverride"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDRServerApiAddress =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.serverApiAddress"), "", SettingInfo.UNITS_NONE);

    public static final ITNSystemSettingInfo trendXDRServerLogAddress =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.serverLogAddress"), "", SettingInfo.UNITS_NONE);

    /**
     * An integer override with a default of 0 and UNITS_NONE, even though the name refers to a
     * timeout.
     */
    public static final ITNSystemSettingInfo trendXDRServicePlatformTimeoutOvrride =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("TrendXDR.servicePlatformTimeoutOvrride"), 0, SettingInfo.UNITS_NONE);

    /**
     * The default is 1000 with no units. It is stored separately from the boolean
     * bAllowRightsOnComputers, which defaults to true.
     */
    public static final ITNSystemSettingInfo turnOffRightsOnComputersThreshold =
        new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("turnOffRightsOnComputersThreshold"), 1000, SettingInfo.UNITS_NONE);

    /**
     * This setting and the next two are HOST settings like standby, but they use
     * REQUIRES_HOST_UPDATE.FALSE. All three default to false.
     */
    public static final IHostSettingInfo undoSecurityConfigurationElementApplicationIfNoRecoAppTypes =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, hidden("undoSecurityConfigurationElementApplicationIfNoRecoAppTypes"), false);

    public static final IHostSettingInfo undoSecurityConfigurationElementApplicationIfNoRecoDPI =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, hidden("undoSecurityConfigurationElementApplicationIfNoRecoDPI"), false);

    public static final IHostSettingInfo undoSecurityConfigurationElementApplicationIfNoRecoIM =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, hidden("undoSecurityConfigurationElementApplicationIfNoRecoIM"), false);

    /**
     * The only string setting here with a non-empty default: a single ";".
     */
    public static final ITNSystemSettingInfo updateWebServerDelimiter =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("updateWebServerDelimiter"), ";", SettingInfo.UNITS_NONE);

    /**
     * Held as a string with an empty default, even though its name refers to a time in
     * milliseconds.
     */
    public static final ITNSystemSettingInfo virtualInterfaceOutOfSyncStartupGraceTimeMilliSecondOverride =
        new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("virtualInterfaceOutOfSyncStartupGraceTimeMilliSecondOverride"), "", SettingInfo.UNITS_NONE);

    /**
     * The default is true.
     */
    public static final ITNSystemSettingInfo warnWhenTagTypeSet =
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, hidden("warnWhenTagTypeSet"), true);

    /**
     * The manager-wide shared secret of a namespace (a service the manager hands encrypted data
     * to), kept in the primary tenant's database under "<namespace>:settings.sharedSecret".
     */
    public static T0SettingInfo.T0SettingInfoPassword createSharedSecretSetting(String namespace)
    {
        // Passes null where every field passes settingsMap, and builds a new object on each call.
        // The namespace string serves both for Namespace.getNamespace and for the description, so
        // "abc" gives "Shared secret of abc".
        return new T0SettingInfo.T0SettingInfoPassword(null, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE,
            new HiddenSettingKey(Namespace.getNamespace(namespace), "settings.sharedSecret", "Shared secret of " + namespace), "");
    }

    /**
     * Adds a plug-in's hidden settings to settingsMap.
     */
    public static void updateSettingInfoMap(Map<String, ISettingInfo> pluginSettingsMap)
    {
        // Follows HashMap.putAll rules. A plug-in key equal to one already present replaces that
        // entry, so among repeated keys the last call wins. A null argument throws
        // NullPointerException. The plug-in's own map is left unchanged.
        settingsMap.putAll(pluginSettingsMap);
    }
}
