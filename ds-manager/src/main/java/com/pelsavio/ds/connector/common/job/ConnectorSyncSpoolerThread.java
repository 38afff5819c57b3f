/*
 * Runs a daemon thread that competes for one database lock and, while it holds that lock, keeps
 * scheduling connector sync work for each active tenant on a worker pool. The run loop clears an
 * expired lock, tries to take it, and on success enters performOperationAsActiveSpooler. That
 * method repeats arrangeSyncJobTaskForTenants while the lock is still owned. Each pass admits a
 * bounded batch of new tenants into tenantToLastSyncDateMap and then submits a
 * TenantSyncSpoolerTask for every admitted tenant whose last submission is older than the sync
 * interval. The map and the active flag are shared state; the map is cleared on unlock, so the
 * next lock holder starts from scratch.
 */
package com.pelsavio.ds.connector.common.job;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITenantInfo;
import com.pelsavio.ds.connector.common.BaseConnectorThread;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorManager;
import com.pelsavio.ds.connector.common.ConnectorProviderRegistry;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.connector.common.IConnectorObject;
import com.pelsavio.ds.connector.common.IConnectorProvider;
import com.pelsavio.ds.connector.common.integration.IContextProvider;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;
import com.pelsavio.ds.connector.common.util.LogUtilities;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A thread service responsible for spooling connector sync job. It gets lock,
 * and act as a single ConnectorSyncJob spooler for the entire system. Once it
 * obtains the lock, it will loop through the tenants and spools ConnectorSync
 * job ( via {@link ConnectorManager#syncConnector} ) for all the
 * connector under the tenant.
 *
 */
public class ConnectorSyncSpoolerThread extends BaseConnectorThread {
	private static final Log log = LogFactory.getLog(ConnectorSyncSpoolerThread.class);

	private static final String THREAD_NAME_PREFIX = "ConnectorSyncSpoolerThread";

	/**
	 * The tenant 0 context is used for every lock call and for this thread's log context.
	 */
	private static final Integer T0_TENANT_ID = 0;

	public static final String WORKER_THREAD_PREFIX = "ConnectorSyncSpoolerWorker";

	private ThreadPoolExecutor threadPoolExecutor;

	private IContextProvider contextProvider;

	private DatabaseLockProvider lockProvider;

	private IConnectorSyncSpoolerThreadSettingProvider settingProvider;

	/**
	 * Volatile because other threads read it through isActive while this thread writes it.
	 */
	private volatile boolean active = false;

	private final String serviceID;

	/**
	 * Keys are the tenants admitted so far and values are their last submission time; a null value
	 * means the tenant is admitted but not yet submitted. The map is only read and written from
	 * methods that run on this thread.
	 */
	private Map<ITenantInfo, Date> tenantToLastSyncDateMap = new HashMap<>();

	/**
	 * These three constants together identify the single system-wide lock and are passed unchanged
	 * to every lock call.
	 */
	private static final JobType LOCK_JOB_TYPE = JobType.CONNECTOR_SYNC_SPOOLER;

	private static final Integer LOCK_PROVIDER_TYPE = DatabaseLockProvider.CONNECTOR_PROVIDER_TYPE_NONE;

	private static final String LOCK_OBJECT_ID = "";



	public ConnectorSyncSpoolerThread(IThreadPoolExecutorFactory workerThreadPoolExecutorFactory,
			IContextProvider contextProvider, DatabaseLockProvider lockProvider,
			IConnectorSyncSpoolerThreadSettingProvider settingProvider, String serviceID) {
		// The pool is created once here and set to null when the thread shuts down, so a stopped
		// instance cannot be restarted with it.
		this.threadPoolExecutor = workerThreadPoolExecutorFactory.createThreadPoolExecutor();
		this.contextProvider = contextProvider;
		this.lockProvider = lockProvider;
		this.settingProvider = settingProvider;
		this.serviceID = serviceID;

		this.setName(THREAD_NAME_PREFIX + "_" + serviceID);
		// Daemon, so this thread does not keep the JVM alive.
		this.setDaemon(true);
	}

	@Override
	public void run() {

		try {
			// A failure here is only logged; the spooler loop still runs without a log context.
			LogUtilities.setLogContext(this.contextProvider.getContext(T0_TENANT_ID));
		} catch (SQLException e1) {
			log.error("Unable to set log context.", e1);
		}

		// Global While Loop
		while (!this.isShutdown()) {

			IContext t0Context = null;
			try {
				t0Context = this.contextProvider.getContext(T0_TENANT_ID);

				// Deletes the lock if it is older than the expiry (600 s by default), so a holder
				// that stopped refreshing cannot block the other services forever.
				this.lockProvider.removeOutdatedLock(LOCK_JOB_TYPE, LOCK_PROVIDER_TYPE, LOCK_OBJECT_ID,
						settingProvider.getLockExpirySecond(), t0Context);

				// True only when this service took the lock; otherwise the loop sleeps and tries
				// again on the next iteration.
				if (this.lockProvider.lockIfNotLocked(LOCK_JOB_TYPE, LOCK_PROVIDER_TYPE, LOCK_OBJECT_ID, null,
						t0Context, null)) {
					performOperationAsActiveSpooler(t0Context);
				}
			} catch (Exception e) {
				// Any failure, including one thrown from the active phase, is logged, and the loop
				// keeps competing for the lock after the sleep.
				log.warn("Error while locking and executing connector sync job spooling.", e);
			} finally {
				// The sleep is skipped on shutdown so the thread reaches pool cleanup without
				// delay.
				if (!this.isShutdown()) {
					// Sleep for next iteration
					this.snooze(settingProvider.getIterationIntervalSecond() * 1000L);
				}
			}
		}

		this.shutdownThreadPoolAndCleanUp();
	}

	private void performOperationAsActiveSpooler(IContext t0Context) throws ConnectorException {

		String msg = String.format("Connector sync spooler ID:%s successfuly get the lock and become active spooler.",
				serviceID);
		log.info(msg);
		// True only from lock acquisition until the finally block below releases the lock.
		active = true;
		try {

			// acquired the lock for processing
			// Local While Loop . Keep running until shutdown or lost lock.
			while (!this.isShutdown() && isStillOwnLock(t0Context)) {

				// Process Tenants
				arrangeSyncJobTaskForTenants(t0Context);
			}
		} finally {

			// Runs in finally so the lock is released even when the loop ends by exception,
			// letting another service take over without waiting for expiry.
			lockProvider.unlock(true, LOCK_JOB_TYPE, LOCK_PROVIDER_TYPE, LOCK_OBJECT_ID, t0Context, null);
			String message = String.format("Connector sync spooler ID:%s released lock.", serviceID);
			log.info(message);

			// Clear cache map when releasing the lock
			tenantToLastSyncDateMap.clear();

			active = false;
		}

	}

	/**
	 * Exceptions are caught here, so a failure while reading tenants does not end the active loop.
	 * The finally block refreshes the lock on every pass so that removeOutdatedLock on other
	 * services does not treat it as stale. With the defaults this gives a refresh about every 4 s
	 * against a 600 s expiry.
	 */
	private void arrangeSyncJobTaskForTenants(IContext t0Context) throws ConnectorException {
		try {

			// Get all tenants
			List<ITenantInfo> activeTenantInfoList = contextProvider.getAllActiveTenantInfo();
			// Admitting first means newly added tenants, with null dates, are submitted in this
			// same pass.
			incrementallyAddTenantForProcessing(activeTenantInfoList);
			processSelectedTenants(activeTenantInfoList);

		} catch (Exception e) {
			log.error("Could not submit TenantSyncSpoolerTask for all tenants for serviceID:" + this.serviceID, e);

		} finally {
			lockProvider.refreshOwnedLock(LOCK_JOB_TYPE, LOCK_PROVIDER_TYPE, LOCK_OBJECT_ID, t0Context);
			this.snooze(settingProvider.getIterationIntervalSecond() * 1000L);
		}
	}

	// Go through the tenants selected so far, dropping inactive ones and submitting a task for each one that is due
	private void processSelectedTenants(List<ITenantInfo> activeTenantInfoList) {

		// Built fresh each pass and shared, without copying, by every task submitted in this pass.
		Map<ConnectorProviderType, IConnectorProvider<IConnectorObject>> providerTypeToImplementationMap = getAllProviderMap();

		// Copied into a set so the membership check for each map key is constant time.
		Set<ITenantInfo> tenantInfoSet = new HashSet<>(activeTenantInfoList);
		
		// Removal goes through the iterator to avoid ConcurrentModificationException; the later
		// put only replaces a value for an existing key, which HashMap allows during iteration.
		Iterator<ITenantInfo> iterator = tenantToLastSyncDateMap.keySet().iterator();
		while (iterator.hasNext()) {
			ITenantInfo tenantInfo = iterator.next();
			if (!tenantInfoSet.contains(tenantInfo)) {
				// A tenant that is no longer active is dropped, and it re-enters through the
				// admission limit if it becomes active again.
				iterator.remove();
				continue;
			}
			Date lastSyncDate = tenantToLastSyncDateMap.get(tenantInfo);

			long currentMillis = Calendar.getInstance().getTimeInMillis();

			// Due when never submitted or when the interval has passed. For example, with the 600
			// s default and a last submission at 1,000,000 ms, the tenant is due once now is at
			// least 1,600,000 ms.
			if (lastSyncDate == null || lastSyncDate.getTime()
					+ (settingProvider.getConnectorSyncIntervalSecond() * 1000L) <= currentMillis) {

				// Create task and send it to thread pool for execution.
				threadPoolExecutor.submit(
						new TenantSyncSpoolerTask(contextProvider, tenantInfo, providerTypeToImplementationMap));

				// Set the lastSyncDate so that this tenant will not be synced again within the connector sync interval
				tenantToLastSyncDateMap.put(tenantInfo, Calendar.getInstance().getTime());
			}
		}
	}
	
	/**
	 * Admits at most getTenantsCountPerIteration new tenants per pass, and tenants already in the
	 * map do not count toward the limit. For example, with the default of 60 and 150 new tenants,
	 * the passes add 60, 60 and then 30. A setting of zero or less admits at most one tenant per
	 * pass.
	 */
	private void incrementallyAddTenantForProcessing(List<ITenantInfo> activeTenantInfoList) {
		int tenantAddedInThisIteration = 0;
		for (ITenantInfo tenantInfo : activeTenantInfoList) {
			if (!tenantToLastSyncDateMap.containsKey(tenantInfo)) {
				tenantToLastSyncDateMap.put(tenantInfo, null);
				tenantAddedInThisIteration++;
			}
			// The check comes after the add, so the loop stops as soon as the limit is reached.
			if (tenantAddedInThisIteration >= settingProvider.getTenantsCountPerIteration()) {
				break;
			}
		}
		
	}

	/**
	 * Get all connector provider types ( as supported by all connector providers
	 * registered in the system)
	 */
	private Set<ConnectorProviderType> getAllConnectorProviderTypes() {
		return ConnectorProviderRegistry.getAllProviderTypes();
	}

	protected Map<ConnectorProviderType, IConnectorProvider<IConnectorObject>> getAllProviderMap() {
		Map<ConnectorProviderType, IConnectorProvider<IConnectorObject>> providerTypeToImplementationMap = new HashMap<>();

		for (ConnectorProviderType providerType : getAllConnectorProviderTypes()) {
			IConnectorProvider<IConnectorObject> provider = ConnectorProviderRegistry.getProvider(providerType);
			providerTypeToImplementationMap.put(providerType, provider);
		}

		return providerTypeToImplementationMap;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Any ConnectorException counts as a lost lock, which ends the active loop and triggers the
	 * unlock in its finally block.
	 */
	private boolean isStillOwnLock(IContext t0Context) {
		try {
			return lockProvider.isLockExist(true, LOCK_JOB_TYPE, LOCK_PROVIDER_TYPE, LOCK_OBJECT_ID, t0Context);
		} catch (ConnectorException e) {
			return false;
		}
	}

	private void shutdownThreadPoolAndCleanUp() {

		// Shut down executor service
		try {
			if (this.threadPoolExecutor != null && !this.threadPoolExecutor.isShutdown()) {
				threadPoolExecutor.shutdown();
				// Waits up to shutdownMaxWaitMs for queued and running tasks to finish; the result
				// is ignored, and tasks still running are not interrupted.
				threadPoolExecutor.awaitTermination(this.shutdownMaxWaitMs, TimeUnit.MILLISECONDS);
			}
			log.info("ConnectorSyncSpooler worker thread pool closed.");
		} catch (Exception e) {
			log.debug("Unable to shutdown ConnectorSyncSpooler worker thread pool.", e);
		} finally {
			// Cleared even when shutdown fails, so cleanup happens only once.
			this.threadPoolExecutor = null;
		}
	}

	/**
	 * Supplies timing and batch settings; implementers override only the values they need. Both
	 * the iteration interval and the sync interval are read again on every pass, so changes take
	 * effect without a restart.
	 */
	public interface IConnectorSyncSpoolerThreadSettingProvider {

		public static final int DEFAULT_SPOOLER_ITERATION_INTERVAL_SECOND = 4;
		public static final int DEFAULT_SPOOLER_TENANT_COUNT_PERITERATION = 60;

		public static final int DEFAULT_SPOOLER_CONNECTOR_SYNC_INTERVAL_SECOND = 600;
		public static final int DEFAULT_SPOOLER_LOCK_EXPIRY_SECOND = 600;

		default int getIterationIntervalSecond() {
			return DEFAULT_SPOOLER_ITERATION_INTERVAL_SECOND;
		}

		default int getTenantsCountPerIteration() {
			return DEFAULT_SPOOLER_TENANT_COUNT_PERITERATION;
		}

		default int getConnectorSyncIntervalSecond() {
			return DEFAULT_SPOOLER_CONNECTOR_SYNC_INTERVAL_SECOND;
		}

		default int getLockExpirySecond() {
			return DEFAULT_SPOOLER_LOCK_EXPIRY_SECOND;
		}

	}

	/**
	 * Runs on a worker thread and, for one tenant, syncs every connector of every provider type in
	 * the map it was given.
	 */
	public static class TenantSyncSpoolerTask implements Callable<Void> {

		private static final Log logger = LogFactory.getLog(TenantSyncSpoolerTask.class);

		private ITenantInfo tenantInfo;

		private IContextProvider contextProvider;

		private Map<ConnectorProviderType, IConnectorProvider<IConnectorObject>> providerTypeToImplementationMap;

		public TenantSyncSpoolerTask(IContextProvider contextProvider, ITenantInfo tenantInfo,
				Map<ConnectorProviderType, IConnectorProvider<IConnectorObject>> providerTypeToImplementationMap) {
			this.tenantInfo = tenantInfo;
			this.contextProvider = contextProvider;
			this.providerTypeToImplementationMap = providerTypeToImplementationMap;
		}

		@Override
		public Void call() throws Exception {

			// Pool threads are reused, so the log context is set again on every call.
			LogUtilities.setLogContext(tenantInfo);
			Set<ConnectorProviderType> providerTypes = providerTypeToImplementationMap.keySet();
			try {
				for (ConnectorProviderType providerType : providerTypes) {

					IConnectorProvider<IConnectorObject> provider = providerTypeToImplementationMap.get(providerType);
					IContext tenantContext = contextProvider.getContext(tenantInfo.getID());

					List<IConnectorObject> connectorList = null;
					// The connection is closed right after listing, before any sync; syncConnector
					// is given the tenant context rather than this connection.
					try (ITNConnection connection = tenantContext.beginConnection()) {
						connectorList = provider.listConnector(connection);
					}

					// A null list from a provider is skipped.
					if (connectorList != null) {
						for (IConnectorObject connectorObject : connectorList) {
							ConnectorProviderType type = connectorObject.getType();
							Integer connectorID = connectorObject.getID();
							// An exception here stops the remaining connectors and provider types
							// for this tenant. The tenant's submission time is already recorded,
							// so the tenant is retried only after the sync interval.
							ConnectorManager.syncConnector(type, connectorID, tenantContext);
						}
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Successfully spooling connector sync job for tenant " + tenantInfo.getID());
				}
				return null;
			} catch (Exception e) {
				logger.error("Error while spooling connector sync job for tenant " + tenantInfo.getID(), e);

				// Rethrown after logging; the exception ends up in the Future, which the spooler
				// ignores.
				throw e;
			}
		}
	}
}
