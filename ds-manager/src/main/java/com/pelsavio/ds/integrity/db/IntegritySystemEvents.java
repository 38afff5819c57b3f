/*
 * Registers the integrity module's event constants and active host error types with a
 * SystemEventManager supplied by the caller. Both methods are static, keep no state and just
 * forward each constant to the manager, one call per constant. The two lists are kept apart:
 * registering events does not register the host error types, so a caller that needs both must call
 * both methods.
 */
package com.pelsavio.ds.integrity.db;

import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.api.SystemEventManager;

public class IntegritySystemEvents {

    /**
     * Makes one registerSystemEvent call per constant. A new integrity event constant reaches the
     * manager through this code only if a matching line is added here.
     */
    public static void registerSystemEvents(SystemEventManager systemEventManager) {
        // The request and compile-issue constants come first. The compile issue is followed by its
        // resolved counterpart, a raised/resolved pairing that repeats below for configuration and
        // agent failures.
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_REQUESTED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_REQUESTED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_COMPILE_ISSUE);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_COMPILE_ISSUE_RESOLVED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_RULE_CREATED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_RULE_DELETED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_RULE_UPDATED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_RULE_EXPORTED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_RULE_IMPORTED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_RULES_REQUIRE_CONFIGURATION);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_RULES_REQUIRE_CONFIGURATION_RESOLVED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.ADMINISTRATOR_VIEWED_INTEGRITY_EVENT);
        // The agent failure constants are registered with the resolved form before the failure
        // form, the reverse of the compile-issue pair above. The manager receives them in this
        // line order.
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE_RESOLVED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_SCAN_FOR_CHANGE_FAILURE_RESOLVED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_SCAN_FOR_CHANGE_FAILURE);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.GRID_CONTACT_SUCCESSED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.GRID_CONTACT_FAILED);
        // The rebuild-baseline group and the scan group register the same six stages in the same
        // order: started, paused, resumed, failure, stalled, completed. Keeping the two groups
        // parallel makes a missing stage easy to spot.
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_STARTED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_PAUSED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_RESUMED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_STALLED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_COMPLETED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_STARTED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_PAUSED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_RESUMED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_FAILURE);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_STALLED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_COMPLETED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_OFFLINE);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_ONLINE);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_CONFIGURATION_UPDATED);
        // TPM_ERROR and TPM_REGISTERS_CHANGED are also registered below as active host error types
        // from a different enum, so each of these names exists in both registries.
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_ERROR);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_LOADED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_CHECK_DISABLED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_RESULTS_UNRELIABLE);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_INSTALL_STARTED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_INSTALL_SUCCEEDED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_INSTALL_FAILED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED);
        systemEventManager.registerSystemEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBOOT_REQUIRED);
    }

    /**
     * Registers IntegrityActiveHostError.Type values through registerActiveHostError, not event
     * constants. Most of these types share a name stem with an event above, such as the TPM
     * entries and the reboot-required entry.
     */
    public static void registerActiveHostErrors(SystemEventManager systemEventManager) {
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.INTEGRITY_RULES_REQUIRE_CONFIGURATION);
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_REBUILD_BASELINE);
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.INTEGRITY_COMPILE_ISSUE);
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_SCAN_FOR_CHANGE);
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_DRIVER_OFFLINE);
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.HOST_SYSTEM_INTEGRITY_TPM_ERROR);
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED);
        // The extension install is a single error type here, while the events above split the same
        // install into started, succeeded, failed and download-succeeded constants.
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.INTEGRITY_AGENT_EXTENSION_INSTALL);
        systemEventManager.registerActiveHostError(IntegrityActiveHostError.Type.INTEGRITY_REBOOT_REQUIRED);
    }    
}
