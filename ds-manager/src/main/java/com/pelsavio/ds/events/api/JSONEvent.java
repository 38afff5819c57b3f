package com.pelsavio.ds.events.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Simple wrapper class for building, setting and extracting JSON event
 * properties.
 */
public class JSONEvent implements IJSONEvent {
	protected static final Logger log = LoggerFactory.getLogger(JSONEvent.class);

	/**
	 * The key of the event property that has the event type in it.
	 */
	public static final String EVENT_TYPE = "EventType";

	/**
	 * TreeMap keeps keys sorted, so toJson lists properties in key order. It also rejects a null
	 * key with NullPointerException.
	 */
	private Map<String, Object> properties = new TreeMap<>();
	/**
	 * -1 means no cap and is the only value that disables truncation. A cap of 0 turns every
	 * non-empty string into "".
	 */
	private static final int UNLIMITED_STRING_LENGTH = -1;
	private int maxStringLength = UNLIMITED_STRING_LENGTH;

	/**
	 * Shared by all instances; ObjectMapper may be shared once configured, and this one never is.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Construct an event with unlimited string lengths.
	 */
	public JSONEvent() {
		this(UNLIMITED_STRING_LENGTH);
	}

	public JSONEvent(int maxStringLength) {
		this.maxStringLength = maxStringLength;
	}

	/**
	 * Construct an event with the given properties and unlimited string
	 * lengths.
	 * 
	 * @param properties properties to add to this event.
	 */
	public JSONEvent(Map<String, Object> properties) {
		this(properties, UNLIMITED_STRING_LENGTH);
	}

	/**
	 * Construct an event with the given properties and max string lengths for
	 * the string values.
	 * 
	 * @param properties properties to add to this event.
	 * @param maxStringLength maximum string length
	 */
	public JSONEvent(Map<String, Object> properties, int maxStringLength) {
		this.maxStringLength = maxStringLength;
		// The cap must be set before the properties are copied, or the initial values would escape
		// truncation.
		setProperties(properties);
	}

	@Override
	public void setProperty(String key, Object value) {
		properties.put(key, truncate(value));
	}

	@Override
	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	/**
	 * Set all the properties in the given map into this event.
	 * 
	 * @param map map of properties to set into this event.
	 */
	public void setProperties(Map<String, Object> map) {
		// A null map throws NullPointerException. Only top-level String values are cut; strings
		// inside nested maps or lists stay whole.
		map.forEach((key, value) -> properties.put(key, truncate(value)));
	}

	/**
	 * Get a map containing all the properties of this event.
	 * 
	 * @return map of properties in this event.
	 */
	public Map<String, Object> getProperties() {
		// Returns the live internal map. Values put through it bypass truncation.
		return properties;
	}

	/**
	 * Get a JSON string containing all the properties of this event.
	 * 
	 * @return JSON string with all the properties of this event.
	 * @throws JsonProcessingException
	 */
	@Override
	public String toJson() throws JsonProcessingException {
		return mapper.writeValueAsString(this.getProperties());
	}

	/**
	 * Retrieve a specific property as a string, converting as necessary. For
	 * now this returns the object converted to a string.
	 * 
	 * @param propertyName name of the property to return
	 * @return the property value as a string.
	 */
	public String getPropertyAsString(String propertyName) {
		Object value = properties.get(propertyName);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}

		return String.valueOf(value);
	}

	/**
	 * Retrieve a specific property as a long, converting as necessary. For now
	 * this coerces the property if it is a number or a date and performs a Long
	 * conversion if it's a string.
	 * 
	 * @param propertyName name of the property to return
	 * @return the property value as a long or null if it cannot be coerced.
	 */
	public Long getPropertyAsLong(String propertyName) {
		Object value = properties.get(propertyName);
		if (value == null) {
			return null;
		}
		if (value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			// Fractions are dropped and large values may wrap, e.g. 3.9 becomes 3.
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				// Accepts plain integer text only: "42" gives 42, while "4.2" or " 42" give null.
				return Long.valueOf((String) value);
			} catch (NumberFormatException ex) {
				log.debug("Could not convert property " + propertyName + " with value " + value + " to a number");
				return null;
			}
		}
		if (value instanceof Date) {
			// Dates become milliseconds since the epoch.
			return ((Date) value).getTime();
		}
		log.debug("Could not convert property " + propertyName + " with value " + value
						+ " to a number because it is not of a known type");
		return null;
	}

	/**
	 * Retrieve a specific property as a boolean, coercing as necessary. For now
	 * this returns true if the object is a boolean with value true, if a number
	 * with value not 0L, if a string with value other than "", "0" or "FALSE"
	 * (case insensitive). Booleans, numbers and strings otherwise return false;
	 * missing values and other types return null.
	 * 
	 * @param propertyName name of the property to return
	 * @return true, false or null.
	 */
	public Boolean getPropertyAsBoolean(String propertyName) {
		Object value = properties.get(propertyName);
		if (value == null) {
			return null;
		}

		if (value instanceof Boolean) {
			return (Boolean) value;
		}

		if (value instanceof Number) {
			// Compared after longValue, so 0.5 becomes 0 and reads as false.
			return ((Number) value).longValue() != 0L;
		}

		if (value instanceof String) {
			String stringValue = (String) value;
			// "False" and "FALSE" read as false, but "no", "0.0" and " 0" read as true.
			if (stringValue.isEmpty() || stringValue.equalsIgnoreCase("false")
					|| stringValue.equals("0")) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
		log.debug("Could not convert property " + propertyName + " with value " + value
						+ " to a number because it is not of a known type");
		return null;
	}

	@Override
	public String toString() {
		// A separate indenting mapper leaves the shared compact one untouched. Serialization
		// errors come back as text, so toString does not throw from them.
		ObjectMapper om = new ObjectMapper();

		om.configure(SerializationFeature.INDENT_OUTPUT, true);
		try {
			return om.writeValueAsString(getProperties());
		} catch (Exception x) {
			return "Error serializing JSON: " + x.toString();
		}
	}

	/**
	 * Perform truncation if values are strings.
	 */
	private Object truncate(Object value) {
        // Only String values are cut, e.g. a cap of 5 turns "abcdefgh" into "abcde". Other types
        // pass through unchanged.
        if ((maxStringLength != UNLIMITED_STRING_LENGTH) && (value instanceof String)) {
        	String stringValue = (String) value;
        	if (stringValue.length() > maxStringLength) {
        		return stringValue.substring(0, maxStringLength);
        	}
        }
        return value;
    }

}
