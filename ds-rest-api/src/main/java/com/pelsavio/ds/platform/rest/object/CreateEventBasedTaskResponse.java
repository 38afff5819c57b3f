/*
 * Carries the integer ID for a newly created event-based task as a nullable Integer; withTaskID
 * sets it and returns this response so calls chain.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateEventBasedTaskResponse")
public class CreateEventBasedTaskResponse {

    private Integer taskID;

    @XmlElement(required = true)
    public Integer getTaskID() {
        return taskID;
    }

    public void setTaskID(Integer taskID) {
        this.taskID = taskID;
    }

    public CreateEventBasedTaskResponse withTaskID(Integer taskID) {
        this.taskID = taskID;
        return this;
    }
}
