package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

import java.util.Date;

/**
 * One event that an agent logged about itself (a driver failure, an update applied, a reboot needed...),
 * as returned by GetEvents: {@code <AgentEvent id="..." code="..." time="..." data="a|b"/>}. The data are
 * the event's parameters separated by '|'.
 */
public class AgentEvent extends ProtocolObject {

    private long id;
    private int eventCode;
    private long time;
    private String data;

    /**
     * The agent's id of the event; ids rise, so the highest one received is where the next fetch starts.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getEventCode() {
        return eventCode;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    /**
     * The attribute is written "code" on the wire.
     */
    public void setCode(int code) {
        this.eventCode = code;
    }

    public Date getTimestamp() {
        return new Date(time);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The data split at '|'; an empty array when there are none.
     */
    public String[] getDataFields() {
        if (data == null || data.isEmpty()) {
            return new String[0];
        }
        return data.split("\\|", -1);
    }

    public void validate() {
    }

    @Override
    public String toString() {
        return "AgentEvent[" + id + ", code " + eventCode + ", " + data + "]";
    }
}
