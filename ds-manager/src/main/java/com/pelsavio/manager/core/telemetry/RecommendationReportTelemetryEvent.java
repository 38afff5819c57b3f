/*
 * Records one recommendation report run as a telemetry event: its type, its total duration, the
 * time spent providing report data and the host count. The nested Builder starts with name
 * RecommendationReport and category Reports, and build() creates and validates the event.
 */
package com.pelsavio.manager.core.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * How long generating a recommendation report took and for how many computers.
 */
public class RecommendationReportTelemetryEvent extends TelemetryEvent {
    private final String reportType;
    private final Long durationMs;
    /**
     * Kept apart from durationMs. The two are set independently, and no relation between them is
     * checked.
     */
    private final Long reportDataProvideDurationMs;
    private final Integer hostCount;

    protected RecommendationReportTelemetryEvent(Builder builder) {
        super(builder);
        this.reportType = builder.reportType;
        this.durationMs = builder.durationMs;
        this.reportDataProvideDurationMs = builder.reportDataProvideDurationMs;
        this.hostCount = builder.hostCount;
    }

    public String getReportType() {
        return reportType;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public Long getReportDataProvideDurationMs() {
        return reportDataProvideDurationMs;
    }

    public Integer getHostCount() {
        return hostCount;
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private String reportType;
        private Long durationMs;
        private Long reportDataProvideDurationMs;
        private Integer hostCount;

        public Builder() {
            withName("RecommendationReport");
            withCategory("Reports");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withReportType(String reportType) {
            this.reportType = reportType;
            return this;
        }

        public Builder withDurationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        /**
         * Takes a long, so once set the stored Long is never null. An unset duration stays null.
         */
        public Builder withReportDataProvideDurationMs(long reportDataProvideDurationMs) {
            this.reportDataProvideDurationMs = reportDataProvideDurationMs;
            return this;
        }

        /**
         * Stored as an Integer with no range check, so zero or negative counts pass.
         */
        public Builder withHostCount(int hostCount) {
            this.hostCount = hostCount;
            return this;
        }

        @Override
        public RecommendationReportTelemetryEvent build() throws ValidationException {
            super.build();
            RecommendationReportTelemetryEvent event = new RecommendationReportTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
