/*
 * Holds one computer group as it is sent and received through the API, as a bean whose fields
 * Jackson maps to JSON and whose annotations feed the Swagger model. Jackson ignores every field
 * marked READ_ONLY when it reads a request body. That leaves name, description and parentGroupID
 * as the only fields a request can fill, while all the fields appear on output. Three nested enums
 * convert between integer codes and JSON-named constants, and their lookup methods throw
 * IllegalArgumentException when nothing matches. Each field has a getter, a setter and a
 * with-method that sets the field on this same instance and returns it for chaining.
 */
package com.pelsavio.ds.api.base.computergroup.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * When the mapper wraps root values, a single group is written under the key computerGroup;
 * without root wrapping this name has no effect.
 */
@JsonRootName("computerGroup")
@ApiModel(description = "Logical containers to organize computers that are protected by Deep Security Manager.")
public class ComputerGroup {
    /**
     * Written to JSON under the key ID rather than the field name; READ_ONLY means Jackson
     * includes it on output but skips any ID in a request body, so a client cannot set it through
     * deserialization.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the ComputerGroup. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    /**
     * Null on a new instance, since neither an initializer nor a constructor in this class sets
     * it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Specifies what type the ComputerGroup is. Defaults to `folder`", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Type type;

    /**
     * Unlike most fields, name, description and parentGroupID carry no access restriction, so
     * Jackson both reads them from request bodies and writes them on output.
     */
    @ApiModelProperty(value = "Name of the ComputerGroup. Searchable as String.")
    private String name;

    @ApiModelProperty(value = "Description of the ComputerGroup. Searchable as String.")
    private String description;

    /**
     * Boxed so it can be null, which the description pairs with the group sitting at the root.
     */
    @ApiModelProperty(value = "ID of the ComputerGroup's parent group. Empty if the parent is a root ComputerGroup. " +
            "ComputerGroup will be a root group unless a valid value for `parentGroupID` is set. Searchable as Numeric.")
    private Integer parentGroupID;

