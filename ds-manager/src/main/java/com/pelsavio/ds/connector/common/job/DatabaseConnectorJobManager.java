/*
 * Submits and looks up connector jobs in the database, and starts and stops three background
 * threads that work on those jobs: a job consumer, a sync spooler and a monitor. The manager is a
 * lazily created singleton. start records the service ID and the lock provider, then builds each
 * thread with a settings provider that reads tenant-0 settings; the consumer and spooler threads
 * also get a worker thread pool factory. shutdown signals all three threads first and then waits
 * on each one. The started flag, serviceID and the three thread fields are shared by start and
 * shutdown, so shutdown does nothing until start has run.
 */
package com.pelsavio.ds.connector.common.job;

import com.dranotix.persistence1.IT0Session;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.db.ConnectorJob;
import com.pelsavio.ds.connector.common.db.ConnectorJobPeer;
import com.pelsavio.ds.connector.common.integration.IContextProvider;
import com.pelsavio.ds.connector.common.integration.ServiceIntegrator;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manage submitting and consuming {@code ConnectorJob}(s) using database.
 */
public class DatabaseConnectorJobManager implements IConnectorJobManager {

    protected static final Log log = LogFactory.getLog(DatabaseConnectorJobManager.class);

    // setting keys
    public static final String KEY_CONSUMER_MAX_WORKER_THREAD_COUNT = "settings.configuration.connector.consumerMaxWorkerThreadCount";
    /**
     * The idle-timeout keys hold seconds. Each is read once at start and passed, together with its
     * max-count key, to the matching ThreadPoolExecutorFactory.
     */
    public static final String KEY_CONSUMER_MAX_WORKER_THREAD_IDLE_TIMEOUT_SECOND = "settings.configuration.connector.consumerMaxWorkerThreadTimeoutSeconds";
    public static final String KEY_SPOOLER_MAX_WORKER_THREAD_COUNT = "settings.configuration.connector.spoolerMaxWorkerThreadCount"; // total worker thread count which are used to send connector sync job by spooler
    public static final String KEY_SPOOLER_MAX_WORKER_THREAD_IDLE_TIMEOUT_SECOND = "settings.configuration.connector.spoolerMaxWorkerThreadTimeoutSeconds";
    // default setting values
    public static final Integer TENANT_T0 = Integer.valueOf(0);
    /**
     * These defaults are passed as the default argument to getIntSetting. Lookups always use
     * tenant TENANT_T0, so one value applies to the whole service.
     */
    public static final int DEFAULT_CONSUMER_MAX_WORKER_THREAD_COUNT = 10;
    public static final int DEFAULT_CONSUMER_MAX_WORKER_THREAD_IDLE_TIMEOUT_SECOND = 60;
    public static final int DEFAULT_SPOOLER_MAX_WORKER_THREAD_COUNT = 5;
    public static final int DEFAULT_SPOOLER_MAX_WORKER_THREAD_IDLE_TIMEOUT_SECOND = 60;

    
    /**
     * Holds the only instance. It is created on the first getInstance call and never replaced
     * afterwards.
     */
    protected static DatabaseConnectorJobManager instance = null;
    /**
     * Assigned by start and used as the submitter ID in submitJob and as the pool name prefix in
     * the factory methods. It stays null if start has not run.
     */
    private String serviceID;
    /**
     * Read and written only inside the synchronized start and shutdown. This makes repeated starts
     * or shutdowns no-ops.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * These three thread references are created in start and dereferenced by shutdown. shutdown
     * only touches them while started is true.
     */
    private JobConsumingThread jobConsumingThread;
    private ConnectorSyncSpoolerThread syncJobSpoolerThread;
    private ConnectorMonitorThread monitorThread;
    private DatabaseLockProvider lockProvider;
    
    
    /**
     * The constructor is private, so getInstance is the only way to obtain an instance.
     */
    private DatabaseConnectorJobManager() {
        // do nothing
    }
    
