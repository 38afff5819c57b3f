package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a schedule (SCHEDULE_CREATE for a new one, SCHEDULE_UPDATE otherwise); the computers that use a
 * changed schedule are updated.
 */
public class ScheduleSaveCommand extends ObjectSaveCommand<Schedule> {

    public ScheduleSaveCommand(Schedule schedule, ILimitedContext context) {
        super(schedule, Rights.Right.SCHEDULE_CREATE, Rights.Right.SCHEDULE_UPDATE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate();
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        if (!created) {
            HostPeer.requireUpdateOnAllHostsUsingSchedule(object.getScheduleID(), transaction);
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.HOST);
    }
}
