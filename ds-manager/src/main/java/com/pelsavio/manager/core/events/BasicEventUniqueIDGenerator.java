package com.pelsavio.manager.core.events;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * For events the agent numbers itself: the tenant, the host, the agent's own event identifier and
 * the time it recorded the event.
 */
public class BasicEventUniqueIDGenerator extends AbstractEventUniqueIDGenerator {

    @Override
    public List<Object> getUniqueFields(Map<String, Object> params) {
        return Arrays.asList(params.get("tenantID"), params.get("hostID"),
                params.get("AgentEventIdentifier"), params.get("eventTime"));
    }
}
