package com.dranotix.manager.core.util;

import java.util.Locale;

/**
 * The count of one source IP address.
 */
public class CounterIP extends Counter {

    public CounterIP(String text, long value, Locale locale) {
        super(locale);
        this.text = text;
        this.value = value;
    }
}
