/*
 * Turns JSON strings into event envelopes and hands them to a stream publisher, either tracking
 * results per batch under a generated integer id or without tracking. The settings cache gates
 * every publish: when sending is off, both publish methods return early, and the tracked one
 * returns -1. Tracked batches live in the injected map, which getBatchResults reads. From
 * construction on, a daemon timer reports that map's size as telemetry once a minute.
 */
package com.pelsavio.ds.events.stream;

import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.IntegerTelemetryEvent;
import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.stream.api.BatchPublishResults;
import com.pelsavio.ds.events.stream.api.IEventStream;
import com.pelsavio.ds.events.stream.api.StreamPublishException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStream implements IEventStream {
  /**
   * Static, so batch ids are shared by every instance in the JVM rather than counted per stream.
   */
  private static AtomicInteger batchIdCounter = new AtomicInteger(0);
  private static Logger log = LoggerFactory.getLogger(EventStream.class);

  /**
   * 60 * 1000 = 60000 ms, so the first pending-batch report comes one minute after construction
   * and then one every minute.
   */
  private final long telemetryEventTimerIntervalMs = 60 * 1000;  // telemetry publish frequency is hard-coded
  private final String pendingBatchesTelemetryName = "EventStream_PendingBatches";

  private IStreamPublisher stream;
  /**
   * Its size is what the timer reports as pending batches; this class removes an entry only when
   * publishing fails.
   */
  private Map<Integer, BatchPublishResults> batchMap;
  private IDSTelemetry dsTelemetry;
  private IStreamSettingsCache settingsCache;

  public EventStream(
          IStreamPublisher stream,
          Map<Integer, BatchPublishResults> batchMap,
          IDSTelemetry dsTelemetry,
          IStreamSettingsCache settingsCache) {
    this.stream = stream;
    this.batchMap = batchMap;
    this.dsTelemetry = dsTelemetry;
    this.settingsCache = settingsCache;

    // Started from the constructor, so each instance creates its own timer thread.
    startTelemetryPublisher();
  }

  @Override
  public int publishWithResults(List<String> jsonEvents) throws StreamPublishException {
    int batchId = -1;

    try {
      // The id is drawn before validation and the settings check, so calls that throw or return -1
      // still use up an id.
      batchId = generateBatchId();
      List<EventEnvelope> events = toEventEnvelopes(jsonEvents);
      // Reached for a null or empty list and when every record failed to parse; since it is thrown
      // inside the try, callers get it wrapped in a second StreamPublishException.
      if (events.isEmpty()) {
        throw new StreamPublishException("Either an empty list of events was provided, or there was an error parsing the provided events.");
      }

      if (!settingsCache.getSendEventsToStream()) {
        // Generated ids run from 0 to Integer.MAX_VALUE, so -1 never collides with one.
        return -1;
      }

      // Stored before publishing so the publisher fills in the same results object that
      // getBatchResults later returns.
      batchMap.put(batchId, new BatchPublishResults(getUniqueIds(events)));
      stream.publishToStream(events, batchMap.get(batchId));
    } catch (Exception e) {
      // If the failure came before the put, no entry exists for this id and nothing is removed.
      batchMap.remove(batchId);
      throw new StreamPublishException(e);
    }

    return batchId;
  }

  @Override
  public void publishWithoutResults(List<String> jsonEvents) throws StreamPublishException {
    try {
      List<EventEnvelope> events = toEventEnvelopes(jsonEvents);
      if (events.isEmpty()) {
        throw new StreamPublishException("Either an empty list of events was provided, or there was an error parsing the provided events.");
      }

      if (!settingsCache.getSendEventsToStream()) {
        return;
      }

      stream.publishToStream(events);
    } catch (Exception e) {
      throw new StreamPublishException(e);
    }
  }

  @Override
  public BatchPublishResults getBatchResults(int batchId) {
    return batchMap.get(batchId);
  }

  static void resetBatchCounterForUnitTest() {
    batchIdCounter = new AtomicInteger(0);
  }

  /**
   * A null list yields an empty list, and strings whose parsing throws IOException are logged and
   * skipped, so a good and a bad string publish one event.
   */
  private List<EventEnvelope> toEventEnvelopes(List<String> jsonEvents) {
    List<EventEnvelope> events = new ArrayList<>();
    if (jsonEvents == null) {
      return events;
    }
    for (String jsonEvent : jsonEvents) {
      try {
        events.add(new EventEnvelope(jsonEvent));
      } catch (IOException e) {
        log.warn("Error parsing JSON record {}", jsonEvent, e);
      }
    }
    return events;
  }

  private List<String> getUniqueIds(List<EventEnvelope> events) {
    return events.stream()
      .map(EventEnvelope::getUniqueId)
      .collect(Collectors.toList());
  }

  private int generateBatchId() {
    // Starting from 0, the first id is 1; after 2147483647 the next is 0 instead of overflowing to
    // a negative value.
    return batchIdCounter.updateAndGet(current -> current == Integer.MAX_VALUE ? 0 : current + 1);
  }

  private void startTelemetryPublisher() {
    // The true flag makes this a daemon thread, so it does not keep the JVM alive.
    Timer telemetryTimer = new Timer("EventStream-telemetry", true);
    telemetryTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          publishPendingBatchesTelemetry();
        }
      }, telemetryEventTimerIntervalMs, telemetryEventTimerIntervalMs);
  }

  private void publishPendingBatchesTelemetry() {
    dsTelemetry.
        publishTelemetryEvent(new IntegerTelemetryEvent.Builder()
            .withCategory("DSEVENTS")
            .withName(pendingBatchesTelemetryName)
            .withValue(batchMap.size()));
  }

}
