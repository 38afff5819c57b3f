/*
 * Runs the component-update kind of core task: it executes a relay list update command, then wakes
 * the host component update scheduler for the context's tenant.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks;

import com.dranotix.manager.core.command.RelayListUpdateCommand;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.tasks.TaskContext;

import java.sql.SQLException;

/**
 * Checks for security updates: the relays are told to fetch the newest components, and the component
 * update scheduler follows them until they have.
 */
public class ComponentUpdateTaskType extends CoreScheduledTaskType {

    private static final long serialVersionUID = 1L;

    public ComponentUpdateTaskType() {
        super(Type.COMPONENT_UPDATE);
    }

    @Override
    public void performTask(TaskContext taskContext, Context context) throws SQLException {
        ScheduledTask task = ((CoreTaskContext) taskContext).scheduledTask;
        try {
            new RelayListUpdateCommand(null, false, context).execute();
            // The poke comes after the command, so the scheduler is woken only once the command
            // has returned without throwing.
            Scheduler.poke(JobScheduler.Type.HOSTCOMPONENTUPDATE, null, context.getTenantInfo());
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("Scheduled security update check " + task.getName() + " failed", ex);
        }
    }
}
