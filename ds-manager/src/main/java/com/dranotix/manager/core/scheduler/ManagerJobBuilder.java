package com.dranotix.manager.core.scheduler;

import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.sql.SQLException;
import java.util.Date;

/**
 * Builds one manager job and puts it in the queue. For example
 * {@code new ManagerJobBuilder(type).setObjectID(hostID).setFlags("UPDATE").spool(this, context)}.
 */
public class ManagerJobBuilder {

    private final ManagerJobs.Type type;
    private Integer objectID;
    private String flags;
    private Date earliestRunDate;

    public ManagerJobBuilder(ManagerJobs.Type type) {
        if (type == null) {
            throw new IllegalArgumentException("A manager job needs a type");
        }
        this.type = type;
    }

    /**
     * The object the job works on, such as a host or a tenant.
     */
    public ManagerJobBuilder setObjectID(Integer objectID) {
        this.objectID = objectID;
        return this;
    }

    /**
     * Free text that the job's factory reads back, such as a host updater action.
     */
    public ManagerJobBuilder setFlags(String flags) {
        this.flags = flags;
        return this;
    }

    /**
     * The job is not run before this date. Null runs it as soon as a node claims it.
     */
    public ManagerJobBuilder setEarliestRunDate(Date earliestRunDate) {
        this.earliestRunDate = earliestRunDate;
        return this;
    }

    /**
     * Queues the job in the context's tenant.
     */
    public ManagerJob createManagerJob(ILimitedContext context) throws SQLException {
        return ManagerJobs.spool(type, objectID, flags, earliestRunDate, context);
    }

    /**
     * Queues the job for the scheduler that runs it. A scheduler's own pass runs what it spooled before the
     * pass ends; a job spooled from elsewhere wakes the scheduler, so the job runs at once when its earliest
     * run date allows.
     */
    public ManagerJob spool(JobScheduler jobScheduler, ILimitedContext context) throws SQLException {
        ManagerJob job = createManagerJob(context);
        if (jobScheduler != null && earliestRunDate == null && !Scheduler.isSchedulerThread()) {
            Scheduler.poke(jobScheduler.getType(), null, context.getTenantInfo());
        }
        return job;
    }
}
