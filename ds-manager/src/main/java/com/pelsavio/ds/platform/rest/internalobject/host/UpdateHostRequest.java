/*
 * Request body for updating a host: a session ID passed to the WebServiceRequest constructor, plus
 * the host attributes to apply.
 */
package com.pelsavio.ds.platform.rest.internalobject.host;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateHostRequest")
public class UpdateHostRequest extends WebServiceRequest {

    private HostElement hostElement;

    /**
     * Used for unmarshalling; it leaves hostElement null and supplies no session ID.
     */
    public UpdateHostRequest() {

    }

    public UpdateHostRequest(String sessionId, HostElement hostElement) {
        super(sessionId);
        this.hostElement = hostElement;
    }

    public HostElement getHostElement() {
        return hostElement;
    }

    public void setHostElement(HostElement hostElement) {
        this.hostElement = hostElement;
    }

}
