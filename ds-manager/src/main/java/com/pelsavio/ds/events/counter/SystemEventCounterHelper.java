/*
 * Keeps a running count per key, with both methods locking the instance. addCount sums into the
 * map. getMapAndReset hands the caller the whole tally and starts an empty one.
 */
package com.pelsavio.ds.events.counter;

import java.util.HashMap;
import java.util.Map;

public class SystemEventCounterHelper {
	// all access to the map is synchronized on this instance
	private Map<SystemEventCounterKey, Integer> counterMap;

	public SystemEventCounterHelper() {
		counterMap = new HashMap<SystemEventCounterKey, Integer>();
	}
	
	public synchronized void addCount(SystemEventCounterKey key, int count) {
		if (counterMap.containsKey(key)) {
			Integer org = counterMap.get(key);
			counterMap.put(key, org + count);
		} else {
			counterMap.put(key, count);
		}
	}

	/**
	 * Counts added after this call go only into the new map, so no count appears in two tallies.
	 */
	public synchronized HashMap<SystemEventCounterKey, Integer> getMapAndReset() {
		HashMap<SystemEventCounterKey, Integer> returnMe = new HashMap<SystemEventCounterKey, Integer>(counterMap);
		counterMap = new HashMap<SystemEventCounterKey, Integer>();
		return returnMe;
	}
}
