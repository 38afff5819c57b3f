/*
 * Turns agent events about the container control extension and its authorization plugin into
 * manager system events and active-host-error updates. saveLinkedAgentEvents picks a branch by
 * event code and splits the pipe-separated event data. For extension install or download events,
 * it first checks that the data names the CCTRL module. The install start, success and failure
 * events also add or remove CCTRL in the state host's set of installing extensions. Each handled
 * branch links the system event it produced to a bean for the agent event in linkMap, and the
 * ActiveHostErrorType constants in Type supply the success and failure event codes for error
 * tracking.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.manager.core.db.AgentEventPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.protocol.objects.AgentEvent;
import com.dranotix.manager.core.protocol.objects.DatabaseObjectFactory;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Hooks into AgentEventPeer's agent-event handling as an active-host-error plugin; its only
 * override is saveLinkedAgentEvents.
 */
public class ContainerControlActiveHostError extends AgentEventPeer.ActiveHostErrorPlugin {

    // @formatter:off
    public static final class Type {

        /**
         * Each constant pairs a numeric ID (1201 to 1205) with the CCTRL module code, a severity,
         * and the events logged when the error is resolved or raised. The agent extension install
         * uses severity 2 and the authorization plugin types use 3.
         */
        public static final ActiveHostErrorType CCTRL_AGENT_EXTENSION_INSTALL =
                new ActiveHostErrorType.ActiveHostErrorTypeBuilder(1201)
                        .name("CCTRL_AGENT_EXTENSION_INSTALL")
                        .moduleCode(ContainerControlPluginConstants.CCTRL)
                        .severity(2)
                        .successEvent(ContainerControlPluginConstants.CCTRL_AGENT_EXTENSION_INSTALL_SUCCEEDED)
                        .failureEvent(ContainerControlPluginConstants.CCTRL_AGENT_EXTENSION_INSTALL_FAILED)
                        .logOnlyOnFailureAndResolution(false)
                        .build();

