/*
 * Telemetry event sent when a schema upgrade is aborted, holding only the service name and upgrade
 * id. The nested builder fixes the event name to the class's simple name and the category to the
 * schema upgrade category, and its withName and withCategory overrides ignore caller values. build
 * sets those, runs the base build, then creates the event and validates it, so both fields must be
 * non-empty or build throws.
 */
package com.pelsavio.persistence1.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import org.apache.commons.lang3.StringUtils;

public class AbortUpgradeTelemetryEvent extends TelemetryEvent {
  private String serviceName;
  private String upgradeId;
  
  protected AbortUpgradeTelemetryEvent(final Builder builder) {
    super(builder);

    this.serviceName = builder.serviceName;
    this.upgradeId = builder.upgradeId;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getUpgradeId() {
    return upgradeId;
  }

  @Override
  public void validate() throws ValidationException {
    if (StringUtils.isEmpty(serviceName)) {
      throw new ValidationException("Invalid serviceName provided. Cannot be null or empty");
    }
    if (StringUtils.isEmpty(upgradeId)) {
      throw new ValidationException("Invalid upgradeId specified. Cannot be null or empty");
    }
    super.validate();
  }

  public static class Builder extends TelemetryEvent.Builder<AbortUpgradeTelemetryEvent.Builder> {
    /**
     * Empty defaults make validation fail unless withServiceName and withUpgradeId are called with
     * non-empty values.
     */
    private String serviceName = "";
    private String upgradeId = "";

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
    public AbortUpgradeTelemetryEvent build() throws ValidationException {
      // The super calls bypass this builder's overrides, which would ignore the value.
      super.withName(AbortUpgradeTelemetryEvent.class.getSimpleName());
      super.withCategory(DsTelemetryUtils.P1_SCHEMA_UPGRADE_CATEGORY);
      super.build();
      final AbortUpgradeTelemetryEvent event = new AbortUpgradeTelemetryEvent(getThis());
      event.validate();
      return event;
    }
  }
}
