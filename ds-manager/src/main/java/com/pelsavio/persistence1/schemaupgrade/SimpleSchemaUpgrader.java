/*
 * Upgrades tenant schemas one tenant at a time and undoes a tenant's changes when any step for it
 * throws. For a tenant that passes the upgrade condition, each of its contexts is upgraded through
 * a new helper, the helper's upgrade and rollback queries are stored in the monitor, then
 * post-upgrade tasks run and success is recorded; other tenants are recorded as skipped. An
 * exception sends the tenant to rollback, which replays the stored rollback queries per context.
 * The loop stops once the abort flag is set, and the run throws if the monitor saw a failure.
 */
package com.pelsavio.persistence1.schemaupgrade;

import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;
import com.pelsavio.persistence1.api.schemaupgrade.ISchemaUpgrader;
import com.pelsavio.persistence1.api.schemaupgrade.SchemaUpgradeException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

public class SimpleSchemaUpgrader implements IntConsumer, ISchemaUpgrader {
  private final SchemaUpgraderLogger logger;
  private final Supplier<PersistentObjectContextSchemaManagerHelper> schemaManagerHelperFactory;
  private final IntPredicate upgradeConditionProvider;
  private final IntFunction<List<IPersistentObjectContext>> contextProvider;
  private final SchemaUpgraderMonitor upgraderMonitor;
  private final List<IntConsumer> postUpgradeTasks;
  private final IntPredicate failCondition;
  /**
   * One field shared by all tenants, holding the start time of the tenant currently inside accept;
   * the success, skip and failure records all read it.
   */
  private long startTimeInNs;
  /**
   * Only the monitor callback built in the constructor taking a telemetry publisher sets this;
   * with the other constructors it stays false.
   */
  private boolean abortUpgrade = false;

  /**
   * Builds an upgrader whose logger and telemetry share one upgrade id made from the service name
   * and the current time; every context upgrade or rollback gets a new helper built with the given
   * notifier and pre-existing tables.
   */
  public static ISchemaUpgrader buildSimpleSchemaUpgrader(
      String serviceName,
      IntFunction<List<IPersistentObjectContext>> contextProvider,
      IntPredicate upgradeConditionProvider,
      List<IntConsumer> postUpgradeTasks,
      SchemaManager.SchemaManagerNotificationHandler schemaManagerNotifier,
      Set<String> preExistingTables) {
    final String upgradeId = SchemaUpgraderUtilities.generateUpgradeId(serviceName, new Date());
    return new SimpleSchemaUpgrader(
        new SchemaUpgraderLogger(
            LoggerFactory.getLogger(SimpleSchemaUpgrader.class),
            serviceName + " Upgrade: ",
            serviceName + " Upgrade: Failure detected: ",
            upgradeId),
          new SchemaUpgraderTelemetryPublisher(serviceName, upgradeId),
          () -> new PersistentObjectContextSchemaManagerHelper(false, schemaManagerNotifier, preExistingTables),
          contextProvider,
          upgradeConditionProvider,
          postUpgradeTasks);
  }

  /**
   * Uses a fail condition that never fires.
   */
  SimpleSchemaUpgrader(
      SchemaUpgraderLogger logger,
      Supplier<PersistentObjectContextSchemaManagerHelper> schemaManagerHelperFactory,
      IntFunction<List<IPersistentObjectContext>> contextProvider,
      IntPredicate upgradeConditionProvider,
      SchemaUpgraderMonitor upgraderMonitor,
      List<IntConsumer> postUpgradeTasks) {
    this(
        logger,
        schemaManagerHelperFactory,
        contextProvider,
        upgradeConditionProvider,
        upgraderMonitor,
        postUpgradeTasks,
        tid -> false);
  }

  /**
   * Takes a caller-made monitor; failCondition lets a test force a failure after a tenant's
   * contexts are upgraded, so the rollback path runs.
   */
  SimpleSchemaUpgrader(
      SchemaUpgraderLogger logger,
      Supplier<PersistentObjectContextSchemaManagerHelper> schemaManagerHelperFactory,
      IntFunction<List<IPersistentObjectContext>> contextProvider,
      IntPredicate upgradeConditionProvider,
      SchemaUpgraderMonitor upgraderMonitor,
      List<IntConsumer> postUpgradeTasks,
      IntPredicate failCondition) {
    this.logger = logger;
    this.schemaManagerHelperFactory = schemaManagerHelperFactory;
    this.contextProvider = contextProvider;
    this.upgradeConditionProvider = upgradeConditionProvider;
    this.upgraderMonitor = upgraderMonitor;
    this.postUpgradeTasks = postUpgradeTasks;
    this.failCondition = failCondition;
  }

