/*
 * Records one request for appliance files as a telemetry event whose only required field is the
 * request URI. The Builder presets name and category to "ApplianceServlet" and collects the URI,
 * status code and latest version. build() runs the base build, constructs the event from the
 * builder and validates it, so a missing URI surfaces as a ValidationException from build()
 * instead of as an event.
 */
package com.pelsavio.manager.core.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * One request for virtual appliance files: the URI, the HTTP status answered and the latest
 * appliance version available.
 */
public class ApplianceServletTelemetryEvent extends TelemetryEvent {
    private final String requestURI;
    private final Integer httpStatusCode;
    private final String latestApplianceVersion;

    protected ApplianceServletTelemetryEvent(Builder builder) {
        super(builder);
        this.requestURI = builder.requestURI;
        this.httpStatusCode = builder.httpStatusCode;
        this.latestApplianceVersion = builder.latestApplianceVersion;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getLatestApplianceVersion() {
        return latestApplianceVersion;
    }

    @Override
    public void validate() throws ValidationException {
        super.validate();
        if (requestURI == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have a requestURI");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private String requestURI;
        private Integer httpStatusCode;
        private String latestApplianceVersion;

        public Builder() {
            withName("ApplianceServlet");
            withCategory("ApplianceServlet");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withRequestURI(String requestURI) {
            this.requestURI = requestURI;
            return this;
        }

        /**
         * Boxed Integer with no range check, so any number, or null, is stored as given.
         */
        public Builder withHttpStatusCode(Integer httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
            return this;
        }

        public Builder withLatestApplianceVersion(String latestApplianceVersion) {
            this.latestApplianceVersion = latestApplianceVersion;
            return this;
        }

        @Override
        public ApplianceServletTelemetryEvent build() throws ValidationException {
            super.build();
            // The event must exist before validation because validate() reads the event's fields,
            // not the builder's.
            ApplianceServletTelemetryEvent event = new ApplianceServletTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
