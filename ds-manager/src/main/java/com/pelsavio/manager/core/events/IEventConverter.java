package com.pelsavio.manager.core.events;

import java.util.Map;

/**
 * Turns what an agent reported (a protocol object or a log line, with the host it came from) into
 * the manager's event.
 */
public interface IEventConverter {

    /**
     * @param params the agent's record and its context (host ID, tenant ID, asset value, ...);
     *               the keys depend on the converter
     */
    JSONEvent toJsonEvent(Map<String, Object> params);
}
