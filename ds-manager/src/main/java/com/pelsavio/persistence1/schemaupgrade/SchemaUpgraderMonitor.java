/*
 * Tracks a schema upgrade run across tenants, possibly from several threads, with concurrent
 * queues and maps, atomic counters and volatile fields. Callers report each tenant's outcome and
 * the SQL they ran per persistence context; each report is logged through SchemaUpgraderLogger and
 * most are published as telemetry. Every failure advances a consecutive and a total failure
 * counter, and passing either limit runs the supplied aborter once. At the end,
 * getUpgradeSummaryData hands a copy of the collected data to the summary message builder, and
 * recordUpgradeFinish reports success as the absence of failed tenants.
 */
package com.pelsavio.persistence1.schemaupgrade;

import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;
import com.pelsavio.persistence1.telemetry.UpgradeTenantTelemetryEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Observe the upgrade process, keeping track of success and failures, and performing actions upon failure.
 */
class SchemaUpgraderMonitor {

    /**
     * Invoked at most once, from abort, when a failure limit is exceeded.
     */
    private final Runnable upgradeAborter;
    /**
     * Abort happens on the failure that makes the consecutive count exceed this value, so with 3
     * the fourth failure in a row aborts.
     */
    private final int maxConsecutiveFailures;
    /**
     * Not final so tests can lower it; with 50, the 51st failure overall aborts, whatever
     * successes came between.
     */
    private int maxTotalFailures = 50;
    private final SchemaUpgraderLogger logger;
    private final SchemaUpgraderTelemetryPublisher telemetryPublisher;

    /**
     * Clock in nanoseconds; start times passed to the record methods must come from the same
     * clock, since only the difference is used.
     */
    private final LongSupplier systemTimeProviderNs;

    /**
     * Incremented only while the success log line is built, so it numbers the progress shown
     * there.
     */
    private final AtomicInteger successfulUpgradeCount = new AtomicInteger(0);
    /**
     * Reset to 0 by each success and incremented once per failure in
     * checkConsecutiveFailuresAndAbortUpgrade.
     */
    private final AtomicInteger consecutiveFailureCounter = new AtomicInteger(0);
    private final AtomicInteger totalFailureCounter = new AtomicInteger(0);

    // These queues and maps keep track of successful tenants, failed tenants and the queries that were
    // run for each of them.
    private final Queue<Integer> successfulTenantIds = new ConcurrentLinkedQueue<>();
    private final Queue<Integer> skippedTenantIds = new ConcurrentLinkedQueue<>();
    private final Queue<Integer> failedTenantIds = new ConcurrentLinkedQueue<>();
    private final Queue<Integer> failedRollbackTenantIds = new ConcurrentLinkedQueue<>();
    /**
     * Tenant id, then persistence context, then the upgrade SQL recorded for it in the order
     * added; a tenant can have several contexts.
     */
    private final Map<Integer, Map<IPersistentObjectContext, List<String>>> upgradeSqlsPerTenant = new ConcurrentHashMap<>();
    private final Map<Integer, Map<IPersistentObjectContext, List<String>>> rollbackSqlsPerTenant = new ConcurrentHashMap<>();

    /**
     * Volatile because it can be changed after construction and is read in each success log line.
     */
    private volatile int totalTenantsToUpgrade;
    /**
     * Set under the monitor's lock in abort; the volatile read lets the failure checks skip the
     * lock once it is set.
     */
    private volatile boolean aborted = false;

    private static final String tenantIdKey = "tenantid=";

    SchemaUpgraderMonitor(Runnable upgradeAborter,
            int maxConsecutiveFailures,
            SchemaUpgraderLogger logger,
            SchemaUpgraderTelemetryPublisher telemetryPublisher,
            int totalTenantsToUpgrade) {
        this(upgradeAborter, maxConsecutiveFailures, logger, telemetryPublisher, totalTenantsToUpgrade, System::nanoTime);
    }

    /**
     * This constructor allows to pass in a custom system time provider.
     */
    SchemaUpgraderMonitor(Runnable upgradeAborter,
                          int maxConsecutiveFailures,
                          SchemaUpgraderLogger logger,
                          SchemaUpgraderTelemetryPublisher telemetryPublisher,
                          int totalTenantsToUpgrade,
                          LongSupplier systemTimeProviderNs) {
        this.upgradeAborter = upgradeAborter;
        this.maxConsecutiveFailures = maxConsecutiveFailures;
        this.logger = logger;
        this.telemetryPublisher = telemetryPublisher;
        this.totalTenantsToUpgrade = totalTenantsToUpgrade;
        this.systemTimeProviderNs = systemTimeProviderNs;
    }

