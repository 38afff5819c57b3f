package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreTaskContext;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.tasks.AbstractScheduledTaskType;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Runs the scheduled tasks that are due: enabled tasks whose next run time has come, and tasks asked to run
 * now. A task is claimed by moving its next run time on (only one manager node succeeds), then handed to
 * the task type of its kind.
 */
public class ScheduledTaskJobScheduler extends JobScheduler {

    private static final long serialVersionUID = 1L;

    @Override
    public Type getType() {
        return Type.SCHEDULEDTASK;
    }

    static List<ScheduledTask> getDueTasks(Date now, TNConnection connection) throws SQLException {
        Criteria criteria = new Criteria(new Where("Enabled", true));
        criteria.where(Where.AND, new Where(new Where("NextRunTime", Where.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, now), Where.OR,
                new Where("RunNow", true)));
        return ScheduledTaskPeer.doSelect(criteria, connection);
    }

    /**
     * Moves the task's next run time on and records this run, unless another node did so first.
     *
     * @return true when this node runs the task
     */
    static boolean claim(ScheduledTask task, Date now, Context context) throws SQLException {
        Date nextRunTime = task.calculateNextRunTime(now);
        Values values = new Values();
        values.add("NextRunTime", Types.TIMESTAMP, nextRunTime);
        values.add("LastRunTime", Types.TIMESTAMP, now);
        values.add("RunNow", Types.BOOLEAN, Boolean.FALSE);
        Where where = new Where("ScheduledTaskID", task.getScheduledTaskID());
        where = where.and(task.getNextRunTime() == null ? new Where("NextRunTime", Where.IS_NULL)
                : new Where("NextRunTime", Where.EQUAL, Types.TIMESTAMP, task.getNextRunTime()));
        where = where.and(new Where("RunNow", task.isRunNow()));
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            int updated = ScheduledTaskPeer.doUpdate(values, where, transaction);
            context.commit(transaction);
            if (updated == 1) {
                task.setNextRunTime(nextRunTime);
                task.setLastRunTime(now);
                return true;
            }
            return false;
        } finally {
            context.rollback(transaction);
        }
    }

    @Override
    public void runPass(Context context) throws Exception {
        Date now = new Date();
        List<ScheduledTask> due;
        try (TNConnection connection = context.beginConnection()) {
            due = getDueTasks(now, connection);
        }
        for (ScheduledTask task : due) {
            if (!claim(task, now, context)) {
                continue;
            }
            AbstractTaskType taskType = AllTaskTypes.getTaskOfType(task.getType().intValue(), Namespace.getNamespace(task.getNamespace()));
            if (!(taskType instanceof AbstractScheduledTaskType)) {
                log.warn("Scheduled task " + task.getName() + " is of unknown type " + task.getNamespace() + ":" + task.getType());
                continue;
            }
            AbstractScheduledTaskType scheduledTaskType = (AbstractScheduledTaskType) taskType;
            if (scheduledTaskType.isT0Only(context) && !context.isT0()) {
                continue;
            }
            try {
                scheduledTaskType.performTask(new CoreTaskContext(task), context);
            } catch (Exception ex) {
                log.error("Scheduled task " + task.getName() + " failed", ex);
            }
        }
    }
}
