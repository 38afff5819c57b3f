/*
 * Holds one optional host group ID as the parameters of a directory synchronization scheduled
 * task, bound to XML under a fixed root element name. The setter and the chaining with-method
 * write the same field.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SynchronizeDirectoryTaskParameters")
public class SynchronizeDirectoryTaskParameters implements ITaskParameters {
    private Integer hostGroupID;

    @XmlElement(required = false)
    public Integer getHostGroupID() {
        return hostGroupID;
    }

    public void setHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
    }

    public SynchronizeDirectoryTaskParameters withHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
        return this;
    }

    /**
     * A host group ID that was never set prints as the text null, because StringBuilder appends a
     * null Integer that way.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SynchronizeDirectoryTaskParameters\n");
        builder.append("hostGroupID = ");
        builder.append(this.hostGroupID);
        return builder.toString();
    }
}
