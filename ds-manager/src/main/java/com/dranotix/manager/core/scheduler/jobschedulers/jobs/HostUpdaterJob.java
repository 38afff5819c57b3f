package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.general.ErrorCode;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.protocol.exceptions.ProtocolNetworkException;
import com.dranotix.manager.core.protocol.session.AgentCommsTransportOverDB;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The job that brings one host and its agent up to date: it opens a protocol session to the agent, runs the
 * commands of its {@link Action} in order, records on the host what it learned (online or offline, when the
 * agent was last heard from), and raises or clears the host's active errors that the commands spooled.
 */
public class HostUpdaterJob extends Job implements IHostUpdaterJob {

    /**
     * Makes the command that carries out an action.
     */
    public interface IHostUpdaterCommandFactory {
        HostUpdaterCommand createHostUpdaterCommand();
    }

    /**
     * Says whether a job with an action may be queued for a host now.
     */
    public interface ICanQueue {
        boolean canQueue(Host host, ILimitedContext context);
    }

    /**
     * Queues whenever asked.
     */
    public static final ICanQueue CAN_QUEUE_TRUE = (host, context) -> true;

    /**
     * Told when an agent reports other capabilities than the host had.
     */
    public interface IHostCapabilitiesMonitor {
        void capabilitiesChanged(Host stateHost, int oldCapabilities, int newCapabilities, TNSession session) throws Exception;
    }

    private static final ThingsByNamespace<IHostCapabilitiesMonitor> capabilitiesMonitors = new ThingsByNamespace<IHostCapabilitiesMonitor>();

    public static void registerHostCapabilitiesMonitor(Namespace namespace, IHostCapabilitiesMonitor monitor) {
        capabilitiesMonitors.addTo(namespace, monitor);
    }

    public static void deregisterAllHostCapabilitiesMonitors(Namespace namespace) {
        capabilitiesMonitors.removeAllFrom(namespace);
    }

    static List<IHostCapabilitiesMonitor> getCapabilitiesMonitors() {
        return capabilitiesMonitors.getAll();
    }

    /**
     * What a host updater job is asked to do. The core actions are constants; plug-ins register theirs,
     * each with the factory of its command. An action is stored by its name in the flags of the manager
     * job.
     */
    public static final class Action {

        private static final Map<String, Action> actions = new LinkedHashMap<String, Action>();

        /**
         * Asks the agent for its status and events.
         */
        public static final Action CHECK_STATUS = core("CHECK_STATUS", HostUpdaterCommandCheckStatus::new, HostUpdaterCommandGetStatusEvents::new,
                HostUpdaterCommandIssueAgentRequestedCommands::new);
        /**
         * Sends the agent its security configuration.
         */
        public static final Action UPDATE = core("UPDATE", HostUpdaterCommandCheckStatus::new, HostUpdaterCommandGetStatusEvents::new,
                HostUpdaterCommandUpdateSecurityConfiguration::new, HostUpdaterCommandIssueAgentRequestedCommands::new);
        /**
         * Fetches the logs of the modules from the agent.
         */
        public static final Action GET_LOGS = core("GET_LOGS", HostUpdaterCommandCheckStatus::new, HostUpdaterCommandGetLogs::new);
        /**
         * Activates the agent, then sends it its configuration.
         */
        public static final Action ACTIVATE = core("ACTIVATE", HostUpdaterSessionForActivation::new, HostUpdaterCommandGetStatusEvents::new,
                HostUpdaterCommandUpdateSecurityConfiguration::new);
        /**
         * Tells the agent it is no longer managed.
         */
        public static final Action DEACTIVATE = core("DEACTIVATE", HostUpdaterSessionForActivation.Deactivate::new);
        /**
         * A recommendation scan of the host, then an update with the configuration that results.
         */
        public static final Action DETECTION_ENGINE_AND_UPDATE = core("DETECTION_ENGINE_AND_UPDATE", HostUpdaterCommandCheckStatus::new,
                HostUpdaterCommandGetStatusEvents::new, HostUpdaterCommandUpdateSecurityConfiguration::new);

