/*
 * Integration test of Scheduler on a fresh PostgreSQL database, using a
 * JobSchedulerDistributedSpooling subclass whose jobs come only from the test's own spool calls.
 * Setup creates the database, initialises Globals, builds a T0 system context and creates the
 * ManagerJob table through SchemaManager. All of this must finish before anything is spooled. The
 * job factory records each run job's object ID in the shared ran list, which is how the test
 * thread sees work done on the scheduler's thread. Uncompleted-job counts from ManagerJobs then
 * confirm the outcome stored in the database.
 */
package com.dranotix.manager.core.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobSchedulerDistributedSpooling;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Once the scheduler is started, a manager job spooled for a job scheduler is claimed and run by
 * that scheduler's thread and completed; a job whose earliest run date is still to come waits.
 */
class SchedulerTest {

    private static final String DB = "ds_test_e1";
    private static SystemContext context;

    /**
     * Registers a manager job type and a scheduler type, each under code 9101 and the name
     * E1_TEST. Both are static, so they are registered once when the class loads.
     */
    static final ManagerJobs.Type JOBS = ManagerJobs.Type.registerType(9101, "E1_TEST", new Resource(CoreNamespace.CNS, "e1.test"));
    static final JobScheduler.Type TYPE = JobScheduler.Type.registerType(9101, "E1_TEST");
    /**
     * The scheduler thread writes this list while the test thread reads it, hence a
     * CopyOnWriteArrayList.
     */
    static final List<Integer> ran = new CopyOnWriteArrayList<Integer>();

    static class TestScheduler extends JobSchedulerDistributedSpooling {
        private static final long serialVersionUID = 1L;

        @Override
        public Type getType() {
            return TYPE;
        }

        /**
         * Marks the scheduler as handling T0 jobs, the tenant the test spools under.
         */
        @Override
        public boolean isForT0Job() {
            return true;
        }

        @Override
        public Locks.LockInstance getLookingForJobsLockInstance() {
            return null;
        }

        @Override
        protected int getMaxJobsPerPass(Context context) {
            return 0;
        }

        @Override
        protected ManagerJobs.Type getManagerJobType() {
            return JOBS;
        }

        /**
         * Each claimed manager job becomes a Job whose onRun only records the manager job's object
         * ID.
         */
        @Override
        protected IJobFactory getJobFactory() {
            return (managerJob, jobContext) -> new Job(jobContext) {
                @Override
                protected void onRun() {
                    ran.add(managerJob.getObjectID());
                }
            };
        }

        /**
         * Left empty, so jobs come only from the explicit spool calls in the test.
         */
        @Override
        protected void lookForJobsToSpool(Context context) {
        }
    }

    @BeforeAll
    static void startOnOwnDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Properties settings = new Properties();
        settings.setProperty("database.host", "127.0.0.1");
        settings.setProperty("database.port", "5432");
        settings.setProperty("database.name", DB);
        settings.setProperty("database.user", "postgres");
        settings.setProperty("database.password", "");
        Globals.init(settings);
        context = new SystemContext(TenantInfo.getT0(), RoleInfo.NO_ROLE);
        @SuppressWarnings("unchecked")
        Class<? extends PersistentObject<?>>[] classes = new Class[] { ManagerJob.class };
        // Builds the schema for ManagerJob only.
        SchemaManager.run(classes, null, false, false, true, null, null, null, context);
    }

    @AfterAll
    static void shutdown() {
        // Stops the scheduler again in case a test left it running, then closes T0 persistence.
        Scheduler.stop();
        Persistence1.getInstance(TenantInfo.getT0()).shutdown();
    }

    /**
     * Polls every 50 ms until the ID appears or 20 seconds pass. It returns either way and leaves
     * the verdict to the assertions.
     */
    private static void waitFor(Integer objectID) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!ran.contains(objectID) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    void aSpooledJobIsRunByItsSchedulerOnceStarted() throws Exception {
        TestScheduler scheduler = new TestScheduler();
        Scheduler.addJobScheduler(scheduler);
        try {
            Scheduler.start();
            // Object 2 is spooled with an earliest run date one hour ahead, so it must not run
            // during the test.
            new ManagerJobBuilder(JOBS).setObjectID(Integer.valueOf(2)).setEarliestRunDate(new Date(System.currentTimeMillis() + 3600000L))
                    .spool(scheduler, context);
            // Object 1 has no earliest run date and is due at once.
            new ManagerJobBuilder(JOBS).setObjectID(Integer.valueOf(1)).spool(scheduler, context);

            waitFor(1);
            assertTrue(ran.contains(1), "the spooled job ran");
            // An uncompleted count of 0 for object 1 shows the job was marked complete after
            // running. A count of 1 for object 2 shows the waiting job is still pending.
            assertEquals(0, ManagerJobs.getUncompletedJobsCount(JOBS, 1, context), "and was completed");
            assertFalse(ran.contains(2), "a job not yet due waits");
            assertEquals(1, ManagerJobs.getUncompletedJobsCount(JOBS, 2, context));
        } finally {
            // Stopping and removing the scheduler in finally keeps it from affecting other tests,
            // even when an assertion fails.
            Scheduler.stop();
            Scheduler.removeJobScheduler(scheduler);
        }
    }
}
