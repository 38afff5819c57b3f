/*
 * Builds and validates a telemetry record of one tenant's upgrade run: service name, upgrade id,
 * tenant id, outcome and duration in milliseconds. Callers set fields on the nested Builder and
 * call build(). build() fixes the event name to this class's simple name and the category to a
 * constant, runs the base builder, copies the builder's fields into a new event and validates it
 * before returning. The builder's withName and withCategory overrides ignore their arguments, so
 * callers cannot change those two values.
 */
package com.pelsavio.persistence1.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import org.apache.commons.lang3.StringUtils;

public class UpgradeTenantTelemetryEvent extends TelemetryEvent {

    /**
     * The builder defaults to FAIL when withState is never called.
     */
    public enum UpgradeState {
        SUCCESS, SUCCESS_NO_CHANGE, FAIL, SKIP
    }

    private String serviceName;
    private String upgradeId;
    private int tenantId;
    private UpgradeState state;
    private long upgradeDurationMs;

    /**
     * Copies the builder's fields without checking them; build() runs validate() right after
     * construction.
     */
    protected UpgradeTenantTelemetryEvent(final Builder builder) {
        super(builder);
        this.serviceName = builder.serviceName;
        this.upgradeId = builder.upgradeId;
        this.tenantId = builder.tenantId;
        this.state = builder.state;
        this.upgradeDurationMs = builder.upgradeDurationMs;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getUpgradeId() {
        return this.upgradeId;
    }

    public int getTenantId() {
        return this.tenantId;
    }

    public UpgradeState getState() {
        return this.state;
    }

    public long getUpgradeDurationMs() {
        return this.upgradeDurationMs;
    }

    @Override
    public void validate() throws ValidationException {
        if (this.tenantId < 0) {
            throw new ValidationException("Invalid tenantId specified. Cannot be negative");
        }
        if (this.state == null) {
            throw new ValidationException("Invalid state specified. Cannot be null");
        }
        if (this.upgradeDurationMs < 0) {
            throw new ValidationException("Invalid upgradeDurationMs specified. Cannot be negative");
        }
        // StringUtils.isEmpty is true for null and "", but a blank " " passes.
        if (StringUtils.isEmpty(this.serviceName)) {
            throw new ValidationException("Invalid serviceName provided. Cannot be null or empty");
        }
        if (StringUtils.isEmpty(this.upgradeId)) {
            throw new ValidationException("Invalid upgradeId specified. Cannot be null or empty");
        }
        super.validate();
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        /**
         * Both strings default to "", so an event built without withServiceName and withUpgradeId
         * fails validation. The zero defaults for tenantId and duration pass.
         */
        private String serviceName = "";
        private String upgradeId = "";
        private int tenantId = 0;
        private UpgradeState state = UpgradeState.FAIL;
        private long upgradeDurationMs = 0;

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withServiceName(final String serviceName) {
            this.serviceName = serviceName;
            return getThis();
        }

        public Builder withUpgradeId(final String upgradeId) {
            this.upgradeId = upgradeId;
            return getThis();
        }

        public Builder withTenantId(final int tenantId) {
            this.tenantId = tenantId;
            return getThis();
        }

        public Builder withState(final UpgradeState state) {
            this.state = state;
            return getThis();
        }

        public Builder withUpgradeDurationMs(final long upgradeDurationMs) {
            this.upgradeDurationMs = upgradeDurationMs;
            return getThis();
        }

        /**
         * Hidden method since we offload setting this property up.
         *
         * @param name The telemetry event's name.
         * @return This builder, which can be used to keep building.
         */
        @Override
        @Deprecated
        public Builder withName(String name) {
            // The argument is discarded; build() sets the name itself.
            return getThis();
        }

        /**
         * Hidden method since we offload setting this property up.
         *
         * @param category The telemetry event's category.
         * @return This builder, which can be used to keep building.
         */
        @Override
        @Deprecated
        public Builder withCategory(Object category) {
            return getThis();
        }

        @Override
        public UpgradeTenantTelemetryEvent build() throws ValidationException {
            // This calls super directly because this class's own withName and withCategory
            // overrides do nothing.
            super.withName(UpgradeTenantTelemetryEvent.class.getSimpleName());
            super.withCategory("P1_SCHEMA_UPGRADE_CATEGORY");
            // Its returned object is discarded; the event returned below is constructed from this
            // builder.
            super.build();

            UpgradeTenantTelemetryEvent event = new UpgradeTenantTelemetryEvent(getThis());
            // A ValidationException propagates to the caller, so build() never hands back an event
            // that failed these checks.
            event.validate();
            return event;
        }

    }
}
