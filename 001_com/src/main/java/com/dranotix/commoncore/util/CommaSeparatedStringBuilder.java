package com.dranotix.commoncore.util;

/**
 * Builds a list of values separated by commas: "1,2,3".
 */
public class CommaSeparatedStringBuilder {

    private final StringBuilder sb = new StringBuilder();
    private final String separator;

    public CommaSeparatedStringBuilder() {
        this(",");
    }

    protected CommaSeparatedStringBuilder(String separator) {
        this.separator = separator;
    }

    public CommaSeparatedStringBuilder append(String value) {
        if (sb.length() > 0) {
            sb.append(separator);
        }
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
