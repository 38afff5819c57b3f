/*
 * Polls the database for submitted connector jobs, locks each one and runs it on a worker pool,
 * then records the outcome and releases the lock once the work has ended. Each pass of the run
 * loop fetches new jobs only when no task is waiting in the pool's queue, submits the jobs it
 * could lock, writes back status for finished ones, and cancels ones running past the timeout. The
 * map from each Future to its JobAction is the shared state tying these steps together: an entry
 * is added on submit and removed only when its unlock succeeds. On shutdown, finished jobs are
 * settled normally and the rest are put back to SUBMITTED and unlocked so a later query of
 * submitted jobs can pick them up again.
 */
package com.pelsavio.ds.connector.common.job;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.pelsavio.ds.connector.common.BaseConnectorThread;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.db.ConnectorJob;
import com.pelsavio.ds.connector.common.db.ConnectorJobPeer;
import com.pelsavio.ds.connector.common.integration.IContextProvider;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;
import com.pelsavio.ds.connector.common.telemetry.ConnectorMonitorTelemetryEvent;
import com.pelsavio.ds.connector.common.util.LogUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This thread consumes connector job and execute it in worker thread pool.
 * It is thread safe since a lock is acquired before submit the job to worker thread pool.
 */
public class JobConsumingThread extends BaseConnectorThread {

	private static final Log log = LogFactory.getLog(JobConsumingThread.class);
	private static final String THREAD_NAME_PREFIX = "ConnectorJobConsumingThread"; 
	public static final String WORKER_THREAD_PREFIX = "ConnectorJobConsumerWorker";
	/**
	 * Tenant ID whose context is used for the job-table queries and as the default log context
	 * between per-job messages.
	 */
	private static final Integer T0_TENANT_ID = 0;
	
	/**
	 * Set to null by shutdownThreadPoolAndCleanUp after the loop exits, so it must not be used
	 * once run has returned.
	 */
	private ThreadPoolExecutor threadPoolExecutor = null;

	/**
	 * Jobs this consumer has locked and submitted, keyed by the Future the pool returned;
	 * insertion order is submission order. An entry whose unlock fails stays here and is tried
	 * again on a later pass.
	 */
	private LinkedHashMap<Future<?>, JobAction> inProgressJobMap = new LinkedHashMap<>();
	private IContextProvider contextProvider;
	private DatabaseLockProvider lockProvider;
	private final String serviceID;
	
	private IJobConsumingThreadSettingProvider settingProvider;
	
	/**
	 * The pool is created once here and reused by every iteration; the thread is a daemon, so it
	 * does not keep the JVM alive on its own.
	 */
	public JobConsumingThread(IThreadPoolExecutorFactory workerThreadPoolExecutorFactory, IContextProvider contextProvider, DatabaseLockProvider lockProvider, IJobConsumingThreadSettingProvider settingProvider, String serviceID) {
		this.threadPoolExecutor = workerThreadPoolExecutorFactory.createThreadPoolExecutor();
		this.contextProvider = contextProvider;
		this.lockProvider = lockProvider;
		this.settingProvider = settingProvider;
		this.serviceID = serviceID;
		this.setName("ConnectorJobConsumingThread" + "_" + serviceID);
		this.setDaemon(true);
	}

