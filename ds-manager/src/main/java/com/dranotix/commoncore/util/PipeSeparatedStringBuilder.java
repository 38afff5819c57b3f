package com.dranotix.commoncore.util;

/**
 * Builds a list of values separated by '|': "a|b|c".
 */
public class PipeSeparatedStringBuilder extends CommaSeparatedStringBuilder {

    public PipeSeparatedStringBuilder() {
        super("|");
    }
}