    /**
     * Like the other boxed IDs, a value never set stays null rather than 0; it is 0 only when a
     * caller stores 0.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the ComputerGroup's directory server. Set to `0` if the group is not a directory server. " +
            "Searchable as Numeric.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer directoryID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "External ID of the ComputerGroup. Empty if the ComputerGroup is not created/managed by " +
            "a cloud account. Searchable as String.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String externalID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the ComputerGroup as it exists in VMware vCloud. Set to `0` if the ComputerGroup " +
            "is not from vCloud. Searchable as Numeric.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer virtualID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Type of the ComputerGroup as it exists in VMware vCloud. Set to `0` if the ComputerGroup " +
            "is not from vCloud. Searchable as Numeric.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer virtualType;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Name of the ComputerGroup as it exists in VMware vCloud. Ignored if the ComputerGroup " +
            "is not from vCloud. Searchable as String.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String virtualName;

    /**
     * Holds the enum rather than the raw platform code; CloudType.forValue turns a stored code
     * into a constant, for example the Amazon provider code into AMAZON.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Cloud platform of the ComputerGroup.  Ignored if the ComputerGroup does not represent a " +
            "cloud container. Searchable as Choice.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private CloudType cloudType;

    /**
     * Typed with the nested CloudResourceType, whose simple name hides the core cloud class of the
     * same name everywhere inside this file.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Cloud container type of the ComputerGroup. This is platform dependent." +
            " Ignored if the ComputerGroup does not represent a cloud container. Searchable as Numeric.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private CloudResourceType cloudResourceType;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Cloud container ID of the ComputerGroup. Ignored if the ComputerGroup " +
            "does not represent a cloud container. Searchable as Numeric.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer cloudID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Amazon Web Services account ID of the ComputerGroup. Set to `0` if the ComputerGroup does" +
            " not represent an Amazon Web Services account. Searchable as Numeric.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer amazonAccountID;

    /**
     * The description ties this field to amazonWorkspacesID, which carries the ID instead for a
     * WorkSpaces node under a region; the class keeps the two fields independent.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Amazon Web Services region ID of the ComputerGroup. Set to `0` if the ComputerGroup does " +
            "not represent an Amazon Web Services region. amazonWorkspacesID will be used instead if the ComputerGroup " +
            "represents an Amazon Web Services WorkSpaces node. Searchable as Numeric.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long amazonRegionID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Amazon Web Services Virtual Private Cloud ID of the ComputerGroup. Set to `0` if the " +
            "ComputerGroup does not represent an Amazon Web Services Virtual Private Cloud. Searchable as Numeric.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long amazonVPCID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Amazon Web Services subnet ID of the ComputerGroup. Set to `0` if the ComputerGroup does " +
            "not represent an Amazon Web Services subnet. Searchable as Numeric.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long amazonSubnetID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Amazon Web Services WorkSpaces ID of the ComputerGroup. Set to `0` if the ComputerGroup" +
            " does not represent an Amazon Web Services WorkSpace. Will be used instead of amazonRegionID if the " +
            "ComputerGroup represents a WorkSpaces node under a region. Searchable as Numeric.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long amazonWorkspacesID;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Amazon Web Services directory ID of the ComputerGroup. Set to `0` if the ComputerGroup " +
            "does not represent an Amazon Web Services directory. Searchable as Numeric.",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long amazonDirectoryID;

    /**
     * Pairs each cloud platform's JSON name with the integer code used by the core cloud layer.
     * Four codes come from CloudProvider and the GCP code from ConnectorProviderType, so the codes
     * are only as distinct as those two sources make them.
     */
    public enum CloudType implements APIEnum{
        @JsonProperty("amazon")
        AMAZON(CloudProvider.AMAZON.getProviderCode()),
        @JsonProperty("vcloud-private-cloud")
        VCLOUD_PRIVATE_CLOUD(CloudProvider.VCLOUD_PRIVATE_CLOUD.getProviderCode()),
        @JsonProperty("azure")
        AZURE(CloudProvider.AZURE.getProviderCode()),
        @JsonProperty("azure-arm")
        AZURE_ARM(CloudProvider.AZURE_ARM.getProviderCode()),
        @JsonProperty("gcp")
        GCP(ConnectorProviderType.GOOGLE.getTypeCode());

        /**
         * Fixed at construction from the provider code; getValue returns it and forValue compares
         * against it.
         */
        private final int value;

