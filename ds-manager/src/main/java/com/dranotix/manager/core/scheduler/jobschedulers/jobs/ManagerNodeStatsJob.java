/*
 * Records how this manager node is doing on each maintenance pass. onRun first builds one
 * managerhistory row per database-ready tenant, counting the manager jobs this node completed and
 * the system events it recorded since the last run. It then opens one T0 transaction that updates
 * the node's managernodes row, adds a jvmstats sample and saves the history rows. The static
 * lastPeriodEnd ties consecutive runs together, so each run's window starts where the last saved
 * one ended.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.JVMStats;
import com.dranotix.manager.core.db.ManagerHistory;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.db.ManagerJobPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.MaintenanceJobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records how this manager node is doing, for the manager node screens and widget and the
 * monitoring and status APIs: its system information and last activity on its managernodes row, a
 * jvmstats sample (CPU, memory, threads, garbage collection) and, for each tenant, a managerhistory
 * row with the jobs this node completed and the system events it recorded since the last run.
 */
public class ManagerNodeStatsJob extends Job {

    /**
     * How often the job runs: at each pass of the maintenance job scheduler.
     */
    public static final long PERIOD_MILLIS = MaintenanceJobScheduler.RUN_FREQUENCY_IN_MINUTES * 60000L;

    /**
     * Where the last managerhistory period of this node ended; null before the first run.
     */
    private static volatile Date lastPeriodEnd;

    public ManagerNodeStatsJob(ILimitedContext context) {
        super(context);
    }

    @Override
    protected void onRun() {
        // Without a node ID there is no managernodes row to update or attribute counts to, so the
        // run records nothing.
        Integer nodeID = ManagerGlobals.getManagerNodeID();
        if (nodeID == null) {
            return;
        }
        Date now = new Date();
        // On the first run in this JVM the window reaches back one scheduler period; for example,
        // with a 5-minute frequency, a run at 12:10 counts from 12:05.
        Date from = lastPeriodEnd != null ? lastPeriodEnd : new Date(now.getTime() - PERIOD_MILLIS);
        List<ManagerHistory> histories = new ArrayList<ManagerHistory>();
        try {
            // The counts are taken before the transaction opens, each on its own connection. An
            // SQLException here skips all saving and leaves lastPeriodEnd as it was.
            for (TenantInfo tenantInfo : Tenants.getAllTenantInfoDatabaseReady()) {
                histories.add(history(nodeID, tenantInfo, from, now));
            }
            T0Transaction transaction = null;
            try {
                transaction = context.beginT0Transaction();
                ManagerNode node = ManagerNodePeer.retrieveByPK(nodeID, transaction);
                updateSystemInformation(node, now);
                node.save(transaction);
                sample(nodeID, now).save(transaction);
                for (ManagerHistory history : histories) {
                    history.save(transaction);
                }
                context.commit(transaction);
                // This is moved only after a successful commit, so when saving fails the next
                // run's window starts at the old end and covers this period as well.
                lastPeriodEnd = now;
            } finally {
                // This is reached after a commit too, and with a null transaction when
                // beginT0Transaction itself threw.
                context.rollback(transaction);
            }
        } catch (SQLException ex) {
            log.error("Unable to record the statistics of manager node " + nodeID, ex);
            // Only SQLException is caught here; other exceptions leave onRun without marking the
            // job failed.
            setFailed(true);
        }
    }

    /**
     * Builds an unsaved managerhistory row for one tenant. Jobs are counted in T0 by tenant,
     * owning node and a CompletedDate in [from, to), and events in the tenant's own database by
     * ManagerNodeID and Time in the same half-open window. Anything stamped exactly at to
     * therefore falls into the next run's row.
     */
    private ManagerHistory history(Integer nodeID, TenantInfo tenantInfo, Date from, Date to) throws SQLException {
        ManagerHistory history = new ManagerHistory();
        history.setManagerNodeID(nodeID);
        history.setTenantID(tenantInfo.getID());
        history.setStartDate(from);
        history.setEndDate(to);
        Criteria jobs = new Criteria(ManagerJobPeer.getWhereTenant(tenantInfo));
        jobs.and(ManagerJob.OWNERMANAGERNODEID.eq(nodeID));
        jobs.and(ManagerJob.COMPLETEDDATE.where(Where.GREATER_THAN_OR_EQUAL_TO, from));
        jobs.and(ManagerJob.COMPLETEDDATE.where(Where.LESS_THAN, to));
        try (T0Connection connection = context.beginT0Connection()) {
            history.setTotalJobCount(Integer.valueOf(ManagerJobPeer.doCount(jobs, connection)));
        }
        Criteria events = new Criteria(new Where("ManagerNodeID", nodeID));
        events.where(Where.AND, new Where("Time", Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));
        events.where(Where.AND, new Where("Time", Where.LESS_THAN, Types.TIMESTAMP, to));
        try (TNConnection connection = Tenants.getTenantSystemContext(tenantInfo).beginConnection()) {
            history.setTotalSystemEventCount(Integer.valueOf(SystemEventPeer.doCount(events, connection)));
        }
        return history;
    }

