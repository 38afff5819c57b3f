/*
 * JAXB response body for a page of packet log events, with the last event's id and a flag for
 * whether more events remain. Each field has a setter and a with* method that both write the same
 * field; the with* form returns this so a response can be built in one chained expression.
 */
package com.pelsavio.ds.network.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListPacketLogEventsResponse")
public class ListPacketLogEventsResponse {

    /**
     * Starts as an empty list, so a response whose events are never set still holds a list;
     * setEvents and withEvents replace it with the reference they are given.
     */
    private List<PacketLogEvent> events = new ArrayList<PacketLogEvent>();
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

    public ListPacketLogEventsResponse withLastEventID(Long lastEventID) {
        this.lastEventID = lastEventID;
        return this;
    }

    @XmlElement(required = true)
    public List<PacketLogEvent> getEvents() {
        return events;
    }

    public void setEvents(List<PacketLogEvent> events) {
        this.events = events;
    }

    public ListPacketLogEventsResponse withEvents(List<PacketLogEvent> events) {
        this.events = events;
        return this;
    }

    public boolean getMoreEvents() {
        return this.moreEvents;
    }

    public void setMoreEvents(boolean moreEvents) {
        this.moreEvents = moreEvents;
    }

    public ListPacketLogEventsResponse withMoreEvents(boolean moreEvents) {
        this.moreEvents = moreEvents;
        return this;
    }

}
