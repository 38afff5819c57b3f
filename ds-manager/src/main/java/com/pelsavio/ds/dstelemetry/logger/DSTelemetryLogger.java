/*
 * Writes each telemetry event as one JSON string at info level to a supplied commons-logging Log.
 * Two atomic counters track successes and failures and feed the service-status event. An instance
 * starts enabled; after disable, publishing returns false without building anything. Events are
 * not queued, so each one is written on the caller's thread at once.
 */
package com.pelsavio.ds.dstelemetry.logger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.dstelemetry.exception.DSTelemetryException;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.DSTelemetryServiceStatusTelemetryEvent;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;

/**
 * Logs the telemetry objects as JSON to the logger passed in. Using this class is currently not recommended,
 * as the logger may be used for other purposes as well; Prism should be preferred, since it sends the
 * telemetry events to a dedicated separate channel.
 * 
 */
public class DSTelemetryLogger implements IDSTelemetry {
	private boolean enabled = false;
	private ObjectWriter jsonObjectWritter = new ObjectMapper().writer();
	private Log logger;
	private AtomicLong publishSuccessEventCount;
	private AtomicLong publishFailedEventCount;

	public DSTelemetryLogger(Log logger) {
		this.logger = logger;
		publishSuccessEventCount = new AtomicLong();
		publishFailedEventCount = new AtomicLong();
		enabled = true;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void disable() {
		enabled = false;
	}

	@Override
	public boolean publishTelemetryEvent(TelemetryEvent.Builder<?> telemetryEventBuilder) {
		// A disabled logger reports failure but does not add to the failed count.
		if (!enabled) {
			return false;
		}

		try {
			// build() may throw ValidationException; that and a JSON error are logged here and
			// fall through to the failure count instead of propagating.
			TelemetryEvent telemetryEvent = telemetryEventBuilder.build();

			logger.info(jsonObjectWritter.writeValueAsString(telemetryEvent));
			publishSuccessEventCount.incrementAndGet();
			return true;

		} catch (ValidationException validEx) {
			logger.error("Invalid values for TelemetryEvent", validEx);
		} catch (JsonProcessingException jsonEx) {
			logger.error("Error converting TelemetryEvent to JSON", jsonEx);
		}

		publishFailedEventCount.incrementAndGet();
		return false;
	}

	/**
	 * Events are never buffered, so there is nothing to flush.
	 */
	@Override
	public void publishNow() {
	}

	@Override
	public DSTelemetryServiceStatusTelemetryEvent getDSTelemetryServiceStatusTelemetryEvent()
			throws ValidationException, DSTelemetryException {
		// The per-event counters fill the process, publish and run fields alike. For example,
		// after 3 successes and 1 failure, every success field reads 3 and every failure field
		// reads 1, while the stream count is always 0.
		return new DSTelemetryServiceStatusTelemetryEvent.Builder().withCategory("DSTelemetry").withName("ServiceStatus")
				.withProcessSuccessCount(publishSuccessEventCount.get()).withProcessFailedCount(publishFailedEventCount.get())
				.withPublishSuccessEventCount(publishSuccessEventCount.get()).withPublishFailedEventCount(publishFailedEventCount.get())
				.withPublishSuccessRunCount(publishSuccessEventCount.get()).withPublishFailedRunCount(publishFailedEventCount.get())
				.withPublishStreamCount(0L).build();
	}
}
