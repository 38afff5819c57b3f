package com.dranotix.commoncore.util;

import java.util.HashMap;

/**
 * A map that keeps no null values: putting null removes the key instead.
 */
public class NoNullHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;

    @Override
    public V put(K key, V value) {
        if (value == null) {
            return remove(key);
        }
        return super.put(key, value);
    }
}
