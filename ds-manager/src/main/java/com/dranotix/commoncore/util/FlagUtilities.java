package com.dranotix.commoncore.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Named flags kept in one text value, separated by commas: a flag is set when its name is in the
 * list.
 */
public class FlagUtilities {

    private FlagUtilities() {
    }

    public static boolean getFlag(String flags, String flag) {
        return parse(flags).contains(flag);
    }

    /**
     * @return the flags with the flag added or removed
     */
    public static String setFlag(String flags, String flag, boolean value) {
        Set<String> set = parse(flags);
        if (value) {
            set.add(flag);
        } else {
            set.remove(flag);
        }
        return String.join(",", set);
    }

    private static Set<String> parse(String flags) {
        Set<String> set = new LinkedHashSet<>();
        if (flags != null) {
            for (String f : flags.split(",")) {
                String t = f.trim();
                if (!t.isEmpty()) {
                    set.add(t);
                }
            }
        }
        return set;
    }
}
