/*
 * Wraps a property map read from the event store as one history row and converts each column when
 * a getter asks for it. Integer columns accept any Number, and the date columns accept either a
 * Date or a Number of milliseconds since the epoch; anything else gives null. No value is cached,
 * so every getter reads the map again.
 */
package com.dranotix.manager.core.tagging;

import com.dranotix.persistence1.ReadablePropertiesMap;
import com.dranotix.persistence1.history.IHistoryObject;

import java.util.Date;

/**
 * A history row of an event as the event store returns it (the columns of
 * {@link IHistoryObject}).
 */
public class EventHistory implements IHistoryObject {

    private final ReadablePropertiesMap properties;

    public EventHistory(ReadablePropertiesMap properties) {
        this.properties = properties;
    }

    /**
     * A missing key or a non-number such as a String gives null; a Long above Integer.MAX_VALUE is
     * narrowed by intValue and wraps around.
     */
    private Integer integer(String name) {
        Object value = properties.getProperty(name);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    private Date date(String name) {
        Object value = properties.getProperty(name);
        if (value instanceof Date) {
            return (Date) value;
        }
        // A Number is read as epoch milliseconds, e.g. 1000 becomes one second after the epoch; a
        // String or other value gives null.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return null;
    }

    @Override
    public Date getHistoryDate() {
        return date(HISTORYDATE);
    }

    @Override
    public Integer getCommentID() {
        return integer(COMMENTID);
    }

    @Override
    public Integer getAdministratorID() {
        return integer(ADMINISTRATORID);
    }

    @Override
    public Integer getTagSetIDWas() {
        return integer(TAGSETIDWAS);
    }

    @Override
    public Integer getTagSetIDIs() {
        return integer(TAGSETIDIS);
    }

    @Override
    public Date getLogDate() {
        return date(LOGDATE);
    }

    @Override
    public String toString() {
        return "EventHistory[" + getHistoryDate() + ", comment " + getCommentID() + ", administrator " + getAdministratorID() + ", "
                + getTagSetIDWas() + " -> " + getTagSetIDIs() + "]";
    }
}
