package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.configuration.SecurityConfigurationFactory;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.protocol.objects.Commands;
import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the host's security configuration from the core's and the plug-ins' components and sends it to the
 * agent. Once the agent took it, the host no longer requires an update, and the plug-ins whose callbacks
 * want it read the agent's status as it is after the update.
 */
public class HostUpdaterCommandUpdateSecurityConfiguration extends HostUpdaterCommand {

    /**
     * What a callback gets after an update.
     */
    public static class CallbackData {
        private final Host host;
        private final AgentStatus agentStatus;
        private final TNSession connection;

        public CallbackData(Host host, AgentStatus agentStatus, TNSession connection) {
            this.host = host;
            this.agentStatus = agentStatus;
            this.connection = connection;
        }

        public Host getHost() {
            return host;
        }

        public AgentStatus getAgentStatus() {
            return agentStatus;
        }

        public TNSession getConnection() {
            return connection;
        }
    }

    /**
     * A plug-in's callback after an update. It is called only for hosts whose agent it says can report the
     * status it reads.
     */
    public abstract static class Callback implements IVoidCallback<CallbackData, RuntimeException> {

        public Callback() {
        }

        /**
         * Whether the agent of the host reports what performVoidCallback reads.
         */
        public abstract boolean checkAgentStatus(IHost host);

        @Override
        public abstract void performVoidCallback(CallbackData callbackData);
    }

    private static final ThingsByNamespace<Callback> registeredCallbacks = new ThingsByNamespace<Callback>();

    public static void registerCallback(Namespace namespace, Callback callback) {
        registeredCallbacks.addTo(namespace, callback);
    }

    public static void deregisterCallbacks(Namespace namespace) {
        registeredCallbacks.removeAllFrom(namespace);
    }

    @Override
    public ActiveHostErrorType eventType() {
        return ActiveHostError.Type.UPDATE_SECURITY_CONFIG;
    }

    @Override
    protected void commandBody(HostUpdaterJob job) throws Exception {
        CommandProtocolSession session = job.getSession();
        Host stateHost = job.getHost();
        try (TNConnection connection = job.context.beginConnection()) {
            SecurityConfiguration securityConfiguration = SecurityConfigurationFactory.createSecurityConfiguration(job.getConfigurationHost(),
                    stateHost, job, connection);
            session.sendSecurityConfiguration(securityConfiguration);
            job.setUpdated();
            stateHost.setRequiresUpdate(false);
            job.spoolActiveErrorsOnSuccess(ActiveHostError.Type.UPDATE_SECURITY_CONFIG, null, null);
            session.removeRequestedCommand(Commands.SET_SECURITY_CONFIGURATION);

            List<Callback> wanted = new ArrayList<Callback>();
            for (Callback callback : registeredCallbacks.getAll()) {
                if (callback.checkAgentStatus(stateHost)) {
                    wanted.add(callback);
                }
            }
            if (!wanted.isEmpty()) {
                CallbackData callbackData = new CallbackData(stateHost, session.refreshAgentStatus(), connection);
                for (Callback callback : wanted) {
                    try {
                        callback.performVoidCallback(callbackData);
                    } catch (RuntimeException ex) {
                        log.warn("Update callback failed for host " + job.getHostname(), ex);
                    }
                }
            }
        }
    }
}