        CloudType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return this.value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code equals value,
         * so the lookup is linear in the number of constants. A code n that matches none throws
         * IllegalArgumentException whose message is n written as a decimal string.
         */
        public static CloudType forValue(int value) {
            for (CloudType t: values()){
                if (t.value == value){
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
    /**
     * Maps JSON names for cloud container kinds onto type codes of the core resource type, which
     * is named by its full package path because this nested enum hides the simple name. PHYSICAL
     * takes the core UNDEFINED code, so a resource carrying that undefined code resolves to
     * physical.
     */
    public enum CloudResourceType implements APIEnum{
        @JsonProperty("physical")
        PHYSICAL(com.pelsavio.manager.core.cloud.api.CloudResourceType.UNDEFINED.getTypeCode()),
        @JsonProperty("top-level")
        TOP_LEVEL(com.pelsavio.manager.core.cloud.api.CloudResourceType.TOP_LEVEL.getTypeCode()),
        @JsonProperty("partition")
        PARTITION(com.pelsavio.manager.core.cloud.api.CloudResourceType.PARTITION.getTypeCode()),

        // Amazon tree nodes
        @JsonProperty("aws-ec2-instance")
        AWS_EC2_INSTANCE(com.pelsavio.manager.core.cloud.api.CloudResourceType.AWS_EC2_INSTANCE.getTypeCode()),
        @JsonProperty("aws-workspace")
        AWS_WORKSPACE(com.pelsavio.manager.core.cloud.api.CloudResourceType.AWS_WORKSPACE.getTypeCode()),

        // vCloud tree nodes
        @JsonProperty("vcloud-organization")
        VCLOUD_ORGANIZATION(com.pelsavio.manager.core.cloud.api.CloudResourceType.VCLOUD_ORGANIZATION.getTypeCode()),
        @JsonProperty("vcloud-catalog")
        VCLOUD_CATALOG(com.pelsavio.manager.core.cloud.api.CloudResourceType.VCLOUD_CATALOG.getTypeCode()),
        @JsonProperty("vcloud-networks")
        VCLOUD_NETWORKS(com.pelsavio.manager.core.cloud.api.CloudResourceType.VCLOUD_NETWORKS.getTypeCode()),
        @JsonProperty("vcloud-virtual-data-center")
        VCLOUD_VIRTUAL_DATA_CENTER(com.pelsavio.manager.core.cloud.api.CloudResourceType.VCLOUD_VIRTUAL_DATA_CENTER.getTypeCode()),
        @JsonProperty("vcloud-virtual-application")
        VCLOUD_VIRTUAL_APPLICATION(com.pelsavio.manager.core.cloud.api.CloudResourceType.VCLOUD_VIRTUAL_APPLICATION.getTypeCode()),
        @JsonProperty("vcloud-virtual-application-template")
        VCLOUD_VIRTUAL_APPLICATION_TEMPLATE(com.pelsavio.manager.core.cloud.api.CloudResourceType.VCLOUD_VIRTUAL_APPLICATION_TEMPLATE.getTypeCode()),
        @JsonProperty("vcloud-virtual-machine")
        VCLOUD_VIRTUAL_MACHINE(com.pelsavio.manager.core.cloud.api.CloudResourceType.VCLOUD_VIRTUAL_MACHINE.getTypeCode()),

        // Azure/ARM tree nodes
        @JsonProperty("azure-instance")
        AZURE_INSTANCE(com.pelsavio.manager.core.cloud.api.CloudResourceType.AZURE_INSTANCE.getTypeCode()),
        @JsonProperty("azure-arm-instance")
        AZURE_ARM_INSTANCE(com.pelsavio.manager.core.cloud.api.CloudResourceType.AZURE_ARM_INSTANCE.getTypeCode());

        /**
         * Set once from the core type code; it is both what getValue reports and what forValue
         * matches.
         */
        private final int value;

        CloudResourceType(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return this.value;
        }

        /**
         * Uses the same first-match scan as CloudType.forValue; a code that matches no constant
         * here throws IllegalArgumentException carrying that number.
         */
        public static CloudResourceType forValue(int value) {
            for (CloudResourceType t: values()){
                if (t.value == value){
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Each constant carries an integer code and an underscore name in addition to its hyphenated
     * JSON name. Only AD_ADD_DIRECTORY has code 1 and every other constant has code 2, so the code
     * alone does not tell the kinds apart and forName is the exact lookup.
     */
    public enum Type implements APIEnum{
        @JsonProperty("ad-add-directory")
        AD_ADD_DIRECTORY(1, "ad_add_directory"),
        @JsonProperty("ad-folder-network")
        AD_FOLDER_NETWORK(2, "ad_folder_network"),
        @JsonProperty("aws-region")
        AWS_REGION(2, "aws_region"),
        @JsonProperty("aws-vpc")
        AWS_VPC(2, "aws_vpc"),
        @JsonProperty("aws-subnet")
        AWS_SUBNET(2, "aws_subnet"),
        @JsonProperty("aws-workspaces")
        AWS_WORKSPACES(2, "aws_workspaces"),
        @JsonProperty("aws-directory")
        AWS_DIRECTORY(2, "aws_directory"),
        @JsonProperty("azure-top")
        AZURE_TOP(2, "azure_top"),
        @JsonProperty("azure-group")
        AZURE_GROUP(2, "azure_group"),
        @JsonProperty("gcp-connector")
        GCP_CONNECTOR(2, "gcp_connector"),
        @JsonProperty("gcp-project")
        GCP_PROJECT(2, "gcp_project"),
        @JsonProperty("cloud-provider-top")
        CLOUD_PROVIDER_TOP(2, "cloud_provider_top"),
        @JsonProperty("vcloud-top")
        VCLOUD_TOP(2, "vcloud_top"),
        @JsonProperty("aws-account")
        AWS_ACCOUNT(2, "aws_account"),
        @JsonProperty("vm-group")
        VM_GROUP(2, "vm_group"),
        @JsonProperty("vcloud-provider_datacenter")
        VCLOUD_PROVIDER_DATACENTER(2, "vcloud_provider_datacenter"),
        @JsonProperty("vcloud-vapp")
        VCLOUD_VAPP(2, "vcloud_vapp"),
        @JsonProperty("vcenters-top")
        VCENTERS_TOP(2, "vcenters_top"),
        @JsonProperty("vcenter-folder-network")
        VCENTER_FOLDER_NETWORK(2, "vcenter_folder_network"),
        @JsonProperty("vmware-datacenter")
        VMWARE_DATACENTER(2, "vmware_datacenter"),
        @JsonProperty("vcenter-cluster-group")
        VCENTER_CLUSTER_GROUP(2, "vcenter_cluster_group"),
        @JsonProperty("external-group")
        EXTERNAL_GROUP(2, "external_group"),
        @JsonProperty("folder")
        FOLDER(2, "folder"),
        @JsonProperty("root")
        ROOT(2, "root");

        private final int value;
        /**
         * Separate from Enum.name(): for AWS_VPC, name() gives AWS_VPC, getName() gives aws_vpc
         * and the JSON name is aws-vpc.
         */
        private final String name;

        Type(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the first constant in declaration order with the given code. So forValue(1)
         * yields AD_ADD_DIRECTORY, forValue(2) always yields AD_FOLDER_NETWORK and never
         * AWS_REGION or FOLDER, and any other code throws.
         */
        public static Type forValue(int value) {
            for (Type t: values()){
                if (t.value == value){
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }

        /**
         * Matches the underscore name exactly and with case: forName("aws_vpc") returns AWS_VPC,
         * while "aws-vpc" or "AWS_VPC" throws. A null argument matches nothing, because
         * equals(null) is false, and so throws IllegalArgumentException with a null message.
         */
        public static Type forName(String name) {
            for (Type t: values()){
                if (t.name.equals(name)){
                    return t;
                }
            }
            throw new IllegalArgumentException(name);
        }
    }

    public Integer getID() {
        return id;
    }

    /**
     * Setters store the argument as given, including null, with no range check; a value set on a
     * read-only field still appears in serialized output even though Jackson never fills it from
     * input.
     */
    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Changes this same object and returns it rather than a copy, so new
     * ComputerGroup().withName(n).withParentGroupID(p) builds one object. Every with-method below
     * follows this pattern.
     */
    public ComputerGroup withID(Integer id) {
        this.id = id;
        return this;
    }

    /**
     * getType().getValue() returns 2 for every kind except AD_ADD_DIRECTORY, so compare the
     * constant itself or getName() when the exact kind matters.
     */
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ComputerGroup withType(Type type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ComputerGroup withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ComputerGroup withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Unboxing the result into an int throws NullPointerException when no parent is set.
     */
    public Integer getParentGroupID() {
        return parentGroupID;
    }

    public void setParentGroupID(Integer parentGroupID) {
        this.parentGroupID = parentGroupID;
    }

    public ComputerGroup withParentGroupID(Integer parentGroupID) {
        this.parentGroupID = parentGroupID;
        return this;
    }

    public Integer getDirectoryID() {
        return directoryID;
    }

    public void setDirectoryID(Integer directoryID) {
        this.directoryID = directoryID;
    }

    public ComputerGroup withDirectoryID(Integer directoryID) {
        this.directoryID = directoryID;
        return this;
    }

    public String getExternalID() {
        return externalID;
    }

    public void setExternalID(String externalID) {
        this.externalID = externalID;
    }

    public ComputerGroup withExternalID(String externalID) {
        this.externalID = externalID;
        return this;
    }

    public Integer getVirtualID() {
        return virtualID;
    }

    public void setVirtualID(Integer virtualID) {
        this.virtualID = virtualID;
    }

    public ComputerGroup withVirtualID(Integer virtualID) {
        this.virtualID = virtualID;
        return this;
    }

    public Integer getVirtualType() {
        return virtualType;
    }

    public void setVirtualType(Integer virtualType) {
        this.virtualType = virtualType;
    }

    public ComputerGroup withVirtualType(Integer virtualType) {
        this.virtualType = virtualType;
        return this;
    }

    public String getVirtualName() {
        return virtualName;
    }

    public void setVirtualName(String virtualName) {
        this.virtualName = virtualName;
    }

    public ComputerGroup withVirtualName(String virtualName) {
        this.virtualName = virtualName;
        return this;
    }

    /**
     * The numeric platform code is getCloudType().getValue(), which throws NullPointerException
     * when no cloud type has been set.
     */
    public CloudType getCloudType() {
        return cloudType;
    }

    public void setCloudType(CloudType cloudType) {
        this.cloudType = cloudType;
    }

    public ComputerGroup withCloudType(CloudType cloudType) {
        this.cloudType = cloudType;
        return this;
    }

    /**
     * Returns the nested enum, not the core class of the same simple name, so code that needs the
     * core type converts through getValue().
     */
    public CloudResourceType getCloudResourceType() {
        return cloudResourceType;
    }

    public void setCloudResourceType(CloudResourceType cloudResourceType) {
        this.cloudResourceType = cloudResourceType;
    }

    public ComputerGroup withCloudResourceType(CloudResourceType cloudResourceType) {
        this.cloudResourceType = cloudResourceType;
        return this;
    }

    public Integer getCloudID() {
        return cloudID;
    }

    public void setCloudID(Integer cloudID) {
        this.cloudID = cloudID;
    }

    public ComputerGroup withCloudID(Integer cloudID) {
        this.cloudID = cloudID;
        return this;
    }

    public Integer getAmazonAccountID() {
        return amazonAccountID;
    }

    public void setAmazonAccountID(Integer amazonAccountID) {
        this.amazonAccountID = amazonAccountID;
    }

    public ComputerGroup withAmazonAccountID(Integer amazonAccountID) {
        this.amazonAccountID = amazonAccountID;
        return this;
    }

    public Long getAmazonRegionID() {
        return amazonRegionID;
    }

    /**
     * Setting the region leaves amazonWorkspacesID and the other Amazon fields unchanged; callers
     * that switch a group between region and WorkSpaces must set both fields themselves.
     */
    public void setAmazonRegionID(Long amazonRegionID) {
        this.amazonRegionID = amazonRegionID;
    }

    public ComputerGroup withAmazonRegionID(Long amazonRegionID) {
        this.amazonRegionID = amazonRegionID;
        return this;
    }

    public Long getAmazonVPCID() {
        return amazonVPCID;
    }

    public void setAmazonVPCID(Long amazonVPCID) {
        this.amazonVPCID = amazonVPCID;
    }

    public ComputerGroup withAmazonVPCID(Long amazonVPCID) {
        this.amazonVPCID = amazonVPCID;
        return this;
    }

    public Long getAmazonSubnetID() {
        return amazonSubnetID;
    }

    public void setAmazonSubnetID(Long amazonSubnetID) {
        this.amazonSubnetID = amazonSubnetID;
    }

    public ComputerGroup withAmazonSubnetID(Long amazonSubnetID) {
        this.amazonSubnetID = amazonSubnetID;
        return this;
    }

    public Long getAmazonWorkspacesID() {
        return amazonWorkspacesID;
    }

    public void setAmazonWorkspacesID(Long amazonWorkspacesID) {
        this.amazonWorkspacesID = amazonWorkspacesID;
    }

    public ComputerGroup withAmazonWorkspacesID(Long amazonWorkspacesID) {
        this.amazonWorkspacesID = amazonWorkspacesID;
        return this;
    }

    /**
     * Like the other Amazon getters, returns null rather than 0 when the value was never set.
     */
    public Long getAmazonDirectoryID() {
        return amazonDirectoryID;
    }

    public void setAmazonDirectoryID(Long amazonDirectoryID) {
        this.amazonDirectoryID = amazonDirectoryID;
    }

    public ComputerGroup withAmazonDirectoryID(Long amazonDirectoryID) {
        this.amazonDirectoryID = amazonDirectoryID;
        return this;
    }
}
