package com.dranotix.commoncore.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for whole numbers.
 */
public class IntegerUtilities {

    private IntegerUtilities() {
    }

    /**
     * @return the IDs of a list such as "1,2, 3"; parts that are not numbers are left out
     */
    public static Integer[] getIntegerArrayFromCommaDelimitedStringOfIDs(String ids) {
        List<Integer> list = new ArrayList<>();
        if (ids != null) {
            for (String part : ids.split(",")) {
                String t = part.trim();
                if (t.isEmpty()) {
                    continue;
                }
                try {
                    list.add(Integer.valueOf(t));
                } catch (NumberFormatException e) {
                    // not an ID
                }
            }
        }
        return list.toArray(new Integer[0]);
    }

    /**
     * @return the value, or null when it is null or does not fit an Integer
     */
    public static Integer longToInteger(Long value) {
        if (value == null || value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            return null;
        }
        return value.intValue();
    }
}
