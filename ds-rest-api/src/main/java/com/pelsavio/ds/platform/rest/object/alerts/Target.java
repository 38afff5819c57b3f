/*
 * Holds one target of an alert: an id, raise and dismissal times, the ID of whoever dismissed it,
 * and a URN string, all as nullable wrappers. Each property has an optional-element getter, a
 * setter and a with-method returning this; Alert collects these objects in its targets list.
 */
package com.pelsavio.ds.platform.rest.object.alerts;

import javax.xml.bind.annotation.XmlElement;

public class Target {
    private Integer id;
    private Long timeRaised;
    private Long timeDismissed;
    private Integer dismissedByID;
    private String urn;
 
    /**
     * The explicit name makes the element "id" instead of the name derived from getID.
     */
    @XmlElement(required = false, name = "id")
    public Integer getID() { return id; }
    public void setID(Integer id) { this.id = id; }
    public Target withID(Integer id)
    {
        this.id = id;
        return this;
    }

    @XmlElement(required = false)
    public Long getTimeRaised() { return timeRaised; }
    public void setTimeRaised(Long timeRaised) { this.timeRaised = timeRaised; }
    public Target withTimeRaised(Long timeRaised)
    {
        this.timeRaised = timeRaised;
        return this;
    }

    @XmlElement(required = false)
    public Long getTimeDismissed() { return timeDismissed; }
    public void setTimeDismissed(Long timeDismissed) { this.timeDismissed = timeDismissed; }
    public Target withTimeDismissed(Long timeDismissed)
    {
        this.timeDismissed = timeDismissed;
        return this;
    }

    @XmlElement(required = false)
    public Integer getDismissedByID() { return dismissedByID; }
    public void setDismissedByID(Integer dismissedByID) { this.dismissedByID = dismissedByID; }
    public Target withDismissedByID(Integer dismissedByID)
    {
        this.dismissedByID = dismissedByID;
        return this;
    }
    /**
     * The explicit name fixes the element as lowercase "urn", because the getter name getURN would
     * derive a different spelling.
     */
    @XmlElement(required = false, name="urn")
    public String getURN() { return urn; }
    public void setURN(String urn) { this.urn = urn; }
    public Target withURN(String urn)
    {
        this.urn = urn;
        return this;
    }
}
