package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores a scheduled task: a new task needs TASK_CREATE, a changed one TASK_UPDATE, and running
 * it now TASK_EXECUTE. Its next run time is worked out from its schedule; with runNow it is set
 * to now, so the scheduled task scheduler (woken after the commit) runs it at once. Save hooks
 * store what goes with the task (its recipients, ...) in the same transaction.
 */
public class ScheduledTaskSaveCommand extends TransactionalCommand implements ISaveCommand {

    /**
     * Work stored with the task, in the save's transaction, after the task itself.
     */
    public interface SaveHook {
        void saveCallback(ScheduledTask scheduledTask, TNTransaction transaction) throws SQLException, ValidationException;
    }

    private final ScheduledTask task;
    private final boolean runNow;
    private final List<SaveHook> saveHooks = new ArrayList<>();
    private boolean wasNew;

    public ScheduledTaskSaveCommand(ScheduledTask task, ILimitedContext context) {
        this(task, Boolean.FALSE, context);
    }

    public ScheduledTaskSaveCommand(ScheduledTask task, Boolean runNow, ILimitedContext context) {
        super(context);
        this.task = task;
        this.runNow = runNow != null && runNow.booleanValue();
    }

    public void addSaveHook(SaveHook hook) {
        if (hook != null) {
            saveHooks.add(hook);
        }
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(task.isNew() ? Rights.Right.TASK_CREATE : Rights.Right.TASK_UPDATE)) {
            throw new AuthorizationException();
        }
        if (runNow && !can(Rights.Right.TASK_EXECUTE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        wasNew = task.isNew();
        if (runNow) {
            task.setNextRunTime(new Date());
        } else {
            task.setNextRunTime();
        }
        task.save(transaction);
        for (SaveHook hook : saveHooks) {
            hook.saveCallback(task, transaction);
        }
        if (wasNew) {
            task.auditCreated(transaction);
        } else {
            task.auditUpdated(transaction);
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        if (runNow) {
            pokeScheduler(JobScheduler.Type.SCHEDULEDTASK);
        }
    }

    /** Whether the last run created the task. */
    public boolean isNew() {
        return wasNew;
    }

    @Override
    public ScheduledTask getSaved() {
        return task;
    }
}
