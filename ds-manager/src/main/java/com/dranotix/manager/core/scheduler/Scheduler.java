package com.dranotix.manager.core.scheduler;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.scheduler.jobschedulers.DiscoveryJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.EmailJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.HostComponentUpdateJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.MaintenanceJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.ScanJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.ScheduledTaskJobScheduler;
import com.dranotix.manager.core.tagging.PostProcessorThread;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the job schedulers: the core ones and those plug-ins register through the job scheduler manager.
 * {@link #start()} gives each scheduler a thread that runs a pass for every tenant at the scheduler's
 * frequency; {@link #poke(JobScheduler.Type, Integer, TenantInfo)} makes the thread of a type run a pass at
 * once, for one tenant or for all. {@link #stop()} ends the threads.
 */
public class Scheduler {

    protected static final Log log = LogFactory.getLog(Scheduler.class);

    /**
     * All known schedulers, started or not, in the order they were added.
     */
    private static final Map<JobScheduler, SchedulerThread> jobSchedulers = new LinkedHashMap<JobScheduler, SchedulerThread>();

    private static volatile boolean started = false;
    private static volatile boolean stopping = false;

    private static final ThreadLocal<Boolean> schedulerThread = new ThreadLocal<Boolean>();

    static {
        addJobScheduler(new HostJobScheduler());
        addJobScheduler(new HostComponentUpdateJobScheduler());
        addJobScheduler(new ScheduledTaskJobScheduler());
        addJobScheduler(new EmailJobScheduler());
        addJobScheduler(new DiscoveryJobScheduler());
        addJobScheduler(new ScanJobScheduler());
        addJobScheduler(new MaintenanceJobScheduler());
    }

    /**
     * The thread of one job scheduler. It sleeps until the scheduler's next pass is due or it is poked.
     */
    private static class SchedulerThread extends Thread {

        private final JobScheduler jobScheduler;
        private final Object monitor = new Object();
        /**
         * Tenants poked since the last pass; null in the set stands for all tenants.
         */
        private final Set<Integer> pokedTenantIDs = new LinkedHashSet<Integer>();
        private volatile boolean running = true;
        private long nextRun = 0;

        SchedulerThread(JobScheduler jobScheduler) {
            super("JobScheduler-" + jobScheduler.getType());
            setDaemon(true);
            this.jobScheduler = jobScheduler;
        }

        void poke(Integer tenantID) {
            synchronized (monitor) {
                pokedTenantIDs.add(tenantID);
                monitor.notifyAll();
            }
        }

        void shutdown() {
            running = false;
            synchronized (monitor) {
                monitor.notifyAll();
            }
            interrupt();
        }

        @Override
        public void run() {
            schedulerThread.set(Boolean.TRUE);
            while (running) {
                Set<Integer> tenantIDs;
                boolean timerDue;
                synchronized (monitor) {
                    long wait = nextRun - System.currentTimeMillis();
                    while (running && pokedTenantIDs.isEmpty() && wait > 0) {
                        try {
                            monitor.wait(wait);
                        } catch (InterruptedException ex) {
                            // checked by the loop
                        }
                        wait = nextRun - System.currentTimeMillis();
                    }
                    if (!running) {
                        break;
                    }
                    timerDue = wait <= 0;
                    tenantIDs = new LinkedHashSet<Integer>(pokedTenantIDs);
                    pokedTenantIDs.clear();
                }
                if (timerDue || tenantIDs.contains(null)) {
                    tenantIDs = null;
                }
                runPasses(jobScheduler, tenantIDs);
                if (timerDue) {
                    nextRun = System.currentTimeMillis() + getFrequencyMillis();
                }
            }
            jobScheduler.shutdown();
        }

        private long getFrequencyMillis() {
            try {
                return jobScheduler.getRunFrequencyInMinutes(Tenants.getT0SystemContext()) * 60000L;
            } catch (Exception ex) {
                log.warn("Unable to read the frequency of " + jobScheduler, ex);
                return JobScheduler.DEFAULT_RUN_FREQUENCY_IN_MINUTES * 60000L;
            }
        }
    }

    /**
     * Runs one pass of the scheduler for each tenant given (null: every tenant whose database is ready), or
     * once in T0 when the scheduler works on T0 only. A pass that throws is logged and the next tenant runs.
     */
    static void runPasses(JobScheduler jobScheduler, Set<Integer> tenantIDs) {
        List<SystemContext> contexts = new ArrayList<SystemContext>();
        try {
            if (jobScheduler.isForT0Job()) {
                contexts.add(Tenants.getT0SystemContext());
            } else if (tenantIDs == null) {
                for (TenantInfo tenantInfo : Tenants.getAllTenantInfoDatabaseReady()) {
                    contexts.add(Tenants.getTenantSystemContext(tenantInfo));
                }
                if (contexts.isEmpty()) {
                    contexts.add(Tenants.getT0SystemContext());
                }
            } else {
                for (Integer tenantID : tenantIDs) {
                    contexts.add(Tenants.getTenantSystemContext(tenantID));
                }
            }
        } catch (Exception ex) {
            log.warn("Unable to find the tenants for a pass of " + jobScheduler, ex);
            return;
        }
        for (SystemContext context : contexts) {
            if (stopping) {
                return;
            }
            try {
                jobScheduler.runPass(context);
            } catch (Exception ex) {
                log.error("A pass of " + jobScheduler + " for tenant " + context.getTenantInfo().getID() + " failed", ex);
            }
        }
    }

    /**
     * Starts a thread for every job scheduler; schedulers added later start when added. Jobs this node had
     * claimed and not finished when it last stopped are put back in the queue first.
     */
    public static void start() {
        synchronized (jobSchedulers) {
            if (started) {
                return;
            }
            stopping = false;
            try {
                int released = ManagerJobs.releaseJobsOwnedBy(ManagerGlobals.getManagerNodeID(), Tenants.getT0SystemContext());
                if (released > 0) {
                    log.info("Put back " + released + " unfinished manager jobs of this node");
                }
            } catch (Exception ex) {
                log.warn("Unable to put back the unfinished manager jobs of this node", ex);
            }
            started = true;
            for (Map.Entry<JobScheduler, SchedulerThread> entry : jobSchedulers.entrySet()) {
                entry.setValue(startThread(entry.getKey()));
            }
        }
        // the event post processor (auto tagging and event forwarding) runs while the scheduler does
        PostProcessorThread.start();
        log.info("Scheduler started");
    }

    private static SchedulerThread startThread(JobScheduler jobScheduler) {
        SchedulerThread thread = new SchedulerThread(jobScheduler);
        thread.start();
        return thread;
    }

    /**
     * Ends the scheduler threads, waiting a little for passes in progress.
     */
    public static void stop() {
        List<SchedulerThread> threads = new ArrayList<SchedulerThread>();
        PostProcessorThread.stop();
        Alerts.stop();
        synchronized (jobSchedulers) {
            if (!started) {
                return;
            }
            stopping = true;
            started = false;
            for (Map.Entry<JobScheduler, SchedulerThread> entry : jobSchedulers.entrySet()) {
                if (entry.getValue() != null) {
                    threads.add(entry.getValue());
                    entry.getValue().shutdown();
                    entry.setValue(null);
                }
            }
        }
        for (SchedulerThread thread : threads) {
            try {
                thread.join(10000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.info("Scheduler stopped");
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * True while the scheduler is stopping; long passes check it to end early.
     */
    public static boolean isStopping() {
        return stopping;
    }

    /**
     * True on a scheduler thread.
     */
    public static boolean isSchedulerThread() {
        return Boolean.TRUE.equals(schedulerThread.get());
    }

    /**
     * Adds a job scheduler, replacing one of the same type. It runs from now on when the scheduler has
     * started.
     */
    public static void addJobScheduler(JobScheduler jobScheduler) {
        synchronized (jobSchedulers) {
            JobScheduler old = getJobScheduler(jobScheduler.getType());
            if (old != null) {
                removeJobScheduler(old);
            }
            jobSchedulers.put(jobScheduler, started ? startThread(jobScheduler) : null);
        }
    }

    /**
     * Removes a job scheduler and ends its thread.
     */
    public static void removeJobScheduler(JobScheduler jobScheduler) {
        SchedulerThread thread;
        synchronized (jobSchedulers) {
            if (!jobSchedulers.containsKey(jobScheduler)) {
                return;
            }
            thread = jobSchedulers.remove(jobScheduler);
        }
        if (thread != null) {
            thread.shutdown();
        }
    }

    /**
     * The job scheduler of a type, or null.
     */
    public static JobScheduler getJobScheduler(JobScheduler.Type type) {
        synchronized (jobSchedulers) {
            for (JobScheduler jobScheduler : jobSchedulers.keySet()) {
                if (jobScheduler.getType().equals(type)) {
                    return jobScheduler;
                }
            }
        }
        return null;
    }

    public static List<JobScheduler> getJobSchedulers() {
        synchronized (jobSchedulers) {
            return new ArrayList<JobScheduler>(jobSchedulers.keySet());
        }
    }

    /**
     * Makes the job scheduler of a type run a pass now instead of waiting for its next one.
     *
     * @param type - the job scheduler to wake
     * @param managerNodeID - the manager node that should run the pass; null for this node. Other nodes run
     *                      the work at their next pass.
     * @param tenantInfo - the tenant to run the pass for; null for every tenant
     */
    public static void poke(JobScheduler.Type type, Integer managerNodeID, TenantInfo tenantInfo) {
        if (managerNodeID != null && !managerNodeID.equals(ManagerGlobals.getManagerNodeID())) {
            return;
        }
        SchedulerThread thread = null;
        synchronized (jobSchedulers) {
            JobScheduler jobScheduler = getJobScheduler(type);
            if (jobScheduler != null) {
                thread = jobSchedulers.get(jobScheduler);
            }
        }
        if (thread == null) {
            log.debug("Poke of job scheduler " + type + " while it is not running");
            return;
        }
        thread.poke(tenantInfo == null ? null : tenantInfo.getID());
    }
}
