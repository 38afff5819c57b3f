/*
 * JAXB-bound reply wrapping one integrity Event as a required element; withEvent passes its
 * argument to setEvent and returns this, so the reply can be built by chaining.
 */
package com.pelsavio.ds.integrity.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DescribeEventResponse
{
    private Event event;

    @XmlElement(required = true)
    public Event getEvent()
    {
        return event;
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }

    public DescribeEventResponse withEvent(Event event)
    {
        this.setEvent(event);
        return this;
    }
    
}
