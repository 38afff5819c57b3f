package com.pelsavio.ds.platform.objects.protocol;

import java.util.List;

/**
 * The answer to a GetEvents command; modules keep their events in it by key.
 */
public interface IGetEventsResponse {

    void putEvent(String key, Object event);

    /**
     * @return the events under the key, or null
     */
    List<? extends Object> getEvents(String key);
}
