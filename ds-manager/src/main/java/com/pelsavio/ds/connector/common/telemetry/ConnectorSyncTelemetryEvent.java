/*
 * Reports the duration of one stage of a connector sync as a CONNECTOR-category telemetry event,
 * with SyncStage naming the stage, OVER_ALL among them. Callers fill a Builder with connector type
 * and ID, stage, duration and optional string metadata, then call build(). build() fixes the
 * category and name, runs the base build, copies the fields into a new event and validates it.
 * Connector type, ID, stage and duration must all be non-null or build() throws
 * ValidationException.
 */
package com.pelsavio.ds.connector.common.telemetry;

import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class ConnectorSyncTelemetryEvent extends TelemetryEvent {

    private static final String EVENT_CATEGORY_CONNECTOR = "CONNECTOR";

    private static final String EVENT_NAME = "ConnectorSyncTelemetryEvent";

    public enum SyncStage {
        OVER_ALL,
        PULL_FROM_CLOUD,
        ADJUST_DS_CONNECTOR_TABLES,
        PUBLISH_EVENT,
        ADJUST_DSM_TABLES,
        REHOME,
        UPDATE_TENANT_HOST_USAGE ,
    }

    private ConnectorProviderType connectorType;

    private Integer connectorID;

    private SyncStage stage;

    private Long duration;

    private Map<String, String> metadata;

    protected ConnectorSyncTelemetryEvent(Builder builder) {
        super(builder);
        this.connectorType = builder.connectorType;
        this.connectorID = builder.connectorID;
        this.stage = builder.stage;
        this.duration = builder.duration;
        this.metadata = builder.metadata;
    }

    /**
     * The four required fields are checked in order before the base checks. A duration of zero or
     * a negative value passes, as only null is rejected.
     */
    public void validate() throws ValidationException {
        if (this.connectorType == null) {
            throw new ValidationException("ConnectorSyncTelemetryEvent must have a vaild connectorType");
        }

        if (this.connectorID == null) {
            throw new ValidationException("ConnectorSyncTelemetryEvent must have a vaild connectorID");
        }

        if (this.stage == null) {
            throw new ValidationException("ConnectorSyncTelemetryEvent must have a vaild stage");
        }

        if (this.duration == null) {
            throw new ValidationException("ConnectorSyncTelemetryEvent must have a vaild duration");
        }

        super.validate();
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {

        ConnectorProviderType connectorType;

        Integer connectorID;

        SyncStage stage;

        Long duration;

        /**
         * Default empty map, replaced only by a non-empty one in withMetadata, so metadata on a
         * built event is never null.
         */
        Map<String, String> metadata = new HashMap<>();

        public Builder() {}

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withConnectorType(ConnectorProviderType connectorType) {
            this.connectorType = connectorType;
            return this;
        }

        public Builder withConnectorID(Integer connectorID) {
            this.connectorID = connectorID;
            return this;
        }

        public Builder withStage(SyncStage stage) {
            this.stage = stage;
            return this;
        }

        public Builder withDuration(Long duration) {
            this.duration = duration;
            return this;
        }

        public Builder withMetadata(Map<String, String> metadata) {
            if (metadata != null && !metadata.isEmpty()) {
                this.metadata = metadata;
            }
            return this;
        }

        @Override
        public ConnectorSyncTelemetryEvent build() throws ValidationException {
            // Set after any caller-supplied category or name, so these values are the last applied
            // and every event from this builder shares them. super.build() then runs before the
            // event is created.
            this.withCategory(ConnectorSyncTelemetryEvent.EVENT_CATEGORY_CONNECTOR);
            this.withName(ConnectorSyncTelemetryEvent.EVENT_NAME);

            super.build();

            final ConnectorSyncTelemetryEvent event = new ConnectorSyncTelemetryEvent(this);
            event.validate();

            return event;
        }
    }
}
