/*
 * Assembles the multi-line text logged when a schema upgrade ends, from the planned tenant set,
 * the total duration and a snapshot of the monitor's summary data. buildUpgradeSummaryMsg writes a
 * header and the duration, then adds sections for successful, skipped and failed tenants and for
 * the queries of failed upgrades and failed rollbacks. Each section starts with a line separator
 * and is left out when its tenant queue is empty. Every tenant count is followed by its share of
 * the planned set as a truncated whole percentage. The builder only reads the three values given
 * to its constructor and returns a String.
 */
package com.pelsavio.persistence1.schemaupgrade;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the message printed at the end of an upgrade. This class thus depends on the structure of the message, but
 * is independent from the logger.
 *
 */
class SchemaUpgradeSummaryMsgBuilder {

    /**
     * Planned tenant ids: its size is the denominator of every percentage, and tenants in it that
     * reached no outcome are reported as skipped because of an abort.
     */
    private final Set<Integer> tenantsToUpgrade;
    private final long totalUpgradeTimeMs;
    /**
     * Snapshot from the monitor whose queues tell which tenants succeeded, were skipped, failed or
     * failed their rollback.
     */
    private final SchemaUpgraderMonitor.UpgradeSummaryData summaryData;

    protected SchemaUpgradeSummaryMsgBuilder(Set<Integer> tenantsToUpgrade, long totalUpgradeTimeMs,
            SchemaUpgraderMonitor.UpgradeSummaryData summaryData) {
        this.tenantsToUpgrade = tenantsToUpgrade;
        this.totalUpgradeTimeMs = totalUpgradeTimeMs;
        this.summaryData = summaryData;
    }

    /**
     * The call order below fixes the order of lines in the output; the duration sentence follows
     * the header line directly, while each later section adds its own separator before its text.
     */
    protected String buildUpgradeSummaryMsg() {
        StringBuilder upgradeSummaryMsg = new StringBuilder();

        upgradeSummaryMsg.append("Schema upgrade completed!").append(System.lineSeparator());

        appendTotalTimeTakenToUpgradeSummaryMsg(upgradeSummaryMsg);
        appendSuccessfulTenantsToUpgradeSummaryMsg(upgradeSummaryMsg);
        appendSkippedTenantsToUpgradeSummaryMsg(upgradeSummaryMsg);
        appendFailedTenantsToUpgradeSummaryMsg(upgradeSummaryMsg);
        appendFailedQueriesToUpgradeSummaryMsg(upgradeSummaryMsg);
        appendFailedRollbackQueriesToUpgradeSummaryMsg(upgradeSummaryMsg);

        return upgradeSummaryMsg.toString();
    }

    private void appendTotalTimeTakenToUpgradeSummaryMsg(StringBuilder msg) {
        msg.append("The schema upgrade has completed in a total of ")
            .append(totalUpgradeTimeMs)
            .append(" ms.");
    }

    private void appendSuccessfulTenantsToUpgradeSummaryMsg(StringBuilder msg) {
        if (summaryData.getSuccessfulTenantIds().isEmpty()) {
            return;
        }

        // Splits successful tenants by whether any upgrade query was recorded for them: key false
        // holds tenants that had queries applied, key true those with none. groupingBy only
        // creates keys that occur, so either get may return null, hence the null checks below.
        Map<Boolean, List<Integer>> upgradedTenants = summaryData.getSuccessfulTenantIds().stream()
                .collect(Collectors.groupingBy(tid -> summaryData.getUpgradeQueriesForTenant(tid).isEmpty()));

        if (upgradedTenants.get(false) != null && upgradedTenants.get(false).size() > 0) {
            msg.append(System.lineSeparator());
            appendTenantCountToUpgradeSummaryMsg(msg, upgradedTenants.get(false).size());
            msg.append(" successfully completed their schema upgrade.");
        }
        if (upgradedTenants.get(true) != null && upgradedTenants.get(true).size() > 0) {
            msg.append(System.lineSeparator());
            appendTenantCountToUpgradeSummaryMsg(msg, upgradedTenants.get(true).size());
            msg.append(" were already up to date and had no schema changes applied.");
        }

    }

    private void appendSkippedTenantsToUpgradeSummaryMsg(StringBuilder msg) {
        if (summaryData.getSkippedTenantIds().isEmpty()) {
            return;
        }

        msg.append(System.lineSeparator());
        appendTenantCountToUpgradeSummaryMsg(msg, summaryData.getSkippedTenantIds().size());
        msg.append(" were skipped because their upgrade condition wasn't met.");
    }

    private void appendFailedTenantsToUpgradeSummaryMsg(StringBuilder msg) {
        if (summaryData.getFailedTenantIds().isEmpty()) {
            return;
        }

        msg.append(System.lineSeparator());
        appendTenantCountToUpgradeSummaryMsg(msg, summaryData.getFailedTenantIds().size());
        msg.append(" failed to upgrade.");

        // This line is only reached when at least one tenant failed, so tenants left unrun are
        // reported only in that case.
        Collection<Integer> skippedTenantsBecauseAbortion = computeSkippedTenants();
        if (!skippedTenantsBecauseAbortion.isEmpty()) {
            msg.append(System.lineSeparator());
            appendTenantCountToUpgradeSummaryMsg(msg, skippedTenantsBecauseAbortion.size());
            msg.append(" were skipped because the upgrade was aborted.");
        }
    }

