/*
 * Fetches the events the host's agent logged after the host's stored event mark, at most
 * MAX_EVENTS per run, and saves them on one database connection. It then hands that connection,
 * the agent status and both hosts to two groups of plug-in callbacks through one shared
 * CallbackData. Events go to the database before any callback runs, and the status checkers run
 * before the other callbacks. The connection closes only after both loops end. The pending
 * GET_EVENTS request is cleared from the session only when the whole body finishes without an
 * exception.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.db.AgentEvent;
import com.dranotix.manager.core.db.AgentEventPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.protocol.objects.Commands;
import com.dranotix.manager.core.protocol.objects.DatabaseObjectFactory;
import com.dranotix.manager.core.protocol.objects.GetEventsRequest;
import com.dranotix.manager.core.protocol.objects.GetEventsResponse;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the events the agent logged about itself since the last fetch and stores them. Each event is
 * offered to the plug-ins, which raise or clear their active errors for it and link it to the system event
 * they log; the rest are stored unlinked. Then the status callbacks of the plug-ins read the agent's status.
 */
public class HostUpdaterCommandGetStatusEvents extends HostUpdaterCommand {

    /**
     * The most events fetched in one job.
     */
    public static final int MAX_EVENTS = 1000;

    /**
     * What the status callbacks get.
     */
    public static class CallbackData {
        private final HostUpdaterJob job;
        private final AgentStatus agentStatus;
        private final Host stateHost;
        private final Host configurationHost;
        /**
         * This is the connection opened in commandBody. It stays open only while the callbacks run
         * and is closed by the try-with-resources once both loops end.
         */
        private final TNConnection connection;

        public CallbackData(HostUpdaterJob job, AgentStatus agentStatus, Host stateHost, Host configurationHost, TNConnection connection) {
            this.job = job;
            this.agentStatus = agentStatus;
            this.stateHost = stateHost;
            this.configurationHost = configurationHost;
            this.connection = connection;
        }

        public HostUpdaterJob getJob() {
            return job;
        }

        public AgentStatus getAgentStatus() {
            return agentStatus;
        }

        public Host getStateHost() {
            return stateHost;
        }

        public Host getConfigurationHost() {
            return configurationHost;
        }

        public TNConnection getConnection() {
            return connection;
        }
    }

    /**
     * The registries are keyed by namespace so that deregisterCallbacks can drop all of a
     * plug-in's callbacks at once. Status checkers may throw only unchecked exceptions, while the
     * other group may throw SQLException.
     */
    private static final ThingsByNamespace<IVoidCallback<CallbackData, RuntimeException>> statusCheckerCallbacks = new ThingsByNamespace<IVoidCallback<CallbackData, RuntimeException>>();
    private static final ThingsByNamespace<IVoidCallback<CallbackData, SQLException>> callbacks = new ThingsByNamespace<IVoidCallback<CallbackData, SQLException>>();

    public static void registerStatusCheckerCallback(Namespace namespace, IVoidCallback<CallbackData, RuntimeException> callback) {
        statusCheckerCallbacks.addTo(namespace, callback);
    }

    public static void registerCallback(Namespace namespace, IVoidCallback<CallbackData, SQLException> callback) {
        callbacks.addTo(namespace, callback);
    }

    public static void deregisterCallbacks(Namespace namespace) {
        statusCheckerCallbacks.removeAllFrom(namespace);
        callbacks.removeAllFrom(namespace);
    }

