/*
 * Wraps a list of API schedules so it serializes under the "schedules" key, with a chaining add
 * for building responses.
 */
package com.pelsavio.ds.api.base.schedule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class Schedules extends APIArrayList<Schedule> {

    public Schedules withSchedule(Schedule schedule) {
        this.add(schedule);
        return this;
    }

    @JsonProperty(value = "schedules")
    public List<Schedule> list() {
        return objectList;
    }
}