    /**
     * The tenant is queued and the consecutive counter cleared before logging, and the success
     * counter only advances inside the log message below.
     */
    void recordTenantSuccess(int tenantId, long startTimeInNs) {
        successfulTenantIds.add(tenantId);
        consecutiveFailureCounter.set(0);
        boolean isSchemaChanged = true;
        // A tenant counts as changed only if at least one upgrade query was recorded in any of its
        // contexts; no entry or only empty lists give SUCCESS_NO_CHANGE.
        if  (upgradeSqlsPerTenant.get(tenantId) == null ||
                upgradeSqlsPerTenant.get(tenantId).values().stream().flatMap(Collection::stream).collect(Collectors.toList()).isEmpty()) {
            isSchemaChanged = false;
        }

        logger.logInfo(  "Done validating the schema for a tenant. "
                + (isSchemaChanged ? "The schema was upgraded. " : "No schema changes detected. No upgrade required. ")
                + tenantIdKey + tenantId + ", "
                + "progress=("
                + successfulUpgradeCount.incrementAndGet() + "/" + totalTenantsToUpgrade + "), "
                + "timetaken=\"" + computeTimeElapsedSinceStartInMs(startTimeInNs) + " ms\""
        );

        // Elapsed time is computed again here, so it can be slightly larger than the logged value.
        telemetryPublisher.publishUpgradeTenantEvent(tenantId,
                isSchemaChanged ? UpgradeTenantTelemetryEvent.UpgradeState.SUCCESS : UpgradeTenantTelemetryEvent.UpgradeState.SUCCESS_NO_CHANGE,
                computeTimeElapsedSinceStartInMs(startTimeInNs));
    }

    int getSuccessfulUpgradeCount() {
        return successfulUpgradeCount.get();
    }

    /**
     * Skips touch no failure counter and write no log line here.
     */
    void recordTenantSkipped(int tenantId, long startTimeInNs) {
        skippedTenantIds.add(tenantId);
        telemetryPublisher.publishUpgradeTenantEvent(tenantId, UpgradeTenantTelemetryEvent.UpgradeState.SKIP, computeTimeElapsedSinceStartInMs(startTimeInNs));
    }

    void recordUpgradeQueriesForTenantContext(IPersistentObjectContext tenantContext, List<String> queriesToAdd) {
        recordQueriesForTenantContext(upgradeSqlsPerTenant, tenantContext, queriesToAdd);
    }

    void recordRollbackQueriesForTenantContext(IPersistentObjectContext tenantContext, List<String> queriesToAdd) {
        recordQueriesForTenantContext(rollbackSqlsPerTenant, tenantContext, queriesToAdd);
    }

    private void recordQueriesForTenantContext(Map<Integer, Map<IPersistentObjectContext, List<String>>> queriesRegistry,
            IPersistentObjectContext c, List<String> queriesToAdd) {

        // computeIfAbsent creates the per-tenant map and the per-context list on first use, so
        // later calls for the same context append to the same list in call order.
        Map<IPersistentObjectContext, List<String>> perTenantQueries = queriesRegistry.computeIfAbsent(c.getTenantId(), c1 -> new ConcurrentHashMap<>());
        List<String> savedQueries = perTenantQueries.computeIfAbsent(c, c1 -> new ArrayList<>());
        savedQueries.addAll(queriesToAdd);
    }

    /**
     * Logging and telemetry run before the limit checks, so the failure is reported even when it
     * triggers the abort.
     */
    void recordTenantFailure(int tenantId, long startTimeInNs, Exception exception) {
        failedTenantIds.add(tenantId);

        StringBuilder tenantFailureMsg = new StringBuilder();
        appendHeaderToTenantFailureMsg(tenantId, tenantFailureMsg);
        appendUpgradeQueriesToTenantFailureMsg(tenantId, tenantFailureMsg);

        logger.logError(tenantFailureMsg.toString(), exception);

        telemetryPublisher.publishUpgradeTenantEvent(tenantId, UpgradeTenantTelemetryEvent.UpgradeState.FAIL, computeTimeElapsedSinceStartInMs(startTimeInNs));

        // Both checks run on every failure so both counters advance; if the first aborts, the
        // second finds aborted already set.
        checkConsecutiveFailuresAndAbortUpgrade();
        checkTotalFailuresAndAbortUpgrade();
    }

    private void appendHeaderToTenantFailureMsg(int tenantId, StringBuilder msg) {
        msg.append("Unable to upgrade schema for a tenant. Rolling back changes for that tenant. ")
                .append(tenantIdKey).append(tenantId);
    }

    private void appendUpgradeQueriesToTenantFailureMsg(int tenantId, StringBuilder msg) {
        // Lists all upgrade SQL recorded for the tenant across its contexts, flattened in map
        // iteration order, or "No queries run" when nothing was recorded.
        Map<IPersistentObjectContext, List<String>> sqlsForTenant = upgradeSqlsPerTenant.get(tenantId);
        msg.append(", ").append("failedQueries=");
        if (MapUtils.isNotEmpty(sqlsForTenant)) {
            appendQueriesToMsg(sqlsForTenant.values().stream().flatMap(Collection::stream).collect(Collectors.toList()), msg);
        } else {
            appendNoQueriesToMsg(msg);
        }
    }

