package com.pelsavio.ds.connector.common;

/**
 * instance info object
 */
public class InstanceObject {

    /**
     * resourceID of this object
     */
    private Long resourceID;

    /**
     * ownerID of this object
     */
    private String ownerID;

    /**
     * cpuCount of this object
     */
    private Integer cpuCount;

    /**
     * gets the resourceID of this object
     * @return the resourceID of this object
     */
    public Long getResourceID() {
        // All three fields start as null and stay null until set; nothing in this class checks
        // them.
        return resourceID;
    }

    /**
     * sets the resourceID of this object
     * @param resourceID
     */
    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    /**
     * gets the ownerID of this object
     * @return the ownerID of this object
     */
    public String getOwnerID() {
        return ownerID;
    }

    /**
     * sets the ownerID of this object
     * @param ownerID
     */
    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    /**
     * gets the cpuCount of this object
     * @return the cpuCount of this object
     */
    public Integer getCpuCount() {
        // A null count means unset, which is distinct from zero.
        return cpuCount;
    }

    /**
     * sets the cpuCount of this object
     * @param cpuCount
     */
    public void setCpuCount(Integer cpuCount) {
        this.cpuCount = cpuCount;
    }

}