  SimpleSchemaUpgrader(
      SchemaUpgraderLogger logger,
      SchemaUpgraderTelemetryPublisher telemetryPublisher,
      Supplier<PersistentObjectContextSchemaManagerHelper> schemaManagerHelperFactory,
      IntFunction<List<IPersistentObjectContext>> contextProvider,
      IntPredicate upgradeConditionProvider,
      List<IntConsumer> postUpgradeTasks) {
    this.logger = logger;
    this.schemaManagerHelperFactory = schemaManagerHelperFactory;
    this.contextProvider = contextProvider;
    this.upgradeConditionProvider = upgradeConditionProvider;
    // The monitor's callback sets abortUpgrade, which upgradeSchema checks before each tenant.
    this.upgraderMonitor = new SchemaUpgraderMonitor(
        () -> {abortUpgrade = true;},
        8,
        logger,
        telemetryPublisher, 1);
    this.postUpgradeTasks = postUpgradeTasks;
    this.failCondition = tid -> false;
  }

  /**
   * Exceptions from the upgrade are caught and turned into a rollback, so one tenant's failure
   * does not reach the caller; an exception thrown during rollback is not caught here.
   */
  @Override
  public void accept(final int tenantId) {
    this.startTimeInNs = System.nanoTime();
    try {
      upgradeTenantAndApplyPostUpgradeTasks(tenantId);
    } catch (Exception e) {
      rollbackTenantUpgrade(tenantId, e);
    }
  }

  @Override
  public void upgradeSchema(Set<Integer> tenantsToUpgrade, String oldVersion, String newVersion) throws SchemaUpgradeException {
    // The total is set before any tenant runs.
    this.upgraderMonitor.setTotalNumberOfTenantsToUpgrade(tenantsToUpgrade.size());
    for (final int tenantId : tenantsToUpgrade) {
      // Checked before each tenant, so a tenant already in progress finishes and the remaining
      // tenants are not processed or recorded.
      if (abortUpgrade) break;
      this.accept(tenantId);
    }
    // Per-tenant failures were swallowed by accept, so the monitor is the only place they surface.
    if (upgraderMonitor.upgradeFailed()) {
      throw new SchemaUpgradeException(logger.buildErrorMsg("Got at least 1 upgrade failure for the simple schema upgrade. See other errors for more info."));
    }
  }

  private void upgradeTenantAndApplyPostUpgradeTasks(final int tenantId) throws Exception {
    if (this.upgradeConditionProvider.test(tenantId)) {
      for (final IPersistentObjectContext ctxt : this.contextProvider.apply(tenantId)) {
        upgradeContext(ctxt);
      }
      // Fires after the contexts are upgraded but before post-upgrade tasks, so the rollback
      // queries of every context are already in the monitor.
      if (this.failCondition.test(tenantId)) {
        throw new Exception("Purposely failed the schema upgrade for unit test to verify rollback scripts for tenant " + tenantId);
      }
      for (final IntConsumer task : this.postUpgradeTasks) {
        task.accept(tenantId);
      }
      // Reached only when every context upgrade and every post-upgrade task finished without
      // throwing.
      this.upgraderMonitor.recordTenantSuccess(tenantId, startTimeInNs);
    } else {
      this.upgraderMonitor.recordTenantSkipped(tenantId, startTimeInNs);
    }
  }

  private void upgradeContext(IPersistentObjectContext context) throws Exception {
    PersistentObjectContextSchemaManagerHelper schemaManagerHelper = schemaManagerHelperFactory.get();
    try {
      schemaManagerHelper.upgradeSchemaForContext(context);
    } finally {
      // Recorded in a finally block so that a context whose upgrade throws still has its rollback
      // queries stored for rollbackTenantUpgrade.
      upgraderMonitor.recordUpgradeQueriesForTenantContext(context, schemaManagerHelper.getUpgradeQueries());
      upgraderMonitor.recordRollbackQueriesForTenantContext(context, schemaManagerHelper.getRollbackQueries());
    }
  }

  private void rollbackTenantUpgrade(final int tenantId, Exception e) {
    // The failure is recorded before rollback starts, so it stays recorded even if rollback then
    // throws.
    upgraderMonitor.recordTenantFailure(tenantId, this.startTimeInNs, e);
    // Rolls back only the contexts the monitor holds queries for under this tenant.
    for (Map.Entry<IPersistentObjectContext, List<String>> entry : upgraderMonitor.getTenantRollbackQueries(tenantId).entrySet()) {
      rollbackContextUpgrade(entry.getKey(), entry.getValue());
    }
  }

  /**
   * A new helper per context, as in upgradeContext, with the monitor passed along with the
   * queries.
   */
  private void rollbackContextUpgrade(IPersistentObjectContext context, List<String> rollbackQueries) {
    PersistentObjectContextSchemaManagerHelper schemaManagerHelper = schemaManagerHelperFactory.get();
    schemaManagerHelper.applyRollbackStatementsForContext(context, rollbackQueries, upgraderMonitor);
  }
}
