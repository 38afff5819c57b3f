/*
 * JAXB root element TenantHostProtectionListing holding a list of host protection entries plus
 * three strings named as the types of hostID1 to hostID3. Unlike the other listings, it has only a
 * no-argument constructor. The list therefore starts null and must be filled through
 * setProtectionElements.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantHostProtectionListing")
public class TenantHostProtectionListing {
    
    private List<TenantHostProtectionElement> protectionElements;
    
    private String hostID1Type;
    private String hostID2Type;
    private String hostID3Type;

    public TenantHostProtectionListing() {
    }

    /**
     * Entries are written as repeated TenantHostProtection elements. The three type strings have
     * no annotation, so they use their default property names.
     */
    @XmlElement(name = "TenantHostProtection")
    public List<TenantHostProtectionElement> getProtectionElements() {
        return protectionElements;
    }

    public void setProtectionElements(List<TenantHostProtectionElement> protectionElements) {
        this.protectionElements = protectionElements;
    }

    public String getHostID1Type() {
        return hostID1Type;
    }

    public void setHostID1Type(String hostID1Type) {
        this.hostID1Type = hostID1Type;
    }

    public String getHostID2Type() {
        return hostID2Type;
    }

    public void setHostID2Type(String hostID2Type) {
        this.hostID2Type = hostID2Type;
    }

    public String getHostID3Type() {
        return hostID3Type;
    }

    public void setHostID3Type(String hostID3Type) {
        this.hostID3Type = hostID3Type;
    }
}
