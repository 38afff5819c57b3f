package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * One command sent to an agent inside a {@link Message}: {@code <Request cmd="..."/>}. Commands with
 * arguments write them as children in their own {@link #writeBean(XMLWriter)}.
 */
public class Request extends ProtocolObject {

    private String cmd;

    public Request() {
    }

    public Request(String cmd) {
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement("Request");
        xmlWriter.writeAttributeString("cmd", cmd);
        xmlWriter.writeEndElement();
    }

    @Override
    public String toString() {
        return "Request[" + cmd + "]";
    }
}
