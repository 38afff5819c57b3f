package com.pelsavio.ds.platform.objects.protocol;

import java.util.List;

/**
 * Reads a module's events in GetEvents answers; modules register theirs (ProtocolManager).
 */
public interface IGetEventsResponseHelper {

    List<ProtocolDigesterSet> getProtocolDigesterSets();

    /**
     * @return true when the event read is the module's (and the helper stored it in the answer)
     */
    boolean handleEvent(IGetEventsResponse response, Object event);
}
