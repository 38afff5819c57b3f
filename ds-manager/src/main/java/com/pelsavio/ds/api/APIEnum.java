/*
 * Reflection helpers for enums whose constants carry an integer value and JSON names. getValueMap
 * pairs each constant's @JsonProperty name with its integer, forValue does the reverse lookup by
 * value, and the annotation getters read a public field's names, returning empty results instead
 * of throwing.
 */
package com.pelsavio.ds.api;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public interface APIEnum {
	int getValue();

	String name();

	static Map<String, Integer> getValueMap(Class<?> clazz) {
		Map<String, String> annotationMap = new HashMap<>();
		for (Field field: clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(JsonProperty.class)) {
				String annotationValue = field.getAnnotation(JsonProperty.class).value();
				annotationMap.put(field.getName(), annotationValue);
			}
		}
		Map<String,Integer> valueMap = new HashMap<>();
		for (Object ae : clazz.getEnumConstants()) {
			APIEnum ev = (APIEnum)ae;
			valueMap.put(annotationMap.get(ev.name()), ev.getValue());
		}
		return valueMap;
	}


	/**
	 * Linear scan where the first match wins if values repeat; no match throws with the value as
	 * the message.
	 */
	static <E extends APIEnum> E forValue(int value, E[] values) {
		for (E aValue : values) {
			if (aValue.getValue() == value) return aValue;
		}
		throw new IllegalArgumentException(String.valueOf(value));
	}

	/**
	 * getField only finds public fields, which enum constants are; any lookup failure gives "".
	 */
	static String getAnnotation(Class<?> clazz, String fieldName) {
		try {
			Field field = clazz.getField(fieldName);
			if (!field.isAnnotationPresent(JsonProperty.class))
				return "";
			return field.getAnnotation(JsonProperty.class).value();
		} catch (Exception e) {
			return "";
		}
	}

	static String[] getAliasAnnotations(Class<?> clazz, String fieldName) {
		try {
			Field field = clazz.getField(fieldName);
			if (field.isAnnotationPresent(JsonAlias.class))
				return field.getAnnotation(JsonAlias.class).value();
		}
		catch (Exception ignored){ }

		return ArrayUtils.EMPTY_STRING_ARRAY;
	}

	static String getAliasAnnotation(Class<?> clazz, String fieldName){
		String[] aliases = getAliasAnnotations(clazz, fieldName);
		if (aliases.length > 0) {
			// Later aliases are ignored, so alias order in the annotation decides the result.
			return aliases[0];	 // Only the first alias is used.
		}
		return "";
	}
}
