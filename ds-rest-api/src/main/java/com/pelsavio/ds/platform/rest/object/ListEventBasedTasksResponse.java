/*
 * Carries the list of event-based tasks for a list call. Unlike the report and script responses,
 * the list has no initial value and no add method, so it stays null until set.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListEventBasedTasksResponse")
public class ListEventBasedTasksResponse {

    private List<EventBasedTask> tasks;

    @XmlElement(required = true)
    public List<EventBasedTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<EventBasedTask> tasks) {
        this.tasks = tasks;
    }

    public ListEventBasedTasksResponse withTasks(List<EventBasedTask> tasks) {
        this.tasks = tasks;
        return this;
    }
}
