package com.pelsavio.manager.core.events.publish;

import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.JSONEvent;

import java.util.List;

/**
 * Takes the events fetched from an agent (or generated) and hands them on to where they are kept.
 */
public interface IJsonEventPublisher {

    /**
     * Publishes the events of the session's tenant. When this throws, none of the events are
     * known to be kept, so the caller fetches them again.
     */
    void publishJsonLogs(List<? extends JSONEvent> events, TNSession session) throws Exception;
}
