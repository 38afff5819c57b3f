/*
 * Builds the GetEvents command. The caller sets the event type, the ids the manager last stored
 * and, optionally, a limit, and writeBean then nests one EventState element inside the Request
 * element. The type starts as agent and both ids start as 0, which are sent as "0".
 */
package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * Asks an agent for the events of one type logged after the given ids:
 * {@code <Request cmd="GetEvents"><EventState type="integrity" lastEventID="12" lastEntityID="0" limit="500"/></Request>}.
 */
public class GetEventsRequest extends Request {

    public static final String COMMAND_GET_EVENTS = "GetEvents";

    /**
     * The type of the agent's own events.
     */
    public static final String TYPE_AGENT = "agent";

    private long lastEventID = 0;
    private long lastEntityID = 0;
    /**
     * -1 leaves the number of events to the agent.
     */
    private long limit = -1;
    private String type = TYPE_AGENT;

    public GetEventsRequest() {
        super(COMMAND_GET_EVENTS);
    }

    public long getLastEventID() {
        return lastEventID;
    }

    public void setLastEventID(long lastEventID) {
        this.lastEventID = lastEventID;
    }

    public long getLastEntityID() {
        return lastEntityID;
    }

    public void setLastEntityID(long lastEntityID) {
        this.lastEntityID = lastEntityID;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Overrides the plain Request form because the arguments must sit in a child element. The two
     * end calls close EventState and then Request, so their order must mirror the two start calls.
     */
    @Override
    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement("Request");
        xmlWriter.writeAttributeString("cmd", getCmd());
        xmlWriter.writeStartElement("EventState");
        xmlWriter.writeAttributeString("type", type);
        xmlWriter.writeAttributeString("lastEventID", String.valueOf(lastEventID));
        xmlWriter.writeAttributeString("lastEntityID", String.valueOf(lastEntityID));
        // Only the -1 marker leaves out the attribute, while 0 or any other negative value is
        // written as given. So setLimit(500) yields limit="500", and setLimit(-1) restores the
        // default.
        if (limit != -1) {
            xmlWriter.writeAttributeString("limit", String.valueOf(limit));
        }
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }
}