    @Override
    protected void commandBody(HostUpdaterJob job) throws Exception {
        CommandProtocolSession session = job.getSession();
        AgentStatus status = session.getAgentStatus();
        Host stateHost = job.getHost();
        Host configurationHost = job.getConfigurationHost();

        GetEventsRequest request = new GetEventsRequest();
        request.setType(GetEventsRequest.TYPE_AGENT);
        // A host with no mark yet asks from ID 0, which means from the start of the agent's log.
        request.setLastEventID(stateHost.getLastAgentEventID() == null ? 0 : stateHost.getLastAgentEventID().longValue());
        request.setLimit(MAX_EVENTS);
        GetEventsResponse response = session.getEvents(request);

        try (TNConnection connection = job.context.beginConnection()) {
            saveAgentEvents(response.getAgentEvents(), stateHost, configurationHost, connection);

            CallbackData callbackData = new CallbackData(job, status, stateHost, configurationHost, connection);
            // A failing status checker is logged and skipped, so the checkers after it still run.
            for (IVoidCallback<CallbackData, RuntimeException> callback : statusCheckerCallbacks.getAll()) {
                try {
                    callback.performVoidCallback(callbackData);
                } catch (RuntimeException ex) {
                    log.warn("Status checker failed for host " + job.getHostname(), ex);
                }
            }
            // Only SQLException is caught here. A RuntimeException from one of these callbacks
            // leaves the method, closes the connection and skips clearing GET_EVENTS.
            for (IVoidCallback<CallbackData, SQLException> callback : callbacks.getAll()) {
                try {
                    callback.performVoidCallback(callbackData);
                } catch (SQLException ex) {
                    log.warn("Status event callback failed for host " + job.getHostname(), ex);
                }
            }
        }
        // This is reached only after saving and both callback loops succeed, so a failed run
        // leaves GET_EVENTS requested.
        session.removeRequestedCommand(Commands.GET_EVENTS);
    }

    /**
     * Stores the events, the system events the plug-ins logged for them first, and moves the host's mark
     * past the last one.
     */
    static void saveAgentEvents(List<com.dranotix.manager.core.protocol.objects.AgentEvent> events, Host stateHost, Host configurationHost,
            TNConnection connection) throws SQLException {
        // With no events, the host's mark is left exactly as it was.
        if (events.isEmpty()) {
            return;
        }
        // The origin is 1 for a virtual agent and 0 otherwise, and it is passed on to every
        // linking call.
        int origin = stateHost.isVirtualAgent() ? 1 : 0;
        ActiveHostErrorUtilityObject utility = new ActiveHostErrorUtilityObject(stateHost, configurationHost, connection);
        // Linked events are grouped under the system event they belong to. The key may be null,
        // and that case is handled when the groups are saved.
        HashMap<SystemEvent, List<AgentEvent>> linkMap = new HashMap<SystemEvent, List<AgentEvent>>();
        List<AgentEvent> unlinked = new ArrayList<AgentEvent>();
        // The mark never moves backwards. For example, with a stored mark of 40 and events 41, 45
        // and 43, lastID ends at 45. If every event is at or below 40, it stays at 40.
        long lastID = stateHost.getLastAgentEventID() == null ? 0 : stateHost.getLastAgentEventID().longValue();
        for (com.dranotix.manager.core.protocol.objects.AgentEvent event : events) {
            // A false return means no plug-in linked the event, so it is stored against the
            // configuration host's ID with no system event.
            if (!AgentEventPeer.saveLinkedAgentEvents(event, null, stateHost, configurationHost, utility, linkMap, origin, connection)) {
                unlinked.add(DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID()));
            }
            lastID = Math.max(lastID, event.getId());
        }
        for (Map.Entry<SystemEvent, List<AgentEvent>> entry : linkMap.entrySet()) {
            Long systemEventID = null;
            if (entry.getKey() != null) {
                // A new system event is saved first so that it has an ID before its agent events
                // point to it.
                if (entry.getKey().isNew()) {
                    entry.getKey().save(connection);
                }
                // A null key leaves systemEventID null, so those agent events are saved unlinked.
                systemEventID = entry.getKey().getSystemEventID();
            }
            for (AgentEvent agentEvent : entry.getValue()) {
                agentEvent.setSystemEventID(systemEventID);
                agentEvent.save(connection);
            }
        }
        for (AgentEvent agentEvent : unlinked) {
            agentEvent.save(connection);
        }
        // The mark is set only after every save succeeded, because a SQLException from any save
        // leaves the method before this line.
        stateHost.setLastAgentEventID(Long.valueOf(lastID));
    }
}
