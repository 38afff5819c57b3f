package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Plain data holder for one Azure VM managed through Resource Manager. Every field is a String
 * that is stored as given, with no checks, so any of them may be null or empty. The root name
 * applies only when Jackson is set to wrap root values, and it differs from the root name of each
 * other summary type.
 */
@JsonRootName("azureARMVirtualMachineSummary")
@ApiModel(description = "Details of an Azure virtual machine that is managed using the Azure Resource Manager (ARM).")
public class VirtualMachineSummaryAzureARM {
	@ApiModelProperty(value = "Cloud provider: \"Azure\".")
	private String cloudProvider;

	@ApiModelProperty(value = "Subscription ID. Searchable as String.")
	private String subscriptionID;

	/**
	 * Free text. Nothing here limits it to the two values in the description, although this type
	 * is meant for Resource Manager machines.
	 */
	@ApiModelProperty(value = "Deployment model: \"Classic\" or \"Resource Manager\".")
	private String deploymentModel;

	@ApiModelProperty(value = "Name of resource group. Searchable as String.")
	private String resourceGroup;

	@ApiModelProperty(value = "Power state, for example, \"POWER ON\".")
	private String state;

	@ApiModelProperty(value = "Physical location of the resource, for example: \"East US\". Searchable as String.")
	private String location;

	@ApiModelProperty(value = "Hardware type, for example: \"Standard_DS1_v2\". Searchable as String.")
	private String type;

	@ApiModelProperty(value = "Operating system, for example: \"Microsoft Windows\". Searchable as String.")
	private String operatingSystem;

	/**
	 * The JSON key for this field is "DNSName", set on the getter, not the field name dnsName.
	 */
	@ApiModelProperty(value = "DNS name, for example: \"demo-vm.cloudapp.example\". Searchable as String.")
	private String dnsName;

	@ApiModelProperty(value = "Public IP address. Searchable as String.")
	private String publicIPAddress;

	@ApiModelProperty(value = "Private IP address. Searchable as String.")
	private String privateIPAddress;

	@ApiModelProperty(value = "Cloud service, for example: \"DEMO-VM\". Searchable as String.")
	private String cloudService;

	@ApiModelProperty(value = "Deployment ID, for example: \"76ab36a0fb8d4c4ab6b802acdf58b3a4\". Searchable as String.")
	private String deploymentID;

	@ApiModelProperty(value = "Image ID, for example: \"a699494373c04fc0bc8f2bb1389d6106__Windows-Server-2012-R2-"
			+ "201503.01-en.us-127GB.vhd\". Searchable as String.")
	private String imageID;

	/**
	 * A single group name as a String, whereas the EC2 summary keeps its security groups in a
	 * nested list object.
	 */
	@ApiModelProperty(value = "Network security group, for example: \"bh-Win10Pro-1-nsg\". Searchable as String.")
	private String securityGroup;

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
	public VirtualMachineSummaryAzureARM withCloudProvider(String cloudProvider) {
		// Changes this instance and returns it rather than a copy. A chain such as
		// withLocation("East US").withType("Standard_DS1_v2") therefore fills one object. The same
		// holds for every with method below.
		this.cloudProvider = cloudProvider;
		return this;
	}

	/**
	 * @return Returns subscriptionID.
	 */
	public String getSubscriptionID() {
		// The getter name starts with a lowercase letter after "get", so Jackson's derived key
		// stays "subscriptionID" with its capitals. No annotation is needed here, unlike
		// getDNSName.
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
	public VirtualMachineSummaryAzureARM withSubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
		return this;
	}

	/**
	 * @return Returns deploymentModel.
	 */
	public String getDeploymentModel() {
		return deploymentModel;
	}

	/**
	 * @param deploymentModel Sets deploymentModel.
	 */
	public void setDeploymentModel(String deploymentModel) {
		this.deploymentModel = deploymentModel;
	}

	/**
	 * @param deploymentModel Sets deploymentModel and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureARM withDeploymentModel(String deploymentModel) {
		this.deploymentModel = deploymentModel;
		return this;
	}

	/**
	 * @return Returns resourceGroup.
	 */
	public String getResourceGroup() {
		return resourceGroup;
	}

	/**
	 * @param resourceGroup Sets resourceGroup.
	 */
	public void setResourceGroup(String resourceGroup) {
		this.resourceGroup = resourceGroup;
	}

	/**
	 * @param resourceGroup Sets resourceGroup and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureARM withResourceGroup(String resourceGroup) {
		this.resourceGroup = resourceGroup;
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
	public VirtualMachineSummaryAzureARM withState(String state) {
		this.state = state;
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
	public VirtualMachineSummaryAzureARM withLocation(String location) {
		this.location = location;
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
	public VirtualMachineSummaryAzureARM withType(String type) {
		this.type = type;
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
	public VirtualMachineSummaryAzureARM withOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
		return this;
	}

	/**
	 * @return Returns dnsName.
	 */
	@JsonProperty("DNSName")
	public String getDNSName() {
		// Without the annotation Jackson would lowercase the leading capitals of "DNSName" and
		// emit "dnsname". The annotation fixes the key as "DNSName". setDNSName has the same
		// derived name, so input is read from that key too.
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
	public VirtualMachineSummaryAzureARM withDNSName(String dnsName) {
		this.dnsName = dnsName;
		return this;
	}

	/**
	 * @return Returns publicIPAddress.
	 */
	public String getPublicIPAddress() {
		// The derived key is "publicIPAddress", because the leading "p" keeps the later capitals
		// unchanged.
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
	public VirtualMachineSummaryAzureARM withPublicIPAddress(String publicIPAddress) {
		this.publicIPAddress = publicIPAddress;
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
	public VirtualMachineSummaryAzureARM withPrivateIPAddress(String privateIPAddress) {
		this.privateIPAddress = privateIPAddress;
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
	public VirtualMachineSummaryAzureARM withCloudService(String cloudService) {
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
	public VirtualMachineSummaryAzureARM withDeploymentID(String deploymentID) {
		this.deploymentID = deploymentID;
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
	public VirtualMachineSummaryAzureARM withImageID(String imageID) {
		this.imageID = imageID;
		return this;
	}

	/**
	 * @return Returns securityGroup.
	 */
	public String getSecurityGroup() {
		return securityGroup;
	}

	/**
	 * @param securityGroup Sets securityGroup.
	 */
	public void setSecurityGroup(String securityGroup) {
		this.securityGroup = securityGroup;
	}

	/**
	 * @param securityGroup Sets securityGroup and Returns the summary object.
	 */
	public VirtualMachineSummaryAzureARM withSecurityGroup(String securityGroup) {
		this.securityGroup = securityGroup;
		return this;
	}

}
