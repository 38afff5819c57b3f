package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A vCloud instance.
 */
@JsonRootName("vcloudVMVirtualMachineSummary")
@ApiModel(description = "Details of a vCloud virtual machine.")
public class VirtualMachineSummaryVCloudVM {
    
    /**
     * The value is stored as given. The "vCloud" in the description is not enforced here.
     */
    @ApiModelProperty("Cloud provider: \"vCloud\".")
    private String cloudProvider;
    @ApiModelProperty("Operating system, for example: \"Microsoft Windows Server 2012 (64-bit)\". Searchable as String.")
    private String operatingSystem;
    @ApiModelProperty("IP address. Searchable as String.")
    private String ipAddress;
    /**
     * getDNSName pins "DNSName" for the same reason, since the default name would be "dnsname".
     */
    @ApiModelProperty("DNS name, for example: \"vm-07-x64-2.hosts.example\". Searchable as String.")
    private String dnsName;
    @ApiModelProperty("Instance ID. Searchable as String.")
    private String instanceID;
    /**
     * This holds the hardware type, and its JSON name is simply "type", taken from getType.
     */
    @ApiModelProperty("Hardware type. Searchable as String.")
    private String type;
    /**
     * This is free text as supplied, for example "Powered On". No fixed set of states is enforced.
     */
    @ApiModelProperty("Power state, for example: \"Powered On\".")
    private String state;
    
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
    public VirtualMachineSummaryVCloudVM withCloudProvider(String cloudProvider) {
        // This returns this instance for chaining. Otherwise it does exactly what setCloudProvider
        // does.
        this.cloudProvider = cloudProvider;
        return this;
    }
    
    /**
     * Get the operating system.
     * 
     * @return the operating system
     */
    public String getOperatingSystem() {
        return operatingSystem;
    }
    
    /**
     * Set the operating system.
     * 
     * @param operatingSystem the new operating system
     */
    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    /**
     * Set the operating system.
     * 
     * @param operatingSystem the new operating system
     */
    public VirtualMachineSummaryVCloudVM withOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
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
    public VirtualMachineSummaryVCloudVM withIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }
    
    /**
     * Get the DNS name.
     * 
     * @return the DNS name
     */
    @JsonProperty("DNSName")
    public String getDNSName() {
        return dnsName;
    }

    /**
     * Set the DNS name.
     * 
     * @param dnsName the new DNS name
     */
    public void setDNSName(String dnsName) {
        this.dnsName = dnsName;
    }
    
    /**
     * Set the DNS name.
     * 
     * @param dnsName the new DNS name
     */
    public VirtualMachineSummaryVCloudVM withDNSName(String dnsName) {
        this.dnsName = dnsName;
        return this;
    }
    
    /**
     * Get the instance ID.
     * 
     * @return the instance ID
     */
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Set the instance ID.
     * 
     * @param instanceID the new instance ID
     */
    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }
    
    /**
     * Set the instance ID.
     * 
     * @param instanceID the new instance ID
     */
    public VirtualMachineSummaryVCloudVM withInstanceID(String instanceID) {
        this.instanceID = instanceID;
        return this;
    }
    
    /**
     * Get the hardware type.
     * 
     * @return the hardware type
     */
    public String getType() {
        return type;
    }

    /**
     * Set the hardware type.
     * 
     * @param type the new hardware type
     */
    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * Set the hardware type.
     * 
     * @param type the new hardware type
     */
    public VirtualMachineSummaryVCloudVM withType(String type) {
        this.type = type;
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
    public VirtualMachineSummaryVCloudVM withState(String state) {
        this.state = state;
        return this;
    }
}
