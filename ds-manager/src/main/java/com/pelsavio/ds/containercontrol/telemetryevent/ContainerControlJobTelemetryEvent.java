/*
 * Records one run of a job: its type, the name of the thread it ran on, its duration and the
 * manager node ID. Callers set each value on the Builder and then call build(). build() stamps the
 * category and name, constructs the event and rejects it if any of the four values is null.
 */
package com.pelsavio.ds.containercontrol.telemetryevent;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

public class ContainerControlJobTelemetryEvent extends TelemetryEvent {

    public static final String EVENT_NAME = "ContainerControlJobMetricEvent";

    private String jobType;
    private String threadName;
    private Long jobDuration;
    private Integer managerNodeID;

    /**
     * There is no wrapping try block here because plain field copies cannot fail when the builder
     * is non-null, which build() ensures by passing itself.
     */
    protected ContainerControlJobTelemetryEvent(Builder builder) {
        super(builder);
        this.jobDuration = builder.jobDuration;
        this.threadName = builder.threadName;
        this.jobType = builder.jobType;
        this.managerNodeID = builder.managerNodeID;
    }

    /**
     * The self-type parameter lets the inherited chaining methods return this Builder.
     */
    public static class Builder extends TelemetryEvent.Builder<ContainerControlJobTelemetryEvent.Builder>{
        protected String jobType;
        protected String threadName;
        protected Long jobDuration;
        protected Integer managerNodeID;

        public Builder withJobType(String jobType) {
            this.jobType = jobType;
            return this;
        }

        public Builder withThreadName(String threadName) {
            this.threadName = threadName;
            return this;
        }

        /**
         * The value is stored as given; no unit or range is checked, only non-null in validate().
         */
        public Builder withDuration(Long jobDuration) {
            this.jobDuration = jobDuration;
            return this;
        }

        public Builder withManagerNodeID(Integer managerNodeID) {
            this.managerNodeID = managerNodeID;
            return this;
        }

        @Override
        public ContainerControlJobTelemetryEvent build() throws ValidationException {
            // Category and name are forced before super.build(), so caller-set values are
            // replaced.
            this.withCategory("CCTRL");
            this.withName(EVENT_NAME);

            super.build();
            ContainerControlJobTelemetryEvent telemetryEvent = new ContainerControlJobTelemetryEvent(this);
            // A missing setter call shows up here as ValidationException, not at construction.
            telemetryEvent.validate();
            return telemetryEvent;
        }

        @Override
        public ContainerControlJobTelemetryEvent.Builder getThis() {
            return this;
        }
    }

    public String getJobType() {
        return jobType;
    }

    public String getThreadName() {
        return threadName;
    }

    public Long getJobDuration() {
        return jobDuration;
    }

    public Integer getManagerNodeID() {
        return managerNodeID;
    }

    /**
     * All four values are required. The checks run in order jobType, threadName, jobDuration,
     * managerNodeID, and only the first null one is reported.
     */
    public void validate() throws ValidationException {
        if (this.jobType == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid jobType");
        }
        if (this.threadName == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid threadName");
        }
        if (this.jobDuration == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid jobDuration");
        }
        if (this.managerNodeID == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid managerNodeID");
        }
    }
}
