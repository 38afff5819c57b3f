package com.pelsavio.ds.events.stream;

import com.microsoft.sqlserver.jdbc.StringUtils;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.IntegerTelemetryEvent;
import com.pelsavio.ds.events.stream.telemetry.EventsKplTelemetryEvent;
import com.pelsavio.ds.events.stream.telemetry.KinesisUserRecordTruncationTelemetryEvent;
import com.pelsavio.ds.events.telemetry.KinesisErrorTelemetryEvent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns producer actions into telemetry. Error and truncation actions are published at once. Send
 * and success counts are summed and published by a timer every telemetryEventTimerIntervalMs,
 * after which the sums reset.
 */
public class KinesisProducerTelemetryPublisher extends KinesisProducerActionConsumer {
	private static Logger log = LoggerFactory.getLogger(KinesisProducerTelemetryPublisher.class);
	private static String eventsSentTelemetryEventName = "EventsKinesisProducer_EventsSentToKpl_5s";
	
	private IDSTelemetry dsTelemetry;
	
	private AtomicInteger localEventsSentToKplCounter = new AtomicInteger(0);
	private AtomicInteger localEventsSentToKinesisCounter = new AtomicInteger(0);
	private AtomicInteger localEventAttemptCounter = new AtomicInteger(0);
	private AtomicLong localEventQueuedTimeCounter = new AtomicLong(0);
	private AtomicLong localKplRecordMaxBufferedTime;
	private AtomicLong localKplRecordTtl;
	
	/**
	 * Volatile so the unlocked null check in startTelemetryPublisher sees a Timer another thread
	 * created under the lock.
	 */
	private volatile Timer telemetryEventTimer;
	
	private final long telemetryEventTimerIntervalMs = 5000;
	
	public KinesisProducerTelemetryPublisher(IDSTelemetry dsTelemetry, long initialKplRecordMaxBufferedTime, long initialKplRecordTtl) {
		this.dsTelemetry = dsTelemetry;
		this.localKplRecordMaxBufferedTime = new AtomicLong(initialKplRecordMaxBufferedTime);
		this.localKplRecordTtl = new AtomicLong(initialKplRecordTtl);
	}
	
