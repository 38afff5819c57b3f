package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.EventBasedTaskActionPeer;
import com.dranotix.manager.core.db.EventBasedTaskConditionPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskAdministratorsPeer;
import com.dranotix.manager.core.db.ScheduledTaskContactsPeer;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes scheduled tasks (TASK_DELETE) with their recipients (administrators and contacts) and,
 * for event-based tasks, their actions and conditions. A task that does not exist gives
 * ObjectNotFoundSQLException.
 */
public class ScheduledTaskDeleteCommand extends DeleteCommand<Integer> {

    public ScheduledTaskDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public ScheduledTaskDeleteCommand(List<Integer> ids, ILimitedContext context) {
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
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        deleteTaskRows(((ScheduledTask) deleteObject).getScheduledTaskID(), transaction);
    }

    @Override
    protected void auditDeleted(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        ((ScheduledTask) deleteObject).auditDeleted(transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // an event-based task may have been among them
        Triggers.reloadTriggers(true, context);
    }

    /**
     * Deletes the rows that belong to a task: recipients, event-based actions and conditions.
     */
    static void deleteTaskRows(Integer scheduledTaskID, TNSession session) throws SQLException {
        Where where = new Where("ScheduledTaskID", scheduledTaskID);
        ScheduledTaskAdministratorsPeer.doDelete(where, session);
        ScheduledTaskContactsPeer.doDelete(new Where("ScheduledTaskID", scheduledTaskID), session);
        EventBasedTaskConditionPeer.doDelete(new Where("ScheduledTaskID", scheduledTaskID), session);
        EventBasedTaskActionPeer.doDelete(new Where("ScheduledTaskID", scheduledTaskID), session);
    }
}
