package com.dranotix.manager.core.reports;

import java.io.Serializable;

/**
 * One labelled string of a report list (a template field reads getKey and getValue).
 */
public class StringBean implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;

    public StringBean(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
