package com.pelsavio.manager.core.events;

import java.util.Map;

/**
 * Computes the unique ID that lets the event store recognise an event it already has.
 */
public interface IEventUniqueIDGenerator {

    /**
     * The ID of the event described by params; equal params give equal IDs. At most 32
     * characters.
     */
    String computeUniqueID(Map<String, Object> params);
}
