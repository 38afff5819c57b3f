/*
 * Sends schema upgrade telemetry for one upgrade run: start, per-tenant state, abort and finish
 * events, each stamped with the service name and upgrade id fixed at construction. Every publish
 * method fills the matching event builder and hands the builder itself to the telemetry client.
 * Fields not set here keep that builder's defaults. The client defaults to the shared DSTelemetry
 * instance and can be swapped through the test hook.
 */
package com.pelsavio.persistence1.schemaupgrade;

import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.persistence1.telemetry.AbortUpgradeTelemetryEvent;
import com.pelsavio.persistence1.telemetry.FinishUpgradeTelemetryEvent;
import com.pelsavio.persistence1.telemetry.StartUpgradeTelemetryEvent;
import com.pelsavio.persistence1.telemetry.UpgradeTenantTelemetryEvent;

/** Publishes the schema upgrade telemetry events:
 * 1. Start event
 * 2. Per-tenant upgrade state event
 * 3. Abort upgrade event
 * 4. Finish upgrade event
 */
class SchemaUpgraderTelemetryPublisher {
  private final String serviceName;
  private final String upgradeId;
  /**
   * Not final only so the test hook can replace it after construction.
   */
  private IDSTelemetry telemetryPublisher;

  SchemaUpgraderTelemetryPublisher(String serviceName, String upgradeId) {
    this.serviceName = serviceName;
    this.upgradeId = upgradeId;
    this.telemetryPublisher = DSTelemetry.getInstance();
  }

  void publishStartUpgradeEvent(int totalTenants, String oldVersion, String newVersion) {
    telemetryPublisher.publishTelemetryEvent(
      new StartUpgradeTelemetryEvent.Builder()
        .withServiceName(serviceName)
        .withUpgradeId(upgradeId)
        .withOldCodeVersion(oldVersion)
        .withNewCodeVersion(newVersion)
        .withTotalTenants(totalTenants));
  }

  /**
   * upgradeDuration goes into the event's millisecond field unchanged, and a negative value fails
   * that event's validation.
   */
  void publishFinishUpgradeEvent(long upgradeDuration, boolean success, String oldVersion, String newVersion) {
    telemetryPublisher.publishTelemetryEvent(
      new FinishUpgradeTelemetryEvent.Builder()
        .withServiceName(serviceName)
        .withUpgradeId(upgradeId)
        .withOldCodeVersion(oldVersion)
        .withNewCodeVersion(newVersion)
        .withUpgradeDurationMs(upgradeDuration)
        .withSuccess(success));
  }

  void publishUpgradeTenantEvent(int tenantId, UpgradeTenantTelemetryEvent.UpgradeState state, long upgradeDuration) {
    telemetryPublisher.publishTelemetryEvent(
      new UpgradeTenantTelemetryEvent.Builder()
        .withServiceName(serviceName)
        .withUpgradeId(upgradeId)
        .withTenantId(tenantId)
        .withState(state)
        .withUpgradeDurationMs(upgradeDuration));
  }

  void publishAbortUpgradeEvent() {
    telemetryPublisher.publishTelemetryEvent(
      new AbortUpgradeTelemetryEvent.Builder()
        .withServiceName(serviceName)
        .withUpgradeId(upgradeId));
  }

  /**
   * Later publish calls go to the given client instead of the shared instance.
   */
  void setTelemetryForUnitTest(IDSTelemetry telemetryPublisher) {
    this.telemetryPublisher = telemetryPublisher;
  }
}
