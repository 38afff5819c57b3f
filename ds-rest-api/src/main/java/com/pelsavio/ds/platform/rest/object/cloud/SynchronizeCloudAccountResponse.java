/*
 * A JAXB bean with only setters and a no-argument constructor, so both times are filled in after
 * construction and each stays null until set.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * When a synchronization of a cloud account started and ended.
 */
@XmlRootElement(name = "synchronizeCloudAccountResponse")
public class SynchronizeCloudAccountResponse {

    private Date startTime;
    private Date endTime;

    /**
     * JAXB needs this no-argument constructor to create the object when reading.
     */
    public SynchronizeCloudAccountResponse() {
    }

    @XmlElement
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @XmlElement
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
