/*
 * JAXB-bound record of one packet log event: a numeric id and a Date log time, with every other
 * attribute, including addresses, ports and sizes, held as text. Fields are public and written
 * directly; getEventId only reads id.
 */
package com.pelsavio.ds.network.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PacketLogEvent {
    public Long id;
    public Date logTime;
    public String driverTime;

    public String hostname;

    public String reason;
    public String tags;
    public String action;
    public String rank;
    public String direction;
    public String interfaceString;
    public String frame;

    public String protocol;
    public String flags;

    public String sourceIP;
    public String sourceMAC;
    public String sourcePort;
    public String destinationIP;
    public String destinationMAC;
    public String destinationPort;
    public String packetSize;

    public String repeatCount;
    public String endLogDate;

    public String flow;

    public String status;

    public String noteString;
    /**
     * Typed Object, unlike the String dataIndex of the payload event.
     */
    public Object dataIndex;
    public String dataFlags;
    public String hex;
    public String origin;

    public Long getEventId() {
        return this.id;
    }
}
