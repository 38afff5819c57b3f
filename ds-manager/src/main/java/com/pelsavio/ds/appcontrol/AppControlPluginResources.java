/*
 * Defines fixed Resource handles, each pairing the plugin's namespace with one message key, so
 * other code can fetch localized text for errors, lockdown and autoAuthorize states, and
 * host-state tab titles. Each constant is built once when the class initializes. Nothing here
 * changes after that, and the class has no instance members.
 */
package com.pelsavio.ds.appcontrol;

import com.pelsavio.ds.platform.objects.Resource;

/**
 * Holds only public static final constants. The key strings must match the keys in the namespace's
 * message bundle exactly, because lookups go by key and not by constant name.
 */
public class AppControlPluginResources {

    // Errors
    public static final Resource MUST_HAVE_RULESET_TO_ENFORCE_LOCKDOWN = new Resource(AppControlPluginConstants.NAMESPACE, "error.mustHaveRulesetToEnforceLockdown");
    /**
     * Every error key in this group starts with "error.", which keeps it apart from the "state."
     * and "settings." keys below.
     */
    public static final Resource RULESET_IN_USE = new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesetInUse");
    public static final Resource RULESET_NOT_FOUND = new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesetNotFound");
    public static final Resource UNKNOWN_STATE = new Resource(AppControlPluginConstants.NAMESPACE, "error.unknownState");
    public static final Resource MUST_SPECIFY_SHARED_WHITELIST = new Resource(AppControlPluginConstants.NAMESPACE, "error.mustSpecifySharedWhitelist");
    public static final Resource MUST_SPECIFY_ENABLED_VALUE = new Resource(AppControlPluginConstants.NAMESPACE, "error.mustSpecifyEnabledValue");
    public static final Resource MUST_SPECIFY_NON_NEGATIVE_DURATION = new Resource(AppControlPluginConstants.NAMESPACE, "error.mustSpecifyNonNegatieDurationValue");

    // Lockdown and trusted update states
    public static final Resource LOCKDOWN_STATE_OFF = new Resource(AppControlPluginConstants.NAMESPACE, "state.lockdown.off");
    /**
     * The constant is named ACTIVE but its key ends in "on". A bundle entry for this state must
     * therefore use "state.lockdown.on".
     */
    public static final Resource LOCKDOWN_STATE_ACTIVE = new Resource(AppControlPluginConstants.NAMESPACE, "state.lockdown.on");
    public static final Resource LOCKDOWN_STATE_PENDING = new Resource(AppControlPluginConstants.NAMESPACE, "state.lockdown.pending");
    public static final Resource LOCKDOWN_STATE_UNKNOWN = new Resource(AppControlPluginConstants.NAMESPACE, "state.lockdown.unknown");
    /**
     * These two keys sit under "settings.configuration" and not under "state.lockdown". They
     * belong to a different key family from the four lockdown state keys above them, even though
     * they share the namespace.
     */
    public static final Resource LOCKDOWN_CONFIGURATION_OFF = new Resource(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlBlockUnknownSoftware.off");
    public static final Resource LOCKDOWN_CONFIGURATION_ON = new Resource(AppControlPluginConstants.NAMESPACE, "settings.configuration.appControlBlockUnknownSoftware.on");
    /**
     * Every constant from here through the widget end-time entry resolves under
     * "state.autoAuthorize". That covers eleven keys: the prefix, the on, off, unknown and
     * disabled states, the three requested states and the three end-time texts.
     */
    public static final Resource TRUSTED_UPDATE_STATE_PREFIX = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.prefix");
    public static final Resource TRUSTED_UPDATE_STATE_OFF = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.off");
    public static final Resource TRUSTED_UPDATE_STATE_ON = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.on");
    public static final Resource TRUSTED_UPDATE_START_REQUESTED_USER = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.startRequested");
    public static final Resource TRUSTED_UPDATE_STOP_REQUESTED_USER = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.stopRequested");
    public static final Resource TRUSTED_UPDATE_RESET_DURATION_REQUESTED_USER = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.resetDurationRequested");
    public static final Resource TRUSTED_UPDATE_STATE_UNKNOWN = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.unknown");
    public static final Resource TRUSTED_UPDATE_STATE_DISABLED = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.disabled");
    /**
     * The plain end-time key and the widget end-time key are separate entries. The widget wording
     * can therefore differ from the general state wording without changing either constant.
     */
    public static final Resource TRUSTED_UPDATE_STATE_END_TIME_INDEFINITELY = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.endTime.indefinitely");
    public static final Resource TRUSTED_UPDATE_STATE_END_TIME_UNTIL = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.endTime.until");
    public static final Resource TRUSTED_UPDATE_STATE_WIDGET_END_TIME_INDEFINITELY = new Resource(AppControlPluginConstants.NAMESPACE, "state.autoAuthorize.widget.endTime.indefinitely");

    // Host state tab
    // Inventory Building
    public static final Resource HOST_STATE_INVENTORY_BUILDING_OFFLINE = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.inventoryBuildingState.offline");
    /**
     * These two keys end in numeric suffixes, while the offline key above uses a word. The
     * constant names do not appear in the keys, so renaming a constant leaves the lookup
     * unchanged.
     */
    public static final Resource HOST_STATE_INVENTORY_BUILDING_IN_PROGRESS = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.inventoryBuildingState.2");
    public static final Resource HOST_STATE_INVENTORY_BUILDING_REQUESTED_USER = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.inventoryBuildingState.1");
    // Trusted Update Mode
    public static final Resource HOST_STATE_TRUSTED_UPDATE_OFFLINE = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.autoAuthorizeModeState.offline");
    /**
     * The host-state titles use the "all.hostStates.titles" prefix. This is a separate key set
     * from the "state.autoAuthorize" keys, so each text is kept apart from the state texts above.
     */
    public static final Resource HOST_STATE_TRUSTED_UPDATE_START_REQUESTED = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.autoAuthorizeModeState.startRequested");
    public static final Resource HOST_STATE_TRUSTED_UPDATE_ACTIVE = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.autoAuthorizeModeState.active");
    public static final Resource HOST_STATE_TRUSTED_UPDATE_STOP_REQUESTED = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.autoAuthorizeModeState.stopRequested");
    public static final Resource HOST_STATE_TRUSTED_UPDATE_RESET_DURATION_REQUESTED = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.autoAuthorizeModeState.resetDurationRequested");
    // Ruleset Mode
    public static final Resource HOST_STATE_RULESET_UPDATE_OFFLINE = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.rulesetUpdateModeState.offline");
    /**
     * The ruleset update group has only three titles: offline, pending and inProgress.
     */
    public static final Resource HOST_STATE_RULESET_UPDATE_PENDING = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.rulesetUpdateModeState.pending");
    public static final Resource HOST_STATE_RULESET_UPDATE_IN_PROGRESS = new Resource(AppControlPluginConstants.NAMESPACE, "all.hostStates.titles.rulesetUpdateModeState.inProgress");


}
