/*
 * Builds a host's security configuration and sends it to the agent. Every component provider's
 * parts are merged into one SecurityConfigurationComponents, the IP lists, port lists and
 * schedules the rules refer to by ID are loaded into it, and the final protocol callbacks run on
 * the result. After a successful send, the job is marked updated, the host's requires-update flag
 * is cleared, success is spooled for the update error type, and the pending
 * SET_SECURITY_CONFIGURATION request is removed. Registered callbacks are then filtered by
 * checkAgentStatus, and the agent status is refreshed once, only when at least one callback wants
 * it.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.configuration.SecurityConfigurationFactory;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.protocol.objects.AllSCCPFactories;
import com.dranotix.manager.core.protocol.objects.Commands;
import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationInnerList;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.RequiredCommonObjects;
import com.pelsavio.ds.platform.objects.protocol.ScanSettingsSet;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
        /**
         * In commandBody this holds the connection that was opened for building the configuration,
         * so callbacks run inside that same connection's lifetime.
         */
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

    /**
     * The registry is keyed by namespace so that deregisterCallbacks removes all of one plug-in's
     * callbacks together.
     */
    private static final ThingsByNamespace<Callback> registeredCallbacks = new ThingsByNamespace<Callback>();

    public static void registerCallback(Namespace namespace, Callback callback) {
        registeredCallbacks.addTo(namespace, callback);
    }

    public static void deregisterCallbacks(Namespace namespace) {
        registeredCallbacks.removeAllFrom(namespace);
    }

    /**
     * The host's security configuration: the components of every provider (the core's and each plug-in's)
     * merged, the IP lists, port lists and schedules their rules refer to, then the plug-ins' final callbacks.
     * Each provider records in the job the active host errors its part raised or resolved.
     */
    public static SecurityConfiguration createSecurityConfiguration(Host configurationHost, Host stateHost, IHostUpdaterJob job, Context context,
            TNSession session) throws Exception {
        // One timestamp is taken and passed to every provider and to the configuration, so all
        // parts share the same start time.
        long startTime = System.currentTimeMillis();
        SecurityConfigurationComponents components = new SecurityConfigurationComponents();
        List<AbstractSecurityConfigurationComponentProvider> providers = AllSCCPFactories.getProviders();
        // Providers are merged in the order getProviders returns them, so their elements and inner
        // lists are appended in that order.
        for (AbstractSecurityConfigurationComponentProvider provider : providers) {
            merge(components, provider.getSecurityConfigurationComponents(configurationHost, stateHost, job, startTime, session));
        }
        // Active errors are spooled in a separate pass, which runs only after every provider has
        // built its components without throwing.
        for (AbstractSecurityConfigurationComponentProvider provider : providers) {
            provider.spoolActiveErrors(job, configurationHost, stateHost);
        }
        // Common objects are resolved after all merges, because by then the required ID
        // collections hold the references of every provider.
        addCommonObjects(components, session);
        SecurityConfiguration configuration = new SecurityConfiguration(stateHost.getHostID(), startTime, components);
        SecurityConfigurationFactory.runFinalProtocolCallbacks(configuration, configurationHost, stateHost, context);
        return configuration;
    }

    /**
     * A null contribution is ignored. For each plain set, the merged result replaces the target's.
     * For the agent configuration and scan settings, a target with none simply takes the
     * contribution's object, while an existing one has its inner parts merged in place.
     * getRequiredCommonObjects is dereferenced without a null check, and its ID collections and
     * fake IPs are appended to the target's.
     */
    static void merge(SecurityConfigurationComponents into, SecurityConfigurationComponents from) {
        if (from == null) {
            return;
        }
        into.setHostFiltersComponents(merge(into.getHostFiltersComponents(), from.getHostFiltersComponents()));
        into.setSecurityConfigComponents(merge(into.getSecurityConfigComponents(), from.getSecurityConfigComponents()));
        into.setSecurityProfileComponents(merge(into.getSecurityProfileComponents(), from.getSecurityProfileComponents()));
        into.setScanCachePolicyAssignments(merge(into.getScanCachePolicyAssignments(), from.getScanCachePolicyAssignments()));
        AgentConfigurationSet agentConfig = from.getAgentConfigComponents();
        if (into.getAgentConfigComponents() == null) {
            into.setAgentConfigComponents(agentConfig);
        } else if (agentConfig != null) {
            AgentConfigurationSet target = into.getAgentConfigComponents();
            merge(target.getTopLevelSet(), agentConfig.getTopLevelSet());
            merge(target.getFeature(), agentConfig.getFeature());
            target.setLogConfiguration(merge(target.getLogConfiguration(), agentConfig.getLogConfiguration()));
        }
        ScanSettingsSet scanSettings = from.getScanSettings();
        if (into.getScanSettings() == null) {
            into.setScanSettings(scanSettings);
        } else if (scanSettings != null) {
            into.getScanSettings().setScanCacheSettings(merge(into.getScanSettings().getScanCacheSettings(), scanSettings.getScanCacheSettings()));
        }
        RequiredCommonObjects required = from.getRequiredCommonObjects();
        into.requiredCommonObjects.ipListIDs.addAll(required.ipListIDs);
        into.requiredCommonObjects.portListIDs.addAll(required.portListIDs);
        into.requiredCommonObjects.scheduleIDs.addAll(required.scheduleIDs);
        into.requiredCommonObjects.scanCachePolicyIDs.addAll(required.scanCachePolicyIDs);
        into.requiredCommonObjects.fakeIPs.addAll(required.fakeIPs);
    }

    /**
     * The target is changed in place and returned. When the target is null, the contribution's own
     * object is returned, so for example a first provider's set A becomes the accumulator, and
     * later providers' attributes, elements and inner lists are added into A.
     */
    private static ConfigurationSet merge(ConfigurationSet into, ConfigurationSet from) {
        if (from == null) {
            return into;
        }
        if (into == null) {
            return from;
        }
        for (Map.Entry<String, Object> attribute : from.getAttributes().entrySet()) {
            into.addAttribute(attribute.getKey(), attribute.getValue());
        }
        into.elements.addAll(from.elements);
        into.innerLists.addAll(from.innerLists);
        return into;
    }

    /**
     * Adds the IP lists (written with the configuration's generated lists), port lists and schedules that the
     * rules refer to by ID.
     */
    static void addCommonObjects(SecurityConfigurationComponents components, TNSession session) throws SQLException {
        // IP lists are not written as inner lists like port lists and schedules. Instead, they are
        // added to the required objects' fakeIPs.
        RequiredCommonObjects required = components.requiredCommonObjects;
        List<IPList> ipLists = new ArrayList<IPList>();
        SecurityConfigurationFactory.addIPListsToCollection(required.ipListIDs, ipLists, session);
        for (IPList ipList : ipLists) {
            RequiredCommonObjects.FakeIPList list = new RequiredCommonObjects.FakeIPList();
            list.ID = ipList.getIPListID().intValue();
            list.name = ipList.getName();
            list.IPs = ipList.getItems();
            required.fakeIPs.add(list);
        }
        List<PortList> portLists = new ArrayList<PortList>();
        SecurityConfigurationFactory.addPortListsToCollection(required.portListIDs, portLists, session);
        List<SecurityConfiguration.PortList> portListObjects = new ArrayList<SecurityConfiguration.PortList>();
        for (PortList portList : portLists) {
            portListObjects.add(new SecurityConfiguration.PortList(portList.getPortListID().intValue(), portList.getName(), portList.getItems()));
        }
        List<Schedule> schedules = new ArrayList<Schedule>();
        SecurityConfigurationFactory.addSchedulesToCollection(required.scheduleIDs, schedules, session);
        List<SecurityConfiguration.Schedule> scheduleObjects = new ArrayList<SecurityConfiguration.Schedule>();
        for (Schedule schedule : schedules) {
            scheduleObjects.add(new SecurityConfiguration.Schedule(schedule.getScheduleID().intValue(), schedule.getName(), schedule.getHourOfWeek()));
        }
        // IP lists have already been added at this point, so returning early only skips creating a
        // security config set that would carry no inner lists.
        if (portListObjects.isEmpty() && scheduleObjects.isEmpty()) {
            return;
        }
        ConfigurationSet securityConfig = components.getSecurityConfigComponents();
        // If no provider supplied a security config set, an empty one is created here to hold the
        // port list and schedule inner lists.
        if (securityConfig == null) {
            securityConfig = new ConfigurationSet();
            components.setSecurityConfigComponents(securityConfig);
        }
        if (!portListObjects.isEmpty()) {
            securityConfig.innerLists.add(new ConfigurationInnerList(SecurityConfiguration.PortList.class, portListObjects));
        }
        if (!scheduleObjects.isEmpty()) {
            securityConfig.innerLists.add(new ConfigurationInnerList(SecurityConfiguration.Schedule.class, scheduleObjects));
        }
    }

    @Override
    public ActiveHostErrorType eventType() {
        return ActiveHostError.Type.UPDATE_SECURITY_CONFIG;
    }

    @Override
    protected void commandBody(HostUpdaterJob job) throws Exception {
        CommandProtocolSession session = job.getSession();
        Host stateHost = job.getHost();
        // The connection spans building the configuration and running the callbacks, and it closes
        // after both.
        try (TNConnection connection = job.context.beginConnection()) {
            SecurityConfiguration securityConfiguration = createSecurityConfiguration(job.getConfigurationHost(), stateHost, job, job.context,
                    connection);
            // If the send throws, none of the following steps run: the host keeps requiring an
            // update and the command stays requested.
            session.sendSecurityConfiguration(securityConfiguration);
            job.setUpdated();
            stateHost.setRequiresUpdate(false);
            job.spoolActiveErrorsOnSuccess(ActiveHostError.Type.UPDATE_SECURITY_CONFIG, null, null);
            session.removeRequestedCommand(Commands.SET_SECURITY_CONFIGURATION);

            // Filtering happens first so that the agent status is refreshed only when a callback
            // needs it, and then just once for all of them.
            List<Callback> wanted = new ArrayList<Callback>();
            for (Callback callback : registeredCallbacks.getAll()) {
                if (callback.checkAgentStatus(stateHost)) {
                    wanted.add(callback);
                }
            }
            if (!wanted.isEmpty()) {
                CallbackData callbackData = new CallbackData(stateHost, session.refreshAgentStatus(), connection);
                for (Callback callback : wanted) {
                    // A failing callback is logged so that the remaining callbacks still run and
                    // the update itself still counts as done.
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
