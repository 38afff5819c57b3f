/*
 * Declares log inspection setting definitions as static constants: per-host severity clipping,
 * deprecated syslog forwarding options, a syslog configuration reference, the module on/off state,
 * auto-apply of rule recommendations, system-wide event rank values, event retention and a hidden
 * event-rate setting. Each definition is built by a TNSettingInfo constructor that receives the
 * shared settingsMap, a setting type (HOST or SYSTEM), a flag for whether a change requires a host
 * update, and a SettingKey in the log inspection namespace. Many then chain withApiFriendlyName or
 * withHiddenFromAPI on the result. Because every field is static, the fields are initialized in
 * textual order when the class loads. So settingsMap must stay above every setting, and the
 * closing module array must stay below the settings it lists.
 */
package com.pelsavio.ds.loginspection.db.settings;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Editable Log Inspection settings.
 * 
 */
public class LogInspectionSettingEditable {
	
    /**
     * Integer state codes. The state setting below stores them as strings through String.valueOf,
     * so ON is offered as "0" and OFF as "2".
     */
    public final static int LOG_INSPECTION_STATE_INHERITED = -1;
    public final static int LOG_INSPECTION_STATE_ON = 0;
    /**
     * PASSIVE keeps code 1 but is not one of the choices listed by logInspectionState, which
     * offers only ON and OFF.
     */
    @Deprecated
    public final static int LOG_INSPECTION_STATE_PASSIVE = 1;
    public final static int LOG_INSPECTION_STATE_OFF = 2;

    /**
     * The state setting defaults to OFF, String.valueOf(2) = "2". The host and profile defaults
     * are INHERITED (-1), a value that does not appear in that setting's option list.
     */
    public final static int LOG_INSPECTION_STATE_DEFAULT = LOG_INSPECTION_STATE_OFF;
    public final static int LOG_INSPECTION_STATE_DEFAULT_HOST = LOG_INSPECTION_STATE_INHERITED;
    public final static int LOG_INSPECTION_STATE_DEFAULT_PROFILE = LOG_INSPECTION_STATE_INHERITED;

	/**
	 * String-keyed map passed as the first argument to every setting constructor in this class. It
	 * must be declared before them: a static field declared later would still be null when the
	 * earlier initializers read it.
	 */
	public final static Map<String,ISettingInfo> settingsMap = new HashMap<String,ISettingInfo>();
	
