package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

/**
 * Turns a spooled manager job into the job that does its work.
 */
public interface IJobFactory {

    /**
     * @param managerJob - the claimed manager job (its object ID and flags say what to work on)
     * @param context - the system context of the job's tenant
     */
    Job createJob(ManagerJob managerJob, SystemContext context);
}
