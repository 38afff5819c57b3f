package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * An AWS virtual desktop instance.
 */
@JsonRootName("workspaceVirtualMachineSummary")
@ApiModel(description = "Details of an AWS Workspace.")
public class VirtualMachineSummaryWorkspace {
    
    /**
     * The value is stored as given. The "AWS" in the description is not enforced here.
     */
    @ApiModelProperty("Cloud provider: \"AWS\".")
    private String cloudProvider;
    /**
     * accountID, workspaceID and bundleID need no annotation. Jackson's default naming lowercases
     * only the leading capital of their getters, which gives those exact names.
     */
    @ApiModelProperty("Account ID. Searchable as String.")
    private String accountID;
    /**
     * "IPAddress" is fixed on getIPAddress. The default name derived from that getter would be
     * "ipaddress".
     */
    @ApiModelProperty("IP address. Searchable as String.")
    private String ipAddress;
    /**
     * This holds the directory's name rather than an ID, under the JSON name "workspaceDirectory".
     */
    @ApiModelProperty("Name of workspace directory.")
    private String workspaceDirectory;
    /**
     * This holds the owner's name, and its JSON name is "userName", matching the field in the
     * legacy no-connector summary.
     */
    @ApiModelProperty("Name of workspace owner. Searchable as String.")
    private String userName;
    @ApiModelProperty("Workspace ID, for example: \"ws-hlt453cld\". Searchable as String.")
    private String workspaceID;
    @ApiModelProperty("Bundle ID, for example: \"wsb-92b9h49ds\". Searchable as String.")
    private String bundleID;
    /**
     * This is a hardware description as text, for example "STANDARD". No fixed set of values is
     * checked here.
     */
    @ApiModelProperty("Hardware description, for example: \"STANDARD\". Searchable as String.")
    private String workspaceHardware;
    /**
     * This is free text, for example "POWER ON", which is worded differently from the "Powered On"
     * shown for VMware and vCloud summaries. Comparing states across summary types cannot rely on
     * one spelling.
     */
    @ApiModelProperty("Power state, for example, \"POWER ON\".")
    private String state;
    /**
     * The reference is stored as given and stays null until set. Jackson serializes it under the
     * name "metadata", from getMetadata.
     */
    @ApiModelProperty("List of name/value metadata pairs.")
    private VirtualMachineMetadatas metadata;
    
    
    /**
     * Get the cloud provider.
     * 
     * @return the cloud provider
     */
    public String getCloudProvider() {
        return cloudProvider;
    }
    
    /**
     * Set the cloud provider.
     * 
     * @param cloudProvider the new cloud provider
     */
    public void setCloudProvider(String cloudProvider) {
        this.cloudProvider = cloudProvider;
    }
    
    /**
     * Set the cloud provider.
     * 
     * @param cloudProvider the new cloud provider
     */
    public VirtualMachineSummaryWorkspace withCloudProvider(String cloudProvider) {
        this.cloudProvider = cloudProvider;
        return this;
    }
    
    /**
     * Get the account ID.
     * 
     * @return the account ID
     */
    public String getAccountID() {
        return accountID;
    }
    
    /**
     * Set the account ID.
     * 
     * @param accountID the new account ID
     */
    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    /**
     * Set the account ID.
     * 
     * @param accountID the new account ID
     */
    public VirtualMachineSummaryWorkspace withAccountID(String accountID) {
        this.accountID = accountID;
        return this;
    }
    
    /**
     * Get the IP address.
     * 
     * @return the IP address
     */
    @JsonProperty("IPAddress")
    public String getIPAddress() {
        return ipAddress;
    }

