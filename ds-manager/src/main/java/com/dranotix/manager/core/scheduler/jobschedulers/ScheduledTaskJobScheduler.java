package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreTaskContext;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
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
 * Runs the scheduled tasks that are due: enabled tasks whose next run time has come (a task run by hand
 * has it set to now). A task is claimed by moving its next run time on (only one manager node succeeds), then handed to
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
        criteria.where(Where.AND, new Where("NextRunTime", Where.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, now));
        return ScheduledTaskPeer.doSelect(criteria, connection);
    }

    /**
     * Moves the task's next run time on (to its next time after now, null for a task that runs once)
     * and records this run, unless another node did so first. A task run by hand has its next run time
     * set to now, so it is due at once.
     *
     * @return true when this node runs the task
     */
    static boolean claim(ScheduledTask task, Date now, Context context) throws SQLException {
        Date previous = task.getNextRunTime();
        task.setNextRunTime();
        Date nextRunTime = task.getNextRunTime();
        Values values = new Values();
        values.add("NextRunTime", Types.TIMESTAMP, nextRunTime);
        values.add("LastRunTime", Types.TIMESTAMP, now);
        Where where = new Where("ScheduledTaskID", task.getScheduledTaskID());
        where = where.and(previous == null ? new Where("NextRunTime", Where.IS_NULL)
                : new Where("NextRunTime", Where.EQUAL, Types.TIMESTAMP, previous));
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            int updated = PersistentPeer.doUpdate(ScheduledTask.getSchemaTableStatic().getTableName(), values, where, transaction);
            context.commit(transaction);
            if (updated == 1) {
                task.setLastRunTime(now);
                return true;
            }
            task.setNextRunTime(previous);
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
