/*
 * Turns a JSON string into a parsed Jackson tree held by a telemetry event. The Builder stores the
 * raw string. Its build() runs the base build for the date and the shared checks. The constructor
 * then parses the string, and validate() requires that a tree was produced.
 */
package com.pelsavio.ds.dstelemetry.telemetryevents;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;

import org.apache.commons.lang3.StringUtils;

public class JsonTelemetryEvent extends TelemetryEvent {
	private JsonNode value;

	protected JsonTelemetryEvent(Builder builder) throws ValidationException {
		super(builder);
		try {
			// A null or empty string skips parsing and leaves value null, which validate() then
			// rejects.
			if(!StringUtils.isEmpty(builder.jsonString)) {
				ObjectMapper objectMapper = new ObjectMapper();
				this.value = objectMapper.readTree(builder.jsonString);
			}
		} catch (Exception ex) {
			// Any error from readTree is wrapped, so malformed JSON text surfaces as a
			// ValidationException from build().
			throw new ValidationException(ex);
		}
	}


	public static class Builder extends TelemetryEvent.Builder<Builder> {
		protected String jsonString;

		public Builder withJsonString( String jsonString ){
			this.jsonString = jsonString;
			return getThis();
		}

		@Override
		public JsonTelemetryEvent build() throws ValidationException {
			super.build();
			JsonTelemetryEvent event = new JsonTelemetryEvent(this);
			event.validate();
			return event;
		}

		@Override
		public Builder getThis() {
			return this;

		}
	}

	public JsonNode getValue(){
		return value;
	}

	@Override
	public void validate() throws ValidationException {
		// For empty or null input value is still null here, so such events never build.
		if( value == null ){
			throw new ValidationException( "JsonTelemetryEvent must have valid JSON value");
		}

		return;
	}
}
