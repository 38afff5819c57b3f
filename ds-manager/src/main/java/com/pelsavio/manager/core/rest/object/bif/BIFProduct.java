package com.pelsavio.manager.core.rest.object.bif;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One product of the feedback report and the server it runs on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BIFProduct {

    @XmlElement(name = "Server")
    private BIFServer server;

    public BIFServer getServer() {
        return server;
    }

    public void setServer(BIFServer server) {
        this.server = server;
    }
}