    /**
     * Host-level choice among sixteen values, "0" through "15", each labelled by the matching
     * all.logInspection.severity.N resource. The default String.valueOf(6) gives "6", which is in
     * that list. A change is marked as requiring a host update. The setting is published to the
     * API as SeverityClippingAgentEventSendSyslogLevelMin.
     */
    public final static IHostSettingInfo logInspectionSyslogClip = 
		new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, 
				SystemSetting.SETTING_TYPE.HOST, 
				SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
				new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
						"settings.configuration.logInspectionSyslogClip"), 
						new SettingInfo.VRPair[] {
							new SettingInfo.VRPair("0", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.0")),
							new SettingInfo.VRPair("1", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.1")),
							new SettingInfo.VRPair("2", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.2")),
							new SettingInfo.VRPair("3", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.3")),
							new SettingInfo.VRPair("4", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.4")),
							new SettingInfo.VRPair("5", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.5")),
							new SettingInfo.VRPair("6", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.6")),
							new SettingInfo.VRPair("7", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.7")),
							new SettingInfo.VRPair("8", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.8")),
							new SettingInfo.VRPair("9", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.9")),
							new SettingInfo.VRPair("10", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.10")),
							new SettingInfo.VRPair("11", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.11")),
							new SettingInfo.VRPair("12", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.12")),
							new SettingInfo.VRPair("13", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.13")),
							new SettingInfo.VRPair("14", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.14")),
							new SettingInfo.VRPair("15", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.15")),
						}, String.valueOf(6), 
						0).withApiFriendlyName("SeverityClippingAgentEventSendSyslogLevelMin");	
    /**
     * Uses the same sixteen severity options and the same "6" default as the syslog clip, but
     * under its own key and API name, so the two thresholds are set independently. The option
     * arrays are separate literals, so editing one list leaves the other unchanged.
     */
    public final static IHostSettingInfo logInspectionStorageClip =	
    	new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.logInspectionStorageClip"), 
    					new SettingInfo.VRPair[] {
							new SettingInfo.VRPair("0", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.0")),
							new SettingInfo.VRPair("1", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.1")),
							new SettingInfo.VRPair("2", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.2")),
							new SettingInfo.VRPair("3", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.3")),
							new SettingInfo.VRPair("4", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.4")),
							new SettingInfo.VRPair("5", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.5")),
							new SettingInfo.VRPair("6", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.6")),
							new SettingInfo.VRPair("7", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.7")),
							new SettingInfo.VRPair("8", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.8")),
							new SettingInfo.VRPair("9", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.9")),
							new SettingInfo.VRPair("10", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.10")),
							new SettingInfo.VRPair("11", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.11")),
							new SettingInfo.VRPair("12", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.12")),
							new SettingInfo.VRPair("13", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.13")),
							new SettingInfo.VRPair("14", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.14")),
							new SettingInfo.VRPair("15", 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"all.logInspection.severity.15")),
						},
    					String.valueOf(6), 
    					0).withApiFriendlyName("SeverityClippingAgentEventStoreLevelMin");

    
    /**
     * Deprecated per-host syslog forwarding settings start here. Each is still built with
     * settingsMap and still marked as requiring a host update, and each of the three boolean flags
     * defaults to false.
     */
    @Deprecated
    public final static IHostSettingInfo syslogOverride = 
    	new TNSettingInfo.TNSettingInfoBoolean(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.syslogOverride.LOGINSPECTION"), 
    					false); 
    @Deprecated
    public final static IHostSettingInfo forwardLogs = 
    	new TNSettingInfo.TNSettingInfoBoolean(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.forwardLogs.LOGINSPECTION"), 
    					false);
    /**
     * The key extends the forwardLogs key with ".direct", so this flag is stored apart from
     * forwardLogs.
     */
    @Deprecated
    public final static IHostSettingInfo directForwardLogs = 
    	new TNSettingInfo.TNSettingInfoBoolean(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.forwardLogs.LOGINSPECTION.direct"), 
    					false); 
	/**
	 * Deprecated string setting for the syslog host, with an empty default.
	 */
	@Deprecated
    public final static IHostSettingInfo syslogHost = 
    	new TNSettingInfo.TNSettingInfoString(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.syslogHost.LOGINSPECTION"), 
    					"", 
    					22); 
    /**
     * The default port comes from SystemSettingEditable.SYSLOG_PORT_DEFAULT rather than a literal.
     */
    @Deprecated
    public final static IHostSettingInfo syslogPort = 
    	new TNSettingInfo.TNSettingInfoString(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.syslogPort.LOGINSPECTION"), 
    					SystemSettingEditable.SYSLOG_PORT_DEFAULT, 
    					21); 
    /**
     * Both the option list and the default are taken from SystemSettingEditable constants instead
     * of being listed here.
     */
    @Deprecated
    public final static IHostSettingInfo syslogFacility = 
    	new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.syslogFacility.LOGINSPECTION"), 
    					SystemSettingEditable.SYSLOG_FACILITY_OPTIONS,
    					SystemSettingEditable.SYSLOG_FACILITY_DEFAULT, 
    					0); 
    /**
     * Options come from the SystemSettingEditable list of standard, CEF and LEEF formats, and the
     * default comes from SYSLOG_FORMAT_DEFAULT.
     */
    @Deprecated
    public final static IHostSettingInfo syslogFormat = 
    	new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.syslogFormat.LOGINSPECTION"), 
    					SystemSettingEditable.SYSLOG_FORMAT_OPTIONS_STD_AND_CEF_FULL_AND_LEEF,
    					SystemSettingEditable.SYSLOG_FORMAT_DEFAULT, 
    					0); 
    
    /**
     * The annotation only silences deprecation warnings raised inside this initializer. The
     * setting holds a syslog configuration identifier with default "0". It is HOST-typed, requires
     * a host update, and is published as SyslogConfigId.
     */
    @SuppressWarnings("deprecation")
	public final static IHostSettingInfo syslogConfigurationID = 
    	new TNSettingInfo.TNSettingInfoSyslogConfiguration(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.TRUE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.syslogConfigurationID.LOGINSPECTION"), 
    					"0", 
    					PlatformResources.BLANK).withApiFriendlyName("SyslogConfigId");
    
    /**
     * Host-level module state with two options, ON ("0") and OFF ("2"). The default is
     * String.valueOf(LOG_INSPECTION_STATE_DEFAULT) = "2". Unlike the clip and syslog settings, it
     * passes REQUIRES_HOST_UPDATE.FALSE. It is published as State.
     */
    public final static IHostSettingInfo logInspectionState = 
    	new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, 
    			SystemSetting.SETTING_TYPE.HOST, 
    			SystemSetting.REQUIRES_HOST_UPDATE.FALSE, 
    			new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
    					"settings.configuration.logInspectionState"),
    					new SettingInfo.VRPair[] {
							new SettingInfo.VRPair(String.valueOf(LOG_INSPECTION_STATE_ON), 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"settings.configuration.logInspectionState.on")),
							new SettingInfo.VRPair(String.valueOf(LOG_INSPECTION_STATE_OFF), 
									new Resource(
											LogInspectionPluginConstants.NAMESPACE, 
											"settings.configuration.logInspectionState.off")),
    					},
    					String.valueOf(LOG_INSPECTION_STATE_DEFAULT), 
    					0).withApiFriendlyName("State");

    /**
     * Written on one line but built like logInspectionState: "0" maps to the off resource and "1"
     * to the on resource, with default "0". It is HOST-typed, passes no host-update flag, is
     * published as AutoApplyRecommendationsEnabled, and is the third entry of
     * LOG_INSPECTION_MODULE_SETTINGS.
     */
    public static final IHostSettingInfo detectionEngineStateAutoApplyLogInspectionRules = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SystemSetting.SETTING_TYPE.HOST, SystemSetting.REQUIRES_HOST_UPDATE.FALSE, new SettingKey(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyLogInspectionRules"), new SettingInfo.VRPair[] { new SettingInfo.VRPair(String.valueOf(0), new Resource(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyLogInspectionRules.off")), new SettingInfo.VRPair(String.valueOf(1), new Resource(LogInspectionPluginConstants.NAMESPACE, "settings.configuration.detectionEngineStateAutoApplyLogInspectionRules.on")) }, String.valueOf(0), 0).withApiFriendlyName("AutoApplyRecommendationsEnabled");

    /**
     * System-wide integer-range settings. All four rank settings pass 1 and 100, followed by a
     * third integer that differs per rank: 100 here, then 50, 25 and 1 for high, medium and low.
     */
    public final static ITNSystemSettingInfo logInspectionCriticalRank = 
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, 
                SystemSetting.SETTING_TYPE.SYSTEM, 
                SystemSetting.REQUIRES_HOST_UPDATE.FALSE, 
                new SettingKey(LogInspectionPluginConstants.NAMESPACE,
                    "settings.configuration.logInspectionCriticalRank"),
                1, 100, 100,
                0).withApiFriendlyName("EventRankSeverityCritical");

    public final static ITNSystemSettingInfo logInspectionHighRank = 
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, 
                SystemSetting.SETTING_TYPE.SYSTEM, 
                SystemSetting.REQUIRES_HOST_UPDATE.FALSE, 
                new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
                    "settings.configuration.logInspectionHighRank"), 
                1, 100, 50,
                0).withApiFriendlyName("EventRankSeverityHigh");

    public final static ITNSystemSettingInfo logInspectionMediumRank = 
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, 
                SystemSetting.SETTING_TYPE.SYSTEM, 
                SystemSetting.REQUIRES_HOST_UPDATE.FALSE, 
                new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
                    "settings.configuration.logInspectionMediumRank"), 
                1, 100, 25,
                0).withApiFriendlyName("EventRankSeverityMedium");

    /**
     * With its third value of 1, the low rank completes the sequence 100, 50, 25, 1, which
     * descends from critical to low.
     */
    public final static ITNSystemSettingInfo logInspectionLowRank = 
        new TNSettingInfo.TNSettingInfoIntegerRange(settingsMap, 
                SystemSetting.SETTING_TYPE.SYSTEM, 
                SystemSetting.REQUIRES_HOST_UPDATE.FALSE, 
                new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
                    "settings.configuration.logInspectionLowRank"), 
                1, 100, 1,
                0).withApiFriendlyName("EventRankSeverityLow");

    /**
     * System boolean defaulting to false. Unlike most settings here, it is marked
     * withHiddenFromAPI(true) instead of being given an API friendly name.
     */
    public final static ITNSystemSettingInfo logInspectionApplyTagsToGroups = 
        new TNSettingInfo.TNSettingInfoBoolean(settingsMap, 
                SystemSetting.SETTING_TYPE.SYSTEM, 
                SystemSetting.REQUIRES_HOST_UPDATE.FALSE, 
                new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
                    "settings.configuration.logInspectionApplyTagsToGroups"),
                false).withHiddenFromAPI(true);
      

    /**
     * System choice drawn from SystemSettingEditable.EVENT_PURGE_VALUES. The default is
     * String.valueOf(60*24*7) = "10080", which is one week if counted in minutes, as the key name
     * says. It is published as RetainEventDuration.
     */
    public final static ITNSystemSettingInfo automaticallyDeleteLogInspectionEventsOlderThanMinutes = 
		new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, 
				SystemSetting.SETTING_TYPE.SYSTEM, 
				SystemSetting.REQUIRES_HOST_UPDATE.FALSE, 
				new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
						"settings.configuration.automaticallyDeleteLogInspectionEventsOlderThanMinutes"), 
						SystemSettingEditable.EVENT_PURGE_VALUES, 
						String.valueOf(60*24*7), 2
				).withApiFriendlyName("RetainEventDuration");
    
    
    /**
     * Host integer defaulting to 0. It is hidden from the API, passes no host-update flag, and is
     * not listed in LOG_INSPECTION_MODULE_SETTINGS.
     */
    public static final IHostSettingInfo generatedEventsPerMinute = new TNSettingInfo.TNSettingInfoInteger(settingsMap, 
            SystemSetting.SETTING_TYPE.HOST, 
            SystemSetting.REQUIRES_HOST_UPDATE.FALSE, 
            new SettingKey(LogInspectionPluginConstants.NAMESPACE, 
            "settings.configuration.generatedEventsPerMinute.LOGINSPECTION"), 
            0, 
            0).withHiddenFromAPI(true);
    
    /**
     * Groups three host settings: both severity clips and the auto-apply flag. The state, syslog
     * and rate settings are not included. As the last field, it is initialized after every field
     * it references; placed above them, it would hold nulls.
     */
    public final static IHostSettingInfo[] LOG_INSPECTION_MODULE_SETTINGS = 
		new IHostSettingInfo[] {
    		logInspectionSyslogClip,
    		logInspectionStorageClip,	
    		detectionEngineStateAutoApplyLogInspectionRules
    	};	
}
