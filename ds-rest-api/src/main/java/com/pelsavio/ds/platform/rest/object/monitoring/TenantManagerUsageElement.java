/*
 * JAXB root element TenantManagerUsage holding, for one tenant and manager node, a start and end
 * date, the oldest and newest activity dates, and totals of jobs, messages and system events. Only
 * tenantName has an explicit element name. The other properties take JAXB's default names from
 * their getter/setter pairs, which match the field names here.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantManagerUsage")
public class TenantManagerUsageElement {
    
    private String tenantName;
    private Integer tenantID;
    /**
     * This is a boxed Integer, whereas JVMUsageElement uses int for its managerNodeID. This one
     * can therefore be null, and it is then left out of the XML.
     */
    private Integer managerNodeID;
    
    /**
     * The four dates are stored independently. Nothing checks that start precedes end or that the
     * activity dates fall between them.
     */
    private Date startDate;
    private Date endDate;
    
    private Date oldestActivityDate;
    private Date newestActivityDate;

    /**
     * These int counters default to 0 and are always marshalled. A total above Integer.MAX_VALUE
     * cannot be stored.
     */
    private int totalJobCount;
    private int totalMessageCount;
    private int totalSystemEventCount;
    
    /**
     * The annotation gives the same name the default mapping would produce, so the element is
     * tenantName either way.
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

    public Integer getManagerNodeID() {
        return managerNodeID;
    }

    public void setManagerNodeID(Integer managerNodeID) {
        this.managerNodeID = managerNodeID;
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

    public Date getOldestActivityDate() {
        return oldestActivityDate;
    }

    public void setOldestActivityDate(Date oldestActivityDate) {
        this.oldestActivityDate = oldestActivityDate;
    }

    public Date getNewestActivityDate() {
        return newestActivityDate;
    }

    public void setNewestActivityDate(Date newestActivityDate) {
        this.newestActivityDate = newestActivityDate;
    }

    public int getTotalJobCount() {
        return totalJobCount;
    }

    public void setTotalJobCount(int totalJobCount) {
        this.totalJobCount = totalJobCount;
    }

    public int getTotalMessageCount() {
        return totalMessageCount;
    }

    public void setTotalMessageCount(int totalMessageCount) {
        this.totalMessageCount = totalMessageCount;
    }

    public int getTotalSystemEventCount() {
        return totalSystemEventCount;
    }

    public void setTotalSystemEventCount(int totalSystemEventCount) {
        this.totalSystemEventCount = totalSystemEventCount;
    }
}
