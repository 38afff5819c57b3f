package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * An AWS instance or workspace that has been added to Deep Security
 * Manager using the legacy Add Cloud Account wizard.
 */
@JsonRootName("noConnectorVirtualMachineSummary")
@ApiModel(description = "Details of an AWS virtual machine that was added to Deep Security Manager using the legacy Add Cloud Account wizard.")
public class VirtualMachineSummaryNoConnector {
    
    /**
     * Jackson takes the JSON names from the getters, so the wire names are accountID, directoryID,
     * userName, instanceID and region. Renaming a getter renames the property. The root name
     * applies only when the mapper wraps root values.
     */
    @ApiModelProperty("Agent-reported account ID. Searchable as String.")
    private String accountID;
    /**
     * Values are kept exactly as the agent reported them. Nothing here checks or normalizes them,
     * and each stays null until set.
     */
    @ApiModelProperty("Agent-reported directory ID. Searchable as String.")
    private String directoryID;
    /**
     * The docs call this a user ID, but the field, accessors and JSON property are all named
     * userName.
     */
    @ApiModelProperty("Agent-reported user ID. Searchable as String.")
    private String userName;
    @ApiModelProperty("Agent-reported instance ID. Searchable as String.")
    private String instanceID;
    @ApiModelProperty("Agent-reported region. Searchable as String.")
    private String region;
    
    /**
     * Get the account ID as reported by the cloud computer's agent.
     * 
     * @return the account ID
     */
    public String getAccountID() {
        return accountID;
    }
    
    /**
     * Set the account ID as reported by the cloud computer's agent.
     * 
     * @param accountID the new account ID
     */
    public void setAccountID(String accountID) {
        // The setters return void, so they stay plain bean setters. The with methods are the
        // chaining form of the same assignment.
        this.accountID = accountID;
    }
    
    /**
     * Set the account ID as reported by the cloud computer's agent.
     * 
     * @param accountID the new account ID
     */
    public VirtualMachineSummaryNoConnector withAccountID(String accountID) {
        // This has the same effect as setAccountID but returns this instance, so several fields
        // can be set in one chained expression. Every with method in these summaries follows that
        // pattern.
        this.accountID = accountID;
        return this;
    }
    
    /**
     * Get the directory ID as reported by the cloud computer's agent.
     * 
     * @return the directory ID
     */
    public String getDirectoryID() {
        return directoryID;
    }
    
    /**
     * Set the directory ID as reported by the cloud computer's agent.
     * 
     * @param directoryID the new directory ID
     */
    public void setDirectoryID(String directoryID) {
        this.directoryID = directoryID;
    }
    
    /**
     * Set the directory ID as reported by the cloud computer's agent.
     * 
     * @param directoryID the new directory ID
     */
    public VirtualMachineSummaryNoConnector withDirectoryID(String directoryID) {
        this.directoryID = directoryID;
        return this;
    }
    
    /**
     * Get the user ID as reported by the cloud computer's agent.
     * 
     * @return the user ID
     */
    public String getUserName() {
        return userName;
    }
    
    /**
     * Set the user ID as reported by the cloud computer's agent.
     * 
     * @param userName the new user ID
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    /**
     * Set the user ID as reported by the cloud computer's agent.
     * 
     * @param userName the new user ID
     */
    public VirtualMachineSummaryNoConnector withUserName(String userName) {
        this.userName = userName;
        return this;
    }
    
    /**
     * Get the instance ID as reported by the cloud computer's agent.
     * 
     * @return the instance ID
     */
    public String getInstanceID() {
        return instanceID;
    }
    
    /**
     * Set the instance ID as reported by the cloud computer's agent.
     * 
     * @param instanceID the instance ID
     */
    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }
    
    /**
     * Set the instance ID as reported by the cloud computer's agent.
     * 
     * @param instanceID the instance ID
     */
    public VirtualMachineSummaryNoConnector withInstanceID(String instanceID) {
        this.instanceID = instanceID;
        return this;
    }
    
    /**
     * Get the region as reported by the cloud computer's agent.
     * 
     * @return the region
     */
    public String getRegion() {
        return region;
    }
    
    /**
     * Set the region as reported by the cloud computer's agent.
     * 
     * @param region the new region
     */
    public void setRegion(String region) {
        this.region = region;
    }
    
    /**
     * Set the region as reported by the cloud computer's agent.
     * 
     * @param region the new region
     */
    public VirtualMachineSummaryNoConnector withRegion(String region) {
        this.region = region;
        return this;
    }
}
