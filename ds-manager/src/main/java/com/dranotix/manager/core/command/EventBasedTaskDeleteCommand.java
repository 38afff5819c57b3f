/*
 * Deletes event-based scheduled tasks by ID through DeleteCommand, once the context holds
 * TASK_DELETE. Each ID is loaded through ScheduledTaskPeer. preDeleteValidation refuses any task
 * that is not event based, then removes the task's dependent rows with
 * ScheduledTaskDeleteCommand.deleteTaskRows. After that, the base class deletes the task itself
 * and the task audits its own delete. The postTransactionBody hook reloads the triggers.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes event-based tasks with their actions and conditions (TASK_DELETE). A scheduled task
 * that is not event based is refused.
 */
public class EventBasedTaskDeleteCommand extends DeleteCommand<Integer> {

    public EventBasedTaskDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public EventBasedTaskDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.TASK_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return ScheduledTaskPeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException, SQLException {
        ScheduledTask task = (ScheduledTask) deleteObject;
        if (!task.isEventBasedTaskType()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.notAnEventBasedTask"));
        }
        // The dependent rows are removed in this hook because it is the last step DeleteCommand
        // runs before deleting the task. The type check comes first, so a refused task loses none
        // of its rows.
        ScheduledTaskDeleteCommand.deleteTaskRows(task.getScheduledTaskID(), transaction);
    }

    @Override
    protected void auditDeleted(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        ((ScheduledTask) deleteObject).auditDeleted(transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        Triggers.reloadTriggers(true, context);
    }
}
