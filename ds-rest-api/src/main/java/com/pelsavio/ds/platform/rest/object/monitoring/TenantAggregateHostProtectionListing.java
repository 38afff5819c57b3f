/*
 * JAXB root element TenantAggregateHostProtectionListing wrapping a list of per-tenant aggregate
 * protection entries. The constructor and setter keep the caller's list reference as given.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantAggregateHostProtectionListing")
public class TenantAggregateHostProtectionListing {
    
    private List<TenantAggregateHostProtectionElement> protectionElements;

    public TenantAggregateHostProtectionListing() {
    }

    public TenantAggregateHostProtectionListing(List<TenantAggregateHostProtectionElement> protectionElements) {
        this.protectionElements = protectionElements;
    }
    
    /**
     * Each entry is written as a repeated TenantAggregateHostProtection element directly under the
     * root. That name matches the element's own root name.
     */
    @XmlElement(name = "TenantAggregateHostProtection")
    public List<TenantAggregateHostProtectionElement> getProtectionElements() {
        return protectionElements;
    }

    public void setProtectionElements(List<TenantAggregateHostProtectionElement> protectionElements) {
        this.protectionElements = protectionElements;
    }
}
