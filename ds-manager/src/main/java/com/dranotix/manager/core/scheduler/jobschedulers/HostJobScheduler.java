package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.db.ManagerJobPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.scheduler.JobLoad;
import com.dranotix.manager.core.scheduler.ManagerJobBuilder;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the host updater jobs. A pass queues a job for every managed host whose configuration changed
 * (it requires an update) and a status check for every one not heard from for its heartbeat period times
 * its maximum missed heartbeats; the plug-ins' spool callbacks queue the jobs of their actions; then the
 * queued host jobs run.
 */
public class HostJobScheduler extends JobSchedulerDistributedSpooling {

    private static final long serialVersionUID = 1L;

    public static final String HOSTS = "hosts";

    /** hosts.VirtualType of a virtual machine protected by an appliance, without an agent of its own. */
    static final int VIRTUAL_TYPE_AGENTLESS_VM = 1;
    /** hosts.VirtualPowerState of a powered on virtual machine. */
    static final int VIRTUAL_POWER_STATE_ON = 2;

    /**
     * What the plug-ins' spool callbacks get: this scheduler, to queue jobs with, and a connection to
     * select the hosts with.
     */
    public static class CallbackData {
        private final HostJobScheduler jobScheduler;
        private final TNSession connection;

        public CallbackData(HostJobScheduler jobScheduler, TNSession connection) {
            this.jobScheduler = jobScheduler;
            this.connection = connection;
        }

        public HostJobScheduler getJobScheduler() {
            return jobScheduler;
        }

        public TNSession getConnection() {
            return connection;
        }
    }

    private static final ThingsByNamespace<IVoidCallback<CallbackData, Exception>> spoolCallbacks = new ThingsByNamespace<IVoidCallback<CallbackData, Exception>>();

    public static void registerSpoolCallback(Namespace namespace, IVoidCallback<CallbackData, Exception> callback) {
        spoolCallbacks.addTo(namespace, callback);
    }

    public static void deregisterAllSpoolCallbacks(Namespace namespace) {
        spoolCallbacks.removeAllFrom(namespace);
    }

    /**
     * Makes a host updater job from a manager job: the object ID is the host, the flags name the action.
     */
    public static class HostUpdaterJobFactory implements IJobFactory {
        public Job createJob(ManagerJob managerJob, SystemContext context) {
            return new HostUpdaterJob(managerJob.getObjectID(), HostUpdaterJob.Action.valueOf(managerJob.getFlags()), context);
        }
    }

    private static final HostUpdaterJobFactory jobFactory = new HostUpdaterJobFactory();

    @Override
    public Type getType() {
        return Type.HOST;
    }

    @Override
    protected ManagerJobs.Type getManagerJobType() {
        return ManagerJobs.Type.HOST_UPDATE;
    }

    @Override
    protected IJobFactory getJobFactory() {
        return jobFactory;
    }

    // ------------------------------------------------------------------------------------------------
    // The conditions on hosts that the core and the plug-ins select with
    // ------------------------------------------------------------------------------------------------

    private static Where eq(String column, int value) {
        return new Where(HOSTS, column, Where.Operator.EQUAL, Types.INTEGER, Integer.valueOf(value));
    }

    /**
     * Hosts the manager may contact itself.
     */
    public static Where getWhereDsmCommsPermitted() {
        return new Where(HOSTS, "AllowDSMToAgentComms", Where.Operator.EQUAL, Types.BOOLEAN, Boolean.TRUE);
    }

    /**
     * Hosts that are managed and whose agent is activated (online, activating, updating or offline).
     */
    public static Where getWhereNeutralOrActivated() {
        return eq("StateCode", 0).and(new Where(HOSTS, "AgentStateCode", Where.Operator.IN, Types.INTEGER,
                new Integer[] { AgentStates.MANAGED_ONLINE_STATE.getCode(), AgentStates.ACTIVATING_STATE.getCode(),
                        AgentStates.UPDATING_STATE.getCode(), AgentStates.OFFLINE_STATE.getCode() }));
    }

    /**
     * Hosts whose agent is not offline.
     */
    public static Where getWhereNotOffline() {
        return new Where(HOSTS, "AgentStateCode", Where.Operator.NOT_EQUAL, Types.INTEGER, Integer.valueOf(AgentStates.OFFLINE_STATE.getCode()));
    }

    /**
     * Hosts that are not virtual machines protected by an appliance, or are and are powered on.
     */
    public static Where getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn() {
        return new Where(HOSTS, "VirtualType", Where.Operator.IS_NULL)
                .or(new Where(HOSTS, "VirtualType", Where.Operator.NOT_EQUAL, Types.INTEGER, Integer.valueOf(VIRTUAL_TYPE_AGENTLESS_VM)))
                .or(eq("VirtualPowerState", VIRTUAL_POWER_STATE_ON));
    }

    /**
     * Loads only the columns that queueing a host job reads.
     */
    public static void addPropertiesToPopulateForHostSelectCriteria(Criteria criteria) {
        criteria.addPropertiesToPopulate("HostID", "Hostname", "StateCode", "AgentStateCode", "AllowDSMToAgentComms", "VirtualType",
                "VirtualPowerState", "ParentHostID");
    }

    // ------------------------------------------------------------------------------------------------
    // Queueing
    // ------------------------------------------------------------------------------------------------

