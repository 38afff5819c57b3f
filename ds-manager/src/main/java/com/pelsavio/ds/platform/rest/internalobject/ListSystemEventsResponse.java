/*
 * Holds one page of system events for XML output, along with the ID of the last event and a flag
 * telling whether more events remain. Each property has a plain setter and a with-method that sets
 * it and returns this for chaining. lastEventID and events are marked required in the XML mapping.
 */
package com.pelsavio.ds.platform.rest.internalobject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListSystemEventsResponse")
public class ListSystemEventsResponse {

    /**
     * Starts as an empty list, so getEvents returns null only if setEvents or withEvents was given
     * null.
     */
    private List<SystemEventEvent> events = new ArrayList<>();
    private Long lastEventID;
    private boolean moreEvents;

    @XmlElement(required = true)
    public Long getLastEventID() {
        return lastEventID;
    }

    public void setLastEventID(Long lastEventID) {
        this.lastEventID = lastEventID;
    }

    public ListSystemEventsResponse withLastEventID(Long lastEventID) {
        this.lastEventID = lastEventID;
        return this;
    }

    @XmlElement(required = true)
    public List<SystemEventEvent> getEvents() {
        return events;
    }

    public void setEvents(List<SystemEventEvent> events) {
        this.events = events;
    }

    public ListSystemEventsResponse withEvents(List<SystemEventEvent> events) {
        this.events = events;
        return this;
    }

    public boolean getMoreEvents() {
        return moreEvents;
    }

    public void setMoreEvents(boolean moreEvents) {
        this.moreEvents = moreEvents;
    }

    public ListSystemEventsResponse withMoreEvents(boolean moreEvents) {
        this.moreEvents = moreEvents;
        return this;
    }

}
