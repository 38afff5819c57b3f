/*
 * Carries a single named numeric reading as a CONNECTOR-category telemetry event, with no
 * connector type or ID attached. A Builder collects the type string and the value. build() sets
 * the fixed category and name, runs the base build, creates the event and validates it, throwing
 * ValidationException if type or value is null.
 */
package com.pelsavio.ds.connector.common.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import lombok.Getter;

@Getter
public class ConnectorMonitorTelemetryEvent extends TelemetryEvent {

    private static final String EVENT_CATEGORY_CONNECTOR = "CONNECTOR";

    private static final String EVENT_NAME = "ConnectorMonitorTelemetryEvent";

    private String type;

    private Long value;

    protected ConnectorMonitorTelemetryEvent(Builder builder) {
        super(builder);
        this.type = builder.type;
        this.value = builder.value;
    }

    /**
     * Type is checked before value, so when both are null the message names type. An empty type
     * string passes this check.
     */
    public void validate() throws ValidationException {
        if (this.type == null) {
            throw new ValidationException("ConnectorMonitorTelemetryEvent must have a vaild type");
        }

        if (this.value == null) {
            throw new ValidationException("ConnectorMonitorTelemetryEvent must have a vaild value");
        }

        super.validate();
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {

        String type;

        Long value;

        public Builder() {}

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withValue(Long value) {
            this.value = value;
            return this;
        }

        /**
         * Returns a new event on each call, built from the builder's current fields.
         */
        @Override
        public ConnectorMonitorTelemetryEvent build() throws ValidationException {
            this.withCategory(ConnectorMonitorTelemetryEvent.EVENT_CATEGORY_CONNECTOR);
            this.withName(ConnectorMonitorTelemetryEvent.EVENT_NAME);

            super.build();

            final ConnectorMonitorTelemetryEvent event = new ConnectorMonitorTelemetryEvent(this);
            event.validate();

            return event;
        }
    }
}