	@Override
	public void run() {
		// A failure here is logged and does not stop the loop from starting.
		try {
			//set log context to the T0 tenant
			LogUtilities.setLogContext(getT0Context());
		} catch (SQLException e1) {
			log.error("Unable to set log context.", e1);
		}
		
		while (!isShutdown()) {
			try {
				long startMilis = Calendar.getInstance().getTimeInMillis();
				
				// New jobs are fetched and locked only when no task is waiting for a free worker,
				// so jobs are not marked RUNNING while they would just sit in the queue behind
				// earlier ones.
				if (threadPoolExecutor.getQueue().isEmpty()) {
					List<ConnectorJob> submittedJobs = querySubmittedJobs();
					lockAndSubmitForExecution(submittedJobs);
				}
				
				updateJobStatusAndUnlockAfterExecutionFinished();

				verifyAndCancelTimeoutJob(inProgressJobMap,
						this.settingProvider.getJobExecutionTimeoutSecond());

				if (log.isTraceEnabled()) {
					log.trace("Total time to finish one iteration : " + (Calendar.getInstance().getTimeInMillis() - startMilis) + " ms.");
				}
			} catch(Exception e) {//Keep JobConsumingThread running to consume new jobs.
				log.error("Error while consuming Connector jobs." , e);
			} finally {
				//wait before querying next batch of jobs.
				snoozeWithRandomDelay(settingProvider.getWaitTimePerIteration() * 1000L);
			}
			
		} //end of isShutdown loop
		
		// Runs on this same thread after the loop exits, so the loop no longer touches
		// inProgressJobMap while it is being cleaned up.
		shutdownThreadPoolAndCleanUp();
	}
	
	private IContext getT0Context() throws SQLException {
		return contextProvider.getContext(T0_TENANT_ID);
	}
	
	protected List<ConnectorJob> querySubmittedJobs() throws SQLException {
		List<ConnectorJob> submittedJobs = new ArrayList<>();
		try(IT0Connection con = getT0Context().beginT0Connection()) {
			// Reads at most getMaxJobPerIteration() SUBMITTED jobs (10 by default) over a T0
			// connection that try-with-resources closes before any job is locked.
			submittedJobs.addAll(ConnectorJobPeer.queryJobByStatus(JobStatus.SUBMITTED.getStatusCode(), settingProvider.getMaxJobPerIteration(), true, con));
		}
		return submittedJobs;
	}
	
	protected void lockAndSubmitForExecution(List<ConnectorJob> submittedJobs) throws SQLException {
		for (ConnectorJob submittedJob : submittedJobs) {
			JobType jobType = JobType.getType(submittedJob.getJobType());
			Integer connectorProviderType = submittedJob.getConnectorProviderType();
			String objectID = submittedJob.getObjectID();
			
			IContext tenantContext = contextProvider.getContext(submittedJob.getTenantID());
			// The lock is keyed by job type, provider type and object ID; on acquiring it, the
			// callback marks the job RUNNING with this service's ID and saves it through the
			// session the lock provider supplies. When lockIfNotLocked returns false the job is
			// not submitted and is left for a later query.
			boolean lockSucceed = lockProvider.lockIfNotLocked(jobType, connectorProviderType, objectID, submittedJob.getConnectorJobID(), tenantContext, (session) -> {
				if (log.isDebugEnabled()) {
					log.debug("Lock acquired for ConnectorJobID:" + submittedJob.getConnectorJobID());
				}
				submittedJob.setStatus(JobStatus.RUNNING.getStatusCode());
				submittedJob.setConsumerServiceID(serviceID);
				submittedJob.save(session);
			});
			
			if (lockSucceed) {
				// The action factory comes from the registry in JobType, chosen by the job's type.
				JobAction.JobActionFactory actionFactory = JobType.getActionFactory(jobType);
				JobAction jobAction = actionFactory.createJobAction(submittedJob, tenantContext);
				Future<?> future = this.threadPoolExecutor.submit(jobAction);
				// Recording the Future is what lets later passes find this job to time it out,
				// settle its status and unlock it.
				this.inProgressJobMap.put(future, jobAction);
			}
		}
	}
	
	protected void updateJobStatusAndUnlockAfterExecutionFinished() throws SQLException {
		// Done futures are collected first and processed afterwards because processing removes
		// entries from inProgressJobMap, which cannot happen while iterating its entry set.
		List<Future<?>> doneFutures = new ArrayList<>();
		for (Map.Entry<Future<?>, JobAction> entry : this.inProgressJobMap.entrySet()) {
			Future<?> future = entry.getKey();
			JobAction jobAction = entry.getValue();
			// Both tests are needed: cancel(true) makes a Future report done at once while the
			// action may still be running, so the action's own finished flag holds the entry back
			// until the action reports its work has ended.
			if (future.isDone() && jobAction.isExecutionFinished()) {
				doneFutures.add(future);
				//log if it is a cancelled job
				if(future.isCancelled()) {
					logCancelledJobFinished(jobAction);
				}
			}
		}
		updateJobStatusAndUnlockAfterExecutionFinished(doneFutures);
	}

