/*
 * Telemetry event that opens a schema upgrade run, carrying the service name, upgrade id, old and
 * new code versions and the number of tenants to upgrade. The nested builder stamps a fixed event
 * name and the schema upgrade category, runs the base build, copies its fields into a new event
 * and validates it, throwing ValidationException on the first bad field.
 */
package com.pelsavio.persistence1.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import org.apache.commons.lang3.StringUtils;

public class StartUpgradeTelemetryEvent extends TelemetryEvent {
  private String serviceName;
  private String upgradeId;
  private String oldCodeVersion;
  private String newCodeVersion;
  private int totalTenants;

  protected StartUpgradeTelemetryEvent(final Builder builder) {
    super(builder);

    this.serviceName = builder.serviceName;
    this.upgradeId = builder.upgradeId;
    this.oldCodeVersion = builder.oldCodeVersion;
    this.newCodeVersion = builder.newCodeVersion;
    this.totalTenants = builder.totalTenants;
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

  public int getTotalTenants() {
    return totalTenants;
  }

  @Override
  public void validate() throws ValidationException {
    if (StringUtils.isEmpty(serviceName)) {
      throw new ValidationException("Invalid serviceName specified. Cannot be null or empty");
    }
    if (StringUtils.isEmpty(oldCodeVersion)) {
      throw new ValidationException("Invalid oldCodeVersion specified. Cannot be null or empty");
    }
    if (StringUtils.isEmpty(newCodeVersion)) {
      throw new ValidationException("Invalid newCodeVersion specified. Cannot be null or empty");
    }
    // upgradeId is checked after both versions, so an event with an empty oldCodeVersion and an
    // empty upgradeId reports oldCodeVersion.
    if (StringUtils.isEmpty(upgradeId)) {
      throw new ValidationException("Invalid upgradeId specified. Cannot be null or empty");
    }
    // Zero is accepted, so a run over an empty tenant set still builds.
    if (totalTenants < 0) {
      throw new ValidationException("Invalid totalTenants specified. Cannot be negative");
    }
    super.validate();
  }

  public static class Builder extends TelemetryEvent.Builder<StartUpgradeTelemetryEvent.Builder> {
    private String serviceName = "";
    private String upgradeId = "";
    /**
     * Non-empty defaults let the versions be omitted without failing validation; serviceName and
     * upgradeId have no such fallback.
     */
    private String oldCodeVersion = "0.0.0";
    private String newCodeVersion = "0.0.0";
    private int totalTenants = 0;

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

    public Builder withTotalTenants(int totalTenants) {
      this.totalTenants = totalTenants;
      return getThis();
    }

    /**
     * Ignores its argument so callers cannot change the event name; build sets it through super.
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
    public StartUpgradeTelemetryEvent build() throws ValidationException {
      // Set before super.build, so the base build runs with the fixed name and category.
      super.withName(StartUpgradeTelemetryEvent.class.getSimpleName());
      super.withCategory(DsTelemetryUtils.P1_SCHEMA_UPGRADE_CATEGORY);
      super.build();
      final StartUpgradeTelemetryEvent event = new StartUpgradeTelemetryEvent(getThis());
      // Validation of this class's own fields happens after construction, so a failing event is
      // created but never returned.
      event.validate();
      return event;
    }
  }
}
