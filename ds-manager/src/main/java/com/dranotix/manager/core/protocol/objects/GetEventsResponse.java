package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.protocol.IGetEventsResponse;
import com.pelsavio.ds.platform.objects.protocol.IGetEventsResponseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer to GetEvents. The agent's own events ({@code Events/AgentEvents/AgentEvent}) are kept here;
 * the events of other types are parsed by the helpers plug-ins register, which file them by key.
 */
public class GetEventsResponse extends Response implements IGetEventsResponse {

    /**
     * The helpers plug-ins register for their event types.
     */
    public static final ThingsByNamespace<IGetEventsResponseHelper> helpers = new ThingsByNamespace<IGetEventsResponseHelper>();

    private final List<AgentEvent> agentEvents = new ArrayList<AgentEvent>();
    private final Map<String, List<Object>> events = new HashMap<String, List<Object>>();

    public void addAgentEvent(AgentEvent agentEvent) {
        agentEvents.add(agentEvent);
    }

    public List<AgentEvent> getAgentEvents() {
        return agentEvents;
    }

    /**
     * Offers a parsed event to the helpers; the first that claims it files it. An event no helper claims is
     * dropped.
     */
    public void addEvent(Object event) {
        for (IGetEventsResponseHelper helper : helpers.getAll()) {
            if (helper.handleEvent(this, event)) {
                return;
            }
        }
    }

    public void putEvent(String key, Object event) {
        List<Object> list = events.get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            events.put(key, list);
        }
        list.add(event);
    }

    /**
     * The events filed under the key, in the order received; null when there are none.
     */
    public List<? extends Object> getEvents(String key) {
        return events.get(key);
    }
}
