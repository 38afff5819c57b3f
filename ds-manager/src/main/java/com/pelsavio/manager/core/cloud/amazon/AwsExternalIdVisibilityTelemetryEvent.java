/*
 * Builds and checks a telemetry event recording that the external ID setting for AWS accounts was
 * turned on or off. The Builder sets the fixed name and category and takes the new state. build()
 * runs the base build, creates the event and validates it, and throws ValidationException if the
 * state was never set.
 */
package com.pelsavio.manager.core.cloud.amazon;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * The external ID setting for AWS accounts was turned on or off.
 */
public class AwsExternalIdVisibilityTelemetryEvent extends TelemetryEvent {
    /**
     * Null until withIsVisible is called; validate requires a value, and both true and false pass.
     */
    private final Boolean isVisible;

    protected AwsExternalIdVisibilityTelemetryEvent(Builder builder) {
        super(builder);
        this.isVisible = builder.isVisible;
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    @Override
    public void validate() throws ValidationException {
        super.validate();
        if (isVisible == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have a isVisible");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private Boolean isVisible;

        public Builder() {
            withName("AwsExternalIdVisibility");
            withCategory("AWS");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        /**
         * Takes a primitive, so through the builder the field can be null only if this method is
         * never called.
         */
        public Builder withIsVisible(boolean isVisible) {
            this.isVisible = isVisible;
            return this;
        }

        @Override
        public AwsExternalIdVisibilityTelemetryEvent build() throws ValidationException {
            // Base builder checks run before this event is constructed and validated.
            super.build();
            AwsExternalIdVisibilityTelemetryEvent event = new AwsExternalIdVisibilityTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
