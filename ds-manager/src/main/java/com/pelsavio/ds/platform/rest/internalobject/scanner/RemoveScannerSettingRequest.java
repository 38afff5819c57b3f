/*
 * Request bound to the removeScannerSettingRequest XML root element, carrying a host ID and a
 * security profile ID on top of whatever WebServiceRequest supplies.
 */
package com.pelsavio.ds.platform.rest.internalobject.scanner;

import com.pelsavio.ds.platform.rest.object.WebServiceRequest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "removeScannerSettingRequest")
public class RemoveScannerSettingRequest extends WebServiceRequest {
    
    /**
     * Boxed, so an ID the client leaves out stays null instead of reading as 0.
     */
    private Integer hostID;
    private Integer securityProfileID;
    
    public Integer getHostID() {
        return hostID;
    }
    
    public void setHostID(Integer hostID) {
        this.hostID = hostID;
    } 

    public Integer getSecurityProfileID() {
        return securityProfileID;
    }
    
    public void setSecurityProfileID(Integer securityProfileID) {
        this.securityProfileID = securityProfileID;
    }
}
