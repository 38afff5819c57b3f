/*
 * Runs a daemon background thread that uses one shared database lock to pick a single active
 * monitor among service instances. While it holds that lock, it cleans up connector job and lock
 * records in the tenant-0 context and publishes queue telemetry. Each outer round first clears an
 * outdated monitor lock and then tries to take the lock. The winner stays in an inner loop that
 * checks it still owns the lock, runs the tasks, refreshes the lock and sleeps, and it releases
 * the lock when it stops. All timings come from a settings provider whose defaults are defined in
 * the nested interface.
 */
package com.pelsavio.ds.connector.common.job;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.IT0Transaction;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.connector.common.BaseConnectorThread;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.db.ConnectorJob;
import com.pelsavio.ds.connector.common.db.ConnectorJobPeer;
import com.pelsavio.ds.connector.common.db.ConnectorLock;
import com.pelsavio.ds.connector.common.db.ConnectorLockPeer;
import com.pelsavio.ds.connector.common.integration.IContextProvider;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;
import com.pelsavio.ds.connector.common.telemetry.ConnectorMonitorTelemetryEvent;
import com.pelsavio.ds.connector.common.util.LogUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectorMonitorThread extends BaseConnectorThread {
    private static final Log log = LogFactory.getLog(ConnectorMonitorThread.class);

    /**
     * Supplies every timing value in seconds, and implementations override only the values that
     * differ from the defaults. For example, the running-job expiry defaults to 15*60 = 900 s and
     * completed-job retention to 24*60*60 = 86400 s.
     */
    public interface IConnectorMonitorThreadSettingProvider {
        int DEFAULT_MONITOR_ITERATION_INTERVAL_SECOND = 60;
        int DEFAULT_MONITOR_RUNNING_JOB_EXPIRY_SECOND = 15 * 60;
        int DEFAULT_MONITOR_COMPLETED_JOB_RETAIN_SECOND = 24 * 60 * 60;
        int DEFAULT_MONITOR_LOCK_EXPIRY_SECOND = 10 * 60;

        default int getIterationIntervalSecond() {
            return DEFAULT_MONITOR_ITERATION_INTERVAL_SECOND;
        }
        default int getRunningJobExpirySecond() {
            return DEFAULT_MONITOR_RUNNING_JOB_EXPIRY_SECOND;
        }
        default int getCompletedJobRetainSecond() {
            return DEFAULT_MONITOR_COMPLETED_JOB_RETAIN_SECOND;
        }
        /**
         * Passed to removeOutdatedLock at the start of every outer round; the default is 10*60 =
         * 600 s.
         */
        default int getLockExpirySecond() {
            return DEFAULT_MONITOR_LOCK_EXPIRY_SECOND;
        }
    }

    private static final String THREAD_NAME_PREFIX = "ConnectorMonitorThread";
    /**
     * Every query and lock call in this class runs in the context obtained for this tenant ID.
     */
    protected static final Integer T0_TENANT_ID = 0;

    private IContextProvider contextProvider;
    private DatabaseLockProvider lockProvider;
    private IConnectorMonitorThreadSettingProvider settingProvider;
    /**
     * Volatile so that other threads calling isActive see the flag that the monitor loop sets and
     * clears.
     */
    private volatile boolean active = false;
    private final String serviceID;

    /**
     * Every lock call here passes this job type together with the provider type and object ID
     * below, so all instances contend for the same monitor lock.
     */
    private static final JobType LOCK_JOB_TYPE = JobType.CONNECTOR_MONITOR;
    private static final Integer LOCK_CONNECTOR_PROVIDER_TYPE = DatabaseLockProvider.CONNECTOR_PROVIDER_TYPE_NONE;
    private static final String LOCK_OBJECT_ID = "";

    /**
     * Constructor
     *
     * serviceID to differentiate between two or more running instance.
     */
    public ConnectorMonitorThread(IContextProvider contextProvider, DatabaseLockProvider lockProvider,
                                  IConnectorMonitorThreadSettingProvider settingProvider, String serviceID) {
        this.contextProvider = contextProvider;
        this.lockProvider = lockProvider;
        this.serviceID = serviceID;
        this.settingProvider = settingProvider;

        // Adding serviceID to the name tells the threads of different instances apart, and daemon
        // mode means this thread does not keep the JVM alive.
        setName(THREAD_NAME_PREFIX + "_" + serviceID);
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // A failure here is only logged, and the monitoring loop still starts.
            LogUtilities.setLogContext(contextProvider.getContext(T0_TENANT_ID));
        } catch (SQLException e1) {
            log.error("Unable to set log context.", e1);
        }

        while (!isShutdown()) {
            IContext t0Context = null;
            try {
                // A fresh tenant-0 context is fetched each round and passed down to every task in
                // that round.
                t0Context = contextProvider.getContext(T0_TENANT_ID);
                //keep remove outdated monitor lock
                lockProvider.removeOutdatedLock(LOCK_JOB_TYPE, LOCK_CONNECTOR_PROVIDER_TYPE, LOCK_OBJECT_ID, settingProvider.getLockExpirySecond(), t0Context);

                //try to get the "active monitor" lock in this round
                if (lockProvider.lockIfNotLocked(LOCK_JOB_TYPE, LOCK_CONNECTOR_PROVIDER_TYPE, LOCK_OBJECT_ID, null, t0Context, null)) {
                    // Only when lockIfNotLocked returns true does this instance act as monitor;
                    // otherwise it waits one interval and tries again.
                    performOperationAsActiveMonitor(t0Context);
                }
            } catch (Exception e) {
                // Any failure, including one escaping the active-monitor work, is logged as a
                // warning and the loop continues with the next round.
                log.warn("ConnectorMonitor Error while locking and executing connector monitoring.", e);
            } finally {
                if (!isShutdown()) {
                    // The sleep is skipped once shutdown is requested so the thread exits
                    // promptly. With the 60 s default this is 60000 ms, and the long literal makes
                    // the multiplication in long.
                    snooze(settingProvider.getIterationIntervalSecond() * 1000L);
                }
            }
        }
    }

    private void performOperationAsActiveMonitor(IContext t0Context) throws ConnectorException {
        String msg = String.format("ConnectorMonitor of ID:%s successfuly get the lock and become active monitor.",
                serviceID);
        log.info(msg);

        // The flag is true only while this inner phase runs, and the finally below clears it
        // again.
        active = true;
        try {
            //do corresponding tasks
            while (!isShutdown() && isStillOwnLock(t0Context)) {
                proceedWithMonitorTasks(t0Context);
            }
        } finally {
            // Runs even when a task throws, so another instance can acquire the lock in a later
            // round.
            lockProvider.unlock(true, LOCK_JOB_TYPE, LOCK_CONNECTOR_PROVIDER_TYPE, LOCK_OBJECT_ID, t0Context, null);
            String message = String.format("ConnectorMonitor of ID:%s released lock.", serviceID);
            log.info(message);
            active = false;
        }
    }

    /**
     * Runs one pass of the tasks in a fixed order, and most tasks catch and log their own errors.
     * The finally always refreshes the monitor lock and then sleeps, so a pass lasts at least one
     * iteration interval even when a task fails.
     */
    protected void proceedWithMonitorTasks(IContext t0Context) throws ConnectorException {
        try {
            //remove connector jobs not yet completed after a certain period
            removeExpiredConnectorJobs(t0Context);

            //remove completed connector jobs history after certain period
            removeConnectorJobsHistory(t0Context);

            // remove invalid lock
            removeInvalidLocks(t0Context);

            //print statistics for debugging
            printJobStatistics(t0Context);
        } catch (Exception e) {
            //in case of exception, just log
            log.error("ConnectorMonitor could not process with connector monitor main tasks, serviceID:" +
                    serviceID, e);
        } finally {
            //let other monitoring instance know that I'm still monitoring
            lockProvider.refreshOwnedLock(LOCK_JOB_TYPE, LOCK_CONNECTOR_PROVIDER_TYPE, LOCK_OBJECT_ID, t0Context);

            snooze(settingProvider.getIterationIntervalSecond() * 1000L);
        }
    }

    /**
     * Statistics failures are only warned about, so they never affect the cleanup results of the
     * pass.
     */
    private void printJobStatistics(IContext t0Context) {
        try {
            statsMaxSubmittedQueueTime(t0Context);
            statsSubmittedJobCount(t0Context);
        } catch (Exception e) {
            log.warn("ConnectorMonitor unable to gather connector statistics.", e);
        }
    }

    /**
     * Deletes RUNNING jobs whose attached lock is older than the running-job expiry, together with
     * those locks, in one transaction. It then publishes how many jobs were removed. Errors are
     * logged and not thrown.
     */
    protected void removeExpiredConnectorJobs(IContext t0Context) {
        try {
            List<ConnectorJob> outdatedJobs = listOutdatedJobs(t0Context);
            // A null or empty result deletes nothing and publishes no telemetry.
            if (outdatedJobs != null && !outdatedJobs.isEmpty()) {
                log.info("ConnectorMonitor found " + outdatedJobs.size() + " outdated connnector jobs.");
                //delete outdated jobs and corresponding attached lock
                Set<Long> connectorJobIDSet = new HashSet<>();
                // Sets keep each ID only once, even if the join yields the same job more than
                // once.
                Set<Long> connectorLockIDSet = new HashSet<>();
                StringBuilder builder = new StringBuilder();

                // Fills both ID sets and builds a comma-separated list of job descriptions for the
                // log.
                retrieveIDFromJobs(outdatedJobs, connectorJobIDSet, connectorLockIDSet, builder);

                doDeleteJobAndLock(t0Context, connectorJobIDSet, connectorLockIDSet);

                // The published value is the number of distinct job IDs deleted.
                DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorMonitorTelemetryEvent.Builder()
                        .withType("DeletedTimeoutJobCount")
                        .withValue((long) connectorJobIDSet.size())
                        .withTenantGuid(t0Context.getTenantInfo().getTenantGUID()));

                String str = String.format("ConnectorMonitor removed outdated %d connector jobs. jobID:%s",
                        connectorJobIDSet.size(), connectorJobIDSet);
                log.info(str);

                log.info("ConnectorMonitor removed outdated jobs details as follow : " + builder.toString());
            }
        } catch (Exception e) {
            log.error("ConnectorMonitor Unable to remove outdated connector jobs for serviceID:" + serviceID, e);
        }
    }

    private void retrieveIDFromJobs(List<ConnectorJob> outdatedJobs, Set<Long> connectorJobIDSet,
                                    Set<Long> connectorLockIDSet, StringBuilder builder) {
        ConnectorLock lock;
        for (ConnectorJob job : outdatedJobs) {
            connectorJobIDSet.add(job.getConnectorJobID());

            // The separator goes only between entries, giving "a, b, c" with no leading comma.
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(job.toString());

            // The lock is the join property populated by listOutdatedJobs; a job without it
            // contributes only its job ID.
            if (job.containsProperty("connectorlocks")) {
                lock = (ConnectorLock) job.getProperty("connectorlocks");
                if (lock != null) {
                    connectorLockIDSet.add(lock.getConnectorLockID());
                }
            }
        }
    }

    /**
     * Deletes the locks first and then the jobs, in one transaction that is committed only when
     * both deletes succeed. The rollback in finally also runs when a delete or the commit throws.
     */
    private void doDeleteJobAndLock(IContext t0Context, Set<Long> connectorJobIDSet, Set<Long> connectorLockIDSet) throws SQLException {
        IT0Transaction transaction = null;
        try {
            transaction = t0Context.beginT0Transaction();

            Where lockIDWhere = new Where(ConnectorLock.CONNECTORLOCKID_COLUMN, Where.Operator.IN, connectorLockIDSet);
            ConnectorLockPeer.doDelete(lockIDWhere, transaction);

            Where jobIDWhere = new Where(ConnectorJob.CONNECTORJOBID_COLUMN, Where.Operator.IN, connectorJobIDSet);
            ConnectorJobPeer.doDelete(jobIDWhere, transaction);

            t0Context.commit(transaction);
        } finally {
            t0Context.rollback(transaction);
        }
    }

    private List<ConnectorJob> listOutdatedJobs(IContext t0Context) throws SQLException {
        // Cutoff is now minus the running-job expiry. With 900 s at 12:00:00 the cutoff is
        // 11:45:00, and only locks created before it qualify.
        Instant expiryDate = Calendar.getInstance().toInstant().minusSeconds(settingProvider
                .getRunningJobExpirySecond());
        try (IT0Connection connection = t0Context.beginT0Connection()) {
            //add a join with ConnectorLocks to allow for column look up in where clause
            Criteria criteria = new Criteria();
            Set<String> propertiesToPopulate = new HashSet<>();
            propertiesToPopulate.add("ConnectorLockID");
            // The inner join keeps only jobs that have a lock and populates just ConnectorLockID
            // on the attached lock, which retrieveIDFromJobs reads back.
            Joins.Join join = new Joins.Join(Joins.INNER, ConnectorLock.class,
                    "ConnectorJobID", "connectorjobs", "ConnectorJobID",
                    "connectorlocks", propertiesToPopulate);

            criteria.addJoin(join);

            Where where = new Where("connectorjobs", "Status", Where.Operator.EQUAL,
                    Types.Type.INTEGER, JobStatus.RUNNING.getStatusCode());

            Where where2 = new Where("connectorlocks", "CreateDate",
                    Where.Operator.LESS_THAN, Types.Type.TIMESTAMP, Date.from(expiryDate));

            criteria.where(where);
            criteria.and(where2);

            return ConnectorJobPeer.doSelect(criteria, connection);
        }
    }

    /**
     * Deletes completed jobs older than the retention period; with the 86400 s default, jobs
     * completed more than a day ago are removed. Errors are logged and not thrown.
     */
    protected void removeConnectorJobsHistory(IContext t0Context) {
        try {
            Instant removeBeforeDate = Calendar.getInstance().toInstant()
                    .minusSeconds(settingProvider.getCompletedJobRetainSecond());
            log.debug("ConnectorMonitor removes completed jobs history that happened before: " +
                    removeBeforeDate.toString());
            try (IT0Connection connection = t0Context.beginT0Connection()) {
                Where where = new Where(ConnectorJob.COMPLETEDDATE_COLUMN, Where.Operator.LESS_THAN,
                        Date.from(removeBeforeDate));

                Criteria criteria = new Criteria();
                criteria.where(where);

                // The delete uses the where clause directly on a plain connection rather than
                // inside a transaction.
                ConnectorJobPeer.doDelete(where, connection);
            }
        } catch (Exception e) {
            log.error("ConnectorMonitor Unable to remove completed connector jobs history for serviceID:" +
                    serviceID, e);
        }
    }

    /**
     * Deletes the locks chosen by listInvalidLocks in one transaction and publishes their count.
     * Errors are logged and not thrown.
     */
    protected void removeInvalidLocks(IContext t0Context) {
        try {
            List<ConnectorLock> invalidLocks = listInvalidLocks(t0Context);
            // listInvalidLocks returns a new list, so only the empty case needs a check.
            if (!invalidLocks.isEmpty()) {
                log.info("ConnectorMonitor found " + invalidLocks.size() + " invalid connnector locks.");

                List<Long> invalidLockIds =
                        invalidLocks.stream().map(ConnectorLock::getConnectorLockID).collect(Collectors.toList());

                IT0Transaction transaction = null;
                try {
                    transaction = t0Context.beginT0Transaction();

                    Where lockIDWhere = new Where(ConnectorLock.CONNECTORLOCKID_COLUMN, Where.Operator.IN, invalidLockIds);
                    ConnectorLockPeer.doDelete(lockIDWhere, transaction);

                    t0Context.commit(transaction);
                } finally {
                    // Also runs after the commit and when the delete throws before it.
                    t0Context.rollback(transaction);
                }

                DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorMonitorTelemetryEvent.Builder()
                        .withType("DeletedInvalidLockCount")
                        .withValue((long) invalidLocks.size())
                        .withTenantGuid(t0Context.getTenantInfo().getTenantGUID()));

                String str = String.format("ConnectorMonitor removed %d invalid connector locks. %s",
                        invalidLocks.size(), invalidLocks.toString());
                log.info(str);
            }
        } catch (Exception e) {
            log.error("ConnectorMonitor Unable to remove invalid locks.", e);
        }
    }

    /**
     * Starts from locks that reference a job and were created before now minus the running-job
     * expiry. Such a lock is kept only if its job exists and has a status other than SUCCESS,
     * FAILED or SUBMITTED. For example, a 20-minute-old lock whose job is SUBMITTED is selected
     * for deletion, while one whose job is RUNNING is left alone.
     */
    private List<ConnectorLock> listInvalidLocks(IContext t0Context) throws SQLException {

        Instant expiryDate = Calendar.getInstance().toInstant().minusSeconds(settingProvider
                .getRunningJobExpirySecond());
        try (IT0Connection connection = t0Context.beginT0Connection()) {
            Criteria criteria = new Criteria();

            Where where = new Where(ConnectorLock.CREATEDATE_COLUMN, Where.Operator.LESS_THAN,
                    Date.from(expiryDate));
            // Locks with no job reference are never candidates.
            Where where2 = new Where(ConnectorLock.CONNECTORJOBID_COLUMN, Where.Operator.IS_NOT_NULL);

            criteria.where(where);
            criteria.and(where2);

            List<ConnectorLock> candidateLocks = ConnectorLockPeer.doSelect(criteria, connection);

            List<Long> condidateConnectorJobIds = candidateLocks.stream().map(ConnectorLock::getConnectorJobID)
                    .collect(Collectors.toList());

            where = new Where(ConnectorJob.CONNECTORJOBID_COLUMN, Where.Operator.IN, condidateConnectorJobIds);
            // Loads the linked jobs in one query; the map then gives each candidate lock a direct
            // lookup of its job.
            List<ConnectorJob> condidateJobs = ConnectorJobPeer.doSelect(new Criteria(where), connection);
            Map<Long, ConnectorJob> condidateJobMap = condidateJobs.stream()
                    .collect(Collectors.toMap(ConnectorJob::getConnectorJobID, x -> x));

            List<ConnectorLock> lockForDeletion = new ArrayList<>();
            for (ConnectorLock lock : candidateLocks) {
                ConnectorJob linkedJob = condidateJobMap.get(lock.getConnectorJobID());
                // No matching job means the lock refers to a job that no longer exists.
                if (linkedJob == null) {
                    lockForDeletion.add(lock);
                } else if (JobStatus.SUCCESS.getStatusCode().equals(linkedJob.getStatus())
                        || JobStatus.FAILED.getStatusCode().equals(linkedJob.getStatus())) {
                    lockForDeletion.add(lock);
                } else if (JobStatus.SUBMITTED.getStatusCode().equals(linkedJob.getStatus())) {
                    lockForDeletion.add(lock);
                }

            }

            return lockForDeletion;
        }

    }

    /*
     * Statistical for submitted ConnectorJob having longest waiting queue
     */
    protected void statsMaxSubmittedQueueTime(IContext t0Context) throws SQLException {
        // Takes only the first SUBMITTED job when they are ordered by submit date.
        try (IT0Connection connection = t0Context.beginT0Connection()) {
            Where where = new Where(ConnectorJob.STATUS_COLUMN, Where.Operator.EQUAL,
                    JobStatus.SUBMITTED.getStatusCode());

            Criteria criteria = new Criteria();
            criteria.where(where);
            criteria.setOrderBy(new OrderBy(ConnectorJob.SUBMITDATE_COLUMN, true));
            criteria.setLimitAndOffset(1, 0);

            List<ConnectorJob> jobList = ConnectorJobPeer.doSelect(criteria, connection);
            // The wait stays 0 when no job is SUBMITTED. For a job submitted 90 s ago it becomes
            // 90000 ms.
            long longestWaitTimeMilis = 0L;
            if (CollectionUtils.isNotEmpty(jobList)) {
                //we're only interested in first record
                ConnectorJob job = jobList.get(0);
                Date submitDate = job.getSubmitDate();

                longestWaitTimeMilis = Calendar.getInstance().getTimeInMillis() - submitDate.getTime();
            }

            DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorMonitorTelemetryEvent.Builder()
                    .withType("LongestJobWaitTimeMs")
                    .withValue(longestWaitTimeMilis)
                    .withTenantGuid(t0Context.getTenantInfo().getTenantGUID()));
            log.debug("ConnectorJob SUBMITTED max queue time (milis): " + longestWaitTimeMilis);
        }
    }

    protected void statsSubmittedJobCount(IContext t0Context) throws SQLException {
        // Publishes the number of SUBMITTED jobs as the waiting-job count.
        try (IT0Connection connection = t0Context.beginT0Connection()) {
            Where where = new Where(ConnectorJob.STATUS_COLUMN, Where.Operator.EQUAL,
                    JobStatus.SUBMITTED.getStatusCode());

            Criteria criteria = new Criteria();
            criteria.where(where);

            int count = ConnectorJobPeer.doCount(criteria, connection);

            DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorMonitorTelemetryEvent.Builder()
                    .withType("WaitingJobCount")
                    .withValue((long) count)
                    .withTenantGuid(t0Context.getTenantInfo().getTenantGUID()));
            log.debug("ConnectorJob SUBMITTED count: " + count);
        }
    }

    /**
     * True only while this instance is inside its active-monitor phase.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * A ConnectorException counts as lost ownership, so the active phase ends instead of
     * continuing without confirmation that it still holds the lock.
     */
    private boolean isStillOwnLock(IContext t0Context) {
        try {
            return lockProvider.isLockExist(true, LOCK_JOB_TYPE, LOCK_CONNECTOR_PROVIDER_TYPE, LOCK_OBJECT_ID,
                    t0Context);
        } catch (ConnectorException e) {
            return false;
        }
    }
}
