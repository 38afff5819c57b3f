/*
 * Holds one tenant's totals for the period from startDate to endDate as a JAXB bean with plain
 * getters and setters. Each field is stored as given. Nothing here checks that endDate follows
 * startDate or that counts are non-negative. The counts are Integer wrappers, so a missing count
 * stays null rather than reading as zero, and a null field is left out of the output.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tenant's activity over one sampling period: jobs run, sign-ins and events recorded.
 */
@XmlRootElement(name = "TenantUsage")
public class TenantUsageElement {

    private String tenantName;
    private Integer tenantID;
    /**
     * Both bounds are java.util.Date values, which are points in time carrying no time zone of
     * their own.
     */
    private Date startDate;
    private Date endDate;
    /**
     * The four totals are Integer values, so none can hold a count above 2147483647.
     */
    private Integer totalJobCount;
    private Integer totalLoginCount;
    private Integer totalSecurityEventCount;
    private Integer totalSystemEventCount;

    /**
     * This explicit element name matches the JAXB default for the property.
     */
    @XmlElement(name = "tenantName")
    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public Integer getTenantID() {
        return tenantID;
    }

    public void setTenantID(Integer tenantID) {
        this.tenantID = tenantID;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getTotalJobCount() {
        return totalJobCount;
    }

    public void setTotalJobCount(Integer totalJobCount) {
        this.totalJobCount = totalJobCount;
    }

    public Integer getTotalLoginCount() {
        return totalLoginCount;
    }

    public void setTotalLoginCount(Integer totalLoginCount) {
        this.totalLoginCount = totalLoginCount;
    }

    public Integer getTotalSecurityEventCount() {
        return totalSecurityEventCount;
    }

    public void setTotalSecurityEventCount(Integer totalSecurityEventCount) {
        this.totalSecurityEventCount = totalSecurityEventCount;
    }

    public Integer getTotalSystemEventCount() {
        return totalSystemEventCount;
    }

    public void setTotalSystemEventCount(Integer totalSystemEventCount) {
        this.totalSystemEventCount = totalSystemEventCount;
    }
}