        private final Namespace namespace;
        private final String name;
        private final Resource description;
        private final List<IHostUpdaterCommandFactory> commandFactories;
        private final ICanQueue canQueue;

        private Action(Namespace namespace, String name, Resource description, List<IHostUpdaterCommandFactory> commandFactories, ICanQueue canQueue) {
            this.namespace = namespace;
            this.name = name;
            this.description = description;
            this.commandFactories = commandFactories;
            this.canQueue = canQueue == null ? CAN_QUEUE_TRUE : canQueue;
        }

        private static Action core(String name, IHostUpdaterCommandFactory... factories) {
            Action action = new Action(CoreNamespace.CNS, name, new Resource(CoreNamespace.CNS, "hostUpdater.action." + name),
                    Arrays.asList(factories), CAN_QUEUE_TRUE);
            actions.put(name, action);
            return action;
        }

        /**
         * Registers a plug-in's action.
         *
         * @throws IllegalStateException when another namespace holds an action of that name
         */
        public static Action registerAction(Namespace namespace, String name, Resource description, IHostUpdaterCommandFactory commandFactory,
                ICanQueue canQueue) {
            synchronized (actions) {
                Action existing = actions.get(name);
                if (existing != null && !existing.namespace.equals(namespace)) {
                    throw new IllegalStateException("Host updater action " + name + " is already registered by " + existing.namespace);
                }
                Action action = new Action(namespace, name, description, Collections.singletonList(commandFactory), canQueue);
                actions.put(name, action);
                return action;
            }
        }

        public static void deregisterAllActions(Namespace namespace) {
            synchronized (actions) {
                if (namespace.isCore()) {
                    return;
                }
                actions.values().removeIf(action -> action.namespace.equals(namespace));
            }
        }

        /**
         * The action of a name.
         *
         * @throws IllegalArgumentException when no action has that name
         */
        public static Action valueOf(String name) {
            synchronized (actions) {
                Action action = actions.get(name);
                if (action == null) {
                    throw new IllegalArgumentException("No host updater action " + name);
                }
                return action;
            }
        }

        public static List<Action> values() {
            synchronized (actions) {
                return new ArrayList<Action>(actions.values());
            }
        }

        public String getName() {
            return name;
        }

        public Namespace getNamespace() {
            return namespace;
        }

        public Resource getDescription() {
            return description;
        }

        public boolean canQueue(Host host, ILimitedContext context) {
            return canQueue.canQueue(host, context);
        }

