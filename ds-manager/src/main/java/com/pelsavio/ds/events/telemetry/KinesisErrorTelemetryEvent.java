/*
 * Builds and checks a telemetry record for a Kinesis producer error, tying an error value and a
 * unique id to a tenant and an event type. The nested Builder collects the four fields. build
 * stamps the fixed name and the DS events category, creates the immutable event from the builder
 * and validates it, so it either returns a complete event or throws ValidationException.
 */
package com.pelsavio.ds.events.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import org.apache.commons.lang3.StringUtils;

public class KinesisErrorTelemetryEvent extends TelemetryEvent {

    private final String eventType;
    private final Integer tenantId;
    private final String value;
    private final String uniqueId;

    protected KinesisErrorTelemetryEvent(Builder builder) {
        super(builder);
        this.eventType = builder.eventType;
        this.tenantId = builder.tenantId;
        this.value = builder.value;
        this.uniqueId = builder.uniqueId;
    }

    public String getEventType() {
        return eventType;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public String getValue() {
        return value;
    }

    public String getUniqueId() {
        return uniqueId;
    }
    
    @Override
    public void validate() throws ValidationException {
        // isEmpty covers null and the empty string. The other fields are checked for null only, so
        // an empty value or unique id passes.
        if (StringUtils.isEmpty(eventType)) {
            throw new ValidationException("No EventType is specified.");
        }

        if (value == null) {
            throw new ValidationException("Value can't be null");
        }

        if (tenantId == null) {
            throw new ValidationException("TenantId can't be null");
        }

        if (uniqueId == null) {
            throw new ValidationException("UniqueId can't be null");
        }
    }
    
    /**
     * Every field starts null and stays null unless set; build fails if any of the four is left
     * unset.
     */
    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private String eventType;
        private Integer tenantId;
        private String value;
        private String uniqueId;

        @Override
        public Builder getThis() {
            return this;
        }

        public Builder withEventType(String eventType) {
            this.eventType = eventType;
            return getThis();
        }

        public Builder withValue(String value) {
            this.value = value;
            return getThis();
        }

        public Builder withTenantId(Integer tenantID) {
            this.tenantId = tenantID;
            return getThis();
        }

        public Builder withUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return getThis();
        }

        /**
         * Drops the given name so that the name stays the one set in build; withCategory below
         * does the same for the category.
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
        public KinesisErrorTelemetryEvent build() throws ValidationException {
            // super is called directly because the overrides on this builder ignore their
            // argument. The object returned by super.build() is discarded.
            super.withName("KinesisProducer_Error");
            super.withCategory(DsTelemetryUtils.DS_EVENTS_CATEGORY);
            super.build();
            KinesisErrorTelemetryEvent event = new KinesisErrorTelemetryEvent(this.getThis());
            event.validate();
            return event;
        }
    }
}
