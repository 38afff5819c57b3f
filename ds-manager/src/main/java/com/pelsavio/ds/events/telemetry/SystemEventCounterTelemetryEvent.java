/*
 * Builds and checks a telemetry record counting occurrences of one numbered system event, with an
 * optional agent version and platform. The nested Builder gathers the fields. build sets the fixed
 * name and the DS events category, creates the immutable event and calls validate, which runs the
 * base class checks before its own, so an invalid builder yields a ValidationException from build.
 */
package com.pelsavio.ds.events.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

public class SystemEventCounterTelemetryEvent extends TelemetryEvent {

    private final Integer eventNumber;
    private final String agentVersion;
    private final String platform;
    private final Integer count;

    protected SystemEventCounterTelemetryEvent(Builder builder) {
        super(builder);
        this.eventNumber = builder.eventNumber;
        this.agentVersion = builder.agentVersion;
        this.platform = builder.platform;
        this.count = builder.count;
    }

    public Integer getEventNumber() {
        return eventNumber;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public Integer getCount() {
        return count;
    }
    
    @Override
    public void validate() throws ValidationException {
        // Base checks run before the field checks, so a failure there is reported first.
        super.validate();
        
        if (eventNumber == null) {
            throw new ValidationException("No eventNumber is specified.");
        }

        // A count must be at least 1: withCount(0) or a negative value makes build throw, while 1
        // passes.
        if (count == null) {
            throw new ValidationException("No count is specified.");
        } else if (count <= 0) {
            throw new ValidationException("Count must be positive integer.");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {

        /**
         * These fields are package-private, so code in this package can read or set them without
         * the with methods. agentVersion and platform are never validated and may stay null.
         */
        Integer eventNumber;
        String agentVersion;
        String platform;
        Integer count;

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withEventNumber(Integer eventNumber) {
            this.eventNumber = eventNumber;
            return getThis();
        }

        public Builder withAgentVersion(String agentVersion) {
            this.agentVersion = agentVersion;
            return getThis();
        }

        public Builder withPlatform(String platform) {
            this.platform = platform;
            return getThis();
        }

        public Builder withCount(Integer count) {
            this.count = count;
            return getThis();
        }

        @Override
        @Deprecated
        public Builder withName(String name) {
            return getThis();
        }

        @Override
        @Deprecated
        public Builder withCategory(Object category) {
            return getThis();
        }

        @Override
        public SystemEventCounterTelemetryEvent build() throws ValidationException {
            // Set through super because this builder's withName and withCategory discard their
            // argument; the return value of super.build() goes unused.
            super.withName("SystemEventCounterTelemetryEvent");
            super.withCategory(DsTelemetryUtils.DS_EVENTS_CATEGORY);
            super.build();
            SystemEventCounterTelemetryEvent event = new SystemEventCounterTelemetryEvent(this.getThis());
            event.validate();
            return event;
        }
    }
}