    private void appendQueriesToMsg(List<String> queries, StringBuilder msg) {
        for (String query: queries) {
            msg.append(System.lineSeparator()).append(query);
        }
    }

    private void appendNoQueriesToMsg(StringBuilder msg) {
        msg.append("No queries run");
    }

    private void checkConsecutiveFailuresAndAbortUpgrade() {
        // The !aborted test is only a shortcut; abort itself checks again under the lock.
        if (consecutiveFailureCounter.incrementAndGet() > maxConsecutiveFailures && !aborted) {
            abort();
        }
    }

    private void checkTotalFailuresAndAbortUpgrade() {
        if (totalFailureCounter.incrementAndGet() > maxTotalFailures && !aborted) {
            abort();
        }
    }

    private void abort() {
        // The check and set share one lock so that concurrent failures crossing a limit together
        // run the telemetry and the aborter only once; both run after the lock is released.
        synchronized (this) {
            if (aborted) {
                return;
            }
            aborted = true;
        }

        telemetryPublisher.publishAbortUpgradeEvent();

        upgradeAborter.run();
    }

    /**
     * Returns the live per-context map, or null when no rollback SQL was recorded for the tenant.
     */
    Map<IPersistentObjectContext, List<String>> getTenantRollbackQueries(int tenantId) {
        return rollbackSqlsPerTenant.get(tenantId);
    }

    void recordTenantRollbackFailureForContext(IPersistentObjectContext context, Exception exception) {
        // Added once per failing context, so a tenant whose rollback fails in two contexts appears
        // twice in the queue.
        failedRollbackTenantIds.add(context.getTenantId());

        StringBuilder tenantRollbackFailuremsg = new StringBuilder();
        appendHeaderToTenantRollbackFailureMsg(context.getTenantId(), tenantRollbackFailuremsg);
        appendRollbackQueriesToTenantRollbackFailureMsg(context, tenantRollbackFailuremsg);

        logger.logError(tenantRollbackFailuremsg.toString(), exception);
    }

    void setMaxTotalFailuresForUnitTest(int totalFailures) {
        this.maxTotalFailures = totalFailures;
    }

    private void appendHeaderToTenantRollbackFailureMsg(int tenantId, StringBuilder msg) {
        msg.append("Error while rolling back schema changes for a tenant. ")
                .append(tenantIdKey).append(tenantId);
    }

    private void appendRollbackQueriesToTenantRollbackFailureMsg(IPersistentObjectContext context, StringBuilder msg) {
        msg.append(", failedRollbackQueries=");
        // Prints only the rollback SQL recorded for this context, not that of the tenant's other
        // contexts.
        if (rollbackQueriesExistForContext(context)) {
            appendQueriesToMsg(rollbackSqlsPerTenant.get(context.getTenantId()).get(context), msg);
        } else {
            appendNoQueriesToMsg(msg);
        }
    }

    /**
     * Unlike the full-failure variant, the logged queries are the failed ones passed in, not those
     * held in the registry.
     */
    void recordTenantRollbackPartialFailureForContext(IPersistentObjectContext context, List<String> failedRollbackSql,
            Exception exception) {
        failedRollbackTenantIds.add(context.getTenantId());

        StringBuilder tenantRollbackFailuremsg = new StringBuilder();
        appendHeaderToTenantRollbackPartialFailureMsg(context.getTenantId(), tenantRollbackFailuremsg);
        appendRollbackQueriesToTenantRollbackPartialFailureMsg(failedRollbackSql, tenantRollbackFailuremsg);

        logger.logError(tenantRollbackFailuremsg.toString(), exception);
    }

    private void appendHeaderToTenantRollbackPartialFailureMsg(int tenantId, StringBuilder msg) {
        msg.append("While rolling back changes for a tenant, some rollback queries succeeded, and some failed. " +
                        "It might be normal if a failure occured halfway through the upgrade queries. ")
                .append(tenantIdKey).append(tenantId);
    }

    private void appendRollbackQueriesToTenantRollbackPartialFailureMsg(List<String> failedRollbackSql, StringBuilder msg) {
        msg.append(", failedRollbackQueries=");
        appendQueriesToMsg(failedRollbackSql, msg);
    }

    private boolean rollbackQueriesExistForContext(IPersistentObjectContext context) {
        // containsKey guards the outer lookup, and CollectionUtils.isNotEmpty treats a missing
        // context list as empty.
        if (rollbackSqlsPerTenant.containsKey(context.getTenantId())) {
            return CollectionUtils.isNotEmpty(rollbackSqlsPerTenant.get(context.getTenantId()).get(context));
        }
        return false;
    }

