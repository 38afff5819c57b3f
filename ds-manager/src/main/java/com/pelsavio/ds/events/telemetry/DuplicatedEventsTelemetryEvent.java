/*
 * Builds and checks a telemetry record that reports a count of duplicated events of one event type
 * for one tenant. Callers set the three fields on the nested Builder. build fixes the event name
 * and the DS events category, creates the immutable event from the builder and runs validate, so
 * an incomplete event surfaces as a ValidationException instead of a half-filled object.
 */
package com.pelsavio.ds.events.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import org.apache.commons.lang3.StringUtils;

public class DuplicatedEventsTelemetryEvent extends TelemetryEvent {
    private final String eventType;
    private final Integer value;
    private final Integer tenantID;

    protected DuplicatedEventsTelemetryEvent(Builder builder) {
        super(builder);
        this.value = builder.value;
        this.eventType = builder.eventType;
        this.tenantID = builder.tenantID;
    }

    public String getEventType() {
        return eventType;
    }

    public Integer getValue() {
        return value;
    }

    public Integer getTenantID() {
        return tenantID;
    }

    @Override
    public void validate() throws ValidationException {        
        // StringUtils.isEmpty rejects both null and the empty string; a blank such as " " still
        // passes.
        if (StringUtils.isEmpty(eventType)) {
            throw new ValidationException("No EventType is specified.");
        }

        // Only null is rejected, so zero or a negative count is accepted.
        if (value == null) {
            throw new ValidationException("Value of duplicated events is null");
        }

        if (tenantID == null) {
            throw new ValidationException("TenantID of duplicated events is null");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private String eventType;
        private Integer value;
        private Integer tenantID;

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withEventType(String eventType) {
            this.eventType = eventType;
            return getThis();
        }

        public Builder withValue(Integer value) {
            this.value = value;
            return getThis();
        }

        public Builder withTenantID(Integer tenantID) {
            this.tenantID = tenantID;
            return getThis();
        }

        /**
         * Ignores its argument, so callers cannot change the name; build sets it through super
         * instead.
         */
        @Override
        @Deprecated
        public Builder withName(String name) {
            return getThis();
        }

        @Override
        @Deprecated
        public Builder withCategory(Object category) {
            return getThis();
        }

        @Override
        public DuplicatedEventsTelemetryEvent build() throws ValidationException {
            // These calls go to super because this builder's own withName and withCategory discard
            // their argument. The result of super.build() is not used, and the event is created
            // from this builder afterwards.
            super.withName("DsEventsDuplicatedEventPerBatch");
            super.withCategory(DsTelemetryUtils.DS_EVENTS_CATEGORY);
            super.build();
            DuplicatedEventsTelemetryEvent event = new DuplicatedEventsTelemetryEvent(this.getThis());
            event.validate();
            return event;
        }
    }
}
