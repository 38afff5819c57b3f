/*
 * JAXB-bound page of log inspection events: the event list, a lastEventID, and a moreEvents flag.
 * Each field has a setter and a with variant that returns this, so the whole reply can be
 * assembled in one chain.
 */
package com.pelsavio.ds.loginspection.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ListEventsResponse
{
    private List<Event> events;
    private Long lastEventID;
    /**
     * Primitive, so it stays false until set and is never null; its getter has no XmlElement
     * annotation, unlike the getters for the other two fields.
     */
    private boolean moreEvents;

    @XmlElement(required = true)
    public Long getLastEventID()
    {
        return lastEventID;
    }

    public void setLastEventID(Long lastEventID)
    {
        this.lastEventID = lastEventID;
    }

    public ListEventsResponse withLastEventID(Long lastEventID)
    {
        this.lastEventID = lastEventID;
        return this;
    }

    @XmlElement(required = true)
    public List<Event> getEvents()
    {
        return events;
    }

    public void setEvents(List<Event> events)
    {
        this.events = events;
    }

    public ListEventsResponse withEvents(List<Event> events)
    {
        this.events = events;
        return this;
    }

    public boolean getMoreEvents()
    {
        return moreEvents;
    }

    public void setMoreEvents(boolean moreEvents)
    {
        this.moreEvents = moreEvents;
    }

    public ListEventsResponse withMoreEvents(boolean moreEvents)
    {
        this.moreEvents = moreEvents;
        return this;
    }
    
}
