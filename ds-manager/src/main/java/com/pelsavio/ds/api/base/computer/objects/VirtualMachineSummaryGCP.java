package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Plain data holder for a GCP VM. It is the only summary here with numeric fields and an array
 * field. The root name is used only when Jackson wraps root values.
 */
@JsonRootName("gcpVirtualMachineSummary")
@ApiModel(description = "Details of a GCP virtual machine.")
public class VirtualMachineSummaryGCP {
	@ApiModelProperty(value = "Cloud provider: \"GCP\".")
	private String cloudProvider;

	@ApiModelProperty(value = "Power state, for example, \"POWER ON\".")
	private String state;

	@ApiModelProperty(value = "Operating system, for example: \"Microsoft Windows (64 bit)\". Searchable as String.")
	private String operatingSystem;

	@ApiModelProperty(value = "Instance ID, for example: \"1234567890123456789\". Searchable as String.")
	private String instanceID;

	@ApiModelProperty(value = "Private IP address. Searchable as String.")
	private String privateIPAddress;

	@ApiModelProperty(value = "Public IP address. Searchable as String.")
	private String publicIPAddress;

	@ApiModelProperty(value = "Zone is a deployment area, for example: \"us-east1-d\". Searchable as String.")
	private String zone;

	/**
	 * The name attribute keeps the documented property name "vCPUs". The boxed Integer lets an
	 * unknown count stay null instead of reading as 0.
	 */
	@ApiModelProperty(value = "Number of vCPU. Searchable as Numeric.", name = "vCPUs")
	private Integer vCPUs;

	/**
	 * The value is in megabytes, so a 4 GB machine is stored as 4096. Being an Integer, null means
	 * no value, which is distinct from 0.
	 */
	@ApiModelProperty(value = "Memory size in megabyte. Searchable as Numeric.")
	private Integer memory;

	@ApiModelProperty(value = "List of key/value labels.")
	private VirtualMachineGCPLabels labels;

	/**
	 * The setter and the with method store the caller's array itself, not a copy. Later edits to
	 * that array change this summary.
	 */
	@ApiModelProperty(value = "List of network tags.")
	private String[] networkTags;

	/**
	 * @return Returns cloudProvider.
	 */
	public String getCloudProvider() {
		return cloudProvider;
	}

	/**
	 * @param cloudProvider Sets cloudProvider.
	 */
	public void setCloudProvider(String cloudProvider) {
		this.cloudProvider = cloudProvider;
	}

	/**
	 * @param cloudProvider Sets cloudProvider and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withCloudProvider(String cloudProvider) {
		this.cloudProvider = cloudProvider;
		return this;
	}

	/**
	 * @return Returns state.
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state Sets state.
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @param state Sets state and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withState(String state) {
		this.state = state;
		return this;
	}

	/**
	 * @return Returns operatingSystem.
	 */
	public String getOperatingSystem() {
		return operatingSystem;
	}

	/**
	 * @param operatingSystem Sets operatingSystem.
	 */
	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	/**
	 * @param operatingSystem Sets operatingSystem and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
		return this;
	}

	/**
	 * @return Returns instanceID.
	 */
	public String getInstanceID() {
		return instanceID;
	}

	/**
	 * @param instanceID Sets instanceID.
	 */
	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}

	/**
	 * @param instanceID Sets instanceID and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withInstanceID(String instanceID) {
		this.instanceID = instanceID;
		return this;
	}

	/**
	 * @return Returns privateIPAddress.
	 */
	public String getPrivateIPAddress() {
		return privateIPAddress;
	}

	/**
	 * @param privateIPAddress Sets privateIPAddress.
	 */
	public void setPrivateIPAddress(String privateIPAddress) {
		this.privateIPAddress = privateIPAddress;
	}

	/**
	 * @param privateIPAddress Sets privateIPAddress and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withPrivateIPAddress(String privateIPAddress) {
		this.privateIPAddress = privateIPAddress;
		return this;
	}

	/**
	 * @return Returns publicIPAddress.
	 */
	public String getPublicIPAddress() {
		return publicIPAddress;
	}

	/**
	 * @param publicIPAddress Sets publicIPAddress.
	 */
	public void setPublicIPAddress(String publicIPAddress) {
		this.publicIPAddress = publicIPAddress;
	}

	/**
	 * @param publicIPAddress Sets publicIPAddress and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withPublicIPAddress(String publicIPAddress) {
		this.publicIPAddress = publicIPAddress;
		return this;
	}

	/**
	 * @return Returns zone.
	 */
	public String getZone() {
		return zone;
	}

	/**
	 * @param zone Sets zone.
	 */
	public void setZone(String zone) {
		this.zone = zone;
	}

	/**
	 * @param zone Sets zone and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withZone(String zone) {
		this.zone = zone;
		return this;
	}

	/**
	 * @return Returns vCPUs.
	 */
	public Integer getvCPUs() {
		// With a lowercase "v" after "get", Jackson keeps the key "vCPUs". Renaming the getter to
		// getVCPUs would lowercase the leading capitals and yield "vcpus".
		return vCPUs;
	}

	/**
	 * @param vCPUs Sets vCPUs.
	 */
	public void setvCPUs(Integer vCPUs) {
		this.vCPUs = vCPUs;
	}

	/**
	 * @param vCPUs Sets vCPUs and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withvCPUs(Integer vCPUs) {
		// Changes this instance and returns it, so chained with calls all fill the same summary.
		this.vCPUs = vCPUs;
		return this;
	}

	/**
	 * @return Returns memory.
	 */
	public Integer getMemory() {
		return memory;
	}

	/**
	 * @param memory Sets memory.
	 */
	public void setMemory(Integer memory) {
		this.memory = memory;
	}

	/**
	 * @param memory Sets memory and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withMemory(Integer memory) {
		this.memory = memory;
		return this;
	}

	/**
	 * @return Returns labels.
	 */
	public VirtualMachineGCPLabels getLabels() {
		return labels;
	}

	/**
	 * @param labels Sets labels.
	 */
	public void setLabel(VirtualMachineGCPLabels labels) {
		this.labels = labels;
	}

	/**
	 * @param labels Sets labels and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withLabels(VirtualMachineGCPLabels labels) {
		this.labels = labels;
		return this;
	}

	/**
	 * @return Returns networkTags.
	 */
	public String[] getNetworkTags() {
		// Returns the stored array itself, so writes into it change this object.
		return networkTags;
	}

	/**
	 * @param networkTags Sets networkTags.
	 */
	public void setNetworkTag(String[] networkTags) {
		this.networkTags = networkTags;
	}

	/**
	 * @param networkTags Sets networkTags and Returns the summary object.
	 */
	public VirtualMachineSummaryGCP withNetworkTags(String[] networkTags) {
		this.networkTags = networkTags;
		return this;
	}
}