        /**
         * New commands that carry out the action, in the order they run.
         */
        public List<HostUpdaterCommand> createCommands() {
            List<HostUpdaterCommand> commands = new ArrayList<HostUpdaterCommand>();
            for (IHostUpdaterCommandFactory factory : commandFactories) {
                commands.add(factory.createHostUpdaterCommand());
            }
            return commands;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * An active error a command raised or cleared during the job; they are applied when the job ends.
     */
    private static class SpooledError {
        final boolean error;
        final ActiveHostErrorType type;
        final ErrorCode errorCode;
        final Resource description;
        final String details;
        final Object[] parameters;

        SpooledError(boolean error, ActiveHostErrorType type, ErrorCode errorCode, Resource description, String details, Object[] parameters) {
            this.error = error;
            this.type = type;
            this.errorCode = errorCode;
            this.description = description;
            this.details = details;
            this.parameters = parameters;
        }
    }

    private final Integer hostID;
    private final Action action;
    private final IAgentCommsTransport agentTransport;
    private Host host;
    private Host configurationHost;
    private CommandProtocolSession session;
    private final Map<ActiveHostErrorType, SpooledError> spooledErrors = new LinkedHashMap<ActiveHostErrorType, SpooledError>();
    private boolean alertPokeRequired = false;
    private boolean agentOffline = false;
    private boolean updated = false;
    /** The agent's address on the connection of this job; null when unknown. */
    private String agentAddress;

    /**
     * A job the manager starts: it contacts the agent itself when it may, otherwise through the agent's own
     * connection.
     */
    public HostUpdaterJob(Integer hostID, Action action, ILimitedContext context) {
        this(hostID, action, null, context);
    }

    /**
     * A job over the connection an agent opened to the manager.
     */
    public HostUpdaterJob(Integer hostID, Action action, IAgentCommsTransport agentTransport, ILimitedContext context) {
        super(context);
        this.hostID = hostID;
        this.action = action;
        this.agentTransport = agentTransport;
    }

    public Integer getHostID() {
        return hostID;
    }

    public Action getAction() {
        return action;
    }

    /**
     * The host whose agent the job talks to (its state is updated from what the agent reports).
     */
    public Host getHost() {
        return host;
    }

    /**
     * The host whose configuration applies: the host itself, or for a virtual machine protected by an
     * appliance, the machine the appliance protects.
     */
    public Host getConfigurationHost() {
        return configurationHost;
    }

    public String getHostname() {
        return host != null ? host.getHostname() : String.valueOf(hostID);
    }

    public CommandProtocolSession getSession() {
        return session;
    }

    /**
     * The policies that apply to the configuration host, from the host's own policy up to the root.
     */
    public List<SecurityProfile> getSecurityProfilesInChainOrder(TNSession session) throws SQLException {
        Integer securityProfileID = configurationHost.getSecurityProfileID();
        if (securityProfileID == null) {
            return new ArrayList<SecurityProfile>();
        }
        return SecurityProfileChainUtils.getProfilesInChainOrder(SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session), session);
    }

    /**
     * Records that the error of the type is resolved; the success event is described by the description, or
     * when it is null, by the success event type's description with the parameters.
     */
    public void spoolActiveErrorsOnSuccess(ActiveHostErrorType type, Resource description, Object[] parameters) {
        spooledErrors.put(type, new SpooledError(false, type, null, description, null, parameters));
    }

    public void spoolActiveErrorsOnError(ActiveHostErrorType type, ErrorCode errorCode, Resource description, String details, Object[] parameters) {
        spooledErrors.put(type, new SpooledError(true, type, errorCode, description, details, parameters));
    }

    /**
     * Has the alerts of the tenant recomputed when the job ends, as after a change that raises or clears
     * an alert.
     */
    public void alertPokeForHostsRequired() {
        alertPokeRequired = true;
    }

    /**
     * Marks that the agent received a new configuration in this job.
     */
    void setUpdated() {
        updated = true;
    }

    /**
     * True when the job runs over a connection the agent opened.
     */
    public boolean isAgentInitiated() {
        return agentTransport != null;
    }

    void markAgentOffline() {
        agentOffline = true;
    }

    public boolean isAgentOffline() {
        return agentOffline;
    }

    /**
     * True when the error says the agent could not be reached: the job found the agent offline, or the code
     * is that of a network failure.
     */
    public static boolean isAgentOfflineError(HostUpdaterJob job, ErrorCode error) {
        if (job != null && job.agentOffline) {
            return true;
        }
        return error != null && error == ErrorCode.AGENT_OFFLINE;
    }

    @Override
    protected int getMetricWeight() {
        return action == Action.GET_LOGS || action == Action.ACTIVATE ? 2 : 1;
    }

    @Override
    public String toString() {
        return "HostUpdaterJob[" + action + ", host " + hostID + "]";
    }

    @Override
    protected void onRun() {
        try {
            if (!loadHosts()) {
                return;
            }
            session = openSession();
            try {
                runCommands();
            } finally {
                agentAddress = session.getTransport() == null ? null : session.getTransport().getHostAddress();
                session.disconnect();
            }
            finish();
        } catch (SQLException ex) {
            log.error("Host updater job " + this + " failed", ex);
            setFailed(true);
        }
    }

