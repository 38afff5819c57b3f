/*
 * Runs the daily upkeep of the shared T0 database. It first deletes manager jobs completed before
 * the retention cutoff and publishes a timing metric for that step. It then hands every registered
 * T0 purger to MaintenanceJob.runPurgers. The purgers sit in a static registry keyed by namespace,
 * so each namespace adds and removes its own without touching any job instance.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.db.AbstractDatabasePurger;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.sql.SQLException;
import java.util.Date;

/**
 * The daily upkeep of the T0 database, shared by all tenants: the T0 purgers run, and manager jobs completed
 * more than a week ago are deleted.
 */
public class T0MaintenanceJob extends Job {

    /**
     * This is seven days of 86,400,000 ms, so a job completed at noon is kept until noon a week
     * later.
     */
    public static final long COMPLETED_MANAGER_JOB_RETENTION_MILLIS = 7 * 86400000L;

    private static final ThingsByNamespace<AbstractDatabasePurger> t0Purgers = new ThingsByNamespace<AbstractDatabasePurger>();

    public static void registerPurger(Namespace namespace, AbstractDatabasePurger purger) {
        t0Purgers.addTo(namespace, purger);
    }

    public static void deregisterAllPurgers(Namespace namespace) {
        t0Purgers.removeAllFrom(namespace);
    }

    public T0MaintenanceJob(ILimitedContext context) {
        super(context);
    }

    @Override
    protected void onRun() {
        long start = System.nanoTime();
        try {
            // A failed purge marks the job failed but does not stop the metric or the purgers that
            // follow.
            ManagerJobs.purgeCompletedJobs(new Date(System.currentTimeMillis() - COMPLETED_MANAGER_JOB_RETENTION_MILLIS), context);
        } catch (SQLException ex) {
            log.error("Unable to purge completed manager jobs", ex);
            setFailed(true);
        }
        MaintenanceJob.publishMaintenanceMetricEvent("ManagerJobsPruning", start, context);
        MaintenanceJob.runPurgers(t0Purgers.getAll(), this);
    }

    @Override
    public String toString() {
        return "T0MaintenanceJob";
    }
}
