/*
 * A counter row for one computer that also carries the computer's ID, which getCounterHosts uses
 * to match each row to its previous window's total.
 */
package com.dranotix.manager.core.util;

import java.util.Locale;

/**
 * The count of one computer.
 */
public class CounterHost extends Counter {

    private Integer hostID;

    public CounterHost(String text, long value, Integer hostID, Locale locale) {
        super(locale);
        this.text = text;
        this.value = value;
        this.hostID = hostID;
    }

    public Integer getHostID() {
        return hostID;
    }

    public void setHostID(Integer hostID) {
        this.hostID = hostID;
    }
}
