package com.dranotix.commoncore.rulescript;

import java.io.Serializable;

/**
 * A named value that a rule script reads as metadata.name (a rule's configurable setting).
 */
public class Metadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public Metadata(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
