/*
 * JAXB response body for a page of payload log events, with the last event's id and a flag for
 * whether more events remain. Each field has a setter and a with* method that both write the same
 * field; the with* form returns this so a response can be built in one chained expression.
 */
package com.pelsavio.ds.network.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListPayloadLogEventsResponse")
public class ListPayloadLogEventsResponse {

    /**
     * Starts as an empty list, so a response whose events are never set still holds a list;
     * setEvents and withEvents replace it with the reference they are given.
     */
    private List<PayloadLogEvent> events = new ArrayList<PayloadLogEvent>();
    private Long lastEventID;
    /**
     * A primitive, so it reads false until set.
     */
    private boolean moreEvents;

    @XmlElement(required = true)
    public Long getLastEventID() {
        return lastEventID;
    }

    public void setLastEventID(Long lastEventID) {
        this.lastEventID = lastEventID;
    }

    public ListPayloadLogEventsResponse withLastEventID(Long lastEventID) {
        this.lastEventID = lastEventID;
        return this;
    }

    @XmlElement(required = true)
    public List<PayloadLogEvent> getEvents() {
        return events;
    }

    public void setEvents(List<PayloadLogEvent> events) {
        this.events = events;
    }

    public ListPayloadLogEventsResponse withEvents(List<PayloadLogEvent> events) {
        this.events = events;
        return this;
    }

    public boolean getMoreEvents() {
        return this.moreEvents;
    }

    public void setMoreEvents(boolean moreEvents) {
        this.moreEvents = moreEvents;
    }

    public ListPayloadLogEventsResponse withMoreEvents(boolean moreEvents) {
        this.moreEvents = moreEvents;
        return this;
    }

}
