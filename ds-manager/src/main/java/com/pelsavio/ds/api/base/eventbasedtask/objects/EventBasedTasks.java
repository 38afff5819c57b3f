/*
 * Holds a list of EventBasedTask objects for API responses, serialized under "eventBasedTasks"
 * through list(); withEventBasedTask appends one task and returns this list.
 */
package com.pelsavio.ds.api.base.eventbasedtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class EventBasedTasks extends APIArrayList<EventBasedTask> {

    public EventBasedTasks withEventBasedTask(EventBasedTask eventbasedtask) {
        add(eventbasedtask);
        return this;
    }

    @JsonProperty("eventBasedTasks")
    public List<EventBasedTask> list() {
        return objectList;
    }
}