	/**
	 * Switches the log context to the job's tenant for this one message and restores the T0
	 * context in finally, even if logging throws.
	 */
	private void logCancelledJobFinished(JobAction jobAction) throws SQLException {
		ConnectorJob job = jobAction.getConnectorJob();
		try {
			LogUtilities.setLogContext(jobAction.getContext());
			String msg = String.format("Connector ID:%s, jobID:%d has been finished.", job.getObjectID(), job.getConnectorJobID());
			log.info(msg);
		} finally {
			LogUtilities.setLogContext(getT0Context());
		}
	}

	/**
	 * For each finished Future the job's final status is derived, then saved inside the unlock
	 * callback; if unlock returns false the entry is kept and the same job is settled again on a
	 * later pass.
	 */
	protected void updateJobStatusAndUnlockAfterExecutionFinished(List<Future<?>> doneFutures) throws SQLException {
		for (Future<?> future : doneFutures) {
			JobAction action = this.inProgressJobMap.get(future);
			ConnectorJob job = action.getConnectorJob();
			
			applyJobStatus(future, action, job);
			
			Integer tenantID = job.getTenantID();
			JobType jobType = JobType.getType(job.getJobType());
			Integer connectorProviderType = job.getConnectorProviderType();
			String objectID = job.getObjectID();
			log.debug("Unlocking ConnectorJobID:" + job.getConnectorJobID());
			boolean unlockSuccessful = lockProvider.unlock(true, jobType, connectorProviderType, objectID, contextProvider.getContext(tenantID), (session) -> {
				job.save(session);
			});
			
			if (unlockSuccessful) {
				this.inProgressJobMap.remove(future);
			}
		}
	}

	/**
	 * future.get() returns without blocking because every caller passes done futures; its outcome
	 * sets a provisional status that the action's own status replaces when the action has one.
	 */
	protected void applyJobStatus(Future<?> future, JobAction action, ConnectorJob job) {
		try {
			future.get();
		} catch (ExecutionException e) {
			// An exception thrown by the action marks the job FAILED with UNKNOWN_ERROR; the
			// message is filled in only for causes that are not ConnectorException, using the
			// class name when the message is blank, e.g. a bare NullPointerException is stored as
			// java.lang.NullPointerException.
			job.setStatus(JobStatus.FAILED.getStatusCode());
			job.setErrorCode(ConnectorExceptionErrorCode.UNKNOWN_ERROR);
			Throwable cause = e.getCause();			
			if (cause != null && !(cause instanceof ConnectorException)) {
				if (StringUtils.isBlank(cause.getMessage())) {
					job.setErrorMessage(cause.getClass().getName());
				} else {
					job.setErrorMessage(cause.getMessage());
				}
				log.error("Error while executing ConnectorJob:" + job.toString(), e);
			} 
		} catch (InterruptedException e) {
			log.debug("Interrupted while waiting for ConnectorAction future to end.");
		} catch (CancellationException ce) {
			// A cancelled job, such as one stopped by the timeout check, is only logged here; its
			// stored status comes from the action below if the action set one.
			String msg = String.format("Connector ID:%s, jobID:%d get cancelled.",
					job.getObjectID(), job.getConnectorJobID());
			log.debug(msg);
		}
		
		// When the action reports its own status it overrides everything above, and the error code
		// and message are replaced with whatever the action returns. With no action status and no
		// exception, the job keeps the status it already had, such as RUNNING from locking.
		if(action.getExecutionStatus() != null) {
			job.setStatus(action.getExecutionStatus().getStatusCode());
			job.setCompletedDate(Calendar.getInstance().getTime());
			
			// The code below is necessary to make sure that the error code and message properties overriden by our code
			job.setErrorCode(action.getErrorCode());
            job.setErrorMessage(action.getErrorMessage());
		} 
		
		if (JobStatus.FAILED.getStatusCode().equals(job.getStatus())) {
			log.info("ConnectorJob execution result failure:" + job.toString());
		}
	}
	
