package com.pelsavio.ds.events.utilities;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsavio.ds.events.api.JSONEvent;
import com.pelsavio.ds.events.db.EventUtilities;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for converting between JSON and event objects.
 */
public class JsonEventParser {
	private static Logger log = LoggerFactory.getLogger(JsonEventParser.class);
	/**
	 * Default mapper used by parse. deserialize builds its own lenient mapper on every call.
	 */
	final static ObjectMapper jsonFactory = new ObjectMapper();

	/**
	 * Serializes an event object to JSON, adding its simple class name as the
	 * EventType property.
	 */
	public static String serialize(Object event)
			throws IOException, IllegalArgumentException, InvocationTargetException {
		try {
			Map<String, Object> objectMap = EventUtilities.mapObjectFields(event);
			JSONEvent event_converted = new JSONEvent(objectMap);
			event_converted.setProperty("EventType", event.getClass().getSimpleName());
			return event_converted.toJson();
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
	}
	
	public static <T> T deserialize(JsonNode json, Class<T> className) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON properties are ignored, and empty strings become null for object-typed
		// fields.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
		T deserializedObj = null;
		try{
			deserializedObj = mapper.treeToValue(json, className);
		}
		catch(IOException e){
			log.error("Failed to Parse JSON", e);
			throw e;
		}
		return deserializedObj;
	}

	/**
	 * Looks for an event type field in the input JsonNode.
	 * 
	 * @param event
	 *            json node
	 * @return type if found, null otherwise (only if bad data)
	 */
	private static String getEventType(JsonNode event) {
		JsonNode type = event.get("EventType");
		if (type != null && type.isTextual()) {
			return type.textValue();
		}
		log.warn("Missing or bad event type in {}", event.toString());
		return null;
	}

	/**
	 * Parses json strings in jsonEvents into JsonNode objects. Strings that fail
	 * to parse are logged and skipped.
	 * 
	 * @throws IOException
	 *             if no objects were parsed in jsonEvents
	 */
	public static List<JsonNode> parseList(List<String> jsonEvents) throws IOException {
		// One bad string does not fail the batch. An IOException is thrown only when nothing
		// parses, which includes an empty input list.
		List<JsonNode> events = new ArrayList<JsonNode>();
		for (String jsonStr : jsonEvents) {
			try {
				events.add(parse(jsonStr));
			} catch (IOException e) {
				log.error("Failed to parse JSON", e);
			}
		}
		if (events.isEmpty()) {
			throw new IOException("Error parsing JSON.");
		}
		return events;
	}

	/**
	 * Parses a json string into a JsonNode object, requiring a non-negative
	 * TenantID and an EventType field.
	 */
	private static JsonNode parse(String jsonString) throws IOException {
		JsonNode jsonEvent = jsonFactory.readTree(jsonString);
		// Catches empty input, for which readTree can return null.
		if (jsonEvent == null) {
			throw new IOException("Invalid JSON detected");
		}
		JsonNode tidJson = jsonEvent.get("TenantID");
		if (tidJson == null) {
			throw new IOException("No tenant id found in event");
		}
		// A numeric string such as "12" is read as 12. Text that is not a number becomes
		// Integer.MIN_VALUE and is rejected below. A TenantID of 0 passes.
		Integer tid = tidJson.asInt(Integer.MIN_VALUE);
		if (tid < 0) {
			throw new IOException("Invalid tenant id in event: " + tid);
		}
		// Only presence is checked, so a non-text EventType is still accepted.
		JsonNode eventTypeJson = jsonEvent.get("EventType");
		if (eventTypeJson == null) {
			throw new IOException("No event type found in event");
		}
		return jsonEvent;
	}	
}