	/**
	 * Lazily starts the timer that computes telemetry events at a fixed interval. Safe to call repeatedly.
	 */
	public void startTelemetryPublisher() {
		// The unlocked check keeps the lock off the per-action path once the timer exists. The
		// second check under the lock ensures only one Timer is ever scheduled.
		if(telemetryEventTimer == null) {
			synchronized(this) {
				if(telemetryEventTimer == null) {
					telemetryEventTimer = new Timer(true);
					// The first run comes one interval after start, not immediately. The "_5s" in
					// eventsSentTelemetryEventName assumes this 5000 ms interval.
					telemetryEventTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							computeTelemetryEvents();
						}
					}, telemetryEventTimerIntervalMs, telemetryEventTimerIntervalMs);
				}
			}
		}
	}

	@Override
	protected void consumeAction(KinesisProducerAction action) {
		// The timer starts on the first action received, so no telemetry is computed until some
		// action arrives.
		startTelemetryPublisher();
		try {
			switch(action.type) {
			case EVENTS_SENT_TO_KPL:
				// "AmountSent" must be a boxed Integer. A missing key unboxes null and throws,
				// which the catch below logs, dropping only this action.
				synchronized(this) {
					localEventsSentToKplCounter.addAndGet((Integer) action.additionalParams.get("AmountSent"));
				}
				break;
			case SEND_EVENT_INLINE_ERROR:
			case SEND_EVENT_INVALID_ERROR:
			case SEND_EVENT_RETRY_EXPIRED_ERROR:
			case KINESIS_USER_RECORD_TRUNCATE_ERROR:
				// Missing or empty eventType and uniqueId become placeholder strings, and a
				// missing tenantId becomes -1. The producer sends "" for both strings when it has
				// no record, so those also get placeholders.
				this.dsTelemetry.publishTelemetryEvent(new KinesisErrorTelemetryEvent.Builder()
							.withValue(action.type.toString())
							.withEventType(action.additionalParams.containsKey("eventType") && !StringUtils.isEmpty((String) action.additionalParams.get("eventType")) ? (String) action.additionalParams.get("eventType") : "NoEventTypeAvailable")
							.withTenantId(action.additionalParams.containsKey("tenantId") ? (int) action.additionalParams.get("tenantId") : -1)
							.withUniqueId(action.additionalParams.containsKey("uniqueId") && !StringUtils.isEmpty((String) action.additionalParams.get("uniqueId")) ? (String) action.additionalParams.get("uniqueId") : "NoUniqueIdAvailable")
							);
				break;
			case EVENT_SENT_TO_KINESIS_SUCCESS:
				synchronized(this) {
					localEventsSentToKinesisCounter.incrementAndGet();
					localEventAttemptCounter.addAndGet((Integer) action.additionalParams.get("Attempts"));
					// The value must be an Integer. It is widened to long when added to the
					// queued-time total.
					localEventQueuedTimeCounter.addAndGet((int) action.additionalParams.get("TotalTimeQueued"));
				}
				break;
			case KINESIS_SETTING_CHANGE:
				// Both values must be boxed Long, as KinesisSettingsMonitor puts them. An Integer
				// here would throw ClassCastException. These stay in effect until the next change
				// and are not reset per interval.
				localKplRecordMaxBufferedTime.set((long) action.additionalParams.get("settings.configuration.eventStreamKplRecordMaxBufferedTime"));
				localKplRecordTtl.set((long) action.additionalParams.get("settings.configuration.eventStreamKplRecordTtl"));
				break;
			case KINESIS_USER_RECORD_TRUNCATE_SUCCESS:
			case KINESIS_USER_RECORD_TRUNCATE_ABORTED:
			case KINESIS_USER_RECORD_TRUNCATE_TOO_MANY_ITERATIONS:
				this.dsTelemetry.publishTelemetryEvent(new KinesisUserRecordTruncationTelemetryEvent.Builder()
							.withActionType(action.type)
							.withRecordInitialLengthBytes((int) action.additionalParams.get("InitialLength"))
							.withRecordFinalLengthBytes((int) action.additionalParams.get("FinalLength"))
							.withTotalIterations((Integer) action.additionalParams.get("Iterations"))
						);
				break;
			// Other action types, such as settings monitor errors, are ignored here.
			default:
				return;
			}
		} catch(Exception e) {
			// SLF4J treats the trailing exception as the throwable, not as a format argument.
			log.error("Error consuming action for type {}", action.type, e);
		}
	}
	
	/**
	 * Periodically calculates telemetry events using data accumulated from action counters. Once finished, the counters reset.
	 */
	protected synchronized void computeTelemetryEvents() {
		// If the first publish throws, the second is skipped for this interval. The counters are
		// still reset.
		try {
			sendEventsSentToKplTelemetryEvent();
			sendEventsKplTelemetryEvent();
		} catch(ArithmeticException e) {
			// Re-throwing this error to outer scope will break our timer event and will stop creating telemetry events altogether
			log.error("Error computing telemetry. CurrentAttemptCounter: {}, EventsSentToKinesisCounter: {}, EventQueuedTimeCounter: {}, currentKplRecordTtl: {}", localEventAttemptCounter, localEventsSentToKinesisCounter, localEventQueuedTimeCounter, localKplRecordTtl, e);
			return;
		} catch(Exception e) {
			log.error("Error computing telemetry.", e);
			return;
		} finally {
			// This runs even after the returns in the catch blocks. A failed interval's totals are
			// dropped, not added into the next one.
			resetLocalCounters();
		}
	}
	
	/**
	 * Calculates telemetry event for events sent to the KPL over the course of 5 seconds. 
	 * localEventsSentToKplCounter is computed by incremental adds of 'AmountSent' each time an EVENTS_SENT_TO_KPL action is received.
	 */
	private void sendEventsSentToKplTelemetryEvent() {
		dsTelemetry.publishTelemetryEvent(
				new IntegerTelemetryEvent.Builder()
				.withCategory("DSEVENTS")
				.withName(eventsSentTelemetryEventName)
				.withValue(localEventsSentToKplCounter.intValue())
		);
	}

	/**
	 * Calculates telemetry event for events that were successfully sent to Kinesis within the last 5 seconds. 
	 * <br>
	 * The following Kinesis settings are captured:
	 *  <ul>
	 *  <li>settings.configuration.eventStreamKplRecordMaxBufferedTime</li>
	 *  <li>settings.configuration.eventStreamKplRecordTtl</li>
	 *  </ul>
	 * <br>
	 * The following stats are captured:
	 *  <ul>
	 *  <li>EventAttemptAverage - Total event attempts / total events.</li>
	 *  <li>EventQueuedTimeAverage - Total time queued / total events.</li>
	 *  <li>PercentQueuedTimeAverage - EventQueuedTimeAverage / settings.configuration.eventStreamKplRecordTtl * 100.</li>
	 *  </ul>
	 * The averages are rounded half-up to 3 decimal places (ex: 1.2345 evaluates to 1.235); the percentage is rounded to 6 decimal places before multiplying by 100.
	 * 
	 * localEventsSentToKinesisCounter is computed via incremental adds of 1 each time a EVENT_SENT_TO_KINESIS_SUCCESS action is received.
	 * localEventAttemptCounter is computed via incremental adds of 'Attempts' each time a EVENT_SENT_TO_KINESIS_SUCCESS action is received.
	 * localEventQueuedTimeCounter is computed via incremental adds of 'TotalTimeQueued' each time a EVENT_SENT_TO_KINESIS_SUCCESS action is received.
	 */
	private void sendEventsKplTelemetryEvent() {
		// No successes means nothing to average. This also guards the two divisions by the success
		// count, so after this check only a zero TTL can throw ArithmeticException.
		if(localEventsSentToKinesisCounter.intValue() <= 0) return;
		// Outer scope must catch ArithmeticExceptions that result from dividing by 0
		BigDecimal eventAttemptAverage = BigDecimal.valueOf(localEventAttemptCounter.intValue())
				.divide(BigDecimal.valueOf(localEventsSentToKinesisCounter.intValue()), 3, RoundingMode.HALF_UP);
		// Example: 7 attempts over 3 successes gives 2.333, and 1000 ms queued over 3 successes
		// gives 333.333.
		BigDecimal eventQueuedTimeAverage = BigDecimal.valueOf(localEventQueuedTimeCounter.longValue())
				.divide(BigDecimal.valueOf(localEventsSentToKinesisCounter.intValue()), 3, RoundingMode.HALF_UP);
		// Example: 333.333 / 30000 gives 0.011111 at 6 places, then times 100 gives 1.111100.
		BigDecimal percentQueuedTimeAverage = eventQueuedTimeAverage
				.divide(BigDecimal.valueOf(localKplRecordTtl.longValue()), 6, RoundingMode.HALF_UP)
				.multiply(BigDecimal.valueOf(100));
		this.dsTelemetry.publishTelemetryEvent(new EventsKplTelemetryEvent.Builder()
				.withKplRecordMaxBufferedTime(localKplRecordMaxBufferedTime.longValue())
				.withKplRecordTtl(localKplRecordTtl.longValue())
				.withEventAttemptAverage(eventAttemptAverage)
				.withEventQueuedTimeAverage(eventQueuedTimeAverage)
				.withPercentQueuedTimeAverage(percentQueuedTimeAverage)
				);
	}
	
	/**
	 * The two KPL setting values are left as they are, because they hold current configuration
	 * rather than per-interval totals.
	 */
	private void resetLocalCounters() {
		localEventsSentToKplCounter.set(0);
		localEventsSentToKinesisCounter.set(0);
		localEventAttemptCounter.set(0);
		localEventQueuedTimeCounter.set(0);
	}
}
