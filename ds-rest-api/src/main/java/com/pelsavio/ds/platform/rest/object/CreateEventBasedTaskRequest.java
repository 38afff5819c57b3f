/*
 * Wraps the single EventBasedTask that a create call sends, marked required in the XML mapping;
 * withTask sets it and returns this request so calls chain.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateEventBasedTaskRequest")
public class CreateEventBasedTaskRequest {

    private EventBasedTask task;

    @XmlElement(required = true)
    public EventBasedTask getTask() {
        return task;
    }

    public void setTask(EventBasedTask task) {
        this.task = task;
    }

    public CreateEventBasedTaskRequest withTask(EventBasedTask task) {
        this.task = task;
        return this;
    }
}
