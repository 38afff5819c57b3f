package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes schedules (SCHEDULE_DELETE). A schedule that rules or settings still use is kept by the database's references.
 */
public class ScheduleDeleteCommand extends DeleteCommand<Integer> {

    public ScheduleDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public ScheduleDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.SCHEDULE_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return SchedulePeer.retrieveByPK(id, transaction);
    }
}
