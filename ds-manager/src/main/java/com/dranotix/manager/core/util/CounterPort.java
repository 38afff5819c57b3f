package com.dranotix.manager.core.util;

import java.util.Locale;

/**
 * The count of one destination port.
 */
public class CounterPort extends Counter {

    public CounterPort(String text, long value, Locale locale) {
        super(locale);
        this.text = text;
        this.value = value;
    }
}