        public static final ActiveHostErrorType CCTRL_AUTHZ_PLUGIN_INSTALL =
                new ActiveHostErrorType.ActiveHostErrorTypeBuilder(1202)
                        .name("CCTRL_AUTHZ_PLUGIN_INSTALL")
                        .moduleCode(ContainerControlPluginConstants.CCTRL)
                        .severity(3)
                        .successEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_INSTALL_SUCCEEDED)
                        .failureEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_INSTALL_FAILED)
                        .logOnlyOnFailureAndResolution(false)
                        .build();

        public static final ActiveHostErrorType CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECT =
                new ActiveHostErrorType.ActiveHostErrorTypeBuilder(1203)
                        .name("CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECT")
                        .moduleCode(ContainerControlPluginConstants.CCTRL)
                        .severity(3)
                        .successEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECTED)
                        .failureEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_DOCKER_NOT_CONNECTED)
                        .logOnlyOnFailureAndResolution(false)
                        .build();

        public static final ActiveHostErrorType CCTRL_AUTHZ_PLUGIN_SEND_CONFIG =
                new ActiveHostErrorType.ActiveHostErrorTypeBuilder(1204)
                        .name("CCTRL_AUTHZ_PLUGIN_SEND_CONFIG")
                        .moduleCode(ContainerControlPluginConstants.CCTRL)
                        .severity(3)
                        .successEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_SEND_CONFIG_SUCCEEDED)
                        .failureEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_SEND_CONFIG_FAILED)
                        .logOnlyOnFailureAndResolution(false)
                        .build();
        
        /**
         * Unlike the others, this type has a failure event only and sets
         * logOnlyOnFailureAndResolution to true, and saveLinkedAgentEvents only ever reports it
         * with success false.
         */
        public static final ActiveHostErrorType CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST =
                new ActiveHostErrorType.ActiveHostErrorTypeBuilder(1205)
                        .name("CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST")
                        .moduleCode(ContainerControlPluginConstants.CCTRL)
                        .severity(3)
                        .failureEvent(ContainerControlPluginConstants.HOST_CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST)
                        .logOnlyOnFailureAndResolution(true)
                        .build();
    }
    // @formatter:on

    @Override
    public boolean saveLinkedAgentEvents(
            final AgentEvent agentEvent,
            final SystemEvent savedSystemEvent,
            final Host stateHost,
            final Host configurationHost,
            final ActiveHostErrorUtilityObject aheUtilityObject,
            final HashMap<SystemEvent, List<com.dranotix.manager.core.db.AgentEvent>> linkMap,
            final int origin,
            final TNSession session)
            throws SQLException {

        // The bean is built from the incoming event and keyed to the configuration host before any
        // branch runs, so it is created even when the method later returns false. Every handled
        // branch passes it to updateLinkMap together with the system event it produced.
        final com.dranotix.manager.core.db.AgentEvent agentEventBean =
                DatabaseObjectFactory.getAgentEventBean(agentEvent, configurationHost.getHostID());

        // Stays null until a branch assigns it; createEventsAndUpdateActiveHostErrors can also
        // hand back null when no utility object is given.
        SystemEvent systemEvent = null;

        // Extension events carry the module name as their first data field, so the three install
        // events and the download event are checked against CCTRL before anything else happens;
        // the authorization plugin events further down skip that check.
        if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_STARTED.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            // Returning here, before stateHost is touched, leaves the installing-extensions set
            // unchanged for events about other modules.
            if (!isCCTRLModuleCodePresent(data)) {
                return false;
            }

            // Marks CCTRL as installing on the state host; only the succeeded and failed branches
            // remove the mark again.
            stateHost.addToCurrentlyInstallingExtensions(ContainerControlPluginConstants.CCTRL.toString());

            // A started install has no active-host-error type, so the system event is created
            // directly, with a localized description whose arguments are the split data fields.
            systemEvent =
                    SystemEventPeer.createEventLogOnException(
                            ContainerControlPluginConstants.CCTRL_AGENT_EXTENSION_INSTALL_STARTED,
                            Host.class,
                            configurationHost.getHostID(),
                            configurationHost.getName(),
                            new Resource(
                                    ContainerControlPluginConstants.NAMESPACE,
                                    "all.systemEvents.descriptions.cctrlExtensionInstallStarted",
                                    (Object[]) data),
                            session);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_SUCCEEDED.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            if (!isCCTRLModuleCodePresent(data)) {
                return false;
            }

            // The mark is cleared before the error update runs, so it is already gone even if that
            // update throws SQLException.
            stateHost.removeFromCurrentlyInstallingExtensions(ContainerControlPluginConstants.CCTRL.toString());

            // Success resolves the CCTRL_AGENT_EXTENSION_INSTALL type; the failed branch below
            // reports the same type with false.
            systemEvent = createEventsAndUpdateActiveHostErrors(
                    true,
                    Type.CCTRL_AGENT_EXTENSION_INSTALL,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_FAILED.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            if (!isCCTRLModuleCodePresent(data)) {
                return false;
            }

            // Failure clears the installing mark the same way success does, so the set no longer
            // lists CCTRL either way.
            stateHost.removeFromCurrentlyInstallingExtensions(ContainerControlPluginConstants.CCTRL.toString());

            systemEvent = createEventsAndUpdateActiveHostErrors(
                    false,
                    Type.CCTRL_AGENT_EXTENSION_INSTALL,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_DOWNLOAD_SUCCEEDED.getTypeValue()) {

            // A successful download only logs an event; it neither changes the installing set nor
            // touches any active host error.
            final String[] data = getEventData(agentEvent);

            if (!isCCTRLModuleCodePresent(data)) {
                return false;
            }

            systemEvent = SystemEventPeer.createEventLogOnException(
                    ContainerControlPluginConstants.CCTRL_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED,
                    Host.class,
                    configurationHost.getHostID(),
                    configurationHost.getName(),
                    new Resource(
                            ContainerControlPluginConstants.NAMESPACE,
                            "all.systemEvents.descriptions.cctrlExtensionDownloadSucceeded",
                            (Object[]) data),
                    session);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_CONTAINERCTL_AUTHZ_INSTALL_SUCCEEDED.getTypeValue()) {

            // Authorization plugin events are not filtered by module code, and the whole data
            // array is passed through as event arguments.
            final String[] data = getEventData(agentEvent);

            systemEvent = createEventsAndUpdateActiveHostErrors(
                    true,
                    Type.CCTRL_AUTHZ_PLUGIN_INSTALL,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_CONTAINERCTL_AUTHZ_INSTALL_FAILED.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            systemEvent = createEventsAndUpdateActiveHostErrors(
                    false,
                    Type.CCTRL_AUTHZ_PLUGIN_INSTALL,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_CONTAINERCTL_AUTHZ_DOCKER_CONNECTED.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            // Connected and not-connected events share CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECT and
            // differ only in the success flag; the send-config pair below follows the same
            // pattern.
            systemEvent = createEventsAndUpdateActiveHostErrors(
                    true,
                    Type.CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECT,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_CONTAINERCTL_AUTHZ_DOCKER_NOT_CONNECTED.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            systemEvent = createEventsAndUpdateActiveHostErrors(
                    false,
                    Type.CCTRL_AUTHZ_PLUGIN_DOCKER_CONNECT,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_CONTAINERCTL_AUTHZ_SEND_CONFIG_SUCCEEDED.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            systemEvent = createEventsAndUpdateActiveHostErrors(
                    true,
                    Type.CCTRL_AUTHZ_PLUGIN_SEND_CONFIG,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_CONTAINERCTL_AUTHZ_SEND_CONFIG_FAILED.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            systemEvent = createEventsAndUpdateActiveHostErrors(
                    false,
                    Type.CCTRL_AUTHZ_PLUGIN_SEND_CONFIG,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);

        } else if (agentEvent.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_CONTAINERCTL_AUTHZ_CANNOT_PARSE_REQUEST.getTypeValue()) {

            final String[] data = getEventData(agentEvent);

            // The parse failure has no matching success event code, so this is the only branch
            // that reports CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST.
            systemEvent = createEventsAndUpdateActiveHostErrors(
                    false,
                    Type.CCTRL_AUTHZ_PLUGIN_CANNOT_PARSE_REQUEST,
                    data,
                    aheUtilityObject);

            AgentEventPeer.updateLinkMap(linkMap, systemEvent, agentEventBean);
        } else {

            // Unrecognized event codes return false without creating any event or touching linkMap
            // or stateHost.
            return false;
        }
        // True means one of the branches above handled the event, even when the system event it
        // produced is null.
        return true;
    }

    /**
     * Splits on the literal pipe character; the escaping is needed because | means alternation in
     * the regex that String.split takes. Trailing empty fields are dropped, so "CCTRL|a||" gives
     * ["CCTRL", "a"], and an empty string gives a single empty field.
     */
    private String[] getEventData(final AgentEvent agentEvent) {

        return agentEvent.getData().split("\\|");
    }

    private boolean isCCTRLModuleCodePresent(final String[] data) {

        // Only the first field is examined. The comparison ignores case, so both "cctrl" and
        // "CCTRL" count as the container control module.
        final String moduleName = data[0];

        if (!moduleName.equalsIgnoreCase(ContainerControlPluginConstants.CCTRL.toString())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Chooses the utility's success or error update by flag and returns whatever system event it
     * produces. When aheUtilityObject is null, no error state is updated and null is returned.
     */
    private SystemEvent createEventsAndUpdateActiveHostErrors(
            final boolean success,
            final ActiveHostErrorType activeHostErrorType,
            final Object[] data,
            final ActiveHostErrorUtilityObject aheUtilityObject)
            throws SQLException {

        SystemEvent systemEvent = null;

        if (aheUtilityObject != null) {

            if (success) {
                systemEvent = aheUtilityObject.updateActiveHostErrorsOnSuccessNoSystemEventSave(activeHostErrorType, data);
            } else {
                // The error update takes an extra second argument, which this class always passes
                // as null.
                systemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(activeHostErrorType, null, data);
            }
        }

        return systemEvent;
    }

}
