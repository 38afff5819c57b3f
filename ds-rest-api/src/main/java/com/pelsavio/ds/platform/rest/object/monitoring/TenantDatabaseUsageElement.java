/*
 * Carries one reading of a tenant's database size as a JAXB bean. The tenant is identified by both
 * name and numeric ID, and the reading by its time and byte count. Every field is a nullable
 * wrapper, so an unset value is left out when marshalled rather than written as zero.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One sample of the size of a tenant's database.
 */
@XmlRootElement(name = "TenantDatabaseUsage")
public class TenantDatabaseUsageElement {

    private String tenantName;
    private Integer tenantID;
    private Date sampleTime;
    /** In bytes. */
    private Long databaseSize;

    /**
     * Only this getter names its element explicitly, and the name equals the default JAXB would
     * derive for the property anyway.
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

    public Date getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(Date sampleTime) {
        this.sampleTime = sampleTime;
    }

    public Long getDatabaseSize() {
        return databaseSize;
    }

    public void setDatabaseSize(Long databaseSize) {
        this.databaseSize = databaseSize;
    }
}
