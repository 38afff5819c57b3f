/*
 * JAXB-bound record of one payload log event: a numeric id and a Date log time, with every other
 * attribute held as text. It shares most fields with the packet event but adds connection type, IP
 * datagram length, buffer and stream positions and a forwarded source, and has no frame, packet
 * size or status.
 */
package com.pelsavio.ds.network.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PayloadLogEvent {
    public Long id;
    public Date logTime;
    public String driverTime;
    public String hostname;
    public String reason;
    public String tags;
    public String connectionTypeName;
    public String action;
    public String rank;
    public String direction;
    public String flow;
    public String interfaceString;
    public String protocol;
    public String flags;
    public String sourceIP;
    public String sourceMAC;
    public String sourcePort;
    public String destinationIP;
    public String destinationMAC;
    public String destinationPort;
    public String ipDatagramLength;
    public String noteString;
    public String repeatCount;
    public String endLogDate;
    public String positionInBuffer;
    public String positionInStream;
    public String dataFlags;
    public String dataIndex;
    public String hex;
    public String origin;
    public String forwardedSrcString;

    /**
     * Returns id as is, so null when no id was set.
     */
    public Long getEventId() {
        return this.id;
    }
}
