/*
 * Telemetry event for one batch of a forwarder's counts of events forwarded, failed and skipped.
 * It can only be made through its Builder. build() stamps the fixed category and name, runs the
 * base builder's build, copies the builder's fields into the event and validates it. An event with
 * a missing forwarder type or event type, or with a negative count, is therefore never returned.
 */
package com.dranotix.manager.core.dstelemetry.metricevents;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * Counts of one batch of events a tenant forwarded to an outside receiver (syslog, SNS):
 * forwarded, failed and skipped, by event type.
 */
public class EventForwarderTelemetryEvent extends TelemetryEvent
{
    /**
     * build() sets this category and the name below on every builder, so a category or name given
     * earlier is replaced.
     */
    public static final String CATEGORY = "EVENT_FORWARDING";
    public static final String EVENT_NAME = "EventForwarderMetricEvent";

    public enum ForwarderType
    {
        SYSLOG, SNS
    }

    private final ForwarderType forwarderType;
    private final String eventType;
    /**
     * A count that is never set on the builder stays 0, which passes validation.
     */
    private final int successCount;
    private final int failureCount;
    private final int skippedCount;

    /**
     * The constructor only copies fields and checks nothing; build() calls validate right after
     * construction.
     */
    protected EventForwarderTelemetryEvent(Builder builder)
    {
        super(builder);
        this.forwarderType = builder.forwarderType;
        this.eventType = builder.eventType;
        this.successCount = builder.successCount;
        this.failureCount = builder.failureCount;
        this.skippedCount = builder.skippedCount;
    }

    public ForwarderType getForwarderType() { return forwarderType; }

    public String getEventType() { return eventType; }

    public int getSuccessCount() { return successCount; }

    public int getFailureCount() { return failureCount; }

    public int getSkippedCount() { return skippedCount; }

    @Override
    public void validate() throws ValidationException
    {
        // The base event's rules are checked first, then this event's own fields.
        super.validate();
        if (forwarderType == null)
        {
            throw new ValidationException("EventForwarderTelemetryEvent must have a forwarder type");
        }
        if (eventType == null)
        {
            throw new ValidationException("EventForwarderTelemetryEvent must have an event type");
        }
        // Zero is allowed for every count; only values below zero are rejected, e.g. success 5,
        // failure 0 and skipped -1 fail.
        if (successCount < 0 || failureCount < 0 || skippedCount < 0)
        {
            throw new ValidationException("EventForwarderTelemetryEvent counts cannot be negative");
        }
    }

    /** Whether the batch forwarded, lost or skipped anything; an empty batch is not reported. */
    public boolean hasCounts()
    {
        // Counts of 0, 0 and 0 give false, and 0, 2 and 0 give true.
        return successCount + failureCount + skippedCount > 0;
    }

    public static class Builder extends TelemetryEvent.Builder<Builder>
    {
        private ForwarderType forwarderType;
        private String eventType;
        private int successCount;
        private int failureCount;
        private int skippedCount;

        public Builder withForwarderType(ForwarderType forwarderType)
        {
            this.forwarderType = forwarderType;
            return this;
        }

        /** The event type's name, e.g. EventType.LOGINSPECTION.toString(). */
        public Builder withEventType(String eventType)
        {
            this.eventType = eventType;
            return this;
        }

        public Builder withSuccessCount(int successCount)
        {
            this.successCount = successCount;
            return this;
        }

        public Builder withFailureCount(int failureCount)
        {
            this.failureCount = failureCount;
            return this;
        }

        public Builder withSkippedCount(int skippedCount)
        {
            this.skippedCount = skippedCount;
            return this;
        }

        @Override
        public EventForwarderTelemetryEvent build() throws ValidationException
        {
            // The category and name are set before super.build() so the base builder sees them.
            withCategory(CATEGORY);
            withName(EVENT_NAME);
            super.build();
            EventForwarderTelemetryEvent event = new EventForwarderTelemetryEvent(this);
            // A ValidationException from here propagates to the caller, so no invalid event is
            // handed out.
            event.validate();
            return event;
        }

        @Override
        public Builder getThis()
        {
            return this;
        }
    }
}
