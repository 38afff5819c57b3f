/*
 * Plain holder for data about one Google Cloud host: instance ID, CPU count, memory in megabytes,
 * public and private IP, project ID and zone name. The accessors have no logic beyond storing and
 * returning fields. Several accessor names capitalise differently from their fields (getCPUCount,
 * getMemoryMB, getPublicIP, getPrivateIP). Bean introspection therefore exposes properties such as
 * "CPUCount" and "publicIP", not the field names.
 */
package com.pelsavio.ds.connector.provider.google.integration;

public class ConnectorHostGCPDataInfo {
	private Long instanceId;
	private Integer cpuCount;
	/**
	 * The value is in megabytes, as the accessor name getMemoryMB also indicates.
	 */
	private Integer memoryMb;
	private String publicIp;
	private String privateIp;
    /**
     * A String, like GoogleProject's ProjectID column, not the Integer GoogleProjectID key.
     */
    private String googleProjectId;
	private String zoneName;


    public Integer getCPUCount() {
        return cpuCount;
    }

    public void setCPUCount(Integer cpuCount) {
        this.cpuCount = cpuCount;
    }

    public Integer getMemoryMB() {
        return memoryMb;
    }

    public void setMemoryMB(Integer memoryMb) {
        this.memoryMb = memoryMb;
    }

    public String getPublicIP() {
        return publicIp;
    }

    public void setPublicIP(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getPrivateIP() {
        return privateIp;
    }

    public void setPrivateIP(String privateIP) {
        this.privateIp = privateIP;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public String getGoogleProjectId() {
        return googleProjectId;
    }

    public void setGoogleProjectId(String googleProjectId) {
        this.googleProjectId = googleProjectId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }
}