    private boolean loadHosts() throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            host = HostPeer.retrieveByPK(hostID, connection);
            if (host.isVirtualAgent() && host.getParentHostID() != null) {
                configurationHost = HostPeer.retrieveByPK(host.getParentHostID(), connection);
            } else {
                configurationHost = host;
            }
            return true;
        } catch (SQLException ex) {
            log.warn("Host " + hostID + " of " + this + " could not be loaded; it may have been deleted", ex);
            return false;
        }
    }

    private CommandProtocolSession openSession() {
        if (agentTransport != null) {
            return new CommandProtocolSession(agentTransport, context);
        }
        if (host.getAllowDSMToAgentComms()) {
            return new CommandProtocolSession(host, action != Action.ACTIVATE, context);
        }
        return new CommandProtocolSession(new AgentCommsTransportOverDB(host, context), context);
    }

    private void runCommands() {
        for (HostUpdaterCommand command : action.createCommands()) {
            try {
                command.execute(this);
            } catch (ProtocolNetworkException ex) {
                agentOffline = true;
                log.info("Agent of " + getHostname() + " is not reachable: " + ex.getMessage());
                break;
            } catch (Exception ex) {
                log.warn("Command " + command + " of " + this + " failed", ex);
                setFailed(true);
            }
        }
    }

    /**
     * Records what the job learned on the host and applies the spooled active errors.
     */
    private void finish() throws SQLException {
        Date now = new Date();
        boolean ipChanged = false;
        if (agentOffline) {
            // only an activated agent goes offline; a computer without one keeps its state
            if (host.isAgentActivated()) {
                host.setAgentStateCode(AgentStates.OFFLINE_STATE.getCode());
                spoolActiveErrorsOnError(ActiveHostError.Type.AGENT_HEARTBEAT_STATUS, ErrorCode.AGENT_OFFLINE,
                        new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.agentOffline"), "", null);
            }
            setFailed(true);
        } else {
            if (host.getAgentStateCode() == AgentStates.OFFLINE_STATE.getCode()) {
                host.setAgentStateCode(AgentStates.MANAGED_ONLINE_STATE.getCode());
            }
            host.setLastAgentCommunication(now);
            if (agentAddress != null && !agentAddress.isEmpty() && !agentAddress.equals(host.getLastIPUsed())) {
                ipChanged = !host.getLastIPUsed().isEmpty();
                host.setLastIPUsed(agentAddress);
            }
            spoolActiveErrorsOnSuccess(ActiveHostError.Type.AGENT_HEARTBEAT_STATUS, null, null);
            if (updated) {
                host.setLastSuccessfulUpdate(now);
            }
        }
        if (action == Action.UPDATE || action == Action.DETECTION_ENGINE_AND_UPDATE) {
            host.setLastUpdateAttempt(now);
        }
        try (TNConnection connection = context.beginConnection()) {
            host.save(connection);
            if (!spooledErrors.isEmpty()) {
                ActiveHostErrorUtilityObject utility = new ActiveHostErrorUtilityObject(host, configurationHost, connection);
                for (SpooledError spooled : spooledErrors.values()) {
                    if (spooled.error) {
                        utility.updateActiveHostErrorsOnError(spooled.type, spooled.errorCode, spooled.description, false,
                                spooled.details == null ? "" : spooled.details);
                    } else if (spooled.description != null) {
                        utility.updateActiveHostErrorsOnSuccess(spooled.type, null, spooled.description, false, false);
                    } else {
                        utility.updateActiveHostErrorsOnSuccess(spooled.type, spooled.parameters == null ? new Object[0] : spooled.parameters);
                    }
                }
                alertPokeRequired = true;
            }
        }
        if (ipChanged) {
            Triggers.fire(CoreEventBasedTaskType.Type.AGENT_USED_IP_CHANGED, hostID, context);
        }
        if (alertPokeRequired) {
            Alerts.poke(context);
        }
    }
}
