/*
 * Registers the log inspection plugin's system event types and active host error types with a
 * given SystemEventManager. The class holds no state; each method just passes a fixed list of
 * constants to the manager, in the order written.
 */
package com.pelsavio.ds.loginspection.db;

import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.api.SystemEventManager;

public class LogInspectionSystemEvents {
    /**
     * Registers 23 event types: event export; create, delete, update, export and import of rules
     * and of decoders; rule configuration and rule file requirements with their resolved
     * counterparts; an administrator viewing an event; engine offline and online; configuration
     * updates; and agent extension install and download outcomes.
     */
    public static void registerSystemEvents(SystemEventManager systemEventManager) {
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_EVENTS_EXPORTED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULE_DELETED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULE_EXPORTED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULE_IMPORTED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_DELETED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_EXPORTED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_IMPORTED);
        // The requirement events come in pairs, one for when the condition arises and a _RESOLVED
        // one for when it clears.
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION_RESOLVED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULES_REQUIRE_FILES);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_RULES_REQUIRE_FILES_RESOLVED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.ADMINISTRATOR_VIEWED_LOG_INSPECTION_EVENT);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.AGENT_LOGINSPECTION_ENGINE_OFFLINE);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.AGENT_LOGINSPECTION_ENGINE_ONLINE);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_CONFIGURATION_UPDATED);
        // Install has started, succeeded and failed events, while download has only a succeeded
        // event in this list.
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_INSTALL_STARTED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_INSTALL_SUCCEEDED);
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_INSTALL_FAILED);        
        systemEventManager.registerSystemEvent(LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED);
    }

    /**
     * Registers 4 error types whose names match conditions that also have system events above:
     * engine offline, rules needing configuration, rules needing files and agent extension
     * install.
     */
    public static void registerActiveHostErrors(SystemEventManager systemEventManager) {
        systemEventManager.registerActiveHostError(LogInspectionActiveHostError.Type.LOGINSPECTION_ENGINE_OFFLINE);
        systemEventManager.registerActiveHostError(LogInspectionActiveHostError.Type.LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION);
        systemEventManager.registerActiveHostError(LogInspectionActiveHostError.Type.LOG_INSPECTION_RULES_REQUIRE_FILES);        
        systemEventManager.registerActiveHostError(LogInspectionActiveHostError.Type.LOG_INSPECTION_AGENT_EXTENSION_INSTALL);
    }

}
