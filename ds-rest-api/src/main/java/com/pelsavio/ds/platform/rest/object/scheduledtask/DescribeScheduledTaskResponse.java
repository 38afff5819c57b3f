package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response wrapper for one ScheduledTask. The element is marked required, but the field can still
 * be null.
 */
@XmlRootElement(name = "DescribeScheduledTaskResponse")
public class DescribeScheduledTaskResponse
{
    // scheduledTask
    private ScheduledTask scheduledTask;

    /**
     * Gets the scheduledTask of the DescribeScheduledTaskResponse.
     * <p>
     * It may be null if it is explicitly set as "null".
     */
    @XmlElement(required = true)
    public ScheduledTask getScheduledTask() {
        return this.scheduledTask;
    }
    /**
     * Sets the scheduledTask of the DescribeScheduledTaskResponse.
     */
    public void setScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
    }
    /**
     * Sets the scheduledTask of the DescribeScheduledTaskResponse.
     */
    public DescribeScheduledTaskResponse withScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
        return this;
    }
}
