/*
 * Counts a batch of events given as strings; it may throw any exception.
 */
package com.pelsavio.ds.events.api;

import java.util.List;

public interface IEventCounter {

    /**
     * Count events
     */
    void add(List<String> events) throws Exception;
}
