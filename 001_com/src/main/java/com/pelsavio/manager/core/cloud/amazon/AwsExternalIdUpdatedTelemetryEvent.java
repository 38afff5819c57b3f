package com.pelsavio.manager.core.cloud.amazon;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * An AWS account switched to the manager's external ID.
 */
public class AwsExternalIdUpdatedTelemetryEvent extends TelemetryEvent {
    private final String awsAccountId;

    protected AwsExternalIdUpdatedTelemetryEvent(Builder builder) {
        super(builder);
        this.awsAccountId = builder.awsAccountId;
    }

    public String getAwsAccountId() {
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
        private String awsAccountId;

        public Builder() {
            withName("AwsExternalIdUpdated");
            withCategory("AWS");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withAwsAccountId(String awsAccountId) {
            this.awsAccountId = awsAccountId;
            return this;
        }

        @Override
        public AwsExternalIdUpdatedTelemetryEvent build() throws ValidationException {
            super.build();
            AwsExternalIdUpdatedTelemetryEvent event = new AwsExternalIdUpdatedTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
