/*
 * Parses the leading dotted number of a text into a VersionConcrete. It reads runs of digits
 * joined by dots and stops at the first character that does not continue that pattern.
 */
package com.dranotix.commoncore.detectionengine;

import com.dranotix.commoncore.detectionengine.scriptinterface.Version;

/**
 * Reads versions written as dotted numbers ("6.0", "20.0.0.1234"); text after the numbers
 * ("20.0.0-1234", "6.0 beta") ends the version.
 */
public class VersionFactoryConcrete {

    /**
     * @throws IllegalArgumentException when the text does not start with a number
     */
    public Version parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No version");
        }
        String t = text.trim();
        java.util.List<Integer> parts = new java.util.ArrayList<Integer>();
        int i = 0;
        while (i < t.length()) {
            int start = i;
            while (i < t.length() && Character.isDigit(t.charAt(i))) {
                i++;
            }
            if (i == start) {
                break;
            }
            try {
                parts.add(Integer.valueOf(t.substring(start, i)));
            } catch (NumberFormatException e) {
                // A digit run too large for an int is rethrown as IllegalArgumentException, like
                // the other failures.
                throw new IllegalArgumentException("Version part too large in " + text);
            }
            // A dot is consumed only when a digit follows it, so "6." gives 6 and "6.0 beta" gives
            // 6.0.
            if (i < t.length() && t.charAt(i) == '.' && i + 1 < t.length() && Character.isDigit(t.charAt(i + 1))) {
                i++;
            } else {
                break;
            }
        }
        // A text that does not start with a digit after trimming yields no parts and is refused
        // here.
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        int[] p = new int[parts.size()];
        for (int k = 0; k < p.length; k++) {
            p[k] = parts.get(k);
        }
        return new VersionConcrete(p);
    }
}
