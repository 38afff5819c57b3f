/*
 * Builds and checks a telemetry record about a tenant's event storage on a given host for a given
 * event type, with a flag that tells creation from deletion. The Builder collects the values.
 * build fixes the name and the DS events category, creates the event and validates that the event
 * type and hostname are present.
 */
package com.pelsavio.ds.events.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.events.api.EventType;

import org.apache.commons.lang3.StringUtils;

/**
 * The TelemetryEvent subclass for reporting the creation or deletion of a
 * tenant's event storage.
 */
public class TenantStorageTelemetryEvent extends TelemetryEvent {
    private final EventType eventType;
    private final String hostname;
    /**
     * True for creation and false for deletion. Both cases use the same event name, so only this
     * flag tells them apart.
     */
    private final boolean created;

    protected TenantStorageTelemetryEvent(Builder builder) {
        super(builder);
        this.eventType = builder.eventType;
        this.hostname = builder.hostname;
        this.created = builder.created;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getHostname() {
        return hostname;
    }

    public boolean getCreated() {
        return created;
    }

    @Override
    public void validate() throws ValidationException {
        if (eventType == null) {
            throw new ValidationException("No EventType is specified.");
        }

        // isEmpty rejects null and the empty string. created needs no check because it is a
        // primitive with a default.
        if (StringUtils.isEmpty(hostname)) {
            throw new ValidationException("No Hostname is specified.");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private EventType eventType;
        private String hostname;
        /**
         * Defaults to a creation report; wasDeleted switches it to false, and no builder method
         * sets it back.
         */
        private boolean created = true;

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withEventType(EventType eventType) {
            this.eventType = eventType;
            return getThis();
        }

        public Builder withHostname(String hostname) {
            this.hostname = hostname;
            return getThis();
        }

        public Builder wasDeleted() {
            this.created = false;
            return getThis();
        }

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
        public TenantStorageTelemetryEvent build() throws ValidationException {
            // Set through super because the overrides here ignore their argument; the result of
            // super.build() is not kept.
            super.withName("DsEventNewTenant");
            super.withCategory(DsTelemetryUtils.DS_EVENTS_CATEGORY);
            super.build();
            TenantStorageTelemetryEvent event = new TenantStorageTelemetryEvent(this.getThis());
            event.validate();
            return event;
        }
    }
}
