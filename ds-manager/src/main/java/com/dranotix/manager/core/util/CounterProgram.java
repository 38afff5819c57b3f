package com.dranotix.manager.core.util;

import java.util.Locale;

/**
 * The count of one log inspection description (the program that logged).
 */
public class CounterProgram extends Counter {

    public CounterProgram(String text, long value, Locale locale) {
        super(locale);
        this.text = text;
        this.value = value;
    }
}
