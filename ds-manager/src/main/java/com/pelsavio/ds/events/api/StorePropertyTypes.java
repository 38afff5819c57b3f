/*
 * Enum of three store property types, with a lookup from the exact constant name to its value.
 */
package com.pelsavio.ds.events.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StorePropertyTypes {
	PARTITION_INFORMATION,
	ROW_COUNT,
	PARTITION_COUNT;
		 
	static Map<String, StorePropertyTypes> allNames = new HashMap<>();
	static { 
		for (StorePropertyTypes n : EnumSet.allOf(StorePropertyTypes.class)) {
			allNames.put(n.name(), n);
		}
	}     
	    
	/**
	 * The lookup is case-sensitive: "ROW_COUNT" gives ROW_COUNT, while "row_count", an unknown
	 * name or null all give null.
	 */
	public static StorePropertyTypes fromName(final String name) {
		return allNames.get(name);
	}
}
