/*
 * Defines an application-control telemetry event that carries an agent version, a platform and six
 * drift counts, built through a fluent nested builder. Each with method stores one value on the
 * builder and returns it for chaining. The event constructor copies every builder field, so the
 * event holds a snapshot of the builder at build time. build fixes the event's category and name,
 * constructs the event and validates it before returning, so a caller only ever receives an event
 * that passed validate.
 */
package com.pelsavio.ds.appcontrol.metrics;

import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

public class DriftProcessorTelemetryEvent extends TelemetryEvent {

    public static final String EVENT_NAME = "DriftProcessorTelemetryEvent";

    /**
     * Agent version and platform are required by validate; the six counts are not checked and keep
     * the int default of 0 when their with method is never called.
     */
    private final String agentVersion;
    private final String platform;
    private final int unauthorizedDriftCount;
    private final int maintenanceModeDriftCount;
    private final int matchedBlacklistDriftCount;
    private final int matchedWhitelistDriftCount;
    private final int trustedDriftCount;
    private final int unknownDriftCount;

    protected DriftProcessorTelemetryEvent(EventBuilder builder) {
        super(builder);

        this.agentVersion = builder.agentVersion;
        this.platform = builder.platform;
        this.unauthorizedDriftCount = builder.unauthorizedDriftCount;
        this.maintenanceModeDriftCount = builder.maintenanceModeDriftCount;
        this.matchedBlacklistDriftCount = builder.matchedBlacklistDriftCount;
        this.matchedWhitelistDriftCount = builder.matchedWhitelistDriftCount;
        this.trustedDriftCount = builder.trustedDriftCount;
        this.unknownDriftCount = builder.unknownDriftCount;
    }

    public static class EventBuilder extends TelemetryEvent.Builder<EventBuilder> {

        /**
         * Mutable staging values; they stay on the builder after build, so one builder can produce
         * several events with different counts.
         */
        protected String agentVersion;
        protected String platform;
        protected int unauthorizedDriftCount;
        protected int maintenanceModeDriftCount;
        protected int matchedBlacklistDriftCount;
        protected int matchedWhitelistDriftCount;
        protected int trustedDriftCount;
        protected int unknownDriftCount;

        public EventBuilder() {
            super();
        }

        public EventBuilder withAgentVersion(String av) {
            this.agentVersion = av;
            return this;
        }

        public EventBuilder withPlatform(String pl) {
            this.platform = pl;
            return this;
        }

        public EventBuilder withUnauthorizedDriftCount(int count) {
            this.unauthorizedDriftCount = count;
            return this;
        }

        public EventBuilder withMaintenanceModeDriftCount(int count) {
            this.maintenanceModeDriftCount = count;
            return this;
        }

        public EventBuilder withMatchedBlacklistDriftCount(int count) {
            this.matchedBlacklistDriftCount = count;
            return this;
        }

        public EventBuilder withMatchedWhitelistDriftCount(int count) {
            this.matchedWhitelistDriftCount = count;
            return this;
        }

        public EventBuilder withTrustedDriftCount(int count) {
            this.trustedDriftCount = count;
            return this;
        }

        public EventBuilder withUnknownDriftCount(int count) {
            this.unknownDriftCount = count;
            return this;
        }

        @Override
        public DriftProcessorTelemetryEvent build() throws ValidationException {

            this.withCategory(DSTelemetryUtils.Category.APPLICATION_CONTROL);
            this.withName(EVENT_NAME);
            // The result of the base build is discarded; the event is created below from this
            // builder.
            super.build();

            // Instantiate the object
            final DriftProcessorTelemetryEvent event = new DriftProcessorTelemetryEvent(this);

            // A missing or empty agent version or platform makes build throw instead of returning
            // an event.
            event.validate();

            return event;
        }

        @Override
        public EventBuilder getThis() {
            return this;
        }
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public int getUnauthorizedDriftCount() {
        return unauthorizedDriftCount;
    }

    public int getMaintenanceModeDriftCount() {
        return maintenanceModeDriftCount;
    }

    public int getMatchedBlacklistDriftCount() {
        return matchedBlacklistDriftCount;
    }

    public int getMatchedWhitelistDriftCount() {
        return matchedWhitelistDriftCount;
    }

    public int getTrustedDriftCount() {
        return trustedDriftCount;
    }

    public int getUnknownDriftCount() {
        return unknownDriftCount;
    }

    /**
     * Checks agent version first, so when both strings are missing only the agentVersion message
     * is reported.
     */
    public void validate() throws ValidationException {
        if (agentVersion == null || agentVersion.isEmpty()) {
            throw new ValidationException(EVENT_NAME + " must have a 'agentVersion'");
        }
        if (platform == null || platform.isEmpty()) {
            throw new ValidationException(EVENT_NAME + " must have a 'platform'");
        }
    }
}
