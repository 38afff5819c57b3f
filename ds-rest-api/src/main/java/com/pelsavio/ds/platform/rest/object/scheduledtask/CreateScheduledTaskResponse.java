package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response wrapper for one ScheduledTask. The element is marked required, yet the field still
 * holds null if it is set that way.
 */
@XmlRootElement(name = "CreateScheduledTaskResponse")
public class CreateScheduledTaskResponse
{
    // scheduledTask
    private ScheduledTask scheduledTask;

    /**
     * Gets the scheduledTask of the CreateScheduledTaskResponse.
     * <p>
     * It may be null if it is explicitly set as "null".
     */
    @XmlElement(required = true)
    public ScheduledTask getScheduledTask() {
        return this.scheduledTask;
    }
    /**
     * Sets the scheduledTask of the CreateScheduledTaskResponse.
     */
    public void setScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
    }
    /**
     * Sets the scheduledTask of the CreateScheduledTaskResponse.
     */
    public CreateScheduledTaskResponse withScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
        return this;
    }
}
