/*
 * Registers the network plugin's system event constants, its active host error types and a viewer
 * for rule context events, all with shared registries. None of the three methods keeps state: each
 * only forwards fixed constants, and calling one twice repeats the same registrations.
 * registerSystemEvents registers 70 event constants, while registerActiveHostErrors registers 18
 * NetworkActiveHostError types, none of them a resolved or back-online kind.
 * registerSystemEventViewers attaches an anonymous viewer to RuleContext under the plugin
 * namespace. That viewer loads the object by primary key, allows viewing for every request and
 * builds a JavaScript windowOpen call to the rule context properties screen.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.SystemEvent;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.models.RuleContextPropertiesBean;
import com.pelsavio.ds.platform.api.SystemEventManager;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractSystemEventViewer;

import java.sql.SQLException;

public class NetworkSystemEvents {

    /**
     * Registers the network system events.
     */
    public static void registerSystemEvents(SystemEventManager manager) {
        // The two export events cover the log records themselves; the filter configuration updates
        // that follow are registered separately for packet and payload.
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_LOGS_EXPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_LOGS_EXPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_CONFIGURATION_UPDATED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_CONFIGURATION_UPDATED);
        // SSL host configuration gets only created, deleted and updated events, with no exported
        // or imported pair as the filter kinds below have.
        manager.registerSystemEvent(NetworkPluginConstants.SSLHOSTCONFIGURATION_CREATED);
        manager.registerSystemEvent(NetworkPluginConstants.SSLHOSTCONFIGURATION_DELETED);
        manager.registerSystemEvent(NetworkPluginConstants.SSLHOSTCONFIGURATION_UPDATED);
        // From here each kind of object gets the same five lifecycle events: created, deleted,
        // updated, exported and imported. Packet filters, stateful filters, connection types,
        // payload filters, rule contexts and MAC lists all follow this pattern, so a new kind of
        // object needs all five constants here.
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_CREATED);
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_DELETED);
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_UPDATED);
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_EXPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_IMPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.STATEFUL_FILTER_CREATED);
        manager.registerSystemEvent(NetworkPluginConstants.STATEFUL_FILTER_DELETED);
        manager.registerSystemEvent(NetworkPluginConstants.STATEFUL_FILTER_UPDATED);
        manager.registerSystemEvent(NetworkPluginConstants.STATEFUL_FILTER_EXPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.STATEFUL_FILTER_IMPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.CONNECTION_TYPE_CREATED);
        manager.registerSystemEvent(NetworkPluginConstants.CONNECTION_TYPE_DELETED);
        manager.registerSystemEvent(NetworkPluginConstants.CONNECTION_TYPE_UPDATED);
        manager.registerSystemEvent(NetworkPluginConstants.CONNECTION_TYPE_EXPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.CONNECTION_TYPE_IMPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_CREATED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_DELETED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_UPDATED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_EXPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_IMPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.RULE_CONTEXT_CREATED);
        manager.registerSystemEvent(NetworkPluginConstants.RULE_CONTEXT_DELETED);
        manager.registerSystemEvent(NetworkPluginConstants.RULE_CONTEXT_UPDATED);
        manager.registerSystemEvent(NetworkPluginConstants.RULE_CONTEXT_EXPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.RULE_CONTEXT_IMPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.MAC_LIST_CREATED);
        manager.registerSystemEvent(NetworkPluginConstants.MAC_LIST_DELETED);
        manager.registerSystemEvent(NetworkPluginConstants.MAC_LIST_UPDATED);
        manager.registerSystemEvent(NetworkPluginConstants.MAC_LIST_EXPORTED);
        manager.registerSystemEvent(NetworkPluginConstants.MAC_LIST_IMPORTED);
        // Incompatibility and require-configuration conditions come as raise and resolved pairs.
        // APPLICATION_TYPES_REQUIRE_CONFIGURATION, two lines below, is the only one registered
        // here without a resolved counterpart.
        manager.registerSystemEvent(NetworkPluginConstants.CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY);
        manager.registerSystemEvent(NetworkPluginConstants.CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY_RESOLVED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTERS_REQUIRE_CONFIGURATION);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTERS_REQUIRE_CONFIGURATION_RESOLVED);
        manager.registerSystemEvent(NetworkPluginConstants.APPLICATION_TYPES_REQUIRE_CONFIGURATION);
        // Audit events recording that an administrator opened a packet log or a payload log.
        manager.registerSystemEvent(NetworkPluginConstants.ADMINISTRATOR_VIEWED_PACKET_LOG);
        manager.registerSystemEvent(NetworkPluginConstants.ADMINISTRATOR_VIEWED_PAYLOAD_LOG);
        // Two separate global detect mode causes, configuration and version, share the single
        // resolved event registered after them.
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_GLOBALDETECTMODE_INCOMPATIBILITY_RESOLVED);
        // Each driver has an offline event and a back-online event. The matching host error types
        // registered below drop the AGENT_ prefix and have no back-online entry.
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PACKET_DRIVER_OFFLINE);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PACKET_DRIVER_BACK_ONLINE);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PAYLOAD_DRIVER_OFFLINE);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PAYLOAD_DRIVER_BACK_ONLINE);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_CONFIG_SIZE_TOO_BIG);
        // Each of these five probe events has a host error type of the same name plus a _DETECTED
        // suffix in registerActiveHostErrors.
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PROBE_FINGERPRINT);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PROBE_SCAN);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PROBE_NULL);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PROBE_SYNFIN);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PROBE_XMAS);
        manager.registerSystemEvent(NetworkPluginConstants.VIRTUAL_AGENT_INTERFACE_MISMATCH);
        manager.registerSystemEvent(NetworkPluginConstants.VIRTUAL_AGENT_INTERFACE_MISMATCH_RESOLVED);
        // Extension install is tracked in four steps per filter kind: started, succeeded, failed
        // and download succeeded. On the host error side each filter kind has just one INSTALL
        // type.
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_INSTALL_STARTED);
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED);
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_INSTALL_FAILED);
        manager.registerSystemEvent(NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_STARTED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_FAILED);
        manager.registerSystemEvent(NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED);
        // The three payload compile errors are registered both as events and, with identical
        // names, as host error types.
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PAYLOAD_COMPILER_ERROR);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PAYLOAD_COMPILE_FILTER_ERROR);
        manager.registerSystemEvent(NetworkPluginConstants.AGENT_PAYLOAD_COMPILE_GENERIC_ERROR);
    }

    /**
     * Registers the network active host errors.
     */
    public static void registerActiveHostErrors(SystemEventManager manager) {
        // Only conditions that can stay active on a host are listed, so this list holds none of
        // the created, updated, exported, imported, resolved or back-online events registered
        // above.
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY);
        manager.registerActiveHostError(NetworkActiveHostError.Type.PACKET_DRIVER_OFFLINE);
        manager.registerActiveHostError(NetworkActiveHostError.Type.PAYLOAD_DRIVER_OFFLINE);
        manager.registerActiveHostError(NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_PROBE_FINGERPRINT_DETECTED);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_PROBE_SCAN_DETECTED);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_PROBE_NULL_DETECTED);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_PROBE_SYNFIN_DETECTED);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_PROBE_XMAS_DETECTED);
        // The port list incompatibility and require-configuration types match the raised half of
        // the event pairs above, while the application types condition has no host error type
        // here.
        manager.registerActiveHostError(NetworkActiveHostError.Type.CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY);
        manager.registerActiveHostError(NetworkActiveHostError.Type.PAYLOAD_FILTERS_REQUIRE_CONFIGURATION);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_CONFIG_SIZE_TOO_BIG);
        manager.registerActiveHostError(NetworkActiveHostError.Type.PACKET_FILTER_AGENT_EXTENSION_INSTALL);
        manager.registerActiveHostError(NetworkActiveHostError.Type.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILER_ERROR);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILE_FILTER_ERROR);
        manager.registerActiveHostError(NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILE_GENERIC_ERROR);
    }

    /**
     * Registers the network system event viewers.
     */
    public static void registerSystemEventViewers() {
        // The viewer is keyed by the plugin namespace and RuleContext.class; the anonymous
        // subclass supplies the object lookup, the permission check and the link text.
        AbstractSystemEventViewer.registerViewer(NetworkPluginConstants.NAMESPACE, RuleContext.class,
                new AbstractSystemEventViewer<RuleContext>() {
                    @Override
                    public RuleContext getStoredObject(Long id, TNSession session) throws SQLException {
                        // The event's Long target id is narrowed through
                        // SystemEvent.targetIDLongToInteger before the primary key lookup in
                        // RuleContextPeer.
                        return RuleContextPeer.retrieveByPK(SystemEvent.targetIDLongToInteger(id), session);
                    }

                    @Override
                    public boolean canView(Long id, RuleContext persistentObject, TNSession session)
                            throws IllegalStateException {
                        // Every request is allowed: the id, the loaded object and the session are
                        // all ignored.
                        return true;
                    }

                    @Override
                    public String getViewLink(Long id, RuleContext persistentObject, TNSession session) {
                        // The query parameter is built from the raw id and not from
                        // persistentObject, so the link text is produced even when the lookup
                        // found nothing. For id 42 the parameter reads ruleContextID=42.
                        ScreenPath sp = new ScreenPath(NetworkPluginConstants.NAMESPACE, "RuleContextProperties",
                                "ruleContextID=" + String.valueOf(id));
                        // Returns a JavaScript call string, not a URL: the effective path in
                        // single quotes, then true, then the width RuleContextPropertiesBean gives
                        // for the session locale, then the fixed 710.
                        return "windowOpen('" + sp.getEffectivePath() + "', true, "
                                + String.valueOf(RuleContextPropertiesBean.getWidth(session.getLocale())) + ", "
                                + String.valueOf(710) + ");";
                    }
                });
    }
}
