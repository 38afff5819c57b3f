package com.dranotix.commoncore.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for collections.
 */
public class CollectionUtilities {

    /**
     * Gives the key that an element is indexed by.
     */
    public interface IndexFunction<K, V> {
        K index(V value);
    }

    private CollectionUtilities() {
    }

    /**
     * @return the elements by their keys; of elements with the same key the last one is kept
     */
    public static <K, V> Map<K, V> createIndex(Collection<? extends V> values, IndexFunction<K, V> function) {
        Map<K, V> index = new HashMap<>();
        if (values != null) {
            for (V v : values) {
                index.put(function.index(v), v);
            }
        }
        return index;
    }
}
