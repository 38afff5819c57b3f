/*
 * Records an outcome or step of an inline connector sync as a CONNECTOR-category telemetry event.
 * The Type value says which step or outcome is reported, while count, duration and metadata carry
 * optional detail. Callers fill an EventBuilder and call build(), which fixes the category and
 * name, runs the base build, copies the fields into a new event and validates it. Only connector
 * type and Type are required; connectorID, count and duration may stay null.
 */
package com.pelsavio.ds.connector.common.telemetry;

import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class ConnectorInlineSyncTelemetryEvent extends TelemetryEvent {

    private static final String EVENT_CATEGORY_CONNECTOR = "CONNECTOR";

    private static final String EVENT_NAME = "ConnectorInlineSyncTelemetryEvent";

    public enum Type {
        PULL_FROM_CLOUD,
        ADJUST_DS_CONNECTOR,
        ADJUST_DSM,
        UPDATE_TENANT_HOST_USAGE,
        SUCESS_OVERALL,
        UNABLE_TO_ASSOCIATE_WITH_CONNECTOR,
        TENANT_HAS_NO_CONNECTOR_CONFIGURED,
        GET_INSTANCE_NOT_FOUND,
        WAITING_FULL_SYNC,
        BLOCKED_BY_FULL_SYNC,
    }

    private ConnectorProviderType connectorType;

    private Integer connectorID;

    private Type type;

    private Long count;

    private Long duration;

    private Map<String, String> metadata;

    protected ConnectorInlineSyncTelemetryEvent(EventBuilder builder) {
        super(builder);
        this.connectorType = builder.connectorType;
        this.connectorID = builder.connectorID;
        this.type = builder.type;
        this.count = builder.count;
        this.duration = builder.duration;
        this.metadata = builder.metadata;
    }

    /**
     * Only these two fields are checked, in this order, before the base checks. An event with a
     * null connectorID, count or duration still validates.
     */
    public void validate() throws ValidationException {
        if (this.connectorType == null) {
            throw new ValidationException("ConnectorInlineSyncTelemetryEvent must have a valid connectorType");
        }

        if (this.type == null) {
            throw new ValidationException("ConnectorInlineSyncTelemetryEvent must have a valid type");
        }

        super.validate();
    }

    public static class EventBuilder extends TelemetryEvent.Builder<EventBuilder> {

        ConnectorProviderType connectorType;

        Integer connectorID;

        Type type;

        Long count;

        Long duration;

        /**
         * Starts as an empty map, so the built event's metadata is never null, even when
         * withMetadata is never called or only receives null or empty maps.
         */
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

        public EventBuilder withDuration(Long duration) {
            this.duration = duration;
            return this;
        }

        public EventBuilder withMetadata(Map<String, String> metadata) {
            if (metadata != null && !metadata.isEmpty()) {
                this.metadata = metadata;
            }
            return this;
        }

        /**
         * Category and name are set before super.build(). validate() runs only after the
         * constructor has copied every builder field, so a failure is reported before the event
         * reaches the caller.
         */
        @Override
        public ConnectorInlineSyncTelemetryEvent build() throws ValidationException {
            this.withCategory(ConnectorInlineSyncTelemetryEvent.EVENT_CATEGORY_CONNECTOR);
            this.withName(ConnectorInlineSyncTelemetryEvent.EVENT_NAME);

            super.build();

            ConnectorInlineSyncTelemetryEvent event = new ConnectorInlineSyncTelemetryEvent(this);
            event.validate();

            return event;
        }
    }
}
