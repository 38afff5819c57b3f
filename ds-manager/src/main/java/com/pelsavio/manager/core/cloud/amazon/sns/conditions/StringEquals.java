/*
 * A condition that passes only when every configured attribute key is present in the event with
 * one of that key's allowed values.
 */
package com.pelsavio.manager.core.cloud.amazon.sns.conditions;

import com.pelsavio.manager.core.cloud.amazon.sns.ICondition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds when, for every key, the event's attribute equals one of the key's values.
 */
public class StringEquals implements ICondition {
    public static final String NAME = "StringEquals";

    private final Map<String, List<String>> keysAndValues;

    public StringEquals(Map<String, List<String>> keysAndValues) {
        // Copied so that later changes to the caller's map do not change the condition.
        this.keysAndValues = new LinkedHashMap<String, List<String>>(keysAndValues);
    }

    public Map<String, List<String>> getKeysAndValues() {
        return keysAndValues;
    }

    @Override
    public boolean matches(Map<String, String> attributes) {
        // With {EventType: [SystemEvent, PacketLog]}, attributes {EventType: PacketLog} match,
        // while a missing EventType does not; an empty map matches every event.
        for (Map.Entry<String, List<String>> entry : keysAndValues.entrySet()) {
            String actual = attributes.get(entry.getKey());
            if (actual == null || !entry.getValue().contains(actual)) {
                return false;
            }
        }
        return true;
    }
}
