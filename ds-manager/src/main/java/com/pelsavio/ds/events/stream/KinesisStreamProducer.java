/*
 * Publishes batches of event envelopes to a Kinesis stream through a lazily created producer and
 * reports each outcome as an action on KinesisProducerStore. publishToStream counts the batch,
 * creates the producer once under a lock when needed, and hands each valid event to
 * sendKinesisRecord. sendKinesisRecord may block for backpressure and then attaches a callback to
 * the producer's future. The callback records success or failure in the optional
 * BatchPublishResults and calls onKplSuccess or onKplError. onKplError can discard the shared
 * producer, and the next batch then builds a new one for the cached region.
 */
package com.pelsavio.ds.events.stream;

import com.amazonaws.services.kinesis.producer.Attempt;
import com.amazonaws.services.kinesis.producer.IKinesisProducer;
import com.amazonaws.services.kinesis.producer.UserRecordResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.api.utility.IEventInformationCollector;
import com.pelsavio.ds.events.api.utility.LoggerEventInformationCollector;
import com.pelsavio.ds.events.stream.api.BatchPublishResults;
import com.pelsavio.ds.events.stream.api.StreamPublishException;
import com.pelsavio.ds.events.stream.errors.StreamConfigurationException;
import com.pelsavio.ds.events.stream.errors.StreamErrorHandler;
import com.pelsavio.ds.events.stream.errors.StreamProducerThrottledException;
import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.LoggerFactory;

public class KinesisStreamProducer implements IStreamPublisher {
	
	/**
	 * Volatile so that the unlocked null check in publishToStream sees a producer published by
	 * another thread. It is also replaced by setKpl and cleared by onKplError.
	 */
	private volatile IKinesisProducer kpl;
	private KinesisProducerFactory kpf;
	private KinesisProducerStore store;
	private KinesisSettingsCache settingsCache;
	
	final static ObjectMapper jsonFactory = new ObjectMapper();
	private StreamErrorHandler errorHandler;
	private final IEventInformationCollector infoCollector;
	
	/**
	 * Backpressure waits while more than this many user records are outstanding. Once the
	 * accumulated wait exceeds kplBackpressureAbortThresholdMs, the record is refused.
	 */
	private static final int kplUserRecordsPendingThreshold = 10000;
	private static final int kplBackpressureAbortThresholdMs = 1000;

	public KinesisStreamProducer(KinesisProducerFactory kpf, KinesisProducerStore store, KinesisSettingsCache settingsCache) {
		this(kpf, new StreamErrorHandler(), store, settingsCache);
	}

	public KinesisStreamProducer(KinesisProducerFactory kpf, StreamErrorHandler errorHandler, KinesisProducerStore store, KinesisSettingsCache settingsCache) {
		this.kpf = kpf;
		this.errorHandler = errorHandler;
		this.store = store;
		this.settingsCache = settingsCache;
		infoCollector = new LoggerEventInformationCollector(
				LoggerFactory.getLogger("KinesisStreamProducer_EventInformation"),
				"KinesisStreamProducer",
				100,
				FeatureFlagClient.instance());
	}
	
	public void setKpl(IKinesisProducer kpl) {
		this.kpl = kpl;
	}

	@Override
	public void publishToStream(List<EventEnvelope> events) throws StreamPublishException {
		publishToStream(events, null);
	}

	@Override
	public void publishToStream(List<EventEnvelope> events, BatchPublishResults results) throws StreamPublishException {
		int tenantID = -1;
		try {
			// The first envelope's tenant is used for every record in the batch. An empty list
			// throws here and is reported as an inline error with tenant -1.
			tenantID = events.get(0).getTenantID();
			infoCollector.collectPerTenant(tenantID, events);
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("AmountSent", events.size());
			// The batch size is counted before the producer is checked, so it is counted even when
			// the method returns early or fails below.
			store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.EVENTS_SENT_TO_KPL, params));
			
			String streamName = settingsCache.getEventsStreamName();
			String streamRegion = settingsCache.getEventsStreamRegion();
			// First time access, do a double sync check to ensure only one thread creates the kinesis producer object
			IKinesisProducer producer = this.kpl;
			if(producer == null) {
				synchronized(this) {
					producer = this.kpl;
					if(producer == null) {
						// Returning here sends nothing and dispatches no error action for the
						// batch.
						if (!errorHandler.canCreateStream(streamName, streamRegion)) return; // Can't access kinesis resources, abort
						try {
							producer = kpf.getKinesisProducer(streamRegion);
							this.kpl = producer;
						} catch (Exception e) {
							// The wrapped failure reaches the outer catch, which reports
							// SEND_EVENT_INLINE_ERROR and rethrows it as StreamPublishException.
							throw new StreamConfigurationException(e);
						}
					}
				}
			}
			