    /**
     * Whether a job with the action may run for the host now: the action allows it, and (unless forced) the
     * host is managed, its agent is activated and online, and the job is not the job asking.
     *
     * @param job - the job that asks, when a job asks for a further action on its own host; null otherwise
     */
    public static boolean isOkToPerformAction(HostUpdaterJob job, Host host, boolean force, HostUpdaterJob.Action action, ILimitedContext context) {
        if (host == null || !action.canQueue(host, context)) {
            return false;
        }
        if (force) {
            return true;
        }
        if (host.getStateCode() != 0) {
            return false;
        }
        if (action == HostUpdaterJob.Action.ACTIVATE) {
            return true;
        }
        if (!AgentStates.isManaged(host.getAgentStateCode())) {
            return false;
        }
        if (job != null) {
            return !job.isAgentOffline();
        }
        return action == HostUpdaterJob.Action.CHECK_STATUS || host.getAgentStateCode() != AgentStates.OFFLINE_STATE.getCode();
    }

    /**
     * Queues a job with the action for each host it may run for, unless one is queued already.
     *
     * @return the number of jobs queued
     */
    public int queueHostJobs(Collection<? extends Host> hosts, boolean force, HostUpdaterJob.Action action, Context context) throws SQLException {
        Set<Integer> queued = getQueuedHostIDs(action, context);
        int count = 0;
        for (Host host : hosts) {
            if (queued.contains(host.getHostID()) || !isOkToPerformAction(null, host, force, action, context)) {
                continue;
            }
            new ManagerJobBuilder(ManagerJobs.Type.HOST_UPDATE).setObjectID(host.getHostID()).setFlags(action.toString()).spool(this, context);
            queued.add(host.getHostID());
            count++;
        }
        return count;
    }

    /**
     * The hosts that have a job with the action queued and not yet run.
     */
    static Set<Integer> getQueuedHostIDs(HostUpdaterJob.Action action, ILimitedContext context) throws SQLException {
        Criteria criteria = new Criteria(ManagerJob.TYPE.eq(Integer.valueOf(ManagerJobs.Type.HOST_UPDATE.getInt())));
        criteria.and(ManagerJob.FLAGS.eq(action.toString()));
        criteria.and(ManagerJob.COMPLETEDDATE.isNull());
        criteria.and(ManagerJob.OWNDATE.isNull());
        criteria.and(ManagerJobPeer.getWhereTenant(context.getTenantInfo()));
        Set<Integer> hostIDs = new HashSet<Integer>();
        try (T0Connection connection = context.beginT0Connection()) {
            for (ManagerJob job : ManagerJobPeer.doSelect(criteria, connection)) {
                hostIDs.add(job.getObjectID());
            }
        }
        return hostIDs;
    }

    @Override
    protected void lookForJobsToSpool(Context context) throws Exception {
        try (TNConnection connection = context.beginConnection()) {
            Criteria updates = new Criteria(new Where(HOSTS, "RequiresUpdate", Where.Operator.EQUAL, Types.BOOLEAN, Boolean.TRUE));
            updates.and(getWhereNeutralOrActivated());
            updates.and(getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
            addPropertiesToPopulateForHostSelectCriteria(updates);
            queueHostJobs(HostPeer.doSelectWithHidden(updates, connection), false, HostUpdaterJob.Action.UPDATE, context);

            long now = System.currentTimeMillis();
            Criteria checks = new Criteria(getWhereDsmCommsPermitted());
            checks.and(getWhereNeutralOrActivated());
            checks.and(getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
            addPropertiesToPopulateForHostSelectCriteria(checks);
            checks.addPropertiesToPopulate("SecurityProfileID");
            Set<Integer> busy = JobLoad.getHostIDsWithOffboardLoad(connection);
            List<Host> silent = new ArrayList<Host>();
            for (Host host : HostPeer.doSelectWithHidden(checks, connection)) {
                if (!busy.contains(host.getHostID()) && hasMissedHeartbeats(host, now, connection)) {
                    silent.add(host);
                }
            }
            queueHostJobs(silent, false, HostUpdaterJob.Action.CHECK_STATUS, context);

            CallbackData callbackData = new CallbackData(this, connection);
            for (IVoidCallback<CallbackData, Exception> callback : spoolCallbacks.getAll()) {
                try {
                    callback.performVoidCallback(callbackData);
                } catch (Exception ex) {
                    log.warn("Host job spool callback failed", ex);
                }
            }
        }
    }

    /**
     * Whether the host's agent has not been heard from for its own heartbeat period times its maximum missed
     * heartbeats (the host's settings, else its policy's, else the system's).
     */
    static boolean hasMissedHeartbeats(Host host, long now, TNSession session) throws SQLException {
        Date last = host.getLastAgentCommunication();
        if (last == null) {
            return true;
        }
        int periodMinutes = Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.defaultHeartbeatPeriod, host.getHostID(),
                host.getSecurityProfileID(), session).getValueAsInt();
        int missed = Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.maxMissedHeartbeats, host.getHostID(),
                host.getSecurityProfileID(), session).getValueAsInt();
        return last.getTime() < now - periodMinutes * missed * 60000L;
    }

    /**
     * The hosts of a list of IDs, for callers that queue jobs for hosts they know by ID.
     */
    public static List<Host> getHosts(Collection<Integer> hostIDs, TNSession session) throws SQLException {
        Criteria criteria = new Criteria(new Where(HOSTS, "HostID", Where.Operator.IN, Types.INTEGER, hostIDs.toArray(new Integer[0])));
        addPropertiesToPopulateForHostSelectCriteria(criteria);
        return HostPeer.doSelectWithHidden(criteria, session);
    }
}
