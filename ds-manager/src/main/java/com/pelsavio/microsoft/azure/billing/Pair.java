package com.pelsavio.microsoft.azure.billing;

/**
 * One query parameter of an Azure billing API request: a name and its value. A blank name or a
 * null value leaves the empty string in its place.
 */
public class Pair {
    private String name = "";
    private String value = "";

    public Pair(String name, String value) {
        setName(name);
        setValue(value);
    }

    private void setName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        this.name = name;
    }

    private void setValue(String value) {
        if (value == null) {
            return;
        }
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
