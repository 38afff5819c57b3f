/*
 * Builds and checks a telemetry event that records one attempt to add an AWS account. Callers
 * chain the Builder's with-methods and then call build(). build() runs the base builder's build,
 * constructs the event from the builder's fields and validates it. An event without a status
 * therefore ends in a ValidationException instead of being returned. The builder's constructor
 * sets the event name and category, so callers supply only the outcome fields.
 */
package com.pelsavio.manager.core.cloud.amazon;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * The outcome of adding an AWS account: the kind of credentials, success or the error, and how
 * long it took.
 */
public class AwsAccountAddedTelemetryEvent extends TelemetryEvent {
    public enum Status {
        SUCCESS, FAILURE
    }

    private final String credentialType;
    private final Status status;
    private final String errorMessage;
    /**
     * Boxed so it stays null when withDurationSecond is never called; only status is required by
     * validate.
     */
    private final Long durationSecond;

    protected AwsAccountAddedTelemetryEvent(Builder builder) {
        super(builder);
        this.credentialType = builder.credentialType;
        this.status = builder.status;
        this.errorMessage = builder.errorMessage;
        this.durationSecond = builder.durationSecond;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Long getDurationSecond() {
        return durationSecond;
    }

    @Override
    public void validate() throws ValidationException {
        // Base validation runs first, so its errors are reported before the missing-status check
        // here.
        super.validate();
        if (status == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have a status");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private String credentialType;
        private Status status;
        private String errorMessage;
        private Long durationSecond;

        public Builder() {
            withName("AwsAccountAdded");
            withCategory("AWS");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withCredentialType(AwsCredentialData.AwsCredentialType credentialType) {
            // Stores the constant's name, e.g. CROSS_ACCOUNT_ROLE becomes "CROSS_ACCOUNT_ROLE",
            // while a null type stays null instead of throwing.
            this.credentialType = credentialType == null ? null : credentialType.name();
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

        public Builder withDurationSecond(long durationSecond) {
            this.durationSecond = durationSecond;
            return this;
        }

        @Override
        public AwsAccountAddedTelemetryEvent build() throws ValidationException {
            // The base builder's result is not kept; only the event built below is returned.
            super.build();
            AwsAccountAddedTelemetryEvent event = new AwsAccountAddedTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
