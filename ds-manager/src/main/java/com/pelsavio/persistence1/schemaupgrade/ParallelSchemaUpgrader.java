/*
 * Upgrades many tenants concurrently by turning each tenant id into an IntegerRunnable around its
 * own SimpleSchemaUpgrader and running them all through a ConcurrentUtilities pool of threadCount
 * threads. One SchemaUpgraderMonitor per upgradeSchema call is handed to every per-tenant upgrader
 * and supplies the summary, telemetry and failure state that upgradeSchema reads after the pool
 * has been started. A failure is reported as a SchemaUpgradeException only after the summary has
 * been logged and the finish recorded.
 */
package com.pelsavio.persistence1.schemaupgrade;

import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.ds.utils.concurrent.ConcurrentUtilities;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;
import com.pelsavio.persistence1.api.schemaupgrade.ISchemaUpgrader;
import com.pelsavio.persistence1.api.schemaupgrade.SchemaUpgradeException;
import com.pelsavio.persistence1.concurrent.IntegerRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/** The parallel upgrader that uses a thread pool to upgrade the schemas of tenants in parallel.
 *
 */
public class ParallelSchemaUpgrader implements ISchemaUpgrader {
	
	private final IntPredicate upgradeConditionProvider;
	private final List<IntConsumer> postUpgradeTasks;
	private final IntFunction<List<IPersistentObjectContext>> contextProvider;
	private final int threadCount;
	private final Supplier<PersistentObjectContextSchemaManagerHelper> schemaManagerHelperFactory;
	private final SchemaUpgraderLogger logger;
	private final SchemaUpgraderTelemetryPublisher telemetryPublisher;
	
	/**
	 * Both are replaced on each upgradeSchema call; the monitor must exist before buildRunnables,
	 * which passes it to every per-tenant upgrader.
	 */
	private ConcurrentUtilities upgradeConcUtils;
	private SchemaUpgraderMonitor monitor;
	
	/**
	 * Defaults to never simulating a failure.
	 */
	private IntPredicate failCondition = (tid) -> false;
	
	public static ISchemaUpgrader buildParallelSchemaUpgrader(String serviceName, IntFunction<List<IPersistentObjectContext>> contextProvider, IntPredicate upgradeConditionProvider,
			List<IntConsumer> postUpgradeTasks, SchemaManager.SchemaManagerNotificationHandler schemaManagerNotifier, int threadCount, boolean useSchemaCache, Set<String> preExistingTables) {
		// One upgrade id, built from the service name and the current time, is shared by the
		// logger and the telemetry publisher.
		String upgradeId = SchemaUpgraderUtilities.generateUpgradeId(serviceName, new Date());
		return new ParallelSchemaUpgrader(upgradeConditionProvider, contextProvider, postUpgradeTasks, threadCount, 
				() -> new PersistentObjectContextSchemaManagerHelper(useSchemaCache, schemaManagerNotifier, preExistingTables),
				new SchemaUpgraderLogger(LoggerFactory.getLogger(ParallelSchemaUpgrader.class), serviceName + " upgrade: ", serviceName + " upgrade: Failure detected: ", upgradeId),
				new SchemaUpgraderTelemetryPublisher(serviceName, upgradeId));
	}

	/** We pass a lambda to instantiate the {@link PersistentObjectContextSchemaManagerHelper} to avoid sharing any schema between tenants.
	 */
	ParallelSchemaUpgrader(IntPredicate upgradeConditionProvider, IntFunction<List<IPersistentObjectContext>> contextProvider, List<IntConsumer> postUpgradeTasks, int threadCount, Supplier<PersistentObjectContextSchemaManagerHelper> schemaManagerHelperFactory, SchemaUpgraderLogger logger, SchemaUpgraderTelemetryPublisher telemetryPublisher) {
		// Only the condition, context provider and task list are null-checked; the helper factory,
		// logger and publisher are stored as given.
		this.upgradeConditionProvider = Objects.requireNonNull(upgradeConditionProvider);
		this.contextProvider  = Objects.requireNonNull(contextProvider);
		this.threadCount = threadCount;	
		this.postUpgradeTasks = Objects.requireNonNull(postUpgradeTasks);
		this.schemaManagerHelperFactory = schemaManagerHelperFactory;
		this.logger = logger;
		this.telemetryPublisher = telemetryPublisher;
	}
	
