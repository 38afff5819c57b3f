/*
 * Holds one String value as a telemetry event. The Builder's build() first runs the base build,
 * which sets the date and checks name and category, then creates this event and rejects a missing
 * value.
 */
package com.pelsavio.ds.dstelemetry.telemetryevents;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;

public class StringTelemetryEvent extends TelemetryEvent {

    private String value;

    protected StringTelemetryEvent(Builder builder) {

        super(builder);
        this.value = builder.value;
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        protected String value;

        public Builder withValue( String value ){
            this.value = value;
            return getThis();
        }

        @Override
        public StringTelemetryEvent build() throws ValidationException {
            super.build();
            StringTelemetryEvent event = new StringTelemetryEvent(this);
            event.validate();
            return event;
        }

        @Override
        public Builder getThis() {
            return this;

        }
    }

    public String getValue(){
        return value;
    }

    @Override
    public void validate() throws ValidationException {
        // Null and "" both fail; a whitespace-only string such as " " is not empty and passes.
        if( this.value == null || this.value.isEmpty() ){
            throw new ValidationException( "StringTelemetryEvent must have a non-empty, non-null String value");
        }

        return;
    }
}
