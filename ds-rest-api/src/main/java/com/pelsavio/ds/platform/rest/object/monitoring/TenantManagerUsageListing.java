/*
 * JAXB root element TenantManagerUsageListing wrapping a list of per-tenant manager usage entries.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantManagerUsageListing")
public class TenantManagerUsageListing {

    private List<TenantManagerUsageElement> usages;

    public TenantManagerUsageListing() {
    }

    public TenantManagerUsageListing(List<TenantManagerUsageElement> usages) {
        this.usages = usages;
    }

    /**
     * Each entry is written as a repeated TenantManagerUsage element directly under the root, with
     * no wrapper element.
     */
    @XmlElement(name = "TenantManagerUsage")
    public List<TenantManagerUsageElement> getUsages() {
        return usages;
    }

    public void setUsages(List<TenantManagerUsageElement> usages) {
        this.usages = usages;
    }
}
