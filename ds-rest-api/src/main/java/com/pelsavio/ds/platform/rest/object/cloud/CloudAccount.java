/*
 * A JAXB bean for one cloud account entry. Each property has a bean setter that JAXB uses for
 * binding and a with method that sets the same field and returns this, so an entry can be built in
 * one chained expression.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A cloud account in a listing: its ID, name, cloud type and when it was last synchronized.
 */
@XmlRootElement(name = "cloudAccount")
public class CloudAccount {

    /**
     * The ID is an Integer wrapper, so it stays null until set, while a primitive int would read
     * as 0.
     */
    private Integer id;
    private String name;
    private String cloudType;
    private Date lastTimeSynchronized;

    @XmlElement(required = true)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public CloudAccount withId(Integer id) {
        this.id = id;
        return this;
    }

    @XmlElement(required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CloudAccount withName(String name) {
        this.name = name;
        return this;
    }

    @XmlElement(required = true)
    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public CloudAccount withCloudType(String cloudType) {
        this.cloudType = cloudType;
        return this;
    }

    /**
     * Optional, so a null time is left out of the written output instead of producing an empty
     * element.
     */
    @XmlElement(required = false)
    public Date getLastTimeSynchronized() {
        return lastTimeSynchronized;
    }

    public void setLastTimeSynchronized(Date lastTimeSynchronized) {
        this.lastTimeSynchronized = lastTimeSynchronized;
    }

    public CloudAccount withLastTimeSynchronized(Date lastTimeSynchronized) {
        this.lastTimeSynchronized = lastTimeSynchronized;
        return this;
    }
}
