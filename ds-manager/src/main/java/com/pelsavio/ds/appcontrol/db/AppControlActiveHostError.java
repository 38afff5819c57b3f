/*
 * Turns incoming agent events that concern the application control module into linked pairs: a
 * system event (which may be null) and the stored agent event bean. The pairs are recorded in the
 * caller's link map. saveLinkedAgentEvents splits the event's pipe-separated data and rejects
 * extension events that name another module. It then dispatches to the first entry in the ordered
 * EVENT_HANDLERS table whose type matches. Most handlers go through the active host error utility,
 * which raises or clears an error of a given type and builds a system event without saving it.
 * Install handlers also add or remove the module in stateHost's set of currently installing
 * extensions, and trusted update mode handlers create system events directly and poke the alert
 * system.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.AgentEvent;
import com.dranotix.manager.core.db.AgentEventPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.protocol.objects.DatabaseObjectFactory;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.hosts.AgentEventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.pelsavio.ds.appcontrol.AppControlPluginConstants.AC;
import static com.pelsavio.ds.appcontrol.AppControlPluginConstants.APP_CONTROL_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED;
import static com.pelsavio.ds.appcontrol.AppControlPluginConstants.APP_CONTROL_AGENT_EXTENSION_INSTALL_STARTED;
import static com.pelsavio.ds.appcontrol.AppControlPluginConstants.INVENTORY_BUILD_CANCELLED;
import static com.pelsavio.ds.appcontrol.AppControlPluginConstants.INVENTORY_BUILD_STARTED;
import static com.pelsavio.ds.appcontrol.AppControlPluginConstants.NAMESPACE;
import static com.pelsavio.ds.appcontrol.AppControlPluginConstants.TRUSTED_UPDATE_MODE_ACTIVE;
import static com.pelsavio.ds.appcontrol.AppControlPluginConstants.TRUSTED_UPDATE_MODE_STOPPED;
import static com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes.APP_CONTROL_AGENT_EXTENSION_INSTALL;
import static com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes.APP_CONTROL_APPLY_RULESET_FAILED;
import static com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes.APP_CONTROL_APPLY_RULESET_FAILED_VERIFICATION;
import static com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes.APP_CONTROL_INVENTORY_BUILD;
import static com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes.APP_CONTROL_REBOOT_REQUIRED;

/**
 * This AC plugin will extract the {@link SystemEvent}s from the incoming {@link AgentEvent}s for the ActiveHostError
 * device alerts.
 * In ActiveHostError framework we need to create a {@link SystemEvent} and link it with the corresponding {@link AgentEvent}.
 * This way, the ActiveHostError framework will be able to remove the SystemEvent corresponding to a successful AgentEvent, and
 * also create the ActiveHostError.
 */
public class AppControlActiveHostError extends AgentEventPeer.ActiveHostErrorPlugin {

    /**
     * Extension lifecycle codes that every module shares, so for these the first data field must
     * name this module. Extension events whose first field is another module make
     * saveLinkedAgentEvents return false without touching the link map.
     */
    private static final List<AgentEventType> candidatesForACCodeCheck = Arrays.asList(
            AgentEvent.Type.AGENTEVENT_EXTENSION_DOWNLOAD_SUCCEEDED,
            AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_STARTED,
            AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_SUCCEEDED,
            AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_FAILED);

    /**
     * Codes matched by the catch-all table entry whose type is null. INVENTORY_BUILD_CANCELLED and
     * INVENTORY_BUILD_COMPLETED also have their own entries earlier in EVENT_HANDLERS, and the
     * first match wins. So in practice only the download-succeeded and inventory-build-started
     * codes reach the catch-all.
     */
    private static final List<AgentEventType> evtsNotReqToUpdateActiveHostsError = Arrays.asList(
            AgentEvent.Type.AGENTEVENT_EXTENSION_DOWNLOAD_SUCCEEDED,
            AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_STARTED,
            AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_CANCELLED,
            AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_COMPLETED
    );


    /**
     * Common signature of every handler, which lets the static handler methods be listed as method
     * references in EVENT_HANDLERS. evtData is the event data already split on the pipe character.
     */
    private interface EventHandler {
        LinkedEvents handler(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                             String[] evtData, Host stateHost, Host configurationHost,
                             ActiveHostErrorUtilityObject aheUtilityObject, TNSession session) throws SQLException;
    }

