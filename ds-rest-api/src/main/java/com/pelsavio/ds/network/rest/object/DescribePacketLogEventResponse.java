/*
 * JAXB response wrapper for one packet log event; withEvent sets it and returns this for chaining.
 */
package com.pelsavio.ds.network.rest.object;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribePayloadLogEventResponse")
public class DescribePacketLogEventResponse {
    public PacketLogEvent event;

    public DescribePacketLogEventResponse withEvent(PacketLogEvent e) {
        this.event = e;
        return this;
    }
}
