/*
 * Wraps a single Integer reading in a telemetry event; the Builder's build() stamps the date and
 * checks the shared fields through the base build, then builds this event and rejects a null
 * value.
 */
package com.pelsavio.ds.dstelemetry.telemetryevents;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;

public class IntegerTelemetryEvent extends TelemetryEvent {
	private Integer value;

	protected IntegerTelemetryEvent(Builder builder) {
		super(builder);
		this.value = builder.value;
	}

	public static class Builder extends TelemetryEvent.Builder<Builder> {
		protected Integer value;

		public Builder withValue( Integer value ){
			this.value = value;
			return getThis();
		}

		@Override
		public IntegerTelemetryEvent build() throws ValidationException {
			super.build();
			IntegerTelemetryEvent event = new IntegerTelemetryEvent(this);
			event.validate();
			return event;
		}

		@Override
		public Builder getThis() {
			return this;

		}
	}

	public Integer getValue(){
		return value;
	}

	@Override
	public void validate() throws ValidationException {
		if( value == null ){
			throw new ValidationException( "IntegerTelemetryEvent must have valid Integer value");
		}

		return;
	}
}
