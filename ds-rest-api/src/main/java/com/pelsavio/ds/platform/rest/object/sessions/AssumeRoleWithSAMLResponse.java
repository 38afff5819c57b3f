package com.pelsavio.ds.platform.rest.object.sessions;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ID of the session opened for the role named by a SAML assertion.
 */
@XmlRootElement(name = "AssumeRoleWithSAMLResponse")
public class AssumeRoleWithSAMLResponse {
    private String sessionID;

    @XmlElement(required = true)
    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public AssumeRoleWithSAMLResponse withSessionID(String sessionID) {
        this.sessionID = sessionID;
        return this;
    }
}
