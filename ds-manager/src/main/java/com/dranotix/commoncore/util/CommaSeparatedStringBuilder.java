/*
 * Joins appended values into one string, writing the separator before each value but the first;
 * the no-argument constructor uses ",", so "1", "2", "3" give "1,2,3".
 */
package com.dranotix.commoncore.util;

/**
 * Builds a list of values separated by commas: "1,2,3".
 */
public class CommaSeparatedStringBuilder {

    private final StringBuilder sb = new StringBuilder();
    private final String separator;
    private boolean first = true;

    public CommaSeparatedStringBuilder() {
        this(",");
    }

    protected CommaSeparatedStringBuilder(String separator) {
        this.separator = separator;
    }

    public CommaSeparatedStringBuilder append(String value) {
        if (!first) {
            sb.append(separator);
        }
        // Cleared even for an empty value, so appending "" then "a" gives ",a".
        first = false;
        sb.append(value);
        return this;
    }

    public CommaSeparatedStringBuilder append(int value) {
        return append(Integer.toString(value));
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
