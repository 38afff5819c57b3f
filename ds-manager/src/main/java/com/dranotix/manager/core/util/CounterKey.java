package com.dranotix.manager.core.util;

import java.util.Locale;

/**
 * The count of one integrity monitoring key.
 */
public class CounterKey extends Counter {

    public CounterKey(String text, long value, Locale locale) {
        super(locale);
        this.text = text;
        this.value = value;
    }
}
