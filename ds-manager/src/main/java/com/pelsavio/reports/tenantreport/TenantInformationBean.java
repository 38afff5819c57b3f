/*
 * Holds one tenant's row for the tenant report. TenantReport creates one per tenant, fills it,
 * sorts the rows and hands the list to the report template. Most values are kept as preformatted
 * text. Protection time is stored as raw seconds and turned into hours only when read.
 */
package com.pelsavio.reports.tenantreport;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.TenantStatsGatheringJob;

/**
 * Internal use only, JavaBean for Tenant Report Generation 
 */
public class TenantInformationBean {
    
    private Integer tenantID;
    private String tenantName;
    /**
     * Holds the creation history row's timestamp as toString text; it stays null for tenants that
     * have no creation record.
     */
    private String creationDate;
    private String dbSizeInBytes;
    private String dbSizeInGB;
    /**
     * A primitive, so tenants with no usage element keep 0 and still sort and chart as zero.
     */
    private long protectionSeconds;
    /**
     * The report may write this twice, first as a bare number and later with a " %" suffix; it
     * stays null when nothing sets it.
     */
    private String percentOfTotalProtectionHours;
    private String maxSimultaneousHosts;
    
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
    
    public String getCreationDate() {
        return creationDate;
    }
    
    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }
    
    public String getDbSizeInBytes() {
        return dbSizeInBytes;
    }
    
    public void setDbSizeInBytes(String dbSizeInBytes) {
        this.dbSizeInBytes = dbSizeInBytes;
    }
    
    public String getDbSizeInGB() {
        return dbSizeInGB;
    }
    
    public void setDbSizeInGB(String dbSizeInGB) {
        this.dbSizeInGB = dbSizeInGB;
    }
    
    /**
     * Derived from protectionSeconds on every call rather than stored, so setProtectionSeconds is
     * the only way to change it; the report's sort parses this text with Long.parseLong.
     */
    public String getProtectionHours() {
        return String.valueOf(TenantStatsGatheringJob.roundSecondsToHours(protectionSeconds));
    }
    
    public long getProtectionSeconds() {
        return protectionSeconds;
    }
    
    public void setProtectionSeconds(long protectionSeconds) {
        this.protectionSeconds = protectionSeconds;
    }
    
    public String getPercentOfTotalProtectionHours() {
        return percentOfTotalProtectionHours;
    }
    
    public void setPercentOfTotalProtectionHours(String percentOfTotalProtectionHours) {
        this.percentOfTotalProtectionHours = percentOfTotalProtectionHours;
    }
    
    public String getMaxSimultaneousHosts() {
        return maxSimultaneousHosts;
    }
    
    public void setMaxSimultaneousHosts(String maxSimultaneousHosts) {
        this.maxSimultaneousHosts = maxSimultaneousHosts;
    }
}
