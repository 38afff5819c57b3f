/*
 * Holds one Long reading as a telemetry event. Its build() stamps the date and checks name and
 * category through the base build, then creates this event and requires a non-null value.
 */
package com.pelsavio.ds.dstelemetry.telemetryevents;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;

public class LongTelemetryEvent extends TelemetryEvent {

	private Long value;

	protected LongTelemetryEvent(Builder builder) {

		super(builder);
		this.value = builder.value;
	}

	public static class Builder extends TelemetryEvent.Builder<Builder> {
		protected Long value;

		public Builder withValue( Long value ){
			this.value = value;
			return getThis();
		}

		@Override
		public LongTelemetryEvent build() throws ValidationException {
			super.build();
			LongTelemetryEvent event = new LongTelemetryEvent(this);
			event.validate();
			return event;
		}

		@Override
		public Builder getThis() {
			return this;

		}
	}

	public Long getValue(){
		return value;
	}

	@Override
	public void validate() throws ValidationException {
		if( value == null ){
			throw new ValidationException( "LongTelemetryEvent must have valid Long value");
		}

		return;
	}
}
