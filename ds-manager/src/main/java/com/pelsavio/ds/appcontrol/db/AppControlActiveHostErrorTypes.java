/*
 * Defines, as shared constants, the active-host error types that the AppControl module raises
 * against a host. Each is built once at class load through ActiveHostErrorTypeBuilder, with a
 * numeric identifier in the 3700 range, a name string, the AC module code and a severity. Most
 * pair a success event with a failure event, so the condition can be both raised and cleared. A
 * few carry only a failure event, and the two trusted update mode types carry neither. Severity is
 * 3 everywhere except the ruleset verification and reboot types, which use 2.
 */
package com.pelsavio.ds.appcontrol.db;

import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;

public final class AppControlActiveHostErrorTypes {
	
	/**
	 * Private, so the class only serves as a holder of constants and is never instantiated.
	 */
	private AppControlActiveHostErrorTypes() {
		// Do nothing
	}

	/**
	 * Raised by the offline event and cleared by the online event; it sets
	 * logOnlyOnFailureAndResolution to true, as do only the drift threshold and incompatible hash
	 * types.
	 */
	public static final ActiveHostErrorType APPCONTROL_ENGINE_OFFLINE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(3700)
			.name("APPCONTROL_ENGINE_OFFLINE")
			.moduleCode(AppControlPluginConstants.AC)
			.severity(3)
			.successEvent(AppControlPluginConstants.AGENT_APPCONTROL_ENGINE_ONLINE)
			.failureEvent(AppControlPluginConstants.AGENT_APPCONTROL_ENGINE_OFFLINE)
			.logOnlyOnFailureAndResolution(true)
			.build();
	
	public static final ActiveHostErrorType APP_CONTROL_AGENT_EXTENSION_INSTALL = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(3701)
			.name("APP_CONTROL_AGENT_EXTENSION_INSTALL")
			.moduleCode(AppControlPluginConstants.AC)
			.severity(3)
			.successEvent(AppControlPluginConstants.APP_CONTROL_AGENT_EXTENSION_INSTALL_SUCCEEDED)
			.failureEvent(AppControlPluginConstants.APP_CONTROL_AGENT_EXTENSION_INSTALL_FAILED)
			.logOnlyOnFailureAndResolution(false)
			.build();

	public static final ActiveHostErrorType APP_CONTROL_INVENTORY_BUILD = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(3704)
			.name("APPCONTROL_INVENTORY_BUILD")
			.moduleCode(AppControlPluginConstants.AC)
			.severity(3)
			.successEvent(AppControlPluginConstants.INVENTORY_BUILD_COMPLETED)
			.failureEvent(AppControlPluginConstants.INVENTORY_BUILD_FAILED)
			.logOnlyOnFailureAndResolution(false)
			.build();
	
	/**
	 * The start and stop failure types set no success or failure event, so only the identifier,
	 * name, module code and severity describe them.
	 */
	public static final ActiveHostErrorType APP_CONTROL_TRUSTED_UPDATE_MODE_START_FAILED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(3705)
			.name("APP_CONTROL_TRUSTED_UPDATE_MODE_START_FAILED")
			.moduleCode(AppControlPluginConstants.AC)
			.severity(3)
			.logOnlyOnFailureAndResolution(false)
			.build();
	
	public static final ActiveHostErrorType APP_CONTROL_TRUSTED_UPDATE_MODE_STOP_FAILED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(3706)
			.name("APP_CONTROL_TRUSTED_UPDATE_MODE_STOP_FAILED")
			.moduleCode(AppControlPluginConstants.AC)
			.severity(3)
			.logOnlyOnFailureAndResolution(false)
			.build();
	
	public static final ActiveHostErrorType  APP_CONTROL_APPLY_RULESET_FAILED = new  ActiveHostErrorType.ActiveHostErrorTypeBuilder(3708)
			.name("APP_CONTROL_APPLY_RULESET_FAILED")
			.moduleCode(AppControlPluginConstants.AC)
			.severity(3)
			.successEvent(AppControlPluginConstants.APP_CONTROL_APPLY_RULESET_SUCCEEDED)
			.failureEvent(AppControlPluginConstants.APP_CONTROL_APPLY_RULESET_FAILED)
			.logOnlyOnFailureAndResolution(false)
			.build();
	
	/**
	 * Severity 2 and only a failure event, unlike the apply-ruleset type above, which has both
	 * events at severity 3.
	 */
	public static final ActiveHostErrorType  APP_CONTROL_APPLY_RULESET_FAILED_VERIFICATION = new  ActiveHostErrorType.ActiveHostErrorTypeBuilder(3709)
			.name("APP_CONTROL_APPLY_RULESET_FAILED_VERIFICATION")
			.moduleCode(AppControlPluginConstants.AC)
			.failureEvent(AppControlPluginConstants.APP_CONTROL_APPLY_RULESET_FAILED_VERIFICATION)
			.severity(2)
			.logOnlyOnFailureAndResolution(false)
			.build();
	
	public static final ActiveHostErrorType  APP_CONTROL_DRIFT_THRESHOLD_ERROR = new  ActiveHostErrorType.ActiveHostErrorTypeBuilder(3710)
			.name("APP_CONTROL_DRIFT_THRESHOLD_ERROR")
			.moduleCode(AppControlPluginConstants.AC)
			.failureEvent(AppControlPluginConstants.APP_CONTROL_DRIFT_THRESHOLD_ERROR)
			.severity(3)
			.logOnlyOnFailureAndResolution(true)
			.build();
	
	public static final ActiveHostErrorType  APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR = new  ActiveHostErrorType.ActiveHostErrorTypeBuilder(3711)
			.name("APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR")
			.moduleCode(AppControlPluginConstants.AC)
			.failureEvent(AppControlPluginConstants.APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR)
			.severity(3)
			.logOnlyOnFailureAndResolution(true)
			.build();
	
	/**
	 * Severity 2 with a failure event only, and logOnlyOnFailureAndResolution is never called
	 * here, so whatever the builder holds by default applies.
	 */
	public static final ActiveHostErrorType  APP_CONTROL_REBOOT_REQUIRED = new  ActiveHostErrorType.ActiveHostErrorTypeBuilder(3712)
			.name("APP_CONTROL_REBOOT_REQUIRED")
			.moduleCode(AppControlPluginConstants.AC)
			.severity(2)
			.failureEvent(AppControlPluginConstants.APP_CONTROL_REBOOT_REQUIRED)
			.build();
	
}
