/*
 * JAXB root element TenantHostProtection describing one host of a tenant. It holds the tenant and
 * host IDs, instance type, operating system, three extra host identifier strings, protection start
 * and stop dates, and a list of module usage entries. No getter is annotated, so JAXB names each
 * element after its bean property; for example, getHostID1 and setHostID1 give hostID1. The object
 * only carries the data and never reads or combines its own fields.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantHostProtection")
public class TenantHostProtectionElement {
    
    private Integer tenantID;
    private String tenantName;
    
    /**
     * The numeric hostID and the strings hostID1 to hostID3 are separate properties with different
     * types. Renaming any of the getters changes its XML element name.
     */
    private Integer hostID;
    private String instanceType;
    private String operatingSystem;
    /**
     * This element does not record what the three strings identify. TenantHostProtectionListing
     * carries the hostID1Type, hostID2Type and hostID3Type strings next to its list of these
     * elements.
     */
    private String hostID1;
    private String hostID2;
    private String hostID3;
    
    /**
     * Both dates are null when unset, and JAXB then omits them. Nothing checks that start comes
     * before stop.
     */
    private Date protectionStartDate;
    private Date protectionStopDate;
    
    /**
     * This field is package-private, unlike the others, but JAXB still maps it through the public
     * getter/setter pair. Each entry becomes a repeated moduleUsageList element.
     */
    List<TenantModuleUsageElement> moduleUsageList;
    
    public Integer getTenantID() {
        return tenantID;
    }

    public void setTenantID(Integer tenantID) {
        this.tenantID = tenantID;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public Integer getHostID() {
        return hostID;
    }

    public void setHostID(Integer hostID) {
        this.hostID = hostID;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public String getHostID1() {
        return hostID1;
    }

    public void setHostID1(String hostID1) {
        this.hostID1 = hostID1;
    }

    public String getHostID2() {
        return hostID2;
    }

    public void setHostID2(String hostID2) {
        this.hostID2 = hostID2;
    }

    public String getHostID3() {
        return hostID3;
    }

    public void setHostID3(String hostID3) {
        this.hostID3 = hostID3;
    }

    public Date getProtectionStartDate() {
        return protectionStartDate;
    }

    public void setProtectionStartDate(Date protectionStartDate) {
        this.protectionStartDate = protectionStartDate;
    }

    public Date getProtectionStopDate() {
        return protectionStopDate;
    }

    public void setProtectionStopDate(Date protectionStopDate) {
        this.protectionStopDate = protectionStopDate;
    }

    /**
     * This returns the stored list itself, so changes the caller makes to it show up in this
     * element.
     */
    public List<TenantModuleUsageElement> getModuleUsageList() {
        return moduleUsageList;
    }

    public void setModuleUsageList(List<TenantModuleUsageElement> moduleUsageList) {
        this.moduleUsageList = moduleUsageList;
    }

}