	/**
	 * Works on the map passed in, and the count published is the number of distinct job IDs
	 * cancelled during this one pass.
	 */
	protected void verifyAndCancelTimeoutJob(Map<Future<?>, JobAction> jobMap, int jobExecutionTimeoutSeconds) throws SQLException {
		Set<Long> jobIds = new HashSet<Long>();
		
		// Check if the execution duration of an worker task exceed given timeout value
		// If it exceeds set cancel flag to be true. 
		// log message, increase the counter
		for (Map.Entry<Future<?>, JobAction> entry : jobMap.entrySet()) {
			Future<?> future = entry.getKey();
			JobAction jobAction = entry.getValue();

			// Actions without a start date are skipped, so they are never timed out by this check.
			if (jobAction.getExecutionStartDate() == null) {
				continue;
			}
			// Integer division truncates to whole seconds: with the default 900 s timeout, a job
			// started 900.9 s ago gives 900 and is kept, while at 901 s it is cancelled.
			long executionDuration = (getCurrentTimestamp() - jobAction.getExecutionStartDate().getTime())/1000;
			// cancel(true) interrupts the worker running the action; the entry stays in the map
			// and is settled by the finished-job step once the action reports it has stopped.
			if (!future.isDone() && executionDuration > jobExecutionTimeoutSeconds) {
				logJobTobeCancelled(jobExecutionTimeoutSeconds, jobAction);
				// cancel the future, interrupting the running job action
				future.cancel(true);
				jobIds.add(jobAction.getConnectorJob().getConnectorJobID());
			}
		}
		
		//publish the telemetry data
		if(!jobIds.isEmpty()) {
			// Publishes one event per pass with the cancelled count, tagged with the T0 tenant's
			// GUID.
			DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorMonitorTelemetryEvent.Builder()
				.withType("CancelTimeoutJobCount").withValue((long) jobIds.size()).withTenantGuid(getT0Context().getTenantInfo().getTenantGUID()));
		
			String str = String.format("JobConsumingThread cancelled outdated %d connector jobs. jobID:%s", jobIds.size(), jobIds);
			log.debug(str);
		}
	}

	private void logJobTobeCancelled(int jobExecutionTimeoutSeconds, JobAction jobAction) throws SQLException {
		ConnectorJob job = jobAction.getConnectorJob();
		try {
			LogUtilities.setLogContext(jobAction.getContext());
			String msg = String.format("Connector ID:%s, jobID:%d execution duration has exceeded %d seconds and will be cancelled.",
					job.getObjectID(), job.getConnectorJobID(), jobExecutionTimeoutSeconds);
			log.warn(msg);
		} finally {
			LogUtilities.setLogContext(getT0Context());
		}
	}

	/**
	 * Protected so a subclass can supply the clock used by the timeout check.
	 */
	protected long getCurrentTimestamp() {
		return Calendar.getInstance().getTimeInMillis();
	}
	
	private void shutdownThreadPoolAndCleanUp() {
		try {
			if(this.threadPoolExecutor != null && !this.threadPoolExecutor.isShutdown()) {
				// Disable new tasks from being submitted
				this.threadPoolExecutor.shutdown();
				// Waits up to shutdownMaxWaitMs for running and queued jobs to finish on their own
				// after shutdown() stops new submissions.
				boolean terminated = this.threadPoolExecutor.awaitTermination(shutdownMaxWaitMs, TimeUnit.MILLISECONDS);
				// Done futures are captured before shutdownNow, so jobs that finish only during
				// the second wait, and queued ones that shutdownNow drops, are treated as
				// unfinished and reverted to SUBMITTED.
				List<Future<?>> doneFutures = inProgressJobMap.keySet().stream().filter(Future::isDone).collect(Collectors.toList());
				if (!terminated) {
					// Interrupt running jobs and drop queued ones before they are reverted and unlocked
					this.threadPoolExecutor.shutdownNow();
					this.threadPoolExecutor.awaitTermination(shutdownMaxWaitMs, TimeUnit.MILLISECONDS);
				}
				cleanUpRemainingTask(doneFutures);
			}
			log.info("JobConsuming worker thread pool closed.");
		} catch (Exception e) {
			// Failures during shutdown are logged at debug level, and the pool reference is
			// cleared in finally either way.
			log.debug("Unable to shutdown JobConsuming worker thread pool." , e);
		} finally {
			this.threadPoolExecutor = null;
		}
	}


	/**
	 * Finished jobs are settled first, which removes each successfully unlocked entry from the
	 * live key set; the copy of the keys is taken afterwards, so it holds only jobs still in the
	 * map.
	 */
	private void cleanUpRemainingTask(List<Future<?>> doneFutures) throws SQLException {
		//Update job status and unlock for finished job after shutdown is called.
		Set<Future<?>> allFutures = inProgressJobMap.keySet();

		//Update job status and unlock for finished jobs.
		updateJobStatusAndUnlockAfterExecutionFinished(doneFutures);
		
		//Reverted job status and unlock for remaining unfinished jobs.
		List<Future<?>> undoneFutures = new ArrayList<>(allFutures);
		// Drops done futures whose unlock failed, so a job that actually finished is not put back
		// to SUBMITTED.
		undoneFutures.removeAll(doneFutures);
		revertAndUnlockUndoneJobs(undoneFutures);
	}

	/**
	 * Same unlock-and-save pattern as for finished jobs, but the job is set to SUBMITTED so a
	 * later query picks it up again; entries whose unlock fails remain in the map.
	 */
	protected void revertAndUnlockUndoneJobs(List<Future<?>> undoneFutures) throws SQLException {
		for (Future<?> future : undoneFutures) {
			JobAction action = this.inProgressJobMap.get(future);
			ConnectorJob job = action.getConnectorJob();
			
			//Set status to SUBMITTED for remaining unfinished job after shutdown is called.
			job.setStatus(JobStatus.SUBMITTED.getStatusCode());
			
			Integer tenantID = job.getTenantID();
			JobType jobType = JobType.getType(job.getJobType());
			Integer connectorProviderType = job.getConnectorProviderType();
			String objectID = job.getObjectID();
			log.debug("Unlocking ConnectorJobID:" + job.getConnectorJobID());
			boolean unlockSuccessful = lockProvider.unlock(true, jobType, connectorProviderType, objectID, contextProvider.getContext(tenantID), (session) -> {
				job.save(session);
			});
			
			if (unlockSuccessful) {
				this.inProgressJobMap.remove(future);
			}
		}
	}
	
	/**
	 * Defines an interface to provider settings for JobConsumingThread
	 *
	 */
	public interface IJobConsumingThreadSettingProvider {
		
		/**
		 * Defaults give 10 jobs per query, a 2 second wait between passes (multiplied by 1000 in
		 * run) and a 15 minute (900 s) execution timeout.
		 */
		static final int DEFAULT_CONSUMER_MAX_JOB_PERITERATION = 10;
		static final int DEFAULT_CONSUMER_WAIT_TIME_PERITERATION_SECOND = 2;
		static final int DEFAULT_CONSUMER_JOB_EXECUTION_TIMEOUT_SECOND = 15 * 60;

		default int getMaxJobPerIteration() {
			return DEFAULT_CONSUMER_MAX_JOB_PERITERATION;
		}
		
		default int getWaitTimePerIteration() {
			return DEFAULT_CONSUMER_WAIT_TIME_PERITERATION_SECOND;
		}
		
		default int getJobExecutionTimeoutSecond() {
			return DEFAULT_CONSUMER_JOB_EXECUTION_TIMEOUT_SECOND;
		}
	}

}
