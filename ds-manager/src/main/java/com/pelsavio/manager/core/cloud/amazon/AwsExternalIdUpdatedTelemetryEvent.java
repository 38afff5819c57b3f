/*
 * Builds and checks a telemetry event that names the AWS account row whose external ID was
 * updated. The Builder sets the fixed name and category and takes the account ID. build() runs the
 * base build, creates the event and validates it, and throws ValidationException when no account
 * ID was given.
 */
package com.pelsavio.manager.core.cloud.amazon;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * An AWS account (by its row ID) switched to the manager's external ID.
 */
public class AwsExternalIdUpdatedTelemetryEvent extends TelemetryEvent {
    /**
     * Boxed so a missing ID stays null and is rejected by validate instead of defaulting to 0.
     */
    private final Integer awsAccountId;

    protected AwsExternalIdUpdatedTelemetryEvent(Builder builder) {
        super(builder);
        this.awsAccountId = builder.awsAccountId;
    }

    public Integer getAwsAccountId() {
        return awsAccountId;
    }

    @Override
    public void validate() throws ValidationException {
        super.validate();
        if (awsAccountId == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have a awsAccountId");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private Integer awsAccountId;

        public Builder() {
            withName("AwsExternalIdUpdated");
            withCategory("AWS");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        /**
         * Accepts null; it is only rejected later, when build validates the event.
         */
        public Builder withAwsAccountId(Integer awsAccountId) {
            this.awsAccountId = awsAccountId;
            return this;
        }

        @Override
        public AwsExternalIdUpdatedTelemetryEvent build() throws ValidationException {
            super.build();
            AwsExternalIdUpdatedTelemetryEvent event = new AwsExternalIdUpdatedTelemetryEvent(this);
            // The event is validated after construction, so an event without an ID is created but
            // never handed back.
            event.validate();
            return event;
        }
    }
}