    /**
     * Pairs an agent event type with its handler. A null eventType marks the catch-all entry,
     * which matches by membership in evtsNotReqToUpdateActiveHostsError instead of by one code.
     */
    private static class EventHandlerMapping {
        AgentEventType eventType;
        EventHandler handler;

        EventHandlerMapping(AgentEventType eventType, EventHandler handler) {
            this.eventType = eventType;
            this.handler = handler;
        }

        /**
         * Returns true if this entry should handle the event.
         */
        boolean matches(com.dranotix.manager.core.protocol.objects.AgentEvent event) {
            if (eventType == null) {
                return doesNotRequireUpdateActiveHostError(event);
            }
            // Compares the numeric event code with the type's numeric value, so an unknown code
            // matches nothing.
            return event.getEventCode() == eventType.getTypeValue();
        }

        private boolean doesNotRequireUpdateActiveHostError(com.dranotix.manager.core.protocol.objects.AgentEvent event) {
            // True when the event code equals the type value of any listed type.
            return evtsNotReqToUpdateActiveHostsError.stream().anyMatch(evt -> evt.getTypeValue() == event.getEventCode());
        }
    }

    /**
     * Order matters because saveLinkedAgentEvents stops at the first match, so the null catch-all
     * entry must stay last. If it moved to the front, an inventory-build-completed event would go
     * to saveSystemEvent. mapToSystemEvent returns null for that code, so no system event would be
     * created and the duration scaling would be skipped. The duration-reset code deliberately
     * reuses the trusted-update-started handler.
     */
    private static final EventHandlerMapping[] EVENT_HANDLERS = {
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_STARTED, AppControlActiveHostError::handleInstallStarted),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_SUCCEEDED, AppControlActiveHostError::handleInstallSucceeded),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_FAILED, AppControlActiveHostError::handleInstallFailed),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_FIPS_PUBLICKEY_NOT_ENROLLED, AppControlActiveHostError::handleInstallFailedFIPS),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_FAILED, AppControlActiveHostError::handleInventoryBuildFailed),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_COMPLETED, AppControlActiveHostError::handleInventoryBuildSucceeded),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_CANCELLED, AppControlActiveHostError::handleInventoryBuildCancelled),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_TRUSTED_UPDATE_MODE_ACTIVE, AppControlActiveHostError::handleTrustedUpdateModeStarted),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_TRUSTED_UPDATE_MODE_STOPPED, AppControlActiveHostError::handleTrustedUpdateModeStopped),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_TRUSTED_UPDATE_MODE_DURATION_RESET, AppControlActiveHostError::handleTrustedUpdateModeStarted),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_APPLY_RULESET_FAILED, AppControlActiveHostError::handleApplyRulesetFailed),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_APPLY_RULESET_SUCCEEDED, AppControlActiveHostError::handleApplyRulesetSucceeded),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_APPLY_RULESET_MISMATCH, AppControlActiveHostError::handleApplyRulesetMismatch),
            new EventHandlerMapping(AgentEvent.Type.AGENTEVENT_APPCONTROL_REBOOT_REQUIRED, AppControlActiveHostError::handleRebootRequired),
            new EventHandlerMapping(null, AppControlActiveHostError::saveSystemEvent),
    };

    /**
     * Makes use of the event's code to work with corresponding {@link SystemEvent} and {@link AgentEvent}.
     * And creates {@link ActiveHostError} corresponding to the agent event only if the agent event failed or succeeded
     * corresponding {@link ActiveHostError} carrying the same error code as of the event is already present.
     */
    public boolean saveLinkedAgentEvents(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                         SystemEvent systemEvent,
                                         Host stateHost, Host configurationHost,
                                         ActiveHostErrorUtilityObject aheUtilityObject,
                                         HashMap<SystemEvent, List<AgentEvent>> linkMap,
                                         int origin, TNSession session) throws SQLException {

        // Split once here so the module check and the chosen handler both see the same fields. For
        // example, data "AC|a|b" becomes ["AC", "a", "b"].
        String[] eventData = getEventData(event);

        // The module-name check applies only to the shared extension codes. Returning false here
        // leaves the event to whatever else the caller does with unhandled events.
        if (isCandidateForACCodeCheck(event) && !isACModuleCodePresent(eventData)) {
            return false;
        }

        // Linear scan of the fixed table; the first entry that matches wins.
        for (EventHandlerMapping eventHandlerMapping : EVENT_HANDLERS) {
            if (eventHandlerMapping.matches(event)) {
                LinkedEvents linkedEvents = eventHandlerMapping
                        .handler.handler(event, eventData,
                                stateHost, configurationHost, aheUtilityObject, session);

                // The system event may be null, for example when aheUtilityObject is null or the
                // catch-all has no mapped type. The agent event bean is always built.
                AgentEventPeer.updateLinkMap(linkMap, linkedEvents.getSystemEvent(), linkedEvents.getAgentEvent());
                // True tells the caller this plugin consumed the event.
                return true;
            }
        }

        // No entry matched, so the event is not one this plugin links.
        return false;
    }

    /**
     * Clears APP_CONTROL_REBOOT_REQUIRED errors when the agent reboots.
     */
    public void handleAgentReboot(ActiveHostErrorUtilityObject aheUtilityObject) throws SQLException {
        // Without a utility object there is nothing to clear, so an agent reboot is ignored. The
        // reboot-required error is raised by handleRebootRequired and is cleared only through this
        // path.
        if (aheUtilityObject != null) {
            aheUtilityObject.updateActiveHostErrorsOnSuccess(
                    APP_CONTROL_REBOOT_REQUIRED,
                    null,
                    null,
                    true,
                    false
            );
        }
    }

    /**
     * The pipe is escaped because String.split takes a regular expression, and an unescaped pipe
     * would split between every character. Trailing empty fields are dropped by split, so the
     * array can be shorter than the number of separators suggests.
     */
    private String[] getEventData(com.dranotix.manager.core.protocol.objects.AgentEvent event) {
        return event.getData().split("\\|");
    }

    /**
     * Returns true if the event code belongs to candidatesForACCodeCheck.
     */
    private boolean isCandidateForACCodeCheck(com.dranotix.manager.core.protocol.objects.AgentEvent event) {
        return candidatesForACCodeCheck.stream().anyMatch(evtType -> evtType.getTypeValue() == event.getEventCode());
    }

    /**
     * split always returns at least one element, so index zero exists even when the data has no
     * separator.
     */
    private boolean isACModuleCodePresent(String[] params) {
        String moduleName = params[0];
        // Case-insensitive, so "ac" and "AC" both count as this module.
        return moduleName.equalsIgnoreCase(AC.toString());
    }

    /**
     * Records the module as installing on stateHost; the matching removal happens when the install
     * succeeds, fails or hits the FIPS case. The system event is created here with the raw fields
     * as description arguments, and no active host error is touched.
     */
    private static LinkedEvents handleInstallStarted(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                      String[] evtData,
                                      Host stateHost,
                                      Host configurationHost,
                                      ActiveHostErrorUtilityObject aheUtilityObject, TNSession session) {
        // Marks the install as in progress before the event is logged.
        stateHost.addToCurrentlyInstallingExtensions(AC.toString());

        // The on-exception variant is used here, unlike createEventsAndPokeAlerts, which calls
        // createEvent.
        SystemEvent newSystemEvent = SystemEventPeer
                .createEventLogOnException(
                        APP_CONTROL_AGENT_EXTENSION_INSTALL_STARTED,
                        Host.class,
                        configurationHost.getHostID(),
                        configurationHost.getName(),
                        new Resource(
                                NAMESPACE,
                                "all.systemEvents.descriptions.appControlExtensionInstallStarted",
                                (Object[]) evtData
                        ), session);

        // Links the new system event to the agent event bean stored against the configuration
        // host's ID.
        return new LinkedEvents(
                newSystemEvent,
                DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID()));
    }

    /**
     * Success path of handleInstallResult, which clears the extension install error type.
     */
    private static LinkedEvents handleInstallSucceeded(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                String[] evtData, Host stateHost, Host configurationHost,
                                                ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        return handleInstallResult(true, event, evtData, stateHost, configurationHost, aheUtilityObject, session);
    }

    /**
     * Failure path of handleInstallResult, which raises the extension install error type.
     */
    private static LinkedEvents handleInstallFailed(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                    String[] evtData, Host stateHost, Host configurationHost,
                                                    ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        return handleInstallResult(false, event, evtData, stateHost, configurationHost, aheUtilityObject, session);
    }

    /**
     * Handles the FIPS public-key-not-enrolled code as an extension install failure, using a fixed
     * description resource instead of the event data.
     */
    private static LinkedEvents handleInstallFailedFIPS(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                    String[] evtData, Host stateHost, Host configurationHost,
                                                    ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        // The install is no longer in progress, so the in-progress marker is cleared even when no
        // error is recorded.
        stateHost.removeFromCurrentlyInstallingExtensions(AC.toString());

        SystemEvent newSystemEvent = null;
        // The code comparison always holds when this handler is reached through EVENT_HANDLERS, so
        // in practice only the null check decides whether an error is raised.
        if (aheUtilityObject != null && event.getEventCode() == AgentEvent.Type.AGENTEVENT_FIPS_PUBLICKEY_NOT_ENROLLED.getTypeValue()) {
            newSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(
                    APP_CONTROL_AGENT_EXTENSION_INSTALL,
                    null,
                    new Resource(
                            NAMESPACE,
                            "all.systemEvents.descriptions.appControlExtensionInstallFailedFipsPublickeyNotEnrolled"
                    ),
                    false,
                    ""
            );
        }

        // newSystemEvent stays null when there is no utility object.
        return new LinkedEvents(newSystemEvent, DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID()));
    }

    /**
     * Shared by the install success and failure handlers. It clears the installing marker first,
     * then raises or clears the extension install error according to success.
     */
    private static LinkedEvents handleInstallResult(boolean success, com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                     String[] evtData, Host stateHost, Host configurationHost,
                                        ActiveHostErrorUtilityObject aheUtilityObject, TNSession session) throws SQLException {
        // Runs on both outcomes so the host never stays marked as installing after a result
        // arrives.
        stateHost.removeFromCurrentlyInstallingExtensions(AC.toString());
        return createEventsAndUpdateActiveHostErrors(success, APP_CONTROL_AGENT_EXTENSION_INSTALL, event,
                evtData, configurationHost, aheUtilityObject);
    }

    /**
     * Treats a completed inventory build as success for the inventory build error type, which
     * clears any earlier failure.
     */
    private static LinkedEvents handleInventoryBuildSucceeded(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                    String[] evtData,
                                                    Host stateHost, Host configurationHost,
                                                    ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        // Scale the duration in the third field down by a factor of 1000 and write it back into the event data
        if (evtData.length > 2) {
            // Integer division truncates the value. For example, "a|b|5400" gives a third field of
            // "5", and "a|b|999" gives "0". A non-numeric third field makes Long.parseLong throw
            // NumberFormatException, which propagates out of the handler.
            evtData[2] = String.valueOf(Long.parseLong(evtData[2]) / 1000L);
            // Rejoining updates the event itself, so the agent event bean built afterwards from it
            // stores the scaled value. evtData, which is also scaled, is passed on as the
            // description arguments.
            event.setData(String.join("|", evtData));
        }
        return createEventsAndUpdateActiveHostErrors(true, APP_CONTROL_INVENTORY_BUILD, event,
                evtData, configurationHost, aheUtilityObject);
    }

    /**
     * A failed inventory build raises the inventory build error with the split fields as
     * description arguments.
     */
    private static LinkedEvents handleInventoryBuildFailed(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                    String[] evtData,
                                                    Host stateHost, Host configurationHost,
                                                    ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        return createEventsAndUpdateActiveHostErrors(false, APP_CONTROL_INVENTORY_BUILD, event,
                evtData, configurationHost, aheUtilityObject);
    }

    /**
     * A cancelled build is treated as a success, so it clears the inventory build error. It passes
     * INVENTORY_BUILD_CANCELLED and its description resource instead of the event's fields.
     */
    private static LinkedEvents handleInventoryBuildCancelled(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                    String[] evtData,
                                                    Host stateHost, Host configurationHost,
                                                    ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        // Stays null when no utility object is supplied, in which case only the agent event is
        // linked.
        SystemEvent newSystemEvent = null;
        if (aheUtilityObject != null) {
            newSystemEvent = aheUtilityObject.updateActiveHostErrorsOnSuccessNoSystemEventSave(APP_CONTROL_INVENTORY_BUILD,
                    INVENTORY_BUILD_CANCELLED, INVENTORY_BUILD_CANCELLED.getDescriptionResource(),
                    true, false);
        }

        return new LinkedEvents(newSystemEvent, DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID()));
    }

    /**
     * Also registered for the duration-reset code, so a reset logs the same trusted-update-active
     * system event.
     */
    private static LinkedEvents handleTrustedUpdateModeStarted(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                                         String[] evtData, Host stateHost, Host configurationHost,
                                                                         ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        // This path never consults aheUtilityObject, so trusted update mode never creates or
        // clears an active host error.
        return createEventsAndPokeAlerts(TRUSTED_UPDATE_MODE_ACTIVE, event, evtData, stateHost, configurationHost, session);
    }

    /**
     * Logs the trusted-update-stopped system event and pokes alerts in the same way as the start
     * handler.
     */
    private static LinkedEvents handleTrustedUpdateModeStopped(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                                        String[] evtData, Host stateHost, Host configurationHost,
                                                                        ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        return createEventsAndPokeAlerts(TRUSTED_UPDATE_MODE_STOPPED, event, evtData, stateHost, configurationHost, session);
    }

    /**
     * Raises the apply-ruleset-failed error with the event's fields as description arguments.
     */
    private static LinkedEvents handleApplyRulesetFailed(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                                  String[] evtData, Host stateHost, Host configurationHost,
                                                                  ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        return createEventsAndUpdateActiveHostErrors(false, APP_CONTROL_APPLY_RULESET_FAILED, event,
                evtData, configurationHost, aheUtilityObject);
    }

    /**
     * Handle the pre-processing for successful rule set application events
     * by ensuring that the description contains a formatted set of ruleset names.
     */
    private static LinkedEvents handleApplyRulesetSucceeded(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                                  String[] evtData, Host stateHost, Host configurationHost,
                                                                  ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        // With an empty array there is no first field, so the fields pass through unchanged.
        if (evtData.length > 0) {
            // Only the first field is kept; any later fields are dropped from the description
            // arguments.
            String rulesetIdentifierStrings = evtData[0];
            // A fresh one-element array holds the formatted ruleset description built from that
            // field through the session.
            evtData = new String[1];
            evtData[0] = AppControlRulesetUtilities.buildRulesetsDescriptionString(rulesetIdentifierStrings, session);
        }

        // Success clears only the apply-ruleset-failed error type. A verification error raised by
        // handleApplyRulesetMismatch is not cleared here.
        return createEventsAndUpdateActiveHostErrors(true, APP_CONTROL_APPLY_RULESET_FAILED, event,
                evtData, configurationHost, aheUtilityObject);
    }

    /**
     * A mismatch reported after applying rulesets raises its own verification error type, separate
     * from the plain apply failure.
     */
    private static LinkedEvents handleApplyRulesetMismatch(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                                  String[] evtData, Host stateHost, Host configurationHost,
                                                                  ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        return createEventsAndUpdateActiveHostErrors(false, APP_CONTROL_APPLY_RULESET_FAILED_VERIFICATION, event,
                evtData, configurationHost, aheUtilityObject);
    }

    /**
     * Raises the reboot-required error, which stays until handleAgentReboot clears it.
     */
    private static LinkedEvents handleRebootRequired(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                              String[] evtData, Host stateHost, Host configurationHost,
                                                              ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        return createEventsAndUpdateActiveHostErrors(false, APP_CONTROL_REBOOT_REQUIRED, event,
                evtData, configurationHost, aheUtilityObject);
    }

    /**
     * Common path for the handlers that follow the active host error pattern. eventData is typed
     * Object[] so the split String[] can be passed directly as description arguments.
     */
    private static LinkedEvents createEventsAndUpdateActiveHostErrors(boolean success, ActiveHostErrorType activeHostErrorType,
                                                     com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                     Object[] eventData, Host configurationHost,
                                                     ActiveHostErrorUtilityObject aheUtilityObject) throws SQLException {
        SystemEvent newSystemEvent = null;
        // With no utility object, no error is updated and only the agent event bean is linked.
        if (aheUtilityObject != null) {
            if (success) {
                // On success an existing error of this type is cleared, and a system event is
                // built but not saved.
                newSystemEvent = aheUtilityObject.updateActiveHostErrorsOnSuccessNoSystemEventSave(activeHostErrorType,
                        eventData);
            } else {
                // On failure an error of this type is raised with the fields as description
                // arguments, and the system event is again left unsaved.
                newSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(activeHostErrorType,
                        null, eventData);
            }
        }
        return new LinkedEvents(newSystemEvent, DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID()));
    }

    /**
     * Catch-all handler for the codes in evtsNotReqToUpdateActiveHostsError. It logs a plain
     * system event when the code maps to one and never touches active host errors.
     */
    private static LinkedEvents saveSystemEvent(com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                                          String[] evtData, Host stateHost, Host configurationHost,
                                                                          ActiveHostErrorUtilityObject aheUtilityObject, TNSession session)
            throws SQLException {
        SystemEventType systemEventType = mapToSystemEvent(event);

        SystemEvent newSystemEvent = null;
        // Codes with no mapping still get their agent event linked, but with a null system event.
        if (systemEventType != null) {
            newSystemEvent = SystemEventPeer.createEventLogOnException(
                    systemEventType,
                    Host.class,
                    configurationHost.getHostID(),
                    configurationHost.getName(),
                    evtData,
                    session);
        }

        return new LinkedEvents(newSystemEvent, DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID()));
    }

    /**
     * Only two codes map to a system event type; every other code yields null.
     */
    private static SystemEventType mapToSystemEvent(com.dranotix.manager.core.protocol.objects.AgentEvent event) {
        if (event.getEventCode() == AgentEvent.Type.AGENTEVENT_EXTENSION_DOWNLOAD_SUCCEEDED.getTypeValue()) {
            return APP_CONTROL_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED;
        } else if (event.getEventCode() == AgentEvent.Type.AGENTEVENT_APPCONTROL_INVENTORY_BUILD_STARTED.getTypeValue()) {
            return INVENTORY_BUILD_STARTED;
        }
        return null;
    }

    /**
     * Unlike the error helpers, this helper creates the system event directly with stateHost's
     * event origin. It then pokes the alert system through the session's context.
     */
    private static LinkedEvents createEventsAndPokeAlerts(SystemEventType systemEventType,
                                                                        com.dranotix.manager.core.protocol.objects.AgentEvent event,
                                                                        String[] evtData, Host stateHost, Host configurationHost, TNSession session)
            throws SQLException {
        Resource descriptionResource = systemEventType.getDescriptionResource();
        // Splices the event fields into the type's description only when both exist; otherwise the
        // description is left as it is.
        if (descriptionResource != null && evtData != null) {
            descriptionResource = descriptionResource.with((Object[]) evtData);
        }

        SystemEvent newSystemEvent = SystemEventPeer.createEvent(
                systemEventType,
                Host.class,
                configurationHost.getHostID(),
                configurationHost.getName(),
                descriptionResource,
                stateHost.getEventOrigin(), session);

        // Poked after the event is created, so alert evaluation can see the new trusted update
        // state.
        Alerts.poke(session.getContext());
        return new LinkedEvents(newSystemEvent, DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID()));
    }

    /**
     * Immutable pair returned by every handler and handed to AgentEventPeer.updateLinkMap. The
     * system event may be null, and the agent event is always set by the handlers.
     */
    private static class LinkedEvents {
        private final AgentEvent agentEvent;
        private final SystemEvent systemEvent;

        /**
         * Takes the system event first, the reverse of the field declaration order, so the
         * argument order matters at each call.
         */
        public LinkedEvents(SystemEvent systemEvent, AgentEvent agentEvent) {
            this.systemEvent = systemEvent;
            this.agentEvent = agentEvent;
        }

        public AgentEvent getAgentEvent() {
            return agentEvent;
        }

        public SystemEvent getSystemEvent() {
            return systemEvent;
        }
    }

}
