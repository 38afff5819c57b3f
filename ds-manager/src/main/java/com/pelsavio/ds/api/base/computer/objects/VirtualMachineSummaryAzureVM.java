package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Plain data holder for an Azure VM. It has instanceID and publicVirtualIPAddress, but no
 * deploymentModel, resourceGroup or securityGroup as in the ARM summary. All fields are
 * unvalidated Strings and may be null, and the root name is used only when Jackson wraps root
 * values.
 */
@JsonRootName("azureVMVirtualMachineSummary")
@ApiModel(description = "Details for an Azure virtual machine.")
public class VirtualMachineSummaryAzureVM {
	@ApiModelProperty(value = "Cloud provider: \"Azure\".")
	private String cloudProvider;

	@ApiModelProperty(value = "Subscription ID. Searchable as String.")
	private String subscriptionID;

	@ApiModelProperty(value = "Operating system, for example: \"Microsoft Windows\". Searchable as String.")
	private String operatingSystem;

	/**
	 * Kept apart from publicIPAddress; setting one of the two never touches the other.
	 */
	@ApiModelProperty(value = "Public virtual IP address. Searchable as String.")
	private String publicVirtualIPAddress;

	@ApiModelProperty(value = "Private IP address. Searchable as String.")
	private String privateIPAddress;

	@ApiModelProperty(value = "Public IP address. Searchable as String.")
	private String publicIPAddress;

	@ApiModelProperty(value = "Physical location of the VM, for example: \"East US\". Searchable as String.")
	private String location;

	@ApiModelProperty(value = "DNS name, for example: \"demo-vm.cloudapp.example\". Searchable as String.")
	private String dnsName;

	@ApiModelProperty(value = "Instance ID. Searchable as String.")
	private String instanceID;

	@ApiModelProperty(value = "Image ID, for example: \"a699494373c04fc0bc8f2bb1389d6106__Windows-Server-2012-R2-"
			+ "201503.01-en.us-127GB.vhd\". Searchable as String.")
	private String imageID;

	@ApiModelProperty(value = "Cloud service, for example: \"DEMO-VM\". Searchable as String.")
	private String cloudService;

	@ApiModelProperty(value = "Deployment ID, for example: \"76ab36a0fb8d4c4ab6b802acdf58b3a4\". Searchable as String.")
	private String deploymentID;

	@ApiModelProperty(value = "Hardware type, for example: \"Standard_DS1_v2\". Searchable as String.")
	private String type;

	/**
	 * Free text; "POWER ON" is only an example, and no fixed set of values is enforced.
	 */
	@ApiModelProperty(value = "Power state, for example, \"POWER ON\".")
	private String state;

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
	public VirtualMachineSummaryAzureVM withCloudProvider(String cloudProvider) {
		// Changes this instance and returns it rather than a new object, so chained with calls all
		// land on one summary. The other with methods of this type behave the same way.
		this.cloudProvider = cloudProvider;
		return this;
	}

	/**
	 * @return Returns subscriptionID.
	 */
	public String getSubscriptionID() {
		return subscriptionID;
	}

	/**
	 * @param subscriptionID Sets subscriptionID.
	 */
	public void setSubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	/**
	 * @param subscriptionID Sets subscriptionID and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureVM withSubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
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
	public VirtualMachineSummaryAzureVM withOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
		return this;
	}

	/**
	 * @return Returns publicVirtualIPAddress.
	 */
	public String getPublicVirtualIPAddress() {
		// The lowercase "p" after "get" makes Jackson derive the key "publicVirtualIPAddress"
		// unchanged.
		return publicVirtualIPAddress;
	}

	/**
	 * @param publicVirtualIPAddress Sets publicVirtualIPAddress.
	 */
	public void setPublicVirtualIPAddress(String publicVirtualIPAddress) {
		this.publicVirtualIPAddress = publicVirtualIPAddress;
	}

	/**
	 * @param publicVirtualIPAddress Sets publicVirtualIPAddress and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureVM withPublicVirtualIPAddress(String publicVirtualIPAddress) {
		this.publicVirtualIPAddress = publicVirtualIPAddress;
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
	public VirtualMachineSummaryAzureVM withPrivateIPAddress(String privateIPAddress) {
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
	public VirtualMachineSummaryAzureVM withPublicIPAddress(String publicIPAddress) {
		this.publicIPAddress = publicIPAddress;
		return this;
	}

	/**
	 * @return Returns location.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param location Sets location.
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @param location Sets location and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureVM withLocation(String location) {
		this.location = location;
		return this;
	}

	/**
	 * @return Returns dnsName.
	 */
	@JsonProperty("DNSName")
	public String getDNSName() {
		// The annotation pins the key to "DNSName". Jackson's default for getDNSName would be
		// "dnsname", because the leading capitals are lowercased.
		return dnsName;
	}

	/**
	 * @param dnsName Sets dnsName.
	 */
	public void setDNSName(String dnsName) {
		this.dnsName = dnsName;
	}

	/**
	 * @param dnsName Sets dnsName and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureVM withDNSName(String dnsName) {
		this.dnsName = dnsName;
		return this;
	}

	/**
	 * @return Returns instanceID.
	 */
	public String getInstanceID() {
		// The derived key is "instanceID", matching the field name, so no annotation is needed.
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
	public VirtualMachineSummaryAzureVM withInstanceID(String instanceID) {
		this.instanceID = instanceID;
		return this;
	}

	/**
	 * @return Returns imageID.
	 */
	public String getImageID() {
		return imageID;
	}

	/**
	 * @param imageID Sets imageID.
	 */
	public void setImageID(String imageID) {
		this.imageID = imageID;
	}

	/**
	 * @param imageID Sets imageID and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureVM withImageID(String imageID) {
		this.imageID = imageID;
		return this;
	}

	/**
	 * @return Returns cloudService.
	 */
	public String getCloudService() {
		return cloudService;
	}

	/**
	 * @param cloudService Sets cloudService.
	 */
	public void setCloudService(String cloudService) {
		this.cloudService = cloudService;
	}

	/**
	 * @param cloudService Sets cloudService and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureVM withCloudService(String cloudService) {
		this.cloudService = cloudService;
		return this;
	}

	/**
	 * @return Returns deploymentID.
	 */
	public String getDeploymentID() {
		return deploymentID;
	}

	/**
	 * @param deploymentID Sets deploymentID.
	 */
	public void setDeploymentID(String deploymentID) {
		this.deploymentID = deploymentID;
	}

	/**
	 * @param deploymentID Sets deploymentID and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureVM withDeploymentID(String deploymentID) {
		this.deploymentID = deploymentID;
		return this;
	}

	/**
	 * @return Returns type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type Sets type.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param type Sets type and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureVM withType(String type) {
		this.type = type;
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
	public VirtualMachineSummaryAzureVM withState(String state) {
		this.state = state;
		return this;
	}
}
