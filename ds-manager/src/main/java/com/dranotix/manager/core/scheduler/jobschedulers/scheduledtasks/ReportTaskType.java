package com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks;

import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.tasks.TaskContext;

import java.sql.SQLException;

/**
 * The scheduled report: the task's report template is run with the task's time range, host filter and
 * format, and the report is e-mailed to the task's recipients.
 */
public class ReportTaskType extends CoreScheduledTaskType {

    private static final long serialVersionUID = 1L;

    public ReportTaskType() {
        super(Type.REPORT);
    }

    @Override
    public boolean usesHostFilter() {
        return true;
    }

    @Override
    public void performTask(TaskContext taskContext, Context context) throws SQLException {
        ScheduledTask task = ((CoreTaskContext) taskContext).scheduledTask;
        try {
            ReportUtilities.runScheduledReport(task, context);
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("Scheduled report " + task.getName() + " failed", ex);
        }
    }
}