    /**
     * Set the IP address.
     * 
     * @param ipAddress the new IP address
     */
    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    /**
     * Set the IP address.
     * 
     * @param ipAddress the new IP address
     */
    public VirtualMachineSummaryWorkspace withIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }
    
    /**
     * Get the workspace directory.
     * 
     * @return the workspace directory
     */
    public String getWorkspaceDirectory() {
        return workspaceDirectory;
    }

    /**
     * Set the workspace directory.
     * 
     * @param workspaceDirectory the new workspace directory
     */
    public void setWorkspaceDirectory(String workspaceDirectory) {
        this.workspaceDirectory = workspaceDirectory;
    }
    
    /**
     * Set the workspace directory.
     * 
     * @param workspaceDirectory the new workspace directory
     */
    public VirtualMachineSummaryWorkspace withWorkspaceDirectory(String workspaceDirectory) {
        this.workspaceDirectory = workspaceDirectory;
        return this;
    }
    
    /**
     * Get the workspace owner.
     * 
     * @return the workspace owner
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set the workspace owner.
     * 
     * @param userName the new workspace owner
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    /**
     * Set the workspace owner.
     * 
     * @param userName the new workspace owner
     */
    public VirtualMachineSummaryWorkspace withUserName(String userName) {
        this.userName = userName;
        return this;
    }
    
    /**
     * Get the workspace ID.
     * 
     * @return the workspace ID
     */
    public String getWorkspaceID() {
        return workspaceID;
    }

    /**
     * Set the workspace ID.
     * 
     * @param workspaceID the new workspace ID
     */
    public void setWorkspaceID(String workspaceID) {
        this.workspaceID = workspaceID;
    }
    
    /**
     * Set the workspace ID.
     * 
     * @param workspaceID the new workspace ID
     */
    public VirtualMachineSummaryWorkspace withWorkspaceID(String workspaceID) {
        this.workspaceID = workspaceID;
        return this;
    }
    
    /**
     * Get the bundle ID.
     * 
     * @return the bundle ID
     */
    public String getBundleID() {
        return bundleID;
    }

    /**
     * Set the bundle ID.
     * 
     * @param bundleID the new bundle ID
     */
    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }
    
    /**
     * Set the bundle ID.
     * 
     * @param bundleID the new bundle ID
     */
    public VirtualMachineSummaryWorkspace withBundleID(String bundleID) {
        this.bundleID = bundleID;
        return this;
    }
    
    /**
     * Get the workspace hardware description.
     * 
     * @return the workspace hardware description
     */
    public String getWorkspaceHardware() {
        return workspaceHardware;
    }

    /**
     * Set the workspace hardware description.
     * 
     * @param workspaceHardware the new workspace hardware description
     */
    public void setWorkspaceHardware(String workspaceHardware) {
        this.workspaceHardware = workspaceHardware;
    }
    
    /**
     * Set the workspace hardware description.
     * 
     * @param workspaceHardware the new workspace hardware description
     */
    public VirtualMachineSummaryWorkspace withWorkspaceHardware(String workspaceHardware) {
        this.workspaceHardware = workspaceHardware;
        return this;
    }
    
    /**
     * Get the power state.
     * 
     * @return the power state
     */
    public String getState() {
        return state;
    }

    /**
     * Set the power state.
     * 
     * @param state the new power state
     */
    public void setState(String state) {
        this.state = state;
    }
    
    /**
     * Set the power state.
     * 
     * @param state the new power state
     */
    public VirtualMachineSummaryWorkspace withState(String state) {
        this.state = state;
        return this;
    }
    
    /**
     * Get the name/value metadata pairs.
     * @return the name/value metadata pairs
     */
    public VirtualMachineMetadatas getMetadata() {
        return metadata;
    }

    /**
     * Set the name/value metadata pairs.
     * @param metadata the new name/value metadata pairs
     */
    public void setMetadata(VirtualMachineMetadatas metadata) {
        this.metadata = metadata;
    }
    
    /**
     * Set the name/value metadata pairs.
     * @param metadata the new name/value metadata pairs
     */
    public VirtualMachineSummaryWorkspace withMetadata(VirtualMachineMetadatas metadata) {
        this.metadata = metadata;
        return this;
    }
}
