/*
 * A counter row for one system event type that keeps the event's ID with its text and count; the
 * ID has no setter.
 */
package com.dranotix.manager.core.util;

import java.util.Locale;

/**
 * The count of one system event type.
 */
public class CounterSystemEvent extends Counter {

    private Integer eventID;

    public CounterSystemEvent(String text, long value, Integer eventID, Locale locale) {
        super(locale);
        this.text = text;
        this.value = value;
        this.eventID = eventID;
    }

    public Integer getEventID() {
        return eventID;
    }
}
