/*
 * Lists change notifications and maps an exact constant name back to its constant through a map
 * filled once at class load; an unknown or null name gives null.
 */
package com.pelsavio.ds.events.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChangeNotification {
    DB_PARTITION_DURATION_CHANGE,
    UNIT_TEST_NOTIFICATION,
    ;

    static Map<String, ChangeNotification> allNames = new HashMap<>();
    static {
        for (ChangeNotification n: EnumSet.allOf(ChangeNotification.class)) {
            allNames.put(n.name(), n);
        }
    }

    public static ChangeNotification fromName(String name) {
        return allNames.get(name);
    }
}
