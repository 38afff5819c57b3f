/*
 * Reports whether an agent-initiated identity request was matched to a computer, as a telemetry
 * event named "ComputerIdentityVerified" in category "ComputerIdentity". The Builder collects a
 * duration, a SUCCESS or FAILURE status and an optional error message. build() runs the base
 * build, constructs the event and validates it, and validation refuses an event without a status.
 */
package com.pelsavio.manager.core.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * The outcome of matching an agent-initiated identity request to a computer.
 */
public class ComputerIdentityVerifiedTelemetryEvent extends TelemetryEvent {
    public enum Status {
        SUCCESS, FAILURE
    }

    /**
     * Null only when withDurationMs was never called, because that setter takes a primitive long
     * that is then boxed.
     */
    private final Long durationMs;
    private final Status status;
    private final String errorMessage;

    protected ComputerIdentityVerifiedTelemetryEvent(Builder builder) {
        super(builder);
        this.durationMs = builder.durationMs;
        this.status = builder.status;
        this.errorMessage = builder.errorMessage;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void validate() throws ValidationException {
        super.validate();
        // Status is the one field this class requires; durationMs and errorMessage may be null,
        // and nothing ties errorMessage to FAILURE.
        if (status == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have a status");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private Long durationMs;
        private Status status;
        private String errorMessage;

        public Builder() {
            withName("ComputerIdentityVerified");
            withCategory("ComputerIdentity");
        }

        /**
         * Returns this concrete Builder so chained calls through the generic base builder keep
         * this type.
         */
        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withDurationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder withStatus(Status status) {
            this.status = status;
            return this;
        }

        public Builder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        @Override
        public ComputerIdentityVerifiedTelemetryEvent build() throws ValidationException {
            super.build();
            ComputerIdentityVerifiedTelemetryEvent event = new ComputerIdentityVerifiedTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
