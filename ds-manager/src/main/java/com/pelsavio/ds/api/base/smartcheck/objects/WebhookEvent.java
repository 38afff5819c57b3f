/*
 * Models a webhook payload parsed by Jackson: an event kind, a source string, a timestamp and an
 * embedded Scan. It ignores unknown JSON keys, but that setting applies only to this class and
 * does not carry into the nested Scan.
 */
package com.pelsavio.ds.api.base.smartcheck.objects;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WebhookEvent {

	@JsonProperty(value = "event", access = JsonProperty.Access.WRITE_ONLY)
	private Event event;

	@JsonProperty(value = "source", access = JsonProperty.Access.WRITE_ONLY)
	private String source;

	@JsonProperty(value = "timestamp", access = JsonProperty.Access.WRITE_ONLY)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
	private Date timestamp;

	@JsonProperty(value = "scan", access = JsonProperty.Access.WRITE_ONLY)
	private Scan scan;

	/**
	 * Only scan-completed and ping are recognised; any other event string fails the parse unless
	 * the mapper is configured otherwise.
	 */
	public enum Event {
		@JsonProperty("scan-completed")
		COMPLETED("scan-completed"),
		@JsonProperty("ping")
		PING("ping");

		private final String value;

		Event(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public Event getEvent() {
		return event;
	}

	public String getSource() {
		return source;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public Scan getScan() {
		return scan;
	}
}