	/**
	 * @param oldVersion the old P1 version, used when generating telemetry
	 * @param newVersion the new P1 version, used when generating telemetry 
	 * 
	 */
	@Override
	public void upgradeSchema(Set<Integer> tenantsToUpgrade, String oldVersion, String newVersion) throws SchemaUpgradeException {
		logger.logInfo("Starting to validate that the schema is up to date. totaltenantcount=" + tenantsToUpgrade.size());
		long upgradeStart = System.nanoTime();
		startUpgrade(tenantsToUpgrade, oldVersion, newVersion);
		// Elapsed nanoseconds divided by 1_000_000 give milliseconds, e.g. 2_500_000_000 ns
		// becomes 2500 ms.
		long upgradeDuration = (System.nanoTime() - upgradeStart) / 1_000_000;
		SchemaUpgradeSummaryMsgBuilder msgBuilder 
			= new SchemaUpgradeSummaryMsgBuilder(tenantsToUpgrade, upgradeDuration, monitor.getUpgradeSummaryData());
		logger.logInfo(msgBuilder.buildUpgradeSummaryMsg());
		monitor.recordUpgradeFinish(upgradeDuration, oldVersion, newVersion);
		// Thrown last so that a failed run still logs its summary and records its finish first.
		checkIfUpgradeFailedAndThrowException();
	}

	private void startUpgrade(Set<Integer> tenantsToUpgrade, String oldVersion, String newVersion) {
		// The stop callback reads upgradeConcUtils when it is invoked, not now, so it sees the
		// pool assigned two lines below.
		monitor = new SchemaUpgraderMonitor(() -> upgradeConcUtils.stop(), threadCount, logger, telemetryPublisher, tenantsToUpgrade.size());
		monitor.recordUpgradeStart(tenantsToUpgrade.size(), oldVersion, newVersion);
		upgradeConcUtils = new ConcurrentUtilities(threadCount, buildRunnables(tenantsToUpgrade));
		upgradeConcUtils.start();		
	}
	
	private Collection<Collection<Runnable>> buildRunnables(Set<Integer> tenantsToUpgrade) {
		// Each tenant gets a new SimpleSchemaUpgrader, but all of them share the logger, helper
		// factory, monitor, task list and the failCondition in effect at this moment.
		Collection<Runnable> runnables = tenantsToUpgrade.stream()
				.map(i -> new IntegerRunnable(i, 
						new SimpleSchemaUpgrader(logger, schemaManagerHelperFactory, 
								contextProvider, upgradeConditionProvider, monitor, postUpgradeTasks, failCondition))).collect(Collectors.toList());
		Collection<Collection<Runnable>> runnableBuckets = new ArrayList<>();
		// All runnables go into a single bucket.
		runnableBuckets.add(runnables);
		return runnableBuckets;
	}

	private void checkIfUpgradeFailedAndThrowException() throws SchemaUpgradeException {
		if (monitor.upgradeFailed()) {
			throw new SchemaUpgradeException(logger.buildErrorMsg("Got at least 1 upgrade failure for the parallel schemaupgrade. See other errors for more info."));
		}
	}
	
	/** Sets the tenant id condition handed to each per-tenant upgrader to simulate failures */
	public void setFailCondition(IntPredicate failCondition) {
		// Read only when buildRunnables runs, so it must be set before upgradeSchema to affect
		// that run.
		this.failCondition = failCondition;
	}

}
