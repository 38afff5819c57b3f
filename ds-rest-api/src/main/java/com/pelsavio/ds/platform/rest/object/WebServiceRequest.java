package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlElement;

/**
 * Base of the request bodies that carry the caller's session ID in the body rather than in the
 * "sID" cookie.
 */
public abstract class WebServiceRequest {

    private String sessionId;

    protected WebServiceRequest() {
    }

    protected WebServiceRequest(String sessionId) {
        this.sessionId = sessionId;
    }

    @XmlElement(required = true)
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
