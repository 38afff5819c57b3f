package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Plain data holder for an AWS EC2 instance. Most fields are unvalidated Strings that may be null.
 * securityGroups and metadata are nested objects rather than text. The root name is used only when
 * Jackson wraps root values.
 */
@JsonRootName("ec2VirtualMachineSummary")
@ApiModel(description = "Details of an AWS EC2 virtual machine.")
public class VirtualMachineSummaryEC2 {
	@ApiModelProperty(value = "Cloud provider: \"AWS\".")
	private String cloudProvider;

	@ApiModelProperty(value = "Account ID. Searchable as String.")
	private String accountID;

	@ApiModelProperty(value = "Operating system, for example: \"Microsoft Windows (64 bit)\". Searchable as String.")
	private String operatingSystem;

	@ApiModelProperty(value = "Private IP address. Searchable as String.")
	private String privateIPAddress;

	@ApiModelProperty(value = "Public IP address. Searchable as String.")
	private String publicIPAddress;

	@ApiModelProperty(value = "Availability Zone, for example: \"us-east-1a\". Searchable as String.")
	private String availabilityZone;

	@ApiModelProperty(value = "DNS name, for example: \"ec2-203-0-113-45.compute-1.amazonaws.com\". Searchable "
			+ "as String.")
	private String dnsName;

	@ApiModelProperty(value = "Instance ID, for example: \"i-0e80f75f9532ad1ba\". Searchable as String.")
	private String instanceID;

	@ApiModelProperty(value = "AMI ID, for example: \"ami-1b05b10d\". Searchable as String.")
	private String amiID;

	/**
	 * The setter keeps the reference it is given, and the getter hands back that same object.
	 * Changes made through either reference show up in both places.
	 */
	@ApiModelProperty(value = "List of security groups.")
	private VirtualMachineSecurityGroups securityGroups;

	@ApiModelProperty(value = "Instance type, for example: \"t2.micro\". Searchable as String.")
	private String type;

	@ApiModelProperty(value = "Virtualization type, for example: \"hvm\". Searchable as String.")
	private String virtualizationType;

	@ApiModelProperty(value = "Power state, for example, \"POWER ON\".")
	private String state;

	/**
	 * Held by reference in the same way as securityGroups; nothing here copies it.
	 */
	@ApiModelProperty(value = "List of name/value metadata pairs.")
	private VirtualMachineMetadatas metadata;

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
	public VirtualMachineSummaryEC2 withCloudProvider(String cloudProvider) {
		// Changes this instance and returns it, not a copy.
		// withInstanceID(...).withType("t2.micro") fills one object, and every with method of this
		// type works the same way.
		this.cloudProvider = cloudProvider;
		return this;
	}

	/**
	 * @return Returns accountID.
	 */
	public String getAccountID() {
		return accountID;
	}

	/**
	 * @param accountID Sets accountID.
	 */
	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}

	/**
	 * @param accountID Sets accountID and Returns the summary object.
	 */
	public VirtualMachineSummaryEC2 withAccountID(String accountID) {
		this.accountID = accountID;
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
	public VirtualMachineSummaryEC2 withOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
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
	public VirtualMachineSummaryEC2 withPrivateIPAddress(String privateIPAddress) {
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
	public VirtualMachineSummaryEC2 withPublicIPAddress(String publicIPAddress) {
		this.publicIPAddress = publicIPAddress;
		return this;
	}

	/**
	 * @return Returns availabilityZone.
	 */
	public String getAvailabilityZone() {
		return availabilityZone;
	}

	/**
	 * @param availabilityZone Sets availabilityZone.
	 */
	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}

	/**
	 * @param availabilityZone Sets availabilityZone and Returns the summary object.
	 */
	public VirtualMachineSummaryEC2 withAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
		return this;
	}

	/**
	 * @return Returns dnsName.
	 */
	@JsonProperty("DNSName")
	public String getDNSName() {
		// The key is "DNSName" only because of this annotation. The default naming of getDNSName
		// would give "dnsname".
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
	public VirtualMachineSummaryEC2 withDNSName(String dnsName) {
		this.dnsName = dnsName;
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
	public VirtualMachineSummaryEC2 withInstanceID(String instanceID) {
		this.instanceID = instanceID;
		return this;
	}

	/**
	 * @return Returns amiID.
	 */
	@JsonProperty("amiID")
	public String getAMIID() {
		// Jackson would turn getAMIID into the key "amiid" by lowercasing the leading capitals.
		// The annotation keeps "amiID", matching the field name.
		return amiID;
	}

	/**
	 * @param amiID Sets amiID.
	 */
	public void setAMIID(String amiID) {
		this.amiID = amiID;
	}

	/**
	 * @param amiID Sets amiID and Returns the summary object.
	 */
	public VirtualMachineSummaryEC2 withAMIID(String amiID) {
		this.amiID = amiID;
		return this;
	}

	/**
	 * @return Returns securityGroups.
	 */
	public VirtualMachineSecurityGroups getSecurityGroups() {
		// The returned object is the stored instance itself, so a caller's changes to it alter
		// this summary.
		return securityGroups;
	}

	/**
	 * @param securityGroups Sets securityGroups.
	 */
	public void setSecurityGroups(VirtualMachineSecurityGroups securityGroups) {
		this.securityGroups = securityGroups;
	}

	/**
	 * @param securityGroups Sets securityGroups and Returns the summary object.
	 */
	public VirtualMachineSummaryEC2 withSecurityGroups(VirtualMachineSecurityGroups securityGroups) {
		this.securityGroups = securityGroups;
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
	public VirtualMachineSummaryEC2 withType(String type) {
		this.type = type;
		return this;
	}

	/**
	 * @return Returns virtualizationType.
	 */
	public String getVirtualizationType() {
		return virtualizationType;
	}

	/**
	 * @param virtualizationType Sets virtualizationType.
	 */
	public void setVirtualizationType(String virtualizationType) {
		this.virtualizationType = virtualizationType;
	}

	/**
	 * @param virtualizationType Sets virtualizationType and Returns the summary object.
	 */
	public VirtualMachineSummaryEC2 withVirtualizationType(String virtualizationType) {
		this.virtualizationType = virtualizationType;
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
	public VirtualMachineSummaryEC2 withState(String state) {
		this.state = state;
		return this;
	}

	/**
	 * @return Returns metadata.
	 */
	public VirtualMachineMetadatas getMetadata() {
		return metadata;
	}

	/**
	 * @param metadata Sets metadata.
	 */
	public void setMetadata(VirtualMachineMetadatas metadata) {
		this.metadata = metadata;
	}

	/**
	 * @param metadata Sets metadata and Returns the summary object.
	 */
	public VirtualMachineSummaryEC2 withMetadata(VirtualMachineMetadatas metadata) {
		this.metadata = metadata;
		return this;
	}
}
