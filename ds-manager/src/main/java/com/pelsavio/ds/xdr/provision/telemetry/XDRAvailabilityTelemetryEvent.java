/*
 * Builds the telemetry event that reports whether XDR is available for a device, as a Boolean
 * value with the device id and an optional failure type and reason. It follows the same builder
 * flow as the provision update event: callers set fields through chained with-methods. build()
 * then fixes the name and the provision category, runs the base builder, constructs the event and
 * validates it.
 */
package com.pelsavio.ds.xdr.provision.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.xdr.provision.exception.ExceptionType;

import org.apache.commons.lang3.StringUtils;

public class XDRAvailabilityTelemetryEvent extends TelemetryEvent {
    public static final String EVENT_NAME = "DsXdrAvailablilityTelemetryEvent";

    private ExceptionType exceptionType;
    private String failReason;
    private String deviceId;
    private Boolean value;

    protected XDRAvailabilityTelemetryEvent(final Builder builder) {
        super(builder);
        if (builder.exceptionType != null) {
            this.exceptionType = builder.exceptionType;
        }
        // An empty or null fail reason leaves the field null rather than storing an empty string.
        if (!StringUtils.isEmpty(builder.failReason)) {
            this.failReason =  builder.failReason;
        }
        this.deviceId = builder.deviceId;
        // Nullable Boolean, so the event carries no value at all when the builder was never given
        // one.
        this.value = builder.value;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }

    public String getFailReason() {
        return failReason;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Boolean getValue() {
        return value;
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        protected ExceptionType exceptionType;
        protected String failReason;
        protected String deviceId;
        protected Boolean value;

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withExceptionType(final ExceptionType exceptionType) {
            this.exceptionType = exceptionType;
            return getThis();
        }

        public Builder withFailReason(final String failReason) {
            this.failReason = failReason;
            return getThis();
        }

        public Builder withDeviceId(final String deviceId) {
            this.deviceId = deviceId;
            return getThis();
        }

        public Builder withValue(final Boolean value) {
            this.value = value;
            return getThis();
        }

        /**
         * Drops the caller's name; build() always applies EVENT_NAME through the base builder.
         */
        @Override
        @Deprecated
        public Builder withName(final String name) {
            return getThis();
        }

        /**
         * Drops the caller's category; build() always applies the provision category through the
         * base builder.
         */
        @Override
        @Deprecated
        public Builder withCategory(final Object category) {
            return getThis();
        }

        /**
         * Uses the base withName and withCategory because the overrides above ignore their
         * arguments. Validation failures surface as ValidationException and no event is returned.
         */
        @Override
        public XDRAvailabilityTelemetryEvent build() throws ValidationException {
            super.withName(EVENT_NAME);
            super.withCategory("DSXDRPROVISION");
            super.build();
            XDRAvailabilityTelemetryEvent newEvent = new XDRAvailabilityTelemetryEvent(getThis());
            newEvent.validate();
            return newEvent;
        }
    }
}
