package com.dranotix.commoncore.util;

/**
 * Builds a list of values separated by a comma and a space: "a, b, c".
 */
public class CommaSpaceSeparatedStringBuilder extends CommaSeparatedStringBuilder {

    public CommaSpaceSeparatedStringBuilder() {
        super(", ");
    }
}
