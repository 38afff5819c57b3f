/*
 * Carries the host group id for a task whose parameters ScheduledTask exposes through
 * getSynchronizeCloudAccountTaskParameters.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Feature Name: Scheduled Tasks
 */

@XmlRootElement(name = "SynchronizeCloudAccountTaskParameters")
public class SynchronizeCloudAccountTaskParameters implements ITaskParameters {
    /**
     * A wrapper Integer, so it can be absent; null produces no XML element.
     */
    private Integer hostGroupID;

    @XmlElement(required = false)
    public Integer getHostGroupID() { return hostGroupID; }

    public void setHostGroupID(Integer hostGroupID) { this.hostGroupID = hostGroupID; }

    public SynchronizeCloudAccountTaskParameters withHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SynchronizeCloudAccountTaskParameters\n");
        // StringBuilder.append of a null Integer writes null, so this line needs no null check,
        // unlike the object fields in the other parameter classes.
        builder.append("hostGroupID = "); builder.append(hostGroupID);

        return builder.toString();
    }
}
