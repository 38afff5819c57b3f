package com.pelsavio.ds.platform.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The version of a plug-in (its manifest's PluginVersion) or of a plug-in's schema: numbers
 * separated by dots, "12.0.0.1234" for example. Versions compare number by number, a missing
 * number counting as 0 ("1.2" equals "1.2.0"); anything after the numbers ("-SNAPSHOT") is kept in
 * {@link #toString()} but does not count. A null or empty text is version 0.0.0.
 */
public final class PluginVersion implements Comparable<PluginVersion>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final int[] numbers;

    /** Version 0.0.0. */
    public PluginVersion() {
        this("0.0.0");
    }

    public PluginVersion(String version) {
        String t = version == null ? "" : version.trim();
        this.text = t.isEmpty() ? "0.0.0" : t;
        this.numbers = parse(this.text);
    }

    private static int[] parse(String text) {
        List<Integer> parts = new ArrayList<Integer>();
        for (String token : text.split("\\.")) {
            int end = 0;
            while (end < token.length() && Character.isDigit(token.charAt(end))) {
                end++;
            }
            if (end == 0) {
                break;
            }
            try {
                parts.add(Integer.valueOf(token.substring(0, end)));
            } catch (NumberFormatException e) {
                parts.add(Integer.MAX_VALUE);
            }
            if (end < token.length()) {
                break; // a qualifier follows
            }
        }
        int[] result = new int[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = parts.get(i);
        }
        return result;
    }

    /** The version's number at the position (0 when it has fewer numbers). */
    public int getNumber(int index) {
        return index < numbers.length ? numbers[index] : 0;
    }

    public int getMajor() {
        return getNumber(0);
    }

    public int getMinor() {
        return getNumber(1);
    }

    @Override
    public int compareTo(PluginVersion other) {
        if (other == null) {
            return 1;
        }
        int n = Math.max(numbers.length, other.numbers.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(getNumber(i), other.getNumber(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public boolean isAtLeast(PluginVersion other) {
        return compareTo(other) >= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginVersion && compareTo((PluginVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        int last = numbers.length;
        while (last > 0 && numbers[last - 1] == 0) {
            last--;
        }
        int h = 1;
        for (int i = 0; i < last; i++) {
            h = 31 * h + numbers[i];
        }
        return h;
    }

    /** The version as given ("0.0.0" for none). */
    @Override
    public String toString() {
        return text;
    }
}
