/*
 * Holds at most capacity entries by removing the first entry in iteration order before a put that
 * finds the map full. Iteration order is insertion order unless accessOrder is true.
 */
package com.pelsavio.ds.integrity.util.tes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded map that evicts its eldest entry when full.
 * 
 */
public class CacheMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = -6434413456753554542L;

	private int capacity = 16;

	public CacheMap() {
		// use default
	}

	public CacheMap(int initialCapacity) {
		super(initialCapacity);
		capacity = initialCapacity;
	}

	public CacheMap(Map<? extends K, ? extends V> m) {
		super(m);
	}

	public CacheMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
		capacity = initialCapacity;
	}

	public CacheMap(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
		capacity = initialCapacity;
	}

	@Override
	public synchronized V put(K key, V value) {
		// Example: with capacity 2 holding a then b, putting c removes a first. The no-arg and
		// copy constructors keep the default capacity of 16.
		if (size() >= capacity) {
			remove(entrySet().iterator().next().getKey());
		}
		return super.put(key, value);
	}

}
