package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A VMware virtual machine.
 */
@JsonRootName("vmwareVMVirtualMachineSummary")
@ApiModel(description = "Details of a VMWare virtual machine.")
public class VirtualMachineSummaryVMwareVM {
    
    /**
     * Every field here is display text or arrays of text as supplied. Nothing is parsed or
     * validated, and unset fields stay null.
     */
    @ApiModelProperty("Operating system, for example: \"Microsoft Windows Server 2012 (64-bit)\". Searchable as String.")
    private String operatingSystem;
    /**
     * The field and getCPU share the implicit name "cpu", so this annotation renames the whole
     * property to "CPU". The value is text such as "4 vCPU", and no count is extracted from it
     * here.
     */
    @JsonProperty("CPU")
    @ApiModelProperty("Number and type of CPUs, for example: \"4 vCPU\". Searchable as Numeric.")
    private String cpu;
    /**
     * This keeps the unit and grouping comma, for example "12,288 MB". It is never converted to a
     * number here.
     */
    @ApiModelProperty("Memory allocation, for example: \"12,288 MB\".")
    private String memory;
    /**
     * This has no annotation. The default name from getVMWareTools lowercases only the leading
     * "VMW", which gives "vmwareTools". Renaming the getter would change the wire name.
     */
    @ApiModelProperty("VMware tools status, for example: \"OK\".")
    private String vmwareTools;
    /**
     * "IPAddress" and "DNSName" are fixed on their getters. The default names derived from
     * getIPAddress and getDNSName would be "ipaddress" and "dnsname".
     */
    @ApiModelProperty("IP address. Searchable as String.")
    private String ipAddress;
    @ApiModelProperty("DNS name, for example: \"vm-07-x64-2.hosts.example\". Searchable as String.")
    private String dnsName;
    /**
     * The default name from getBiosUUID is "biosUUID", since only the leading "B" is lowercased.
     */
    @ApiModelProperty("BIOS UUID, for example: \"421e1137-5c49-56e4-246d-9bf7637e69f5\". Searchable as String.")
    private String biosUUID;
    @ApiModelProperty("vCenter UUID, for example: \"501e42ef-4042-de6a-9e13-4edfc6bfe2bb\". Searchable as String.")
    private String vCenterUUID;
    @ApiModelProperty("Power state, for example: \"Powered On\".")
    private String state;
    /**
     * The setters store the array passed in rather than a copy, and the getters return that same
     * array. Later changes to it by either side show in this object.
     */
    @ApiModelProperty("Notes associated with the VM.")
    private String[] notes;
    /**
     * The default name from getNSXSecurityGroups would be "nsxsecurityGroups". The getter's
     * annotation fixes it as "NSXSecurityGroups".
     */
    @ApiModelProperty("List of NSX Security Groups.")
    private String[] nsxSecurityGroups;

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
    public VirtualMachineSummaryVMwareVM withOperatingSystem(String operatingSystem) {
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
    public VirtualMachineSummaryVMwareVM withIPAddress(String ipAddress) {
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
    public VirtualMachineSummaryVMwareVM withDNSName(String dnsName) {
        this.dnsName = dnsName;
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
    public VirtualMachineSummaryVMwareVM withState(String state) {
        this.state = state;
        return this;
    }
    
    /**
     * Get the number and tpe of CPUs.
     * 
     * @return the CPU information
     */
    public String getCPU() {
        return cpu;
    }

    /**
     * Set the number and type of CPUs.
     * 
     * @param cpu the new CPU information
     */
    public void setCPU(String cpu) {
        this.cpu = cpu;
    }
    
    /**
     * Set the number and type of CPUs.
     * 
     * @param cpu the new CPU information
     */
    public VirtualMachineSummaryVMwareVM withCPU(String cpu) {
        this.cpu = cpu;
        return this;
    }
    
    /**
     * Get the memory allocation.
     * 
     * @return the memory allocation
     */
    public String getMemory() {
        return memory;
    }

    /**
     * Set the memory allocation.
     * 
     * @param memory the new memory allocation
     */
    public void setMemory(String memory) {
        this.memory = memory;
    }
    
    /**
     * Set the memory allocation.
     * 
     * @param memory the new memory allocation
     */
    public VirtualMachineSummaryVMwareVM withMemory(String memory) {
        this.memory = memory;
        return this;
    }
    /**
     * Get the VMware tools status.
     * 
     * @return the VMware tools status
     */
    public String getVMWareTools() {
        return vmwareTools;
    }

    /**
     * Set the VMware tools status.
     * 
     * @param vmwareTools the new VMware tools status
     */
    public void setVMWareTools(String vmwareTools) {
        this.vmwareTools = vmwareTools;
    }
    
    /**
     * Set the VMware tools status.
     * 
     * @param vmwareTools the new VMware tools status
     */
    public VirtualMachineSummaryVMwareVM withVMWareTools(String vmwareTools) {
        this.vmwareTools = vmwareTools;
        return this;
    }
    
    /**
     * Get the BIOS UUID.
     * 
     * @return the BIOS UUID
     */
    public String getBiosUUID() {
        return biosUUID;
    }

    /**
     * Set the BIOS UUID.
     * 
     * @param biosUUID the new BIOS UUID
     */
    public void setBiosUUID(String biosUUID) {
        this.biosUUID = biosUUID;
    }
    
    /**
     * Set the BIOS UUID.
     * 
     * @param biosUUID the new BIOS UUID
     */
    public VirtualMachineSummaryVMwareVM withBiosUUID(String biosUUID) {
        this.biosUUID = biosUUID;
        return this;
    }
    
    /**
     * Get the vCenter UUID.
     * 
     * @return the vCenter UUID
     */
    @JsonProperty("vCenterUUID")
    public String getVCenterUUID() {
        return vCenterUUID;
    }

    /**
     * Set the vCenter UUID.
     * 
     * @param vCenterUUID the new vCenter UUID
     */
    public void setVCenterUUID(String vCenterUUID) {
        this.vCenterUUID = vCenterUUID;
    }
    
    /**
     * Set the vCenter UUID.
     * 
     * @param vCenterUUID the new vCenter UUID
     */
    public VirtualMachineSummaryVMwareVM withVCenterUUID(String vCenterUUID) {
        this.vCenterUUID = vCenterUUID;
        return this;
    }
    
    /**
     * Get the notes associated with the VM.
     * 
     * @return notes associated with the VM
     */
    public String[] getNotes() {
        return notes;
    }

    /**
     * Set the notes for the VM.
     * 
     * @param notes the new notes associated with the VM
     */
    public void setNotes(String[] notes) {
        this.notes = notes;
    }
    
    /**
     * Set the notes for the VM.
     * 
     * @param notes the new notes associated with the VM
     */
    public VirtualMachineSummaryVMwareVM withNotes(String[] notes) {
        this.notes = notes;
        return this;
    }
    
    /**
     * Get any associated NSX Security Groups.
     * 
     * @return a list of NSX Security Groups associated with the VM
     */
    @JsonProperty("NSXSecurityGroups")
    public String[] getNSXSecurityGroups() {
        return nsxSecurityGroups;
    }

    /**
     * Set the NSX security groups for the VM.
     * 
     * @param nsxSecurityGroups the new NSX security groups associated with the VM
     */
    public void setNSXSecurityGroups(String[] nsxSecurityGroups) {
        this.nsxSecurityGroups = nsxSecurityGroups;
    }
    
    /**
     * Set the NSX security groups for the VM.
     * 
     * @param nsxSecurityGroups the new NSX security groups associated with the VM
     */
    public VirtualMachineSummaryVMwareVM withNSXSecurityGroups(String[] nsxSecurityGroups) {
        this.nsxSecurityGroups = nsxSecurityGroups;
        return this;
    }
}
