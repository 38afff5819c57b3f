/*
 * JAXB root element TenantAggregateHostProtection holding one tenant's name, its ID and three long
 * totals, all set by the caller.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantAggregateHostProtection")
public class TenantAggregateHostProtectionElement {
    
    private String tenantName;
    /**
     * This is a boxed Integer, so it is null when unset and JAXB then omits the element. The long
     * totals instead default to 0.
     */
    private Integer tenantID;

    private long aggregateProtection;
    /**
     * Seconds and hours are set separately. The class never converts one into the other, so
     * callers supply both values.
     */
    private long cumulativeSeconds;
    private long cumulativeHours;
    
    @XmlElement(name = "tenantName")
    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }
    
    @XmlElement(name = "tenantID")
    public Integer getTenantID() {
        return tenantID;
    }

    public void setTenantID(Integer tenantID) {
        this.tenantID = tenantID;
    }

    @XmlElement(name = "aggregateProtection")
    public long getAggregateProtection() {
        return aggregateProtection;
    }

    public void setAggregateProtection(long aggregateProtection) {
        this.aggregateProtection = aggregateProtection;
    }

    @XmlElement(name = "cumulativeSeconds")
    public long getCumulativeSeconds() {
        return cumulativeSeconds;
    }

    public void setCumulativeSeconds(long cumulativeSeconds) {
        this.cumulativeSeconds = cumulativeSeconds;
    }

    /**
     * This getter has no XmlElement annotation, unlike its neighbours, so JAXB uses the default
     * property name cumulativeHours from the getter/setter pair.
     */
    public long getCumulativeHours() {
        return cumulativeHours;
    }

    public void setCumulativeHours(long cumulativeHours) {
        this.cumulativeHours = cumulativeHours;
    }
}
