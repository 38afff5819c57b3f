package com.dranotix.manager.core.triggers;

import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskActionPeer;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.EventBasedTaskConditionPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.scheduler.ManagerJobBuilder;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Event-based tasks: when something happens to a computer (created or moved by a synchronization,
 * powered on, activated by its agent, its agent's IP address changed, its NSX protection changed),
 * the part of the manager that saw it calls {@link #fire}; the tenant's enabled tasks of that
 * event whose conditions the computer meets run their actions (assign a policy, a relay group or
 * a group, then activate after a delay or deactivate the agent).
 * <p>
 * A tenant's tasks are read once and kept until {@link #reloadTriggers} is called after they
 * changed.
 */
public final class Triggers {

    private static final Log log = LogFactory.getLog(Triggers.class);

    private static final Map<Integer, List<ComputerEventBasedTask>> tasksByTenant = new ConcurrentHashMap<Integer, List<ComputerEventBasedTask>>();

    private static final AtomicLong reloads = new AtomicLong();

    private Triggers() {
    }

    private static Integer tenantKey(ILimitedContext context) {
        Integer id = context.getTenantInfo() == null ? null : context.getTenantInfo().getID();
        return id == null ? Integer.valueOf(0) : id;
    }

    /**
     * Forgets the tenant's tasks after they changed.
     *
     * @param now - read them again at once (else when next needed)
     */
    public static void reloadTriggers(boolean now, ILimitedContext context) {
        Integer key = tenantKey(context);
        reloads.incrementAndGet();
        tasksByTenant.remove(key);
        if (now) {
            try {
                getTasks(context);
            } catch (SQLException ex) {
                log.error("Unable to read the event-based tasks of tenant " + key, ex);
            }
        }
    }

    /**
     * Forgets every tenant's tasks.
     */
    public static void reloadAllTriggers() {
        reloads.incrementAndGet();
        tasksByTenant.clear();
    }

    /**
     * The tenant's enabled event-based tasks.
     */
    public static List<ComputerEventBasedTask> getTasks(ILimitedContext context) throws SQLException {
        Integer key = tenantKey(context);
        List<ComputerEventBasedTask> tasks = tasksByTenant.get(key);
        if (tasks == null) {
            long reload = reloads.get();
            try (TNConnection connection = context.beginConnection()) {
                tasks = readTasks(connection);
            }
            tasksByTenant.put(key, tasks);
            if (reloads.get() != reload) {
                tasksByTenant.remove(key, tasks);
            }
        }
        return tasks;
    }

    static List<ComputerEventBasedTask> readTasks(TNSession session) throws SQLException {
        // an event-based task keeps its event in the Event column; scheduled tasks have none
        Criteria criteria = new Criteria(new Where(ScheduledTask.EVENT, Where.IS_NOT_NULL));
        criteria.and(new Where(ScheduledTask.ENABLED, true));
        List<ComputerEventBasedTask> tasks = new ArrayList<ComputerEventBasedTask>();
        for (ScheduledTask task : ScheduledTaskPeer.doSelect(criteria, session)) {
            List<EventBasedTaskCondition> conditions = EventBasedTaskConditionPeer.doSelect(
                    new Criteria(new Where("ScheduledTaskID", task.getScheduledTaskID())).orderBy("EventBasedTaskConditionID", true), session);
            List<EventBasedTaskAction> actions = EventBasedTaskActionPeer.doSelect(
                    new Criteria(new Where("ScheduledTaskID", task.getScheduledTaskID())).orderBy("Type", true), session);
            tasks.add(ComputerEventBasedTask.of(task.getScheduledTaskID(), task.getName(), task.getEventType(), conditions, actions));
        }
        return Collections.unmodifiableList(tasks);
    }

    /**
     * A computer event happened: runs the tenant's tasks of the event that the computer matches.
     *
     * @return how many tasks ran
     */
    public static int fire(CoreEventBasedTaskType.Type type, Integer hostID, ILimitedContext context) {
        return fire(type, hostID, null, context);
    }

    /**
     * @param facts - what the caller knows of the computer for the conditions (such as the vCenter
     *              name or the NSX security group); null for nothing
     */
    public static int fire(CoreEventBasedTaskType.Type type, Integer hostID, Map<ComputerEventBasedTask.Condition, Object> facts,
            ILimitedContext context) {
        if (type == null || type == CoreEventBasedTaskType.Type.NONE || hostID == null) {
            return 0;
        }
        int ran = 0;
        try {
            List<ComputerEventBasedTask> matching = new ArrayList<ComputerEventBasedTask>();
            try (TNConnection connection = context.beginConnection()) {
                Host host = HostPeer.retrieveByPK(hostID, connection);
                if (host == null) {
                    return 0;
                }
                for (ComputerEventBasedTask task : getTasks(context)) {
                    if (task.getType() == type && task.matches(host, facts, connection)) {
                        matching.add(task);
                    }
                }
            }
            for (ComputerEventBasedTask task : matching) {
                try {
                    run(task, hostID, context);
                    ran++;
                } catch (Exception ex) {
                    log.error("Event-based task " + task.getName() + " failed on host " + hostID, ex);
                }
            }
        } catch (SQLException ex) {
            log.error("Unable to run the event-based tasks of " + type + " on host " + hostID, ex);
        }
        return ran;
    }

    /**
     * Runs a task's actions on a computer: the assignments first (in one transaction), then the
     * activation or deactivation of its agent.
     */
    public static void run(ComputerEventBasedTask task, Integer hostID, ILimitedContext context) throws Exception {
        boolean assigned = false;
        HostUpdaterJob.Action agentAction = null;
        int delaySeconds = 0;
        try (TNTransaction transaction = context.beginTransaction()) {
            Host host = HostPeer.retrieveByPK(hostID, transaction);
            if (host == null) {
                return;
            }
            for (ComputerEventBasedTask.TaskAction action : task.getActions()) {
                switch (action.getAction()) {
                    case ASSIGN_SECURITYPROFILE:
                        host.setSecurityProfileID(action.getSecurityProfileID());
                        assigned = true;
                        break;
                    case ASSIGN_RELAYLIST:
                        host.setRelayListID(action.getRelayListID());
                        assigned = true;
                        break;
                    case ASSIGN_HOSTGROUP:
                        host.setHostGroupID(action.getParamInt1());
                        assigned = true;
                        break;
                    case ACTIVATION:
                        agentAction = HostUpdaterJob.Action.ACTIVATE;
                        delaySeconds = action.getParamInt1() == null ? 0 : Math.max(0, action.getParamInt1().intValue());
                        break;
                    case DEACTIVATION:
                        agentAction = HostUpdaterJob.Action.DEACTIVATE;
                        break;
                    default:
                        break;
                }
            }
            if (assigned) {
                host.setRequiresUpdate(true);
                host.save(transaction);
                context.commit(transaction);
            }
        }
        if (agentAction != null) {
            JobScheduler hostScheduler = Scheduler.getJobScheduler(JobScheduler.Type.HOST);
            ManagerJobBuilder builder = new ManagerJobBuilder(ManagerJobs.Type.HOST_UPDATE).setObjectID(hostID).setFlags(agentAction.toString());
            if (delaySeconds > 0) {
                builder.setEarliestRunDate(new Date(System.currentTimeMillis() + delaySeconds * 1000L));
            }
            builder.spool(hostScheduler, context);
        } else if (assigned) {
            JobScheduler hostScheduler = Scheduler.getJobScheduler(JobScheduler.Type.HOST);
            new ManagerJobBuilder(ManagerJobs.Type.HOST_UPDATE).setObjectID(hostID).setFlags(HostUpdaterJob.Action.UPDATE.toString())
                    .spool(hostScheduler, context);
        }
        log.info("Event-based task " + task.getName() + " ran on host " + hostID);
    }

    /**
     * The facts of a computer as a map, for callers that build them one by one.
     */
    public static Map<ComputerEventBasedTask.Condition, Object> facts() {
        return new HashMap<ComputerEventBasedTask.Condition, Object>();
    }
}