    private void appendTenantCountToUpgradeSummaryMsg(StringBuilder msg, int tenantCount) {
        // Example: 7 tenants out of 200 planned gives 7.0 / 200 * 100 = 3.5, truncated to 3 and
        // printed as "7 tenants (3%)".
        int percentage = calculatePercentage(tenantCount, tenantsToUpgrade.size());

        msg.append(tenantCount)
            .append(" tenants (")
            .append(percentage)
            .append("%)");
    }

    private int calculatePercentage(int num, int den) {
        // The cast to double keeps the division from being integer division, which would give 0
        // for any count below the total; the int cast then truncates toward zero.
        return (int)((double)num/den * 100);
    }

    private Collection<Integer> computeSkippedTenants() {
        // Tenants that reached any outcome; the set makes an id recorded under several outcomes
        // count once.
        Set<Integer> runTenants = new HashSet<>();
        runTenants.addAll(summaryData.getSuccessfulTenantIds());
        runTenants.addAll(summaryData.getSkippedTenantIds());
        runTenants.addAll(summaryData.getFailedTenantIds());

        // Keeps planned tenants never recorded as succeeded, skipped or failed; with 10 planned
        // and 6 recorded, 4 are returned.
        return tenantsToUpgrade.stream()
                .filter(tenantId -> !runTenants.contains(tenantId))
                .collect(Collectors.toSet());
    }

    /**
     * Gated on failed tenants, so queries of successful tenants never appear; the section is still
     * dropped when the failed tenants had no recorded queries.
     */
    private void appendFailedQueriesToUpgradeSummaryMsg(StringBuilder msg) {
        if (summaryData.getFailedTenantIds().isEmpty()) {
            return;
        }

        Map<String, Integer> upgradeQueriesSummary = computeUpgradeQueriesSummary();
        if (!upgradeQueriesSummary.isEmpty()) {
            msg.append(System.lineSeparator())
                    .append("Here's a count of all the upgrade queries that were run and that failed:");
            for (Map.Entry<String, Integer> entry : upgradeQueriesSummary.entrySet()) {
               msg.append(System.lineSeparator())
                       .append(entry.getValue())
                       .append(": ")
                       .append(entry.getKey());
            }
        }
    }

    /**
     * Counts each query text over all failed tenants, so a query recorded for three failed tenants
     * maps to 3. HashMap order is unspecified, so the printed lines come in no fixed order.
     */
    private Map<String, Integer> computeUpgradeQueriesSummary() {
        Map<String, Integer> upgradeQueriesCount = new HashMap<>();
        for (Integer tenantId: summaryData.getFailedTenantIds()) {
            for (String query: summaryData.getUpgradeQueriesForTenant(tenantId)) {
                upgradeQueriesCount.merge(query, 1, Integer::sum);
            }
        }

        return upgradeQueriesCount;
    }

    private void appendFailedRollbackQueriesToUpgradeSummaryMsg(StringBuilder msg) {
        if (summaryData.getFailedRollbackTenantIds().isEmpty()) {
            return;
        }

        // The header is printed even when no rollback queries were recorded for those tenants.
        appendRollbackHeaderToUpgradeFailureMsg(msg);

        Map<String, Integer> rollbackQueriesSummary = computeRollbackQueriesSummary();

        if (!rollbackQueriesSummary.isEmpty()) {
            msg.append(System.lineSeparator())
                    .append("Here's a count of all the rollback queries that were run and that failed:");

            for (Map.Entry<String, Integer> entry : rollbackQueriesSummary.entrySet()) {
                msg.append(System.lineSeparator())
                        .append(entry.getValue())
                        .append(": ")
                        .append(entry.getKey());
            }
        }
    }

    private void appendRollbackHeaderToUpgradeFailureMsg(StringBuilder msg) {
        msg.append(System.lineSeparator());
        appendTenantCountToUpgradeSummaryMsg(msg, summaryData.getFailedRollbackTenantIds().size());
        msg.append(" failed to upgrade and also failed their rollback.");
    }


    /**
     * Same counting as computeUpgradeQueriesSummary, over the rollback queries of tenants whose
     * rollback failed; a tenant listed twice in the queue has its queries counted twice.
     */
    private Map<String, Integer> computeRollbackQueriesSummary() {
        Map<String, Integer> upgradeQueriesCount = new HashMap<>();
        for (Integer tenantId : summaryData.getFailedRollbackTenantIds()) {
            for (String query : summaryData.getRollbackQueriesForTenant(tenantId)) {
                upgradeQueriesCount.merge(query, 1, Integer::sum);
            }
        }

        return upgradeQueriesCount;
    }
}
