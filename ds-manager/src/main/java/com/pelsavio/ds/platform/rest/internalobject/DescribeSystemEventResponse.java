/*
 * Carries one system event as the XML root element DescribeSystemEventResponse; withEvent sets it
 * and returns this object so calls can be chained.
 */
package com.pelsavio.ds.platform.rest.internalobject;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeSystemEventResponse")
public class DescribeSystemEventResponse {

    public SystemEventEvent event;

    public DescribeSystemEventResponse withEvent(SystemEventEvent event)

    {
        this.event = event;
        return this;
    }

}
