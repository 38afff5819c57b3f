package com.pelsavio.ds.events.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;

import java.io.IOException;

/**
 * Envelope containing the actual event and metadata for storage processing.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class EventEnvelope {
    /**
     * One shared mapper handles both parsing in the string constructor and toJsonString.
     */
    @JsonIgnore private static final ObjectMapper jsonFactory = new ObjectMapper();

    @JsonProperty("TenantID") private final int tenantId;
    @JsonProperty("EventType") private final String eventType;
    @JsonProperty("Event") private final JsonNode event;
    @JsonProperty("UniqueID") private final String uniqueId;
    /**
     * This field is not serialized. Only the string constructor sets it true, so envelopes built
     * through the JSON creator start as invalid.
     */
    @JsonIgnore private boolean valid;

    /**
     * Constructor for parsing an envelope string for saving
     * @param envelopeString serialized json object
     * @throws java.io.IOException if unexpected json contents are detected
     */
    public EventEnvelope(String envelopeString) throws IOException {
        this(envelopeString, FeatureFlagClient.instance());
    }

    /**
     * Parses and validates a raw envelope. Any failed check throws IOException, so no partly built
     * envelope escapes.
     */
    public EventEnvelope(String envelopeString, IFeatureFlagClient ffClient) throws IOException {
        JsonNode jsonEvent = jsonFactory.readTree(envelopeString);

        // Guards against readTree giving no tree at all for the input.
        if (jsonEvent == null) {
            throw new IOException("Invalid JSON detected");
        }

        // simple tenant id validation
        JsonNode tid = jsonEvent.get("TenantID");
        if (tid == null) {
            throw new IOException("No tenant id found in event");
        }

        // A value that cannot be read as an int becomes Integer.MIN_VALUE and fails the check
        // below. Zero is accepted.
        tenantId = tid.asInt(Integer.MIN_VALUE);
        if (tenantId < 0) {
            throw new IOException("Invalid tenant id in event: " + tenantId);
        }

        // event type validation
        JsonNode type = jsonEvent.get("EventType");
        // The type must be a non-empty JSON string; numbers and objects are rejected.
        if (type == null || !type.isTextual() || type.textValue().isEmpty()) {
            throw new IOException("Invalid or missing event type: " + type);
        }
        eventType = type.textValue();

        // event content must exist, though its content is not checked
        event = jsonEvent.get("Event");
        if (event == null) {
            throw new IOException("Event content is missing");
        }

        // unique id check, according to feature flags
        JsonNode uid = event.get("UniqueID");
        // The flag defaults to false, so the strict check applies only when the flag is on.
        if (ffClient.boolVariation(DsEventsFeatureFlags.DUPLICATED_EVENTS_HANDLING.getKey(), 0, false)) {
            // expect non-empty uid
            if (uid == null || !uid.isTextual() || uid.textValue().isEmpty()) {
                throw new IOException("Invalid or missing unique id: " + uid);
            }

            uniqueId = uid.textValue();
        } else {
            // do not error on uid: a missing uid becomes empty, otherwise its text is used
            if (uid == null) {
                uniqueId = "";
            } else {
                // For a non-text node textValue() gives null, so uniqueId can be null here.
                uniqueId = uid.textValue();
            }
        }

        // now considered valid
        valid = true;
    }

    /**
     * Constructor for json deserialization
     * @param tenantId non-negative tenant id
     * @throws java.io.IOException if any required value is missing
     */
    @JsonCreator
    public EventEnvelope(@JsonProperty(value="TenantID", required=true) int tenantId,
                         @JsonProperty(value="EventType", required=true) String eventType,
                         @JsonProperty(value="Event", required=true) JsonNode event,
                         @JsonProperty(value="UniqueID") String uniqueId
                         ) throws IOException {
        if (tenantId < 0) {
            throw new IOException("Invalid tenant id: " + tenantId);
        }
        this.tenantId = tenantId;

        if (eventType == null || eventType.isEmpty()) {
            throw new IOException("Invalid or missing event type: " + eventType);
        }
        this.eventType = eventType;

        // isNull() catches an explicit JSON null, which Jackson passes as a NullNode rather than
        // as null.
        if (event == null || event.isNull()) {
            throw new IOException("Event content is missing");
        }
        this.event = event;

        // expect a uid when feature flag is enabled
        if (FeatureFlagClient.instance().boolVariation(DsEventsFeatureFlags.DUPLICATED_EVENTS_HANDLING.getKey(), 0, false)) {
            if (uniqueId == null || uniqueId.isEmpty()) {
                throw new IOException("Invalid or missing unique id: " + uniqueId);
            }
        }
        // With the flag off, uniqueId may be null or empty.
        this.uniqueId = uniqueId;
    }

    public int getTenantID() {
        return tenantId;
    }

    public String getEventType() {
        return eventType;
    }

    public JsonNode getEvent() {
        return event;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(" ").append("TenantID").append(": ").append(tenantId).append(",");
        builder.append(" ").append("EventType").append(": ").append(eventType).append(",");
        builder.append(" ").append("UniqueID").append(": ").append(uniqueId).append(",");
        builder.append(" ").append("Event").append(": ").append(event);

        return builder.toString();
    }

    /**
     * Simple method to output a json string.  This class is a simple transport for events to the db and
     * is only really useful for transformation back into json.
     */
    public String toJsonString() throws JsonProcessingException {
        // Serializes through the field @JsonProperty names, so the output keys match the ones the
        // constructors read.
        return jsonFactory.writeValueAsString(this);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Set this envelope as not valid because we weren't able to parse it correctly.
     */
    public void setInvalid() {
        valid = false;
    }
}
