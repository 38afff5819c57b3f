/*
 * Read access to a property map by name. Typed getters return a value as Integer, String, Long,
 * Short, BigDecimal, Date, Boolean or byte array, one of them decoding from a Base64 string. A
 * containment check and resetProperties are also provided.
 */
package com.dranotix.persistence1;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public interface IReadablePropertiesMap {
	Map<String, Object> getProperties();
	boolean containsProperty(String name);
	Object getProperty(String name);
	Integer getPropertyAsInteger(String name);
	String getPropertyAsString(String name);
	byte[] getPropertyAsByteArrayFromBase64String(String name);
	Long getPropertyAsLong(String name);
	Short getPropertyAsShort(String name);
	BigDecimal getPropertyAsBigDecimal(String name);
	Date getPropertyAsDate(String name);
	Boolean getPropertyAsBoolean(String name);
	byte[] getPropertyAsByteArray(String name);
	void resetProperties();
}
