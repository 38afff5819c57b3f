package com.pelsavio.manager.core.ctd;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the agent events that report a backed-up file (a file the agent kept a copy of, so it can
 * be submitted for analysis) to the callbacks that plug-ins registered.
 */
public final class BackupFileAgentEventHandler {

    /**
     * The backed-up file an agent reported: the computer, the agent's event number and the event's
     * description, with the session to act in.
     */
    public static class CallbackData {
        private final TNSession session;
        private final Integer hostID;
        private final Integer eventNumber;
        private final String description;

        public CallbackData(TNSession session, Integer hostID, Integer eventNumber, String description) {
            this.session = session;
            this.hostID = hostID;
            this.eventNumber = eventNumber;
            this.description = description;
        }

        public TNSession getSession() {
            return session;
        }

        public Integer getHostID() {
            return hostID;
        }

        public Integer getEventNumber() {
            return eventNumber;
        }

        public String getDescription() {
            return description;
        }
    }

    private static final Map<Namespace, List<IVoidCallback<CallbackData, SQLException>>> callbacks = new ConcurrentHashMap<>();

    private BackupFileAgentEventHandler() {
    }

    public static void registerCallback(Namespace namespace, IVoidCallback<CallbackData, SQLException> callback) {
        callbacks.computeIfAbsent(namespace, n -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public static void deregisterCallbacks(Namespace namespace) {
        callbacks.remove(namespace);
    }

    /**
     * Runs every registered callback for the event, in registration order per plug-in.
     */
    public static void handle(CallbackData data) throws SQLException {
        List<IVoidCallback<CallbackData, SQLException>> all = new ArrayList<>();
        callbacks.values().forEach(all::addAll);
        for (IVoidCallback<CallbackData, SQLException> callback : all) {
            callback.performVoidCallback(data);
        }
    }
}