    /**
     * Retrieves the singleton instance, creating it on first use.
     */
    public static synchronized DatabaseConnectorJobManager getInstance() {
        
        // getInstance is synchronized, so two callers racing on the first call cannot create two
        // instances.
        if (instance == null) {
            instance = new DatabaseConnectorJobManager();
        }
        return instance;
    }
    
    /**
     * Passes this manager's serviceID as the submitter. If a matching SUBMITTED job already
     * exists, that job is returned instead of creating a new one.
     */
    @Override
    public ConnectorJob submitJob(JobType jobType, Integer tenantID, Integer connectorProviderType, String objectID, String additionalParameter, IT0Session session) throws ConnectorException {
        try {
            return DatabaseConnectorJobUtilities.submitJob(jobType, tenantID, connectorProviderType, objectID, additionalParameter, serviceID, session);
            
        } catch (Exception exception) {
            // The failure is logged at debug level with the job parameters. It is then rethrown as
            // a ConnectorException that carries only an error code, because the cause is not
            // chained; the debug log is the only record of the original exception.
            String msg = String.format("Error while submitJob for type:%s tenant:%d connectorType:%d objectID:%s.", jobType.getTypeName(), tenantID, connectorProviderType, objectID);
            log.debug(msg, exception);
            // An SQLException maps to SQL_RELATIVE_ERROR. Any other exception, such as the
            // IllegalArgumentException the utility throws for a null jobType, maps to
            // UNKNOWN_ERROR.
            if (exception instanceof SQLException)
                throw new ConnectorException(ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
            throw new ConnectorException(ConnectorExceptionErrorCode.UNKNOWN_ERROR);
        }
    }
    
    @Override
    public ConnectorJob queryJob(Long connectorJobID, IT0Session session) throws ConnectorException {
        try {
            // When no row has this key, the utility catches ObjectNotFoundSQLException and returns
            // null. A missing job therefore reaches the caller as null, not as an exception.
            return DatabaseConnectorJobUtilities.queryJob(connectorJobID, session);
            
        } catch (Exception exception) {
            String msg = String.format("Error while queryJob for jobID:%d.", connectorJobID);
            log.debug(msg, exception);
            if (exception instanceof SQLException)
                throw new ConnectorException(ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
            throw new ConnectorException(ConnectorExceptionErrorCode.UNKNOWN_ERROR);
        }
    }
    
    @Override
    public List<IConnectorJob> queryJobs(JobType jobType, Integer tenantID, Integer connectorProviderType, String objectID, Integer status, IT0Session session) throws ConnectorException {
		try {
			// This method queries the peer directly with the job type code. A null status, tenant
			// or object ID is passed straight through to doSelect.
			List<ConnectorJob> jobs = ConnectorJobPeer.doSelect(jobType.getTypeCode(), tenantID, connectorProviderType, objectID, status, session);
			// The result is copied into a new list because a List of ConnectorJob cannot be
			// returned where a List of IConnectorJob is declared. The copy relies on ConnectorJob
			// implementing IConnectorJob.
			return new ArrayList<IConnectorJob>(jobs);
		} catch (Exception exception) {
			// Unlike submitJob and queryJob, this path does not log the failure. It keeps both the
			// message and the cause in the thrown ConnectorException.
			String msg = String.format("Error while queryJob for jobType:%s connectorProviderType:%d objectID:%s", jobType.getTypeName(), connectorProviderType, objectID);
			if (exception instanceof SQLException)
				throw new ConnectorException(msg, exception, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
            throw new ConnectorException(msg, exception, ConnectorExceptionErrorCode.UNKNOWN_ERROR);
		}
    }
    
    @Override
    public synchronized void start(String serviceID, DatabaseLockProvider lockProvider) {
        // If the manager is already started, the new serviceID and lockProvider are ignored and
        // the ones from the first start stay in use.
        if (!started.get()) {
            // Both fields are assigned before any initializer runs, because the pool factory
            // methods read this.serviceID from the field rather than from their parameter.
            this.serviceID = serviceID;
            this.lockProvider = lockProvider;
            
            // start consumer thread to read sync jobs in DB and submit jobs onto consumer worker threadpool
            initializeJobConsumer(ServiceIntegrator.getContextProvider(), this.lockProvider, this.serviceID);
            
            // start spooler thread
            initializeJobSpooler(ServiceIntegrator.getContextProvider(), this.lockProvider, this.serviceID);
            
            // start monitor thread to cleanup expired running jobs
            initializeConnectorMonitor(ServiceIntegrator.getContextProvider(), this.lockProvider, this.serviceID);
            
            // The flag is set only after all three threads have been started.
            started.set(true);
        }
    }
    
    @Override
    public synchronized void shutdown(long maxWaitMs) {
        if (started.get()) {
            // signal shutdown
            this.jobConsumingThread.initiateShutdown(maxWaitMs);
            this.syncJobSpoolerThread.initiateShutdown(maxWaitMs);
            this.monitorThread.initiateShutdown(maxWaitMs);
          
            // wait for shutdown
            this.jobConsumingThread.waitForShutdown();
            this.syncJobSpoolerThread.waitForShutdown();
            this.monitorThread.waitForShutdown();
            
            // Clearing the flag lets a later start build fresh thread and pool objects.
            started.set(false);
        }
    }
    
    
    /**
     * Initializes the job consuming thread to consume connector jobs
     */
    protected void initializeJobConsumer(IContextProvider contextProvider, DatabaseLockProvider lockProv, String srvID) {
        // The worker count and idle timeout are read once here, so later changes to these two keys
        // do not affect the running pool. The setting provider below instead reads its keys on
        // every getter call.
        int workerThreadMaxCount = ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_CONSUMER_MAX_WORKER_THREAD_COUNT, DEFAULT_CONSUMER_MAX_WORKER_THREAD_COUNT, TENANT_T0);
        int workerThreadMaxIdleTimeoutSecond = ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_CONSUMER_MAX_WORKER_THREAD_IDLE_TIMEOUT_SECOND, DEFAULT_CONSUMER_MAX_WORKER_THREAD_IDLE_TIMEOUT_SECOND, TENANT_T0);
        // Each getter on this provider performs a new settings lookup. The consumer thread
        // therefore sees changes to the per-iteration job limit, wait time and execution timeout
        // without a restart.
        JobConsumingThreadSettingProvider settingProvider = new JobConsumingThreadSettingProvider();
        // create job executor on demand
        ThreadPoolExecutorFactory consumerThreadPoolFactory = createConsumerWorkerThreadPoolFactory(workerThreadMaxCount, workerThreadMaxIdleTimeoutSecond);
        // start the consumer thread
        jobConsumingThread = new JobConsumingThread(consumerThreadPoolFactory, contextProvider, lockProv, settingProvider, srvID);
        // The thread is started before the log line. The values logged come from fresh getter
        // calls and may differ from the values the thread read.
        jobConsumingThread.start();

        String msg = String.format("Connector JobConsumingThread started with workerThreadMaxCount:%d workerThreadMaxMaxIdleTimeoutSecond:%d consumerMaxJobPerIteration:%d consumerWaitSecondPerIteration:%d"
                , workerThreadMaxCount, workerThreadMaxIdleTimeoutSecond, settingProvider.getMaxJobPerIteration(), settingProvider.getWaitTimePerIteration());
        log.info(msg);
    }
    
    /**
     * Initializes the connector sync job spooler thread.
     */
    protected void initializeJobSpooler(IContextProvider contextProvider, DatabaseLockProvider lockProv, String srvID) {
        // This method has the same structure as the consumer setup, but uses the spooler keys and
        // defaults, 5 workers and 60 seconds.
        int workerThreadMaxCount = ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_SPOOLER_MAX_WORKER_THREAD_COUNT, DEFAULT_SPOOLER_MAX_WORKER_THREAD_COUNT, TENANT_T0);
        int workerThreadMaxIdleTimeoutSecond = ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_SPOOLER_MAX_WORKER_THREAD_IDLE_TIMEOUT_SECOND, DEFAULT_SPOOLER_MAX_WORKER_THREAD_IDLE_TIMEOUT_SECOND, TENANT_T0);
        ConnectorSyncSpoolerThreadSettingProvider settingProvider = new ConnectorSyncSpoolerThreadSettingProvider();
        // create job executor on demand
        ThreadPoolExecutorFactory consumerThreadPoolFactory = createSpoolerWorkerThreadPoolFactory(workerThreadMaxCount, workerThreadMaxIdleTimeoutSecond);
        // start spooler thread
        syncJobSpoolerThread = new ConnectorSyncSpoolerThread(consumerThreadPoolFactory, contextProvider, lockProv, settingProvider, srvID);
        // Starts the spooler thread, which uses the spooler worker pool factory and the shared
        // lock provider.
        syncJobSpoolerThread.start();
        