			for(final EventEnvelope event : events) {
				// Handle invalid events
				if(!event.isValid()) {
					// Invalid events are reported with no tenant, id or type and then skipped, and
					// the rest of the batch continues.
					store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.SEND_EVENT_INVALID_ERROR));
					continue;
				}
				final KinesisUserRecord record = new KinesisUserRecord(UUID.randomUUID().toString(), event, tenantID, this.store);
				sendKinesisRecord(producer, record, streamName, results);
			}
		} catch (Exception e) {
			// A throttle exception from sendKinesisRecord also lands here. Events after the
			// throttled one are then not sent, and the caller gets StreamPublishException.
			onKplError(e, tenantID, KinesisProducerAction.Type.SEND_EVENT_INLINE_ERROR);
			throw new StreamPublishException(e);
		}
	}

	private void sendKinesisRecord(IKinesisProducer producer, final KinesisUserRecord record, String streamName, final BatchPublishResults results) throws StreamProducerThrottledException {
		try {
			
			// This can block the publishing thread before the record ever reaches the producer.
			backpressureSleepIfRequiredAndEnabled(producer, record.tenantId);
			
			// With the direct executor, the callbacks run on whichever thread completes the
			// future.
			Futures.addCallback(producer.addUserRecord(streamName, record.partitionKey, record.data), new FutureCallback<UserRecordResult>() {
				@Override
				public void onSuccess(UserRecordResult result) {
					if(results != null) results.recordSuccess(record.uniqueId);
					KinesisStreamProducer.this.onKplSuccess(result);
				}
				
				@Override
				public void onFailure(Throwable t) {
					if(results != null) results.recordFailure(record.uniqueId, new Exception("Failed to send event to stream", t));
					KinesisStreamProducer.this.onKplError(t, record.tenantId, KinesisProducerAction.Type.SEND_EVENT_RETRY_EXPIRED_ERROR, record.uniqueId, record.eventType);
				}
			}, MoreExecutors.directExecutor());
		} catch (IllegalArgumentException e) { // Occurs if the event payload is too large
			// A rejected payload is reported for this record only, and the loop in publishToStream
			// moves on to the next event.
			if(results != null) results.recordFailure(record.uniqueId, e);
			KinesisStreamProducer.this.onKplError(e, record.tenantId, KinesisProducerAction.Type.SEND_EVENT_INVALID_ERROR, record.uniqueId, record.eventType);
		} catch (InterruptedException e) {
			if(results != null) results.recordFailure(record.uniqueId, e);
			KinesisStreamProducer.this.onKplError(e, record.tenantId, KinesisProducerAction.Type.BACKPRESSURE_THREAD_INTERRUPTED_ERROR, record.uniqueId, record.eventType);
			// Once the flag is set, the next record's backpressure sleep, if entered, throws
			// InterruptedException immediately.
			Thread.currentThread().interrupt();
		}
	}
	
	private void backpressureSleepIfRequiredAndEnabled(IKinesisProducer producer, int tenantId) throws InterruptedException, StreamProducerThrottledException {
		// The flag is evaluated per tenant with a default of false, so backpressure is off unless
		// it is enabled.
		if(FeatureFlagClient.instance().boolVariation(DsEventsFeatureFlags.KPL_BACKPRESSURE.getKey(), tenantId, false)) {
			int backpressureSleepMs = 0;
			final long sleepMs = 5;
			while(producer.getOutstandingRecordsCount() > kplUserRecordsPendingThreshold) {
				Thread.sleep(sleepMs);
				backpressureSleepMs += sleepMs;
				// Sleeps come in 5 ms steps, so while the producer stays above 10000 outstanding
				// records the limit trips on the 201st sleep, at 1005 ms accumulated.
				if(backpressureSleepMs > kplBackpressureAbortThresholdMs) {
					throw new StreamProducerThrottledException();
				}
			}
		}
	}

	void onKplSuccess(UserRecordResult result) {
		int totalTimeQueued = 0;
		// Queued time is the sum of each attempt's delay. For example, attempts of 40 and 60 ms
		// give TotalTimeQueued 100 and Attempts 2.
		for(Attempt attempt: result.getAttempts()) {
			totalTimeQueued += attempt.getDelay();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Attempts", result.getAttempts().size());
		params.put("TotalTimeQueued", totalTimeQueued);
		store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.EVENT_SENT_TO_KINESIS_SUCCESS, params));
	}
	
	void onKplError(Throwable t, int tenantId, KinesisProducerAction.Type errorType) {
		// The telemetry publisher replaces these empty id and type strings with placeholder names.
		onKplError(t, tenantId, errorType, "", "");
	}
	
	void onKplError(Throwable t, int tenantId, KinesisProducerAction.Type errorType, String uniqueId, String eventType) {
		// When the handler returns true, the producer is cleared and destroyed, and the next
		// publishToStream creates a new one.
		if (errorHandler.handleError(t, tenantId, uniqueId)) {
			IKinesisProducer old;
			synchronized(this) {
				old = this.kpl;
				this.kpl = null;
			}
			// destroy runs after the lock is released, so threads waiting on this monitor to
			// create a producer are not held while the old one shuts down.
			if (old != null) {
				old.destroy();
			}
		}
		
		Map<String, Object> actionParams = new HashMap<String, Object>();
		actionParams.put("tenantId", tenantId);
		actionParams.put("eventType", eventType);
		actionParams.put("uniqueId", uniqueId);
		// The error action is dispatched whether or not the producer was discarded.
		store.dispatchAction(new KinesisProducerAction(errorType, actionParams));
	}
}