    /**
     * Fills the node row from this JVM's system properties, Runtime and working directory; the
     * memory figures are Runtime's byte counts read at this moment.
     */
    static void updateSystemInformation(ManagerNode node, Date now) {
        Runtime runtime = Runtime.getRuntime();
        node.setPlatform(System.getProperty("os.name") + " " + System.getProperty("os.version"));
        node.setSystemArchitecture(System.getProperty("os.arch"));
        node.setJavaVersion(System.getProperty("java.version"));
        node.setProcessors(Integer.valueOf(runtime.availableProcessors()));
        node.setTotalMemory(Long.valueOf(runtime.totalMemory()));
        node.setMaxMemory(Long.valueOf(runtime.maxMemory()));
        node.setFreeMemory(Long.valueOf(runtime.freeMemory()));
        // The disk figures are for the volume that holds the working directory, which is also
        // stored as the install directory.
        File directory = new File(System.getProperty("user.dir"));
        node.setInstallDirectory(directory.getAbsolutePath());
        node.setFreeDiskOn(directory.getAbsolutePath());
        node.setFreeDisk(Long.valueOf(directory.getUsableSpace()));
        // getUsableSpace is read a second time for the percent, so it can differ slightly from
        // FreeDisk. For example, 40 GB usable of 200 GB gives 20; the long multiply comes before
        // the division, so small ratios are not truncated to 0.
        long total = directory.getTotalSpace();
        // -1 when the size of the disk is not known: the disk check does not count it as low
        node.setAvailableDiskSpacePercent(Integer.valueOf(total > 0 ? (int) (directory.getUsableSpace() * 100 / total) : -1));
        // This is the skew last measured by TimeSkewJob, stored as it is returned.
        node.setDatabaseTimeSkew(TimeSkewJob.getLastSkew());
        node.setLastActivityDate(now);
    }

    /**
     * Builds an unsaved jvmstats row from the platform MX beans. Heap and non-heap sizes are
     * committed bytes, and the used values are bytes in use.
     */
    static JVMStats sample(Integer nodeID, Date now) {
        JVMStats stats = new JVMStats();
        stats.setManagerNodeID(nodeID);
        stats.setTime(now);
        stats.setUptime(Long.valueOf(ManagementFactory.getRuntimeMXBean().getUptime()));
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        stats.setHeapSize(Long.valueOf(memory.getHeapMemoryUsage().getCommitted()));
        stats.setHeapUsed(Long.valueOf(memory.getHeapMemoryUsage().getUsed()));
        stats.setNonHeapSize(Long.valueOf(memory.getNonHeapMemoryUsage().getCommitted()));
        stats.setNonHeapUsed(Long.valueOf(memory.getNonHeapMemoryUsage().getUsed()));
        int cpu = 0;
        long nativeUsed = 0;
        int nativePercent = 0;
        // CPU load and physical memory come only from the com.sun extension of the OS bean; where
        // the bean is not that type, all three values are stored as 0.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // getSystemCpuLoad gives a fraction from 0 to 1, or a negative value when it is not
            // available, which is clamped to 0. For example, 0.237 is stored as 24.
            cpu = (int) Math.round(Math.max(0, os.getSystemCpuLoad()) * 100);
            long physical = os.getTotalPhysicalMemorySize();
            nativeUsed = physical - os.getFreePhysicalMemorySize();
            // For example, 16 GiB of physical memory with 4 GiB free gives 12 GiB used and 75
            // percent.
            nativePercent = physical > 0 ? (int) (nativeUsed * 100 / physical) : 0;
        }
        stats.setCPUUsage(Integer.valueOf(cpu));
        stats.setNativeMemoryUsed(Long.valueOf(nativeUsed));
        stats.setNativeMemoryPercentUsed(Integer.valueOf(nativePercent));
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        stats.setLiveThreads(Integer.valueOf(threads.getThreadCount()));
        stats.setDaemonThreads(Integer.valueOf(threads.getDaemonThreadCount()));
        stats.setPeakThreads(Integer.valueOf(threads.getPeakThreadCount()));
        stats.setThreadsStarted(Long.valueOf(threads.getTotalStartedThreadCount()));
        long gcCount = 0;
        long gcTime = 0;
        // A collector reports -1 when its count or time is unavailable, and the clamp keeps such a
        // collector from lowering the totals. The time is the sum in milliseconds over all
        // collectors.
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            gcCount += Math.max(0, collector.getCollectionCount());
            gcTime += Math.max(0, collector.getCollectionTime());
        }
        stats.setGCCount(Long.valueOf(gcCount));
        stats.setGCTime(Long.valueOf(gcTime));
        return stats;
    }
}