        String msg = String.format("ConnectorSyncJobSpoolerThread started with workerThreadMaxCount:%d workerThreadMaxMaxIdleTimeoutSecond:%d iterationIntervalSecond:%d tenanCountPerIteration:%d connectorSyncIntervalSecond:%d lockExpirySecond:%d"
                , workerThreadMaxCount, workerThreadMaxIdleTimeoutSecond, settingProvider.getIterationIntervalSecond(), settingProvider.getTenantsCountPerIteration()
                , settingProvider.getConnectorSyncIntervalSecond(), settingProvider.getLockExpirySecond());
        log.info(msg);
    }
    
    /**
     * Initializes the monitor thread to monitor and cleanup expired running sync job.
     */
    protected void initializeConnectorMonitor(IContextProvider contextProvider, DatabaseLockProvider lockProv, String srvID) {
        // The monitor needs no worker pool. It is built only from the context provider, the lock
        // provider, this settings provider and the service ID.
        ConnectorMonitorThreadSettingProvider settingProvider = new ConnectorMonitorThreadSettingProvider();
        // start monitor thread
        monitorThread = new ConnectorMonitorThread(contextProvider, lockProv, settingProvider, srvID);
        monitorThread.start();
        
        String msg = String.format("ConnectorMonitorThread started with iterationIntervalSecond:%d runningJobExpirySecond:%d completedJobRetainSecond:%d lockExpirySecond:%d"
                , settingProvider.getIterationIntervalSecond(), settingProvider.getRunningJobExpirySecond(), settingProvider.getCompletedJobRetainSecond(), settingProvider.getLockExpirySecond());
        log.info(msg);
    }
    
    /**
     * Create lock provider to be used for locking.
     */
    protected DatabaseLockProvider createLockProvider(String srvID) {
        return new DatabaseLockProvider(srvID);
    }
    
    /**
     * Create the factory for the consumer worker thread pool.
     */
    protected ThreadPoolExecutorFactory createConsumerWorkerThreadPoolFactory(int workerThreadMaxCount, int workerThreadMaxMaxIdleTimeoutSecond) {
        // The pool factory receives the serviceID field together with the worker name. Calling
        // this before start assigns the field would pass a null ID.
        return new ThreadPoolExecutorFactory(serviceID, "ConnectorJobConsumerWorker", workerThreadMaxCount, workerThreadMaxMaxIdleTimeoutSecond);
    }
    
    /**
     * Create the factory for the spooler worker thread pool.
     */
    protected ThreadPoolExecutorFactory createSpoolerWorkerThreadPoolFactory(int workerThreadMaxCount, int workerThreadMaxMaxIdleTimeoutSecond) {
        // This factory gets its own worker name, which keeps it distinct from the consumer pool
        // while sharing the same serviceID.
        return new ThreadPoolExecutorFactory(serviceID, "ConnectorSyncSpoolerWorker", workerThreadMaxCount, workerThreadMaxMaxIdleTimeoutSecond);
    }
    
    
    /**
     * Provide the connector sync job consuming settings.
     */
    private static class JobConsumingThreadSettingProvider implements JobConsumingThread.IJobConsumingThreadSettingProvider {

        /**
         * Each getter on this provider reads one of these keys for tenant 0 and falls back to the
         * matching default.
         */
        public static final String KEY_CONSUMER_MAX_JOB_PERITERATION = "settings.configuration.connector.consumerMaxJobPerIteration";
        public static final String KEY_CONSUMER_WAIT_TIME_PERITERATION_SECOND = "settings.configuration.connector.consumerWaitTimePerIteration";
        public static final String KEY_CONSUMER_JOB_EXECUTION_TIMEOUT_SECOND = "settings.configuration.connector.consumerJobExecutionTimeoutSecond";
        
        private static final int DEFAULT_CONSUMER_MAX_JOB_PERITERATION = 10;
        private static final int DEFAULT_CONSUMER_WAIT_TIME_PERITERATION_SECOND = 2;
        /**
         * 15 * 60 gives a default of 900 seconds for job execution.
         */
        private static final int DEFAULT_CONSUMER_JOB_EXECUTION_TIMEOUT_SECOND = 15 * 60; // 15 minutes
        
        public JobConsumingThreadSettingProvider() {
        }

        @Override
        public int getMaxJobPerIteration() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_CONSUMER_MAX_JOB_PERITERATION, DEFAULT_CONSUMER_MAX_JOB_PERITERATION, TENANT_T0);
        }

        @Override
        public int getWaitTimePerIteration() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_CONSUMER_WAIT_TIME_PERITERATION_SECOND, DEFAULT_CONSUMER_WAIT_TIME_PERITERATION_SECOND, TENANT_T0);
        }

        @Override
        public int getJobExecutionTimeoutSecond() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_CONSUMER_JOB_EXECUTION_TIMEOUT_SECOND, DEFAULT_CONSUMER_JOB_EXECUTION_TIMEOUT_SECOND, TENANT_T0);
        }
        
    }
    
    /**
     * Provide the spooler thread settings.
     */
    private static class ConnectorSyncSpoolerThreadSettingProvider implements ConnectorSyncSpoolerThread.IConnectorSyncSpoolerThreadSettingProvider {
        
        /**
         * These keys are read again on every getter call. The spooler loop interval, the tenants
         * per iteration, the per-tenant sync spacing and the lock expiry can all change while the
         * thread runs.
         */
        public static final String KEY_SPOOLER_ITERATION_INTERVAL_SECOND = "settings.configuration.connector.spoolerIterationIntervalSecond";
        public static final String KEY_SPOOLER_TENANT_COUNT_PERITERATION = "settings.configuration.connector.spoolerTenantCountPerIteration";
        public static final String KEY_SPOOLER_CONNECTOR_SYNC_INTERVAL_SECOND = "settings.configuration.connector.spoolerConnectorSyncIntervalSecond";
        public static final String KEY_SPOOLER_LOCK_EXPIRY_SECOND = "settings.configuration.connector.spoolerLockExpirySecond";
        
        private static final int DEFAULT_SPOOLER_ITERATION_INTERVAL_SECOND = 4; // run it at least every 4 seconds
        private static final int DEFAULT_SPOOLER_TENANT_COUNT_PERITERATION = 60;  // scan at most 60 tenants
        /**
         * 10 * 60 gives 600 seconds between two syncs for one tenant.
         */
        private static final int DEFAULT_SPOOLER_CONNECTOR_SYNC_INTERVAL_SECOND = 10 * 60; // 10 minutes between two sync for one tenant
        /**
         * 10 * 60 gives 600 seconds before a held spooler lock expires.
         */
        private static final int DEFAULT_SPOOLER_LOCK_EXPIRY_SECOND = 10 * 60; // 10 minutes before lock expiry after which other thread can grab the lock.

        public ConnectorSyncSpoolerThreadSettingProvider() {
        }

        @Override
        public int getIterationIntervalSecond() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_SPOOLER_ITERATION_INTERVAL_SECOND, DEFAULT_SPOOLER_ITERATION_INTERVAL_SECOND, TENANT_T0);
        }

        @Override
        public int getTenantsCountPerIteration() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_SPOOLER_TENANT_COUNT_PERITERATION, DEFAULT_SPOOLER_TENANT_COUNT_PERITERATION, TENANT_T0);
        }

        @Override
        public int getConnectorSyncIntervalSecond() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_SPOOLER_CONNECTOR_SYNC_INTERVAL_SECOND, DEFAULT_SPOOLER_CONNECTOR_SYNC_INTERVAL_SECOND, TENANT_T0);
        }

        @Override
        public int getLockExpirySecond() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_SPOOLER_LOCK_EXPIRY_SECOND, DEFAULT_SPOOLER_LOCK_EXPIRY_SECOND, TENANT_T0);
        }
        
    }
    
    
    /**
     * Provide the sync monitor thread settings.
     */
    private static class ConnectorMonitorThreadSettingProvider implements ConnectorMonitorThread.IConnectorMonitorThreadSettingProvider {

        /**
         * These monitor keys cover the loop interval, how long a running job may last before it
         * counts as expired, how long completed jobs are kept, and the lock expiry.
         */
        public static final String KEY_MONITOR_ITERATION_INTERVAL_SECOND = "settings.configuration.connector.monitorIterationIntervalSecond";
        public static final String KEY_MONITOR_RUNNING_JOB_EXPIRY_SECOND = "settings.configuration.connector.monitorRunningJobExpirySecond";
        public static final String KEY_MONITOR_COMPLETED_JOB_RETAIN_SECOND = "settings.configuration.connector.monitorCompletedJobRetainSecond";
        public static final String KEY_MONITOR_LOCK_EXPIRY_SECOND = "settings.configuration.connector.monitorLockExpirySecond";
        
        private static final int DEFAULT_MONITOR_ITERATION_INTERVAL_SECOND = 60; // run it every 1 minute.
        /**
         * 15 * 60 gives 900 seconds. This matches the consumer's default execution timeout of 900
         * seconds.
         */
        private static final int DEFAULT_MONITOR_RUNNING_JOB_EXPIRY_SECOND = 15 * 60; // consider the sync job expired if it is stuck for 15 minutes
        /**
         * 24 * 60 * 60 gives 86400 seconds, which is one day.
         */
        private static final int DEFAULT_MONITOR_COMPLETED_JOB_RETAIN_SECOND = 24 * 60 * 60; // retain completed sync job for 1 day.
        private static final int DEFAULT_MONITOR_LOCK_EXPIRY_SECOND = 10 * 60; // 10 minutes before lock expiry after which other thread can grab the lock.

        public ConnectorMonitorThreadSettingProvider() {
        }

        @Override
        public int getIterationIntervalSecond() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_MONITOR_ITERATION_INTERVAL_SECOND, DEFAULT_MONITOR_ITERATION_INTERVAL_SECOND, TENANT_T0);
        }

        @Override
        public int getRunningJobExpirySecond() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_MONITOR_RUNNING_JOB_EXPIRY_SECOND, DEFAULT_MONITOR_RUNNING_JOB_EXPIRY_SECOND, TENANT_T0);
        }

        @Override
        public int getCompletedJobRetainSecond() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_MONITOR_COMPLETED_JOB_RETAIN_SECOND, DEFAULT_MONITOR_COMPLETED_JOB_RETAIN_SECOND, TENANT_T0);
        }

        @Override
        public int getLockExpirySecond() {
            return ServiceIntegrator.getSettingsProvider().getIntSetting(KEY_MONITOR_LOCK_EXPIRY_SECOND, DEFAULT_MONITOR_LOCK_EXPIRY_SECOND, TENANT_T0);
        }
        
    }
    
}
