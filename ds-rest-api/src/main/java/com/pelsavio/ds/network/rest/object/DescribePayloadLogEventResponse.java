/*
 * JAXB response wrapper for one payload log event; withEvent sets it and returns this for
 * chaining.
 */
package com.pelsavio.ds.network.rest.object;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribePayloadLogEventResponse")
public class DescribePayloadLogEventResponse {
    public PayloadLogEvent event;

    public DescribePayloadLogEventResponse withEvent(PayloadLogEvent e) {
        this.event = e;
        return this;
    }
}
