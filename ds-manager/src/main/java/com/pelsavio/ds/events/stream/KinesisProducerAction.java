package com.pelsavio.ds.events.stream;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Actions used in the KinesisProducerStore.
 */
public class KinesisProducerAction {
  /**
   * Each Type is a value of the action's type field. Payload, when present, travels in
   * additionalParams.
   */
  public enum Type {
    KINESIS_SETTING_CHANGE,             // Indicates that a setting change event occurred.
    KINESIS_SETTINGS_MONITOR_ERROR,     // Indicates that the monitor encountered an unexpected error while loading settings.
    KPL_CREATION_SUCCESS,               // Indicates that a KPL was successfully created and set on KinesisStreamProducer.
    KPL_CREATION_ERROR,                 // Indicates that an error occurred while creating the KPL.
    SEND_EVENT_INLINE_ERROR,            // Indicates that an exception occurred while trying to inline send an event.
    SEND_EVENT_INVALID_ERROR,           // Indicates that the event size is larger than the max permitted event size.
    BACKPRESSURE_THREAD_INTERRUPTED_ERROR, // Indicates that the backpressure thread was interrupted.
    SEND_EVENT_RETRY_EXPIRED_ERROR,     // Indicates that the allowed time for an event to be queued for retry was exceeded.
    EVENTS_SENT_TO_KPL,                 // Contains the list of events that were sent to KPL.
    EVENT_SENT_TO_KINESIS_SUCCESS,      // Indicates that the event was successfully sent to Kinesis.
    KINESIS_USER_RECORD_TRUNCATE_SUCCESS, // Indicates that the Kinesis UserRecord can be successfully truncated to fit within
                                               // the data size limit (1MB).
    KINESIS_USER_RECORD_TRUNCATE_ABORTED, // Indicates that UserRecord truncation was aborted because of KPL being initiated
                                        // during truncation loop
    KINESIS_USER_RECORD_TRUNCATE_TOO_MANY_ITERATIONS, // Indicates that the kinesis UserRecord cannot be truncated, either because 
                                        // the event data given is too large or the padding around the event() is too large. 
                                        // These cases are very unusual.
    KINESIS_USER_RECORD_TRUNCATE_ERROR  // Indicates that another error occurred while truncating Kinesis UserRecord
  }

  /**
   * Fields are final and the map is immutable, so one action can be handed to several listener
   * threads.
   */
  public final Type type;
  public final Map<String,Object> additionalParams;

  public KinesisProducerAction(Type type) {
    this.type = type;
    // An action with no parameters always has an empty map, never null.
    this.additionalParams = ImmutableMap.of();
  }

  public KinesisProducerAction(Type type, Map<String,Object> additionalParams) {
    this.type = type;
    // The parameters are copied into an immutable map, so later changes to the caller's map do not
    // affect the action. Guava rejects null keys and values here.
    this.additionalParams = ImmutableMap.copyOf(additionalParams);
  }
  
  public KinesisProducerAction(Type type, Throwable t) {
    this.type = type;
    // Errors are stored under the key "Error", the same key KinesisKplCreator uses.
    this.additionalParams = ImmutableMap.of("Error", t);
  }
  
  /**
   * Output pretty-printable string showing the contents of this object, for logging
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Type: ").append(type.toString()).append(", ");
    sb.append("Parameters: ").append(additionalParams.toString());
    return sb.toString();
  }

}
