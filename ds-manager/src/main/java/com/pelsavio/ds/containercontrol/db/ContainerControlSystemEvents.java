/*
 * Registers the container control plugin's system events and active host error types with a
 * SystemEventManager. Both methods are static, hold no state and pass one constant per call. A new
 * event or error type is registered only once its own call is added here.
 */
package com.pelsavio.ds.containercontrol.db;

import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.platform.api.SystemEventManager;

/**
 * ContainerControl System event manager
 */
public class ContainerControlSystemEvents
{
	/**
	 * Registers 17 event constants in five groups: agent extension install and download, the
	 * administrator log view, the host authorization plugin, event export, and registry scanner
	 * changes.
	 */
	public static void registerSystemEvents(SystemEventManager systemEventManager) {
		
		// Agent extension install system events
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.CCTRL_AGENT_EXTENSION_INSTALL_STARTED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.CCTRL_AGENT_EXTENSION_INSTALL_SUCCEEDED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.CCTRL_AGENT_EXTENSION_INSTALL_FAILED);
		// The download event is registered with the install group, after the three install
		// outcomes.
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.CCTRL_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED);
		
		// Admin viewed log system event
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.ADMINISTRATOR_VIEWED_CCTL_EVENT);
		
		// Host authz plugin system events
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_INSTALL_SUCCEEDED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_INSTALL_FAILED);
		// Connected and not-connected are separate events, so each state gets its own
		// registration.
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECTED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_DOCKER_NOT_CONNECTED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_SEND_CONFIG_SUCCEEDED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_SEND_CONFIG_FAILED);
		// Ends the seven authorization plugin events, which cover install, Docker connection,
		// configuration sending and request parsing.
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST);

		// Event export
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.CONTAINER_CONTROL_EVENTS_EXPORTED);
		
		// Registry Scanner system events
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.REGISTRY_SCANNER_CREATED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.REGISTRY_SCANNER_DELETED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.REGISTRY_SCANNER_UPDATED);
		systemEventManager.registerSystemEvent(ContainerControlPluginConstants.REGISTRY_SCANNER_DISCONNECTED);
	}

	/**
	 * Register active host errors
	 * @param systemEventManager
	 */
	public static void registerActiveHostErrors(SystemEventManager systemEventManager) {
		// Registers five error types from ContainerControlActiveHostError.Type, one for the agent
		// extension install and four for the authorization plugin; these go through
		// registerActiveHostError, not the event registration used above.
		systemEventManager.registerActiveHostError(ContainerControlActiveHostError.Type.CCTRL_AGENT_EXTENSION_INSTALL);
		systemEventManager.registerActiveHostError(ContainerControlActiveHostError.Type.CCTRL_AUTHZ_PLUGIN_INSTALL);
		systemEventManager.registerActiveHostError(ContainerControlActiveHostError.Type.CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECT);
		systemEventManager.registerActiveHostError(ContainerControlActiveHostError.Type.CCTRL_AUTHZ_PLUGIN_SEND_CONFIG);
		systemEventManager.registerActiveHostError(ContainerControlActiveHostError.Type.CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST);
	}
}
