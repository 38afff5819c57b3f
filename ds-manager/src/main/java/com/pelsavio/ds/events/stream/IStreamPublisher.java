package com.pelsavio.ds.events.stream;

import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.stream.api.BatchPublishResults;
import com.pelsavio.ds.events.stream.api.StreamPublishException;

import java.util.List;

public interface IStreamPublisher {

  /**
   * Publishes events and records their outcome in batchResults, the object EventStream holds in
   * its batch map.
   */
  void publishToStream(List<EventEnvelope> events, BatchPublishResults batchResults) throws StreamPublishException;

  /**
   * Publishes events to specified stream and doesn't update batch results
   *
   * @param events List of events to be published
   */
  void publishToStream(List<EventEnvelope> events) throws StreamPublishException;
}
