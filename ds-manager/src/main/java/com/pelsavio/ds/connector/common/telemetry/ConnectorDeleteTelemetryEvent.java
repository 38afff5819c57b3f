/*
 * Describes one timed stage of deleting a connector as a telemetry event in the CONNECTOR
 * category. Callers fill a Builder with the connector type and ID, the DeleteStage, a duration and
 * optional string metadata. build() stamps the fixed category and name, runs the base builder's
 * build, copies the builder's fields into a new event and validates it. An event is returned only
 * when connector type, ID, stage and duration are all non-null; otherwise build() throws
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
public class ConnectorDeleteTelemetryEvent extends TelemetryEvent {

    private static final String EVENT_CATEGORY_CONNECTOR = "CONNECTOR";

    private static final String EVENT_NAME = "ConnectorDeleteTelemetryEvent";

    public enum DeleteStage {
        CLEAN_DS_CONNECTOR_TABLES,
        CLEAN_DSM_TABLES,
    }

    private ConnectorProviderType connectorType;

    private Integer connectorID;

    private DeleteStage stage;

    private Long duration;

    private Map<String, String> metadata;

    protected ConnectorDeleteTelemetryEvent(Builder builder) {
        super(builder);
        this.connectorType = builder.connectorType;
        this.connectorID = builder.connectorID;
        this.stage = builder.stage;
        this.duration = builder.duration;
        this.metadata = builder.metadata;
    }

    /**
     * Checks the four required fields in order and throws on the first null one, before the base
     * checks run. Metadata is not checked because the builder never leaves it null.
     */
    public void validate() throws ValidationException {
        if (this.connectorType == null) {
            throw new ValidationException("ConnectorDeleteTelemetryEvent must have a vaild connectorType");
        }

        if (this.connectorID == null) {
            throw new ValidationException("ConnectorDeleteTelemetryEvent must have a vaild connectorID");
        }

        if (this.stage == null) {
            throw new ValidationException("ConnectorDeleteTelemetryEvent must have a vaild stage");
        }

        if (this.duration == null) {
            throw new ValidationException("ConnectorDeleteTelemetryEvent must have a vaild duration");
        }

        super.validate();
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {

        ConnectorProviderType connectorType;

        Integer connectorID;

        DeleteStage stage;

        Long duration;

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

        public Builder withStage(DeleteStage stage) {
            this.stage = stage;
            return this;
        }

        public Builder withDuration(Long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * A null or empty map is ignored, so an earlier non-empty map survives: passing {k=v} and
         * then an empty map leaves {k=v}. A non-empty map is stored as the same object, not
         * copied.
         */
        public Builder withMetadata(Map<String, String> metadata) {
            if (metadata != null && !metadata.isEmpty()) {
                this.metadata = metadata;
            }
            return this;
        }

        @Override
        public ConnectorDeleteTelemetryEvent build() throws ValidationException {
            // Category and name are applied here, after any values a caller set, so each event of
            // this class carries the same pair.
            this.withCategory(ConnectorDeleteTelemetryEvent.EVENT_CATEGORY_CONNECTOR);
            this.withName(ConnectorDeleteTelemetryEvent.EVENT_NAME);

            super.build();

            final ConnectorDeleteTelemetryEvent event = new ConnectorDeleteTelemetryEvent(this);
            event.validate();

            return event;
        }
    }
}
