package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request wrapper for one ScheduledTask. The element is optional, so a request without it
 * unmarshals with a null task.
 */
@XmlRootElement(name = "ModifyScheduledTaskRequest")
public class ModifyScheduledTaskRequest
{
    // scheduledTask
    private ScheduledTask scheduledTask;

    /**
     * Gets the scheduledTask of the ModifyScheduledTaskRequest.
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
     * Sets the scheduledTask of the ModifyScheduledTaskRequest.
     */
    public void setScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
    }
    /**
     * Sets the scheduledTask of the ModifyScheduledTaskRequest.
     */
    public ModifyScheduledTaskRequest withScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
        return this;
    }
}
