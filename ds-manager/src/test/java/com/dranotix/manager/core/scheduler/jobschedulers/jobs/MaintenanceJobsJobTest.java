package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.start.RunningManager;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

/**
 * The maintenance jobs the maintenance scheduler runs in the primary tenant finish without failing
 * on a fresh database of the started program; the tenant statistics leave out the primary tenant,
 * which has no row of tenants for its statistics to belong to.
 */
class MaintenanceJobsJobTest {

    @Test
    void maintenanceJobsOfThePrimaryTenantDoNotFail() throws Exception {
        RunningManager.baseUrl();
        SystemContext t0 = Tenants.getT0SystemContext();
        for (Job job : new Job[] { new TenantStatsGatheringJob(t0), new MaintenanceJob(t0), new T0MaintenanceJob(t0), new TimeSkewJob(t0),
                new ManagerNodeStatsJob(t0) }) {
            job.run();
            assertFalse(job.isFailed(), job + " failed: " + job.getFailure());
        }
    }
}
