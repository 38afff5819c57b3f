package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response carrying the task list. The list starts empty, so the getter returns an empty list, not
 * null, unless null is set explicitly.
 */
@XmlRootElement(name = "ListScheduledTasksResponse")
public class ListScheduledTasksResponse
{
    // scheduledTasks
    private List<ScheduledTask> scheduledTasks = new ArrayList<ScheduledTask>();

    /**
     * Gets the scheduledTasks of the ListScheduledTasksResponse.
     */
    @XmlElement(required = true)
    public List<ScheduledTask> getScheduledTasks() {
        return this.scheduledTasks;
    }
    /**
     * Sets the scheduledTasks of the ListScheduledTasksResponse.
     */
    public void setScheduledTasks(List<ScheduledTask> scheduledTasks) {
        this.scheduledTasks = scheduledTasks;
    }
    /**
     * Sets the scheduledTasks of the ListScheduledTasksResponse.
     */
    public ListScheduledTasksResponse withScheduledTasks(List<ScheduledTask> scheduledTasks) {
        // This stores the caller's list itself. Later changes on either side are shared.
        this.scheduledTasks = scheduledTasks;
        return this;
    }
    /**
     * Sets the scheduledTasks of the ListScheduledTasksResponse.
     */
    public ListScheduledTasksResponse withScheduledTasks(ScheduledTask... scheduledTasks) {
        // The array is copied into an ArrayList because Arrays.asList is fixed-size, and
        // addScheduledTask would otherwise throw UnsupportedOperationException.
        this.scheduledTasks = new ArrayList<ScheduledTask>(Arrays.asList(scheduledTasks));
        return this;
    }
    /**
     * Adds a scheduledTask to the scheduledTasks of the ListScheduledTasksResponse.
     */
    public void addScheduledTask(ScheduledTask scheduledTask) {
        // This throws NullPointerException if the list was set to null. Duplicates and null
        // elements are accepted.
        this.scheduledTasks.add(scheduledTask);
    }

}
