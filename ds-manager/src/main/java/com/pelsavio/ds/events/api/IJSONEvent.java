/*
 * Property bag for an event that can be read, written and serialized to JSON text.
 */
package com.pelsavio.ds.events.api;

import com.fasterxml.jackson.core.JsonProcessingException;

public interface IJSONEvent {
    void setProperty(String property, Object value);

    Object getProperty(String property);

    String toJson() throws JsonProcessingException;
}
