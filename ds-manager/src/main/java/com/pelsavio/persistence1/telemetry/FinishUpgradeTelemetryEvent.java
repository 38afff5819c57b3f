/*
 * Telemetry event that closes a schema upgrade run, carrying the service name, upgrade id, old and
 * new code versions, duration in milliseconds and whether the upgrade succeeded. Values go into
 * the nested builder, whose build stamps a fixed name and the schema upgrade category, runs the
 * base build, copies the fields into a new event and validates it before returning. Validation
 * throws ValidationException on the first bad field, so build never returns an event that fails
 * these checks.
 */
package com.pelsavio.persistence1.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import org.apache.commons.lang3.StringUtils;

public class FinishUpgradeTelemetryEvent extends TelemetryEvent {
  private String serviceName;
  private String upgradeId;
  private String oldCodeVersion;
  private String newCodeVersion;
  private long upgradeDurationMs;
  private boolean success;

  protected FinishUpgradeTelemetryEvent(final Builder builder) {
    super(builder);

    this.serviceName = builder.serviceName;
    this.upgradeId = builder.upgradeId;
    this.oldCodeVersion = builder.oldCodeVersion;
    this.newCodeVersion = builder.newCodeVersion;
    this.upgradeDurationMs = builder.upgradeDurationMs;
    this.success = builder.success;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getUpgradeId() {
    return upgradeId;
  }

  public String getOldCodeVersion() {
    return oldCodeVersion;
  }

  public String getNewCodeVersion() {
    return newCodeVersion;
  }

  public long getUpgradeDurationMs() {
    return upgradeDurationMs;
  }

  public boolean getSuccess() {
    return success;
  }

  @Override
  public void validate() throws ValidationException {
    // Checks run in this order and stop at the first failure: with an empty serviceName and a
    // duration of -5, the serviceName message is the one thrown.
    if (StringUtils.isEmpty(serviceName)) {
      throw new ValidationException("Invalid serviceName specified. Cannot be null or empty");
    }
    if (StringUtils.isEmpty(oldCodeVersion)) {
      throw new ValidationException("Invalid oldCodeVersion specified. Cannot be null or empty");
    }
    if (StringUtils.isEmpty(newCodeVersion)) {
      throw new ValidationException("Invalid newCodeVersion specified. Cannot be null or empty");
    }
    // Zero passes; only negative durations are rejected.
    if (upgradeDurationMs < 0) {
      throw new ValidationException("Invalid upgradeDurationMs specified. Cannot be negative");
    }
    if (StringUtils.isEmpty(upgradeId)) {
      throw new ValidationException("Invalid upgradeId specified. Cannot be null or empty");
    }
    super.validate();
  }

  public static class Builder extends TelemetryEvent.Builder<FinishUpgradeTelemetryEvent.Builder> {
    private String serviceName = "";
    private String upgradeId = "";
    /**
     * Unlike serviceName and upgradeId, the versions default to a non-empty value, so an event
     * built without versions still validates and reports 0.0.0.
     */
    private String oldCodeVersion = "0.0.0";
    private String newCodeVersion = "0.0.0";
    private long upgradeDurationMs = 0;
    /**
     * An event built without withSuccess reports a failed upgrade.
     */
    private boolean success = false;

    @Override
    public Builder getThis() {
      return this;
    }

    public Builder withServiceName(String serviceName) {
      this.serviceName = serviceName;
      return getThis();
    }

    public Builder withUpgradeId(String upgradeId) {
      this.upgradeId = upgradeId;
      return getThis();
    }

    public Builder withOldCodeVersion(String oldCodeVersion) {
      this.oldCodeVersion = oldCodeVersion;
      return getThis();
    }

    public Builder withNewCodeVersion(String newCodeVersion) {
      this.newCodeVersion = newCodeVersion;
      return getThis();
    }

    public Builder withUpgradeDurationMs(long upgradeDurationMs) {
      this.upgradeDurationMs = upgradeDurationMs;
      return getThis();
    }

    public Builder withSuccess(boolean success) {
      this.success = success;
      return getThis();
    }

    /**
     * Ignores its argument; build sets the name itself.
     */
    @Override
    @Deprecated
    public Builder withName(final String name) {
      return getThis();
    }

    @Override
    @Deprecated
    public Builder withCategory(Object category) {
      return getThis();
    }

    @Override
    public FinishUpgradeTelemetryEvent build() throws ValidationException {
      super.withName(FinishUpgradeTelemetryEvent.class.getSimpleName());
      super.withCategory(DsTelemetryUtils.P1_SCHEMA_UPGRADE_CATEGORY);
      // The base build's result is not used; only the event made from this builder is returned.
      super.build();
      final FinishUpgradeTelemetryEvent event = new FinishUpgradeTelemetryEvent(getThis());
      event.validate();
      return event;
    }
  }
}
