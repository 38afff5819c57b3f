package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.PerformanceProfile;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

import java.util.List;

/**
 * A job scheduler that spools its work as manager jobs, so that any manager node can run it. A pass first
 * looks for work under the scheduler's lock (one node at a time) and spools a manager job for each piece
 * found, then claims the queued jobs of its type and runs each through its job factory.
 */
public abstract class JobSchedulerDistributedSpooling extends JobScheduler {

    private static final long serialVersionUID = 1L;

    /**
     * Looks for work and spools a manager job for each piece, typically with a {@link
     * com.dranotix.manager.core.scheduler.ManagerJobBuilder ManagerJobBuilder}.
     *
     * @param context - the context of the tenant the pass runs for
     */
    protected abstract void lookForJobsToSpool(Context context) throws Exception;

    /**
     * The manager job type this scheduler spools and runs. By default that of its pluggable registration.
     */
    protected ManagerJobs.Type getManagerJobType() {
        PluggableJobSchedulerData data = JobSchedulerFactoryManager.getInstance().getData(getType());
        if (data == null) {
            return null;
        }
        return ManagerJobs.Type.fromDatabaseValue(data.getPluggableJobScheduler().getManagerJobTypeId());
    }

    /**
     * Makes the jobs for the spooled manager jobs. By default that of its pluggable registration.
     */
    protected IJobFactory getJobFactory() {
        PluggableJobSchedulerData data = JobSchedulerFactoryManager.getInstance().getData(getType());
        return data == null ? null : data.getJobFactory();
    }

    /**
     * The most spooled jobs that one pass runs; 0 or less for all that are due. By default the limit the
     * performance profile of this manager node sets for the scheduler's type.
     */
    protected int getMaxJobsPerPass(Context context) {
        return PerformanceProfile.getMaxJobsPerPass(getType(), context);
    }

    @Override
    public void runPass(Context context) throws Exception {
        if (!startLookingForJobs(context)) {
            return;
        }
        lookForJobsUnderLock(context);
        runSpooledJobs(context);
    }

    /**
     * Runs {@link #lookForJobsToSpool(Context)} while holding the scheduler's lock. When another node holds
     * it, that node is looking already and this pass only runs what is queued.
     */
    protected void lookForJobsUnderLock(final Context context) throws Exception {
        Locks.LockInstance lock = getLookingForJobsLockInstance();
        if (lock == null) {
            lookForJobsToSpool(context);
            return;
        }
        if (!Locks.lock(lock, null, context)) {
            log.debug("Another manager node is looking for jobs of " + getType());
            return;
        }
        try {
            lookForJobsToSpool(context);
        } finally {
            Locks.unlock(lock, null, context);
        }
    }

    /**
     * Claims and runs the due manager jobs of this scheduler's type. A job another node claimed first is
     * skipped; a job that fails is completed with a failure counted.
     *
     * @return the number of jobs run
     */
    protected int runSpooledJobs(Context context) throws Exception {
        ManagerJobs.Type managerJobType = getManagerJobType();
        IJobFactory jobFactory = getJobFactory();
        if (managerJobType == null || jobFactory == null) {
            log.warn("Job scheduler " + this + " has no manager job type or job factory; its spooled jobs are not run");
            return 0;
        }
        int count = 0;
        List<ManagerJob> managerJobs = ManagerJobs.getRunnableJobs(managerJobType, getMaxJobsPerPass(context), context);
        for (ManagerJob managerJob : managerJobs) {
            if (Scheduler.isStopping()) {
                break;
            }
            if (!ManagerJobs.claim(managerJob, context)) {
                continue;
            }
            boolean failed = true;
            try {
                Job job = jobFactory.createJob(managerJob, (SystemContext) context);
                if (job != null) {
                    job.run();
                    failed = job.isFailed();
                } else {
                    log.warn("Job factory of " + this + " made no job for manager job " + managerJob.getManagerJobID());
                }
            } catch (RuntimeException ex) {
                log.error("Unable to run manager job " + managerJob.getManagerJobID() + " of type " + managerJobType, ex);
            } finally {
                ManagerJobs.complete(managerJob, failed, context);
            }
            count++;
        }
        return count;
    }
}
