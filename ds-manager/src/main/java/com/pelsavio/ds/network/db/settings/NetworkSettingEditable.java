/*
 * Declares the Network plugin's user-editable settings as static descriptors that are built when
 * the class is first loaded, each passed the shared settingsMap along with its scope (HOST or
 * SYSTEM), whether a host update is needed, its label key, its default value and, for choice
 * settings, its value/label pairs. The nested assignment type stores a stateful filter reference
 * as a "STATEFULCONFIGID:" prefixed string. validate checks that string against the database, and
 * loadNameMap fills nameMap so that formatString can show the filter's name.
 */
package com.pelsavio.ds.network.db.settings;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo.VRPair;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoString;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static descriptors plus one nested setting type, so callers reach each setting
 * through a field of this class.
 */
public class NetworkSettingEditable {

    /**
     * Must stay the first static field: static initializers run in source order, so moving it
     * below any setting would hand that setting's constructor a null map.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /**
     * Choice between the value "0" (labelled inline) and "1" (labelled tap), with "0" as the
     * default.
     */
    public static final IHostSettingInfo networkDriverMode = new TNSettingInfo.TNSettingInfoCustomSet(
        settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
        "settings.configuration.networkDriverMode"), new VRPair[] {
        new VRPair(String.valueOf(0), new Resource(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.networkDriverMode.inline")),
        new VRPair(String.valueOf(1), new Resource(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.networkDriverMode.tap")) },
        String.valueOf(0), 0).withApiFriendlyName(
        "NetworkEngineMode");

    /**
     * This and the following syslog-related host settings up to syslogFormat are marked deprecated
     * but are still built and passed settingsMap like the rest.
     */
    @Deprecated
    public static final IHostSettingInfo syslogOverride = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.syslogOverride.PNP"), false);

    @Deprecated
    public static final IHostSettingInfo forwardLogs = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.forwardLogs.PNP"), false);

    @Deprecated
    public static final IHostSettingInfo directForwardLogs = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.forwardLogs.PNP.direct"), false);

    /**
     * Defaults to an empty string.
     */
    @Deprecated
    public static final IHostSettingInfo syslogHost = new TNSettingInfo.TNSettingInfoString(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.syslogHost.PNP"), "", 22);

    @Deprecated
    public static final IHostSettingInfo syslogPort = new TNSettingInfo.TNSettingInfoString(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.syslogPort.PNP"),
        SystemSettingEditable.SYSLOG_PORT_DEFAULT,
        21);

    @Deprecated
    public static final IHostSettingInfo syslogFacility = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.syslogFacility.PNP"), SystemSettingEditable.SYSLOG_FACILITY_OPTIONS,
        SystemSettingEditable.SYSLOG_FACILITY_DEFAULT, 0);

    @Deprecated
    public static final IHostSettingInfo syslogFormat = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.syslogFormat.PNP"),
        SystemSettingEditable.SYSLOG_FORMAT_OPTIONS_STD_AND_CEF_FULL_AND_LEEF,
        SystemSettingEditable.SYSLOG_FORMAT_DEFAULT, 0);

    /**
     * Default value is the string "0", with PlatformResources.BLANK passed as the last argument.
     */
    public static final IHostSettingInfo syslogConfigurationID = new TNSettingInfo.TNSettingInfoSyslogConfiguration(
        settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.syslogConfigurationID.PNP"), "0",
        PlatformResources.BLANK).withApiFriendlyName("SyslogConfigId");

    /**
     * This connectivity test URL and the three regex/URL settings below it are SYSTEM-wide strings
     * that default to empty.
     */
    public static final ITNSystemSettingInfo contextsTestURI = new TNSettingInfo.TNSettingInfoString(settingsMap,
        SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.contexts.testURI"), "", 0).withApiFriendlyName("InternetConnectivityTestUrl");

    public static final ITNSystemSettingInfo contextsExpectedContentRegex = new TNSettingInfo.TNSettingInfoString(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.contexts.expectedContentRegex"), "", 0).withApiFriendlyName(
        "InternetConnectivityTestExpectedContentRegex");

    public static final ITNSystemSettingInfo contextsTestURIIntranet = new TNSettingInfo.TNSettingInfoString(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.contexts.testURIIntranet"), "", 0)
        .withApiFriendlyName("IntranetConnectivityTestUrl");

    public static final ITNSystemSettingInfo contextsExpectedContentRegexIntranet = new TNSettingInfo.TNSettingInfoString(
        settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.contexts.expectedContentRegexIntranet"), "", 0)
        .withApiFriendlyName("IntranetConnectivityTestExpectedContentRegex");

    /**
     * Allowed values are "10", "30", "60", "120", "180", "240" and "300", plus "86401" shown with
     * the NEVER label. The default is "10".
     */
    public static final ITNSystemSettingInfo contextsTestInterval = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap,
        SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.contexts.testInterval"), new VRPair[] { new VRPair("10"),
            new VRPair("30"), new VRPair("60"), new VRPair("120"), new VRPair("180"), new VRPair("240"),
            new VRPair("300"), new VRPair("86401", PlatformResources.NEVER) }, "10", 1).withApiFriendlyName(
        "InternetConnectivityTestInterval");

    /**
     * The only host setting here built with REQUIRES_HOST_UPDATE.FALSE, and it is excluded from
     * the API through withHiddenFromAPI(true).
     */
    public static final IHostSettingInfo generatedEventsPerMinute = new TNSettingInfo.TNSettingInfoInteger(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.generatedEventsPerMinute.PNP"), 0, 0).withHiddenFromAPI(true);

    /**
     * Default is built with the helper below, giving "STATEFULCONFIGID:0", so the stored form
     * always carries the prefix that validate and formatString expect.
     */
    public static final ITNSystemSettingInfo globalStatefulConfig = new TNSettingInfoGlobalStatefulConfigAssignment(settingsMap,
        SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.globalStatefulConfig"),
        TNSettingInfoGlobalStatefulConfigAssignment.getPrefixedSystemSettingString("0")).withApiFriendlyName(
        "GlobalStatefulConfigId");

    /**
     * Boolean host setting that defaults to true.
     */
    public static final IHostSettingInfo configSizeAlertEnabled = new TNSettingInfo.TNSettingInfoBoolean(settingsMap,
        SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.packet.driver.configSizeAlertEnabled"),
        true).withApiFriendlyName(
        "ConfigPackageExceedsAlertMaxEnabled");

    /**
     * "2" is labelled fail open and "3" fail closed. The default "3" makes fail closed the initial
     * choice.
     */
    public final static IHostSettingInfo checkFailOpenSystemFailure = new TNSettingInfo.TNSettingInfoCustomSet(
        settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
        new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.checkFailOpenSystemFailure"),
        new VRPair[] { new VRPair("2", new Resource(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.checkFailOpenSystemFailure.failOpen")),
            new VRPair("3", new Resource(NetworkPluginConstants.NAMESPACE,
                "settings.configuration.checkFailOpenSystemFailure.failClosed")) },
        "3", 0).withApiFriendlyName("FailureResponseEngineSystem");

    /**
     * Same two choices and fail-closed default as the system-failure setting, but stored under its
     * own key.
     */
    public final static IHostSettingInfo checkFailOpenSanityFailure = new TNSettingInfo.TNSettingInfoCustomSet(
        settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
        new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.checkFailOpenSanityFailure"),
        new VRPair[] { new VRPair("2", new Resource(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.checkFailOpenSanityFailure.failOpen")),
            new VRPair("3", new Resource(NetworkPluginConstants.NAMESPACE,
                "settings.configuration.checkFailOpenSanityFailure.failClosed")) },
        "3", 0).withApiFriendlyName("FailureResponsePacketSanityCheck");

    /**
     * String setting whose value names a stateful filter as "STATEFULCONFIGID:" followed by the
     * filter ID. The literal prefix is repeated in every method below, so a change to it must be
     * made in all of them.
     */
    public static class TNSettingInfoGlobalStatefulConfigAssignment extends TNSettingInfoString {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoGlobalStatefulConfigAssignment(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type,
            REQUIRES_HOST_UPDATE hostupdate, SettingKey labelKey, String defaultValue, Rights rights) {
            // Both constructors pass 0 for the parent's integer argument. This one also forwards
            // the Rights object.
            super(settingsMap, type, hostupdate, labelKey, defaultValue, 0, rights);
        }

        public TNSettingInfoGlobalStatefulConfigAssignment(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type,
            REQUIRES_HOST_UPDATE hostupdate, SettingKey labelKey, String defaultValue) {
            super(settingsMap, type, hostupdate, labelKey, defaultValue, 0);
        }

        /**
         * Builds the stored form, e.g. "5" becomes "STATEFULCONFIGID:5". getStatefulFilterConfigID
         * performs the reverse.
         */
        public static String getPrefixedSystemSettingString(String statefulConfigId) {
            return "STATEFULCONFIGID:" + statefulConfigId;
        }

        @Override
        public void validate(String newValue, boolean isImport, TNSession session) throws ValidationException {
            // The parent's checks run first, so any rejection from them is thrown before the
            // filter lookup.
            super.validate(newValue, isImport, session);
            try {
                // Rejects any value without the prefix, e.g. a bare "5".
                if (newValue.isEmpty() || !newValue.startsWith("STATEFULCONFIGID:")) {
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
                        "error.invalidAssignmentStatefulConfigNotFound", new Object[] { getFullLabel(session
                            .getLocale()) }));
                }
                // The prefix has no regex metacharacters, so replaceAll removes it literally.
                // "STATEFULCONFIGID:7" yields 7, while "STATEFULCONFIGID:x" throws
                // NumberFormatException, which is caught below.
                int currentId = Integer.valueOf(newValue.replaceAll("STATEFULCONFIGID:", ""));
                // Looks the ID up in the database and discards the result. Only an SQLException
                // from this call is turned into the not-found error here.
                StatefulFilterPeer.retrieveByPK(currentId, session);
            }
            catch (SQLException e) {
                // Database failures and unparseable IDs both produce the same not-found message,
                // labelled with the setting's localized name.
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
                    "error.invalidAssignmentStatefulConfigNotFound", new Object[] { getFullLabel(session
                        .getLocale()) }));
            }
            catch (NumberFormatException e) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
                    "error.invalidAssignmentStatefulConfigNotFound", new Object[] { getFullLabel(session
                        .getLocale()) }));
            }
        }

        /**
         * Returns null for a null value, a value without the prefix, or an unparseable ID. For
         * example, "STATEFULCONFIGID:12" returns 12 and "12" returns null.
         */
        public static Integer getStatefulFilterConfigID(String settingsValue) {
            if (settingsValue != null && settingsValue.startsWith("STATEFULCONFIGID:")) {
                try {
                    return Integer.valueOf(settingsValue.replaceAll("STATEFULCONFIGID:", ""));
                }
                catch (Exception e) {
                    // do nothing here
                }
            }
            return null;
        }

        @Override
        public void loadNameMap(TNSession session) throws SQLException {
            // An empty Criteria adds no conditions, so every stateful filter is selected.
            Criteria crit = new Criteria();
            List<StatefulFilter> filters = StatefulFilterPeer.doSelect(crit, session);
            for (StatefulFilter f : filters) {
                // Keys each filter by its ID so formatString can resolve a stored ID to a name.
                // formatString gives correct names only after this has run.
                nameMap.put(f.getStatefulFilterID(), f);
            }
        }

        /**
         * Values without the prefix are returned unchanged. With filter 4 in nameMap,
         * "STATEFULCONFIGID:4" becomes that filter's name.
         */
        public String formatString(Locale locale, String value) {
            String formatted = value;
            try {
                if (value.startsWith("STATEFULCONFIGID:")) {
                    // gets out the id of the filter, then get the name from the name mapping created in loadNameMap() above
                    int filterID = Integer.valueOf(value.replaceAll("STATEFULCONFIGID:", ""));
                    StatefulFilter filter = nameMap.get(Integer.valueOf(filterID));
                    // If the ID is missing from nameMap, filter is null and this call throws. The
                    // catch then swaps in the "none" label, as it also does for a null or
                    // unparseable value.
                    formatted = filter.getName();
                }
            }
            catch (Exception e) {
                // if something goes wrong, or the filter assigned has been deleted, and we are unable to get the name,
                // fall back to the "none" label
                formatted = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE).getString(
                    "statefulFilterAssign.none");
            }
            return formatted;
        }
    }
}
