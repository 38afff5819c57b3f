/*
 * JAXB root element TenantDatabaseUsageListing wrapping a list of TenantDatabaseUsageElement
 * entries.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantDatabaseUsageListing")
public class TenantDatabaseUsageListing {
    
    private List<TenantDatabaseUsageElement> usages;

    public TenantDatabaseUsageListing() {
    }

    public TenantDatabaseUsageListing(List<TenantDatabaseUsageElement> usages) {
        this.usages = usages;
    }
    
    /**
     * Each entry is written as a repeated TenantDatabaseUsage element directly under the root,
     * with no wrapper.
     */
    @XmlElement(name = "TenantDatabaseUsage")
    public List<TenantDatabaseUsageElement> getUsages() {
        return usages;
    }

    public void setUsages(List<TenantDatabaseUsageElement> usages) {
        this.usages = usages;
    }
    
    
}
