/*
 * Reports a count tagged with a Type (CPU_COUNT_UNKNOWN or OS_TYPE_UNKNOWN) for one connector as a
 * CONNECTOR-category telemetry event. An EventBuilder gathers connector type, connector ID, Type,
 * count and optional metadata. build() stamps the fixed category and name, runs the base build,
 * copies the fields into a new event and validates it. All four of connector type, connector ID,
 * Type and count must be non-null or build() throws ValidationException; there is no duration
 * field.
 */
package com.pelsavio.ds.connector.common.telemetry;

import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class ConnectorResourceMappingTelemetryEvent extends TelemetryEvent {

    private static final String EVENT_CATEGORY_CONNECTOR = "CONNECTOR";

    private static final String EVENT_NAME = "ConnectorResourceMappingTelemetryEvent";

    public enum Type {
        CPU_COUNT_UNKNOWN,
        OS_TYPE_UNKNOWN,
    }

    private ConnectorProviderType connectorType;

    private Integer connectorID;

    private Type type;

    private Long count;

    private Map<String, String> metadata;

    protected ConnectorResourceMappingTelemetryEvent(EventBuilder builder) {
        super(builder);
        this.connectorType = builder.connectorType;
        this.connectorID = builder.connectorID;
        this.type = builder.type;
        this.count = builder.count;
        this.metadata = builder.metadata;
    }

    /**
     * Checks run in field order and stop at the first null, so with both connectorID and count
     * missing the message names connectorID. A count of zero or below still passes.
     */
    public void validate() throws ValidationException {
        if (this.connectorType == null) {
            throw new ValidationException("ConnectorResourceMappingTelemetryEvent must have a valid connectorType");
        }

        if (this.connectorID == null) {
            throw new ValidationException("ConnectorResourceMappingTelemetryEvent must have a valid connectorID");
        }

        if (this.type == null) {
            throw new ValidationException("ConnectorResourceMappingTelemetryEvent must have a valid type");
        }

        if (this.count == null) {
            throw new ValidationException("ConnectorResourceMappingTelemetryEvent must have a valid count");
        }

        super.validate();
    }

    public static class EventBuilder extends TelemetryEvent.Builder<EventBuilder> {

        ConnectorProviderType connectorType;

        Integer connectorID;

        Type type;

        Long count;

        Map<String, String> metadata = new HashMap<>();

        public EventBuilder() {}

        @Override
        public EventBuilder getThis() {
            return this;
        }

        public EventBuilder withConnectorType(ConnectorProviderType connectorType) {
            this.connectorType = connectorType;
            return this;
        }

        public EventBuilder withConnectorID(Integer connectorID) {
            this.connectorID = connectorID;
            return this;
        }

        public EventBuilder withType(Type type) {
            this.type = type;
            return this;
        }

        public EventBuilder withCount(Long count) {
            this.count = count;
            return this;
        }

        /**
         * Ignores null and empty maps rather than clearing: after withMetadata(m) with one entry,
         * a later withMetadata(emptyMap) leaves that entry in place. A non-empty map is kept as
         * the caller's own object.
         */
        public EventBuilder withMetadata(Map<String, String> metadata) {
            if (metadata != null && !metadata.isEmpty()) {
                this.metadata = metadata;
            }
            return this;
        }

        @Override
        public ConnectorResourceMappingTelemetryEvent build() throws ValidationException {
            this.withCategory(ConnectorResourceMappingTelemetryEvent.EVENT_CATEGORY_CONNECTOR);
            this.withName(ConnectorResourceMappingTelemetryEvent.EVENT_NAME);

            super.build();

            // Constructed only after super.build() returns, then validated before it is handed
            // back, so callers never receive an event with a null required field.
            final ConnectorResourceMappingTelemetryEvent event = new ConnectorResourceMappingTelemetryEvent(this);
            event.validate();

            return event;
        }
    }
}