    /**
     * Changes the denominator shown only in progress lines logged after this call.
     */
    void setTotalNumberOfTenantsToUpgrade(int totalToUpgrade) {
        this.totalTenantsToUpgrade = totalToUpgrade;
    }

    /**
     * Only upgrade failures count; rollback failures and skips don't make this true.
     */
    boolean upgradeFailed() {
        return !failedTenantIds.isEmpty();
    }

    void recordUpgradeStart(int totalToUpgrade, String oldVersion, String newVersion) {
        telemetryPublisher.publishStartUpgradeEvent(totalToUpgrade, oldVersion, newVersion);
    }

    void recordUpgradeFinish(long upgradeDuration, String oldVersion, String newVersion) {
        telemetryPublisher.publishFinishUpgradeEvent(upgradeDuration, !upgradeFailed(), oldVersion, newVersion);
    }

    /**
     * Built through UpgradeSummaryData's copying constructor, so tenants recorded afterwards are
     * not in the snapshot.
     */
    UpgradeSummaryData getUpgradeSummaryData() {
        return new UpgradeSummaryData(
                successfulTenantIds,
                skippedTenantIds,
                failedTenantIds,
                failedRollbackTenantIds,
                upgradeSqlsPerTenant,
                rollbackSqlsPerTenant
        );
    }

    static class UpgradeSummaryData {

        private final Queue<Integer> successfulTenantIds;
        private final Queue<Integer> skippedTenantIds;
        private final Queue<Integer> failedTenantIds;
        private final Queue<Integer> failedRollbackTenantIds;
        private final Map<Integer, Map<IPersistentObjectContext, List<String>>> upgradeSqlsPerTenant;
        private final Map<Integer, Map<IPersistentObjectContext, List<String>>> rollbackSqlsPerTenant;

        UpgradeSummaryData(Queue<Integer> successfulTenantIds,
                           Queue<Integer> skippedTenantIds,
                           Queue<Integer> failedTenantIds,
                           Queue<Integer> failedRollbackTenantIds,
                           Map<Integer, Map<IPersistentObjectContext, List<String>>> upgradeSqlsPerTenant,
                           Map<Integer, Map<IPersistentObjectContext, List<String>>> rollbackSqlsPerTenant) {
            // The queues and outer maps are copied, but the inner per-context maps and query lists
            // are the same objects the monitor still holds.
            this.successfulTenantIds = new ConcurrentLinkedQueue<>(successfulTenantIds);
            this.skippedTenantIds = new ConcurrentLinkedQueue<>(skippedTenantIds);
            this.failedTenantIds = new ConcurrentLinkedQueue<>(failedTenantIds);
            this.failedRollbackTenantIds = new ConcurrentLinkedQueue<>(failedRollbackTenantIds);
            this.upgradeSqlsPerTenant = new ConcurrentHashMap<>(upgradeSqlsPerTenant);
            this.rollbackSqlsPerTenant = new ConcurrentHashMap<>(rollbackSqlsPerTenant);
        }

        Queue<Integer> getSuccessfulTenantIds() {
            return successfulTenantIds;
        }

        Queue<Integer> getSkippedTenantIds() {
            return skippedTenantIds;
        }

        Queue<Integer> getFailedTenantIds() {
            return failedTenantIds;
        }

        Queue<Integer> getFailedRollbackTenantIds() {
            return failedRollbackTenantIds;
        }

        /**
         * Flattens all contexts' lists into a new list; a tenant with no entry yields an empty
         * list rather than null.
         */
        List<String> getUpgradeQueriesForTenant(int tenantId) {
            if (upgradeSqlsPerTenant.containsKey(tenantId)) {
                return upgradeSqlsPerTenant.get(tenantId).values()
                        .stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }
            return new ArrayList<>();
        }

        Map<Integer, Map<IPersistentObjectContext, List<String>>> getUpgradeQueriesPerTenant() {
            return upgradeSqlsPerTenant;
        }

        List<String> getRollbackQueriesForTenant(int tenantId) {
            if (rollbackSqlsPerTenant.containsKey(tenantId)) {
                return rollbackSqlsPerTenant.get(tenantId).values()
                        .stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }
            return new ArrayList<>();
        }

        Map<Integer, Map<IPersistentObjectContext, List<String>>> getRollbackQueriesPerTenant() {
            return rollbackSqlsPerTenant;
        }
    }

    /**
     * Computes the time elapsed since the start time.
     *
     * @return Time in ms.
     */
    private long computeTimeElapsedSinceStartInMs(long startTimeInNs) {
        // Integer division truncates: 2,500,000 ns elapsed gives 2 ms.
        return (systemTimeProviderNs.getAsLong() - startTimeInNs) / 1000000;
    }
}
