package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request wrapper for one ScheduledTask. The element is optional, so a request without it
 * unmarshals with a null task.
 */
@XmlRootElement(name = "CreateScheduledTaskRequest")
public class CreateScheduledTaskRequest
{
    // scheduledTask
    private ScheduledTask scheduledTask;

    /**
     * Gets the scheduledTask of the CreateScheduledTaskRequest.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public ScheduledTask getScheduledTask() {
        return this.scheduledTask;
    }
    /**
     * Sets the scheduledTask of the CreateScheduledTaskRequest.
     */
    public void setScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
    }
    /**
     * Sets the scheduledTask of the CreateScheduledTaskRequest.
     */
    public CreateScheduledTaskRequest withScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
        return this;
    }
}
