package com.dranotix.manager.webclient.screens;

/**
 * One Azure subscription to add as a cloud account in the Azure wizard: its directory (AD),
 * subscription and application, and how adding it went. The page posts a list of these as JSON
 * (parameter azureCreationData, field names as the properties here).
 */
public class CloudProviderAzureCreationData {

    /** Not tried yet. */
    public static final int STATUS_NONE = 0;
    /** Good to add, or added. */
    public static final int STATUS_PASS = 1;
    /** Could not be added; see errMessage. */
    public static final int STATUS_FAIL = 2;

    private int status = STATUS_NONE;
    private String adId;
    private String adName;
    private String subsId;
    private String subsName;
    private String appId;
    private String appName;
    private String appPassword;
    private String entryPoint;
    private String adLoginEndPoint;
    private int vmCount = 0;
    private String errMessage;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getSubsId() {
        return subsId;
    }

    public void setSubsId(String subsId) {
        this.subsId = subsId;
    }

    public String getSubsName() {
        return subsName;
    }

    public void setSubsName(String subsName) {
        this.subsName = subsName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPassword() {
        return appPassword;
    }

    public void setAppPassword(String appPassword) {
        this.appPassword = appPassword;
    }

    /** The Azure management end point (for clouds other than the public one). */
    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public String getAdLoginEndPoint() {
        return adLoginEndPoint;
    }

    public void setAdLoginEndPoint(String adLoginEndPoint) {
        this.adLoginEndPoint = adLoginEndPoint;
    }

    /** The virtual machines found in the subscription once added. */
    public int getVmCount() {
        return vmCount;
    }

    public void setVmCount(int vmCount) {
        this.vmCount = vmCount;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }
}
