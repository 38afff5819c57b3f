package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * A place the agent may download updates from: {@code <UpdateSource url="https://..." proxyid="0"
 * priority="16" has="ruleset"/>}. Lower priorities are tried first.
 */
public class UpdateSource extends ProtocolObject {

    private String url;
    private int proxyid;
    private int priority;
    private String has;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The proxy the agent uses to reach the source; 0 for none.
     */
    public int getProxyid() {
        return proxyid;
    }

    public void setProxyid(int proxyid) {
        this.proxyid = proxyid;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * What the source serves, such as "ruleset".
     */
    public String getHas() {
        return has;
    }

    public void setHas(String has) {
        this.has = has;
    }

    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement("UpdateSource");
        xmlWriter.writeAttributeString("url", url);
        xmlWriter.writeAttributeString("proxyid", String.valueOf(proxyid));
        xmlWriter.writeAttributeString("priority", String.valueOf(priority));
        if (has != null) {
            xmlWriter.writeAttributeString("has", has);
        }
        xmlWriter.writeEndElement();
    }
}
