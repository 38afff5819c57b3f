/*
 * Describes one database query as a telemetry event: its duration in milliseconds, its record
 * count and its table name. These are gathered on the nested Builder and copied into final fields
 * when build() runs.
 */
package com.pelsavio.manager.core.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * The duration of a database query and how many records it handled.
 */
public class QueryTelemetryEvent extends TelemetryEvent {
    private final Long durationMs;
    private final Integer recordCount;
    private final String tableName;

    protected QueryTelemetryEvent(Builder builder) {
        super(builder);
        this.durationMs = builder.durationMs;
        this.recordCount = builder.recordCount;
        this.tableName = builder.tableName;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public Integer getRecordCount() {
        return recordCount;
    }

    public String getTableName() {
        return tableName;
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private Long durationMs;
        private Integer recordCount;
        private String tableName;

        /**
         * Sets no event name or category here, unlike builders that call withName and withCategory
         * in their constructor. Any such value comes from the caller through the inherited
         * methods.
         */
        public Builder() {
        }

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withDurationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder withRecordCount(int recordCount) {
            this.recordCount = recordCount;
            return this;
        }

        public Builder withTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        @Override
        public QueryTelemetryEvent build() throws ValidationException {
            // This class does not override validate(), so the check after construction is only the
            // inherited one. None of the three fields declared here is required.
            super.build();
            QueryTelemetryEvent event = new QueryTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
