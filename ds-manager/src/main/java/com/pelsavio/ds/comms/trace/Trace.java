/*
 * Plain holder for one channel event. The collector turns it into JSON with Gson, so the field
 * names become the JSON keys, and renaming a field changes the records sent downstream. packet
 * holds text: Base64 of copied bytes for reads and writes, the exception message for errors, or
 * the user event's string form.
 */
package com.pelsavio.ds.comms.trace;

import io.netty.buffer.ByteBuf;

import java.util.Base64;

public class Trace {

    /**
     * Filled by the handler with System.currentTimeMillis(), that is, milliseconds since the
     * epoch.
     */
    private long chEvtTime;
    private String chId;
    private String chEvtName;
    private String srcIp;
    private int srcPort;
    private String dstIp;
    private int dstPort;
    private String packet;

    public void setChEvtTime(long chEvtTime) {
        this.chEvtTime = chEvtTime;
    }

    public long getChEvtTime() {
        return this.chEvtTime;
    }

    public void setChId(String chId) {
        this.chId = chId;
    }

    public String getChId() {
        return this.chId;
    }

    public void setChEvtName(String chEvtName) {
        this.chEvtName = chEvtName;
    }

    public String getChEvtName() {
        return this.chEvtName;
    }


    public void setSrcIp(String srcIp) {
        this.srcIp = srcIp;
    }

    public String getSrcIp() {
        return this.srcIp;
    }

    public void setSrcPort(int srcPort) {
        this.srcPort = srcPort;
    }

    public int getSrcPort() {
        return this.srcPort;
    }

    public void setDstIp(String dstIp) {
        this.dstIp = dstIp;
    }

    public String getDstIp() {
        return this.dstIp;
    }

    public void setDstPort(int dstPort) {
        this.dstPort = dstPort;
    }

    public int getDstPort() {
        return this.dstPort;
    }

    /**
     * Reads all readable bytes, advancing the reader index so the buffer is consumed, and stores
     * their Base64 text. Example: 3 bytes become 4 characters. The buffer is not released here;
     * the caller owns it. On failure, packet keeps its previous value.
     */
    public void setPacket(ByteBuf packet) {
        try {
            byte[] dst = new byte[packet.readableBytes()];
            packet.readBytes(dst);

            this.setPacket(Base64.getEncoder().encodeToString(dst));
        } catch (Exception e) {
            TraceChannelHandler.LOGGER.error("Failed to set packet in trace", e);
        }
    }

    /**
     * Stored as given and may be null, for example when an exception has no message.
     */
    public void setPacket(String packet) {
        this.packet = packet;
    }

    public String getPacket() {
        return this.packet;
    }
}
