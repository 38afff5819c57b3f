package com.pelsavio.ds.api.base.awsconnectors.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Per-region results of the last sync of a connector. It is nested inside
 * AWSConnector.syncedRegions.
 */
@JsonRootName("AWSRegion")
@ApiModel(description = "A region in AWS that instances and workspaces can be synchronized to.")
public class AWSRegion {

    @ApiModelProperty(value = "The Amazon region name.")
    private String region;

    /**
     * A primitive int, so it reads 0 when never set or left out of the JSON. That cannot be told
     * apart from a sync that found no instances.
     */
    @ApiModelProperty(value = "The number of instances in the region during the last sync.")
    private int computersSynced;
    
    /**
     * Like computersSynced, it defaults to 0 when absent, which is the same value as a sync that
     * found no workspaces.
     */
    @ApiModelProperty(value = "The number of workspaces in the region during the last sync.")
    private int workspacesSynced;

    /**
     * Gets the AWSRegion name.
     * @return The name of the AWS region.
     */
    public String getRegion() {
        return region;
    }

    /**
     * Sets the AWSRegion name.
     * @param region The name of the region.
     */
    public void setRegion(String region) {
        // The name is stored as given. It is not checked against known AWS region names, and null
        // is accepted.
        this.region = region;
    }

    /**
     * Sets the AWSRegion name.
     * @param region A region name. 
     * @return The AWSRegion object.
     */
    public AWSRegion withRegion(String region) {
        setRegion(region);
        return this;
    }

    /**
     * Gets the number of computers synchronized to the region.
     * @return The number of computers synchronized.
     */
    public int getComputersSynced() {
        return computersSynced;
    }

    /**
     * Sets the number of computers synchronized to the region.
     * @param computersSynced The number of computers synced. 
     */
    public void setComputersSynced(int computersSynced) {
        // No range check is made here, so negative values are stored unchanged.
        this.computersSynced = computersSynced;
    }

    /**
     * Sets the number of computers to be synchronized to the AWS Region.
     * @param computersSynced The number of computers to be synced.
     * @return The AWSRegion object.
     */
    public AWSRegion withComputersSynced(int computersSynced) {
        setComputersSynced(computersSynced);
        return this;
    }

    /**
     * Gets the number of workspaces synchronized to the region.
     * @return The number of workspaces synced.
     */
    public int getWorkspacesSynced() {
        return workspacesSynced;
    }

    /**
     * Sets the number of workspaces synced to the region.
     * @param workspacesSynced The number of workspaces to be synced.
     */
    public void setWorkspacesSynced(int workspacesSynced) {
        this.workspacesSynced = workspacesSynced;
    }

    /**
     * Sets the number of workspaces to be synchronized to the AWS region.
     * @param workspacesSynced The number of workspaces to sync.
     * @return The AWSRegion object.
     */
    public AWSRegion withWorkspacesSynced(int workspacesSynced) {
        setWorkspacesSynced(workspacesSynced);
        return this;
    }

}
