/*
 * Holds one computer record as a mutable Jackson-mapped bean whose annotations also feed Swagger
 * model documentation. Each property has a getter, a setter and a fluent with-method that assigns
 * the same field and returns this instance, so calls can be chained while building a request or
 * response object. Many fields are marked read-only for Jackson, so they are written out when the
 * object is serialized but skipped when JSON is read into it. A nested Status enum pairs JSON
 * status strings with icon asset paths and can look a constant up from a path string.
 */
package com.pelsavio.ds.api.base.computer.objects;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonProperty.Access;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.base.setting.objects.ComputerSettings;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Instances are plain mutable beans with no declared constructor, so Jackson builds them through
 * the implicit no-argument constructor and every field starts as null until a setter or
 * with-method assigns it. The root name "computer" only takes effect when the ObjectMapper has
 * root wrapping enabled, in which case the properties are nested under a "computer" key; otherwise
 * they appear at the top level. No field is validated when it is assigned.
 */
@ApiModel(description = "Computer details. Settings set on the computer override settings on an assigned policy. When the computer is virtual, additional information about the virtual machine is provided.")
@JsonRootName("computer")
public class Computer {

    public static enum Status {
        @JsonProperty("inactive") INACTIVE(PlatformAssetPaths.ICON_GREY),
        @JsonProperty("active") ACTIVE(PlatformAssetPaths.ICON_GREEN),
        @JsonProperty("warning") WARNING(PlatformAssetPaths.ICON_ORANGE),
        @JsonProperty("error") ERROR(PlatformAssetPaths.ICON_RED),
        @JsonProperty("not-supported") NOT_SUPPORTED(PlatformAssetPaths.ICON_NOT_SUPPORTED);

        /**
         * Final and assigned once by the private constructor, so each constant keeps the icon
         * asset it was declared with for the life of the program.
         */
        private final AssetPath value;

        private Status(AssetPath value) {
            this.value = value;
        }

        /**
         * Returns the AssetPath object itself rather than its path string or the JSON name;
         * callers needing the string go through getPath, which is also what forValue compares
         * against.
         */
        public AssetPath getValue() {
            return value;
        }

        /**
         * Scans values() in declaration order and compares each icon's getPath() result with the
         * argument using equals. The key is the icon path, not the JSON name, so passing a string
         * like "warning" finds a constant only if some icon path equals that exact text. Each call
         * checks up to five constants and works on the fresh array that values() returns.
         */
        public static Status forValue(String value) {
            for (Status t : values()) {
                if (t.value.getPath().equals(value)) {
                    return t;
                }
            }
            // No match yields null instead of an exception, so callers must check the result
            // before dereferencing it.
            return null;
        }
    }

    /**
     * Exposed in JSON as "ID" rather than the field name. READ_ONLY makes Jackson write the value
     * on output but ignore any ID in incoming JSON, so a request body cannot change it; Java code
     * can still assign it with setID or withID.
     */
    @JsonProperty(value = "ID", access = Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the computer. Searchable as ID.", accessMode = READ_ONLY)
    private Integer id;

    @ApiModelProperty(value = "Hostname of the computer. Searchable as String.")
    private String hostName;

    @ApiModelProperty(value = "Display name of the computer. Searchable as String.")
    private String displayName;

    @ApiModelProperty(value = "Description of the computer. Searchable as String.")
    private String description;

    /**
     * Read-only to Jackson: serialized into responses but dropped when JSON is deserialized, so a
     * client-supplied value never reaches this field through a request body.
     */
    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "Most recent IP address used by the computer. This value is null when the computer is not activated. Searchable as String.", accessMode = READ_ONLY)
    private String lastIPUsed;

    /**
     * Same read-only handling as lastIPUsed; the value can only be set from Java through
     * setPlatform or withPlatform.
     */
    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "Platform of the computer. Automatically detected and set. Searchable as String", accessMode = READ_ONLY)
    private String platform;

    /**
     * Integer rather than int lets an unset value stay null, which is distinct from the 0 that the
     * annotation text describes as clearing the assignment; code copying this object into an
     * update must keep that difference. The same holds for policyID, assetImportanceID and
     * relayListID below.
     */
    @ApiModelProperty(value = "ID of the computer group to which the computer belongs. Set to 0 to remove any assignment. Searchable "
            + "as Numeric.")
    private Integer groupID;

    @ApiModelProperty(value = "ID of the policy assigned to the computer. Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer policyID;

    @ApiModelProperty(value = "ID of the asset importance assigned to the computer. Set to 0 to remove any assignment. Searchable"
            + " as Numeric.")
    private Integer assetImportanceID;

    @ApiModelProperty(value = "ID of the relay list that is assigned to the computer. Set to 0 to remove any assignment. Searchable as Numeric.")
    private Integer relayListID;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "FingerPrint of the Agent on the computer. This value is null when no agent is installed or activated. Searchable as String.", accessMode = READ_ONLY)
    private String agentFingerPrint;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "FingerPrint of the Appliance protecting the computer. This value is null when no Deep Security Virtual Appliance is protecting the computer.", accessMode = READ_ONLY)
    private String applianceFingerPrint;

    /**
     * The four timestamps are boxed Long values in milliseconds since the epoch, so null can stand
     * for no recorded event; unboxing one into a long without a null check throws
     * NullPointerException, while a checked value can go straight to
     * java.time.Instant.ofEpochMilli.
     */
    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "Timestamp of the last agent communication, in milliseconds since epoch. Searchable as Date.", accessMode = READ_ONLY)
    private Long lastAgentCommunication;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "Timestamp of the last appliance communication, in milliseconds since epoch.", accessMode = READ_ONLY)
    private Long lastApplianceCommunication;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "Timestamp of the last policy request sent, in milliseconds since epoch. Searchable as Date.", accessMode = READ_ONLY)
    private Long lastSendPolicyRequest;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "Timestamp of last successful policy sent, in milliseconds since epoch.  Searchable as Date.", accessMode = READ_ONLY)
    private Long lastSendPolicySuccess;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "Version of Deep Security Agent that is installed on the computer. When no agent software is installed"
            + " or activated, the version is '0.0.0.0'. Searchable as String, "
            + "however to search for computers without an agent, search for computers "
            + "that have no agent fingerprint.'.", accessMode = READ_ONLY)
    private String agentVersion;

    /**
     * These two fields have no annotations, so Jackson names them from their accessors as
     * "computerStatus" and "tasks" and, unlike the read-only fields above, assigns them from
     * incoming JSON as well.
     */
    private ComputerStatus computerStatus;
    private ComputerTasks tasks;

    @ApiModelProperty("Security Update information.")
    private SecurityUpdates securityUpdates;

    /**
     * This class only stores the settings object; it applies no merging with policy settings
     * itself.
     */
    @ApiModelProperty("Settings that can be applied directly to the computer. Those settings will generally "
            + "override policy settings.")
    private ComputerSettings computerSettings;

    @JsonProperty("antiMalware")
    private AntiMalwareComputerExtension antiMalwareComputerExtension;

    @JsonProperty("webReputation")
    private WebReputationComputerExtension webReputationComputerExtension;

    @JsonProperty("activityMonitoring")
    private ActivityMonitoringComputerExtension activityMonitoringComputerExtension;

    @JsonProperty("firewall")
    private FirewallComputerExtension firewallComputerExtension;

    @JsonProperty("intrusionPrevention")
    private IntrusionPreventionComputerExtension intrusionPreventionComputerExtension;

    @JsonProperty("integrityMonitoring")
    private IntegrityMonitoringComputerExtension integrityMonitoringComputerExtension;

    @JsonProperty("logInspection")
    private LogInspectionComputerExtension logInspectionComputerExtension;

    @JsonProperty("applicationControl")
    private ApplicationControlComputerExtension applicationControlComputerExtension;

    /**
     * Unlike the other extensions, this field carries no annotation; its JSON name "SAP" is
     * declared on getSAPComputerExtension instead.
     */
    private SAPComputerExtension sapComputerExtension;

    /**
     * Read-only to Jackson, so any interfaces list in a request body is discarded; only Java code
     * can fill it, through setInterfaces or withInterfaces.
     */
    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "List of interfaces detected on the computer. This value is null when the computer is not activated.", accessMode = READ_ONLY)
    private Interfaces interfaces;

    /**
     * Stored as a plain string; the class does not parse or check the UUID format, so any text
     * assigned from Java is kept as given.
     */
    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "BIOS UUID, for example: \"421e1137-5c49-56e4-246d-9bf7637e69f5\". Only applies to VMware VMs.", accessMode = READ_ONLY)
    private String biosUUID;

    /**
     * Eight virtual machine summary fields follow, one per platform type, all read-only to Jackson
     * and all independent: nothing in this class enforces that only one of them is set, so readers
     * should test each for null.
     */
    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(accessMode = READ_ONLY)
    private VirtualMachineSummaryAzureARM azureARMVirtualMachineSummary;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(accessMode = READ_ONLY)
    private VirtualMachineSummaryAzureVM azureVMVirtualMachineSummary;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(accessMode = READ_ONLY)
    private VirtualMachineSummaryEC2 ec2VirtualMachineSummary;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(accessMode = READ_ONLY)
    private VirtualMachineSummaryNoConnector noConnectorVirtualMachineSummary;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(accessMode = READ_ONLY)
    private VirtualMachineSummaryVMwareVM vmwareVMVirtualMachineSummary;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(accessMode = READ_ONLY)
    private VirtualMachineSummaryVCloudVM vcloudVMVirtualMachineSummary;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(accessMode = READ_ONLY)
    private VirtualMachineSummaryWorkspace workspaceVirtualMachineSummary;

    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(accessMode = READ_ONLY)
    private VirtualMachineSummaryGCP gcpVirtualMachineSummary;

    /**
     * No field annotation; the JSON name "ESXSummary" comes from the annotated getter, and unlike
     * the virtual machine summaries above it carries no READ_ONLY marker.
     */
    private ESXSummary esxSummary;

    /**
     * Read-only like the other server-reported strings and stored without any format check.
     */
    @JsonProperty(access = Access.READ_ONLY)
    @ApiModelProperty(value = "HostGUID of the computer. Searchable as String.", accessMode = READ_ONLY)
    private String hostGUID;

    /**
     * getID and setID use uppercase ID; the JSON key itself is fixed by the annotation on the
     * field, not by these method names.
     */
    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Assigns the field and returns this same object, not a copy, so a chain such as new
     * Computer().withID(5).withHostName("h") mutates one instance; every with-method below follows
     * this pattern.
     */
    public Computer withID(Integer id) {
        this.id = id;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Computer withHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Computer withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Computer withDescription(String description) {
        this.description = description;
        return this;
    }

    public String getLastIPUsed() {
        return lastIPUsed;
    }

    public void setLastIPUsed(String lastIPUsed) {
        this.lastIPUsed = lastIPUsed;
    }

    public Computer withLastIPUsed(String lastIPUsed) {
        this.lastIPUsed = lastIPUsed;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Computer withPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public Integer getGroupID() {
        return groupID;
    }

    public void setGroupID(Integer groupID) {
        this.groupID = groupID;
    }

    /**
     * Passing 0 is a real value, distinct from null; withGroupID(null) stores null, which is not
     * the 0 described as clearing the group.
     */
    public Computer withGroupID(Integer groupID) {
        this.groupID = groupID;
        return this;
    }

    public Integer getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Integer policyID) {
        this.policyID = policyID;
    }

    public Computer withPolicyID(Integer policyID) {
        this.policyID = policyID;
        return this;
    }

    public Integer getAssetImportanceID() {
        return assetImportanceID;
    }

    public void setAssetImportanceID(Integer assetImportanceID) {
        this.assetImportanceID = assetImportanceID;
    }

    public Computer withAssetImportanceID(Integer assetImportanceID) {
        this.assetImportanceID = assetImportanceID;
        return this;
    }

    public Integer getRelayListID() {
        return relayListID;
    }

    public void setRelayListID(Integer relayListID) {
        this.relayListID = relayListID;
    }

    public Computer withRelayListID(Integer relayListID) {
        this.relayListID = relayListID;
        return this;
    }

    public String getAgentFingerPrint() {
        return agentFingerPrint;
    }

    /**
     * The parameter is spelled Fingerprint with a lowercase p while the field and accessors use
     * FingerPrint; all of them refer to the one field assigned here, as with
     * setApplianceFingerPrint below.
     */
    public void setAgentFingerPrint(String agentFingerprint) {
        this.agentFingerPrint = agentFingerprint;
    }

    public Computer withAgentFingerPrint(String agentFingerPrint) {
        this.agentFingerPrint = agentFingerPrint;
        return this;
    }

    public String getApplianceFingerPrint() {
        return applianceFingerPrint;
    }

    public void setApplianceFingerPrint(String applianceFingerprint) {
        this.applianceFingerPrint = applianceFingerprint;
    }

    public Computer withApplianceFingerPrint(String applianceFingerPrint) {
        this.applianceFingerPrint = applianceFingerPrint;
        return this;
    }

    public Long getLastAgentCommunication() {
        return lastAgentCommunication;
    }

    /**
     * Accepts null and any number; nothing here checks that the timestamp is positive or later
     * than a previously stored one.
     */
    public void setLastAgentCommunication(Long lastAgentCommunication) {
        this.lastAgentCommunication = lastAgentCommunication;
    }

    public Computer withLastAgentCommunication(Long lastAgentCommunication) {
        this.lastAgentCommunication = lastAgentCommunication;
        return this;
    }

    public Long getLastApplianceCommunication() {
        return lastApplianceCommunication;
    }

    public void setLastApplianceCommunication(Long lastApplianceCommunication) {
        this.lastApplianceCommunication = lastApplianceCommunication;
    }

    public Computer withLastApplianceCommunication(Long lastApplianceCommunication) {
        this.lastApplianceCommunication = lastApplianceCommunication;
        return this;
    }

    public Long getLastSendPolicyRequest() {
        return lastSendPolicyRequest;
    }

    public void setLastSendPolicyRequest(Long lastSendPolicyRequest) {
        this.lastSendPolicyRequest = lastSendPolicyRequest;
    }

    public Computer withLastSendPolicyRequest(Long lastSendPolicyRequest) {
        this.lastSendPolicyRequest = lastSendPolicyRequest;
        return this;
    }

    public Long getLastSendPolicySuccess() {
        return lastSendPolicySuccess;
    }

    public void setLastSendPolicySuccess(Long lastSendPolicySuccess) {
        this.lastSendPolicySuccess = lastSendPolicySuccess;
    }

    public Computer withLastSendPolicySuccess(Long lastSendPolicySuccess) {
        this.lastSendPolicySuccess = lastSendPolicySuccess;
        return this;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public Computer withAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
        return this;
    }

    /**
     * Returns the separate ComputerStatus type, which no code in this class links to the nested
     * Status enum above.
     */
    public ComputerStatus getComputerStatus() {
        return computerStatus;
    }

    public void setComputerStatus(ComputerStatus computerStatus) {
        this.computerStatus = computerStatus;
    }

    public Computer withComputerStatus(ComputerStatus computerStatus) {
        this.computerStatus = computerStatus;
        return this;
    }

    public ComputerTasks getTasks() {
        return tasks;
    }

    public void setTasks(ComputerTasks tasks) {
        this.tasks = tasks;
    }

    public Computer withTasks(ComputerTasks tasks) {
        this.tasks = tasks;
        return this;
    }

    public SecurityUpdates getSecurityUpdates() {
        return securityUpdates;
    }

    @JsonIgnore
    public void setSecurityUpdateStatus(SecurityUpdates securityUpdates) {
        this.securityUpdates = securityUpdates;
    }

    public void setSecurityUpdates(SecurityUpdates securityUpdates) {
        this.securityUpdates = securityUpdates;
    }

    public Computer withSecurityUpdates(SecurityUpdates securityUpdates) {
        this.securityUpdates = securityUpdates;
        return this;
    }

    public ComputerSettings getComputerSettings() {
        return computerSettings;
    }

    /**
     * Stores the reference as given with no copy, so later changes to the passed ComputerSettings
     * object are visible through this Computer.
     */
    public void setComputerSettings(ComputerSettings computerSettings) {
        this.computerSettings = computerSettings;
    }

    public Computer withComputerSettings(ComputerSettings computerSettings) {
        this.computerSettings = computerSettings;
        return this;
    }

    public AntiMalwareComputerExtension getAntiMalwareComputerExtension() {
        return antiMalwareComputerExtension;
    }

    /**
     * Extension setters accept null, which removes the extension object from this instance;
     * Jackson then writes the key with a null value unless the mapper is configured to skip nulls.
     */
    public void setAntiMalwareComputerExtension(AntiMalwareComputerExtension antiMalwareComputerExtension) {
        this.antiMalwareComputerExtension = antiMalwareComputerExtension;
    }

    public Computer withAntiMalwareComputerExtension(AntiMalwareComputerExtension antiMalwareComputerExtension) {
        this.antiMalwareComputerExtension = antiMalwareComputerExtension;
        return this;
    }

    public WebReputationComputerExtension getWebReputationComputerExtension() {
        return webReputationComputerExtension;
    }

    public void setWebReputationComputerExtension(WebReputationComputerExtension webReputationComputerExtension) {
        this.webReputationComputerExtension = webReputationComputerExtension;
    }

    public Computer withWebReputationComputerExtension(WebReputationComputerExtension webReputationComputerExtension) {
        this.webReputationComputerExtension = webReputationComputerExtension;
        return this;
    }

    public ActivityMonitoringComputerExtension getActivityMonitoringComputerExtension() {
        return activityMonitoringComputerExtension;
    }

    public void setActivityMonitoringComputerExtension(
            ActivityMonitoringComputerExtension activityMonitoringComputerExtension) {
        this.activityMonitoringComputerExtension = activityMonitoringComputerExtension;
    }

    public Computer withActivityMonitoringComputerExtension(
            ActivityMonitoringComputerExtension activityMonitoringComputerExtension) {
        this.activityMonitoringComputerExtension = activityMonitoringComputerExtension;
        return this;
    }

    public FirewallComputerExtension getFirewallComputerExtension() {
        return firewallComputerExtension;
    }

    public void setFirewallComputerExtension(FirewallComputerExtension firewallComputerExtension) {
        this.firewallComputerExtension = firewallComputerExtension;
    }

    public Computer withFirewallComputerExtension(FirewallComputerExtension firewallComputerExtension) {
        this.firewallComputerExtension = firewallComputerExtension;
        return this;
    }

    public IntrusionPreventionComputerExtension getIntrusionPreventionComputerExtension() {
        return intrusionPreventionComputerExtension;
    }

    public void setIntrusionPreventionComputerExtension(
            IntrusionPreventionComputerExtension intrusionPreventionComputerExtension) {
        this.intrusionPreventionComputerExtension = intrusionPreventionComputerExtension;
    }

    public Computer withIntrusionPreventionComputerExtension(
            IntrusionPreventionComputerExtension intrusionPreventionComputerExtension) {
        this.intrusionPreventionComputerExtension = intrusionPreventionComputerExtension;
        return this;
    }

    public IntegrityMonitoringComputerExtension getIntegrityMonitoringComputerExtension() {
        return integrityMonitoringComputerExtension;
    }

    public void setIntegrityMonitoringComputerExtension(
            IntegrityMonitoringComputerExtension integrityMonitoringComputerExtension) {
        this.integrityMonitoringComputerExtension = integrityMonitoringComputerExtension;
    }

    public Computer withIntegrityMonitoringComputerExtension(
            IntegrityMonitoringComputerExtension integrityMonitoringComputerExtension) {
        this.integrityMonitoringComputerExtension = integrityMonitoringComputerExtension;
        return this;
    }

    public LogInspectionComputerExtension getLogInspectionComputerExtension() {
        return logInspectionComputerExtension;
    }

    public void setLogInspectionComputerExtension(LogInspectionComputerExtension logInspectionComputerExtension) {
        this.logInspectionComputerExtension = logInspectionComputerExtension;
    }

    public Computer withLogInspectionComputerExtension(LogInspectionComputerExtension logInspectionComputerExtension) {
        this.logInspectionComputerExtension = logInspectionComputerExtension;
        return this;
    }

    public ApplicationControlComputerExtension getApplicationControlComputerExtension() {
        return applicationControlComputerExtension;
    }

    public void setApplicationControlComputerExtension(
            ApplicationControlComputerExtension applicationControlComputerExtension) {
        this.applicationControlComputerExtension = applicationControlComputerExtension;
    }

    public Computer withApplicationControlComputerExtension(
            ApplicationControlComputerExtension applicationControlComputerExtension) {
        this.applicationControlComputerExtension = applicationControlComputerExtension;
        return this;
    }

    @JsonProperty("SAP")
    public SAPComputerExtension getSAPComputerExtension() {
        return sapComputerExtension;
    }

    public void setSAPComputerExtension(SAPComputerExtension sapComputerExtension) {
        this.sapComputerExtension = sapComputerExtension;
    }

    public Computer withSAPComputerExtension(SAPComputerExtension sapComputerExtension) {
        this.sapComputerExtension = sapComputerExtension;
        return this;
    }

    public Interfaces getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(Interfaces interfaces) {
        this.interfaces = interfaces;
    }

    public Computer withInterfaces(Interfaces interfaces) {
        this.interfaces = interfaces;
        return this;
    }

    public String getBiosUUID() {
        return biosUUID;
    }

    public void setBiosUUID(String biosUUID) {
        this.biosUUID = biosUUID;
    }

    public Computer withBiosUUID(String biosUUID) {
        this.biosUUID = biosUUID;
        return this;
    }

    public VirtualMachineSummaryAzureARM getAzureARMVirtualMachineSummary() {
        return azureARMVirtualMachineSummary;
    }

    public void setAzureARMVirtualMachineSummary(
            VirtualMachineSummaryAzureARM azureARMVirtualMachineSummary) {
        this.azureARMVirtualMachineSummary = azureARMVirtualMachineSummary;
    }

    public Computer withAzureARMVirtualMachineSummary(
            VirtualMachineSummaryAzureARM azureARMVirtualMachineSummary) {
        this.azureARMVirtualMachineSummary = azureARMVirtualMachineSummary;
        return this;
    }

    public VirtualMachineSummaryAzureVM getAzureVMVirtualMachineSummary() {
        return azureVMVirtualMachineSummary;
    }

    public void setAzureVMVirtualMachineSummary(VirtualMachineSummaryAzureVM azureVMVirtualMachineSummary) {
        this.azureVMVirtualMachineSummary = azureVMVirtualMachineSummary;
    }

    public Computer withAzureVMVirtualMachineSummary(VirtualMachineSummaryAzureVM azureVMVirtualMachineSummary) {
        this.azureVMVirtualMachineSummary = azureVMVirtualMachineSummary;
        return this;
    }

    public VirtualMachineSummaryEC2 getEC2VirtualMachineSummary() {
        return ec2VirtualMachineSummary;
    }

    public void setEC2VirtualMachineSummary(VirtualMachineSummaryEC2 ec2VirtualMachineSummary) {
        this.ec2VirtualMachineSummary = ec2VirtualMachineSummary;
    }

    public Computer withEC2VirtualMachineSummary(VirtualMachineSummaryEC2 ec2VirtualMachineSummary) {
        this.ec2VirtualMachineSummary = ec2VirtualMachineSummary;
        return this;
    }

    public VirtualMachineSummaryNoConnector getNoConnectorVirtualMachineSummary() {
        return noConnectorVirtualMachineSummary;
    }

    public void setNoConnectorVirtualMachineSummary(
            VirtualMachineSummaryNoConnector noConnectorVirtualMachineSummary) {
        this.noConnectorVirtualMachineSummary = noConnectorVirtualMachineSummary;
    }

    public Computer withNoConnectorVirtualMachineSummary(
            VirtualMachineSummaryNoConnector noConnectorVirtualMachineSummary) {
        this.noConnectorVirtualMachineSummary = noConnectorVirtualMachineSummary;
        return this;
    }

    public VirtualMachineSummaryVMwareVM getVMwareVMVirtualMachineSummary() {
        return vmwareVMVirtualMachineSummary;
    }

    public void setVMwareVMVirtualMachineSummary(VirtualMachineSummaryVMwareVM vmwareVMVirtualMachineSummary) {
        this.vmwareVMVirtualMachineSummary = vmwareVMVirtualMachineSummary;
    }

    public Computer withVMwareVMVirtualMachineSummary(VirtualMachineSummaryVMwareVM vmwareVMVirtualMachineSummary) {
        this.vmwareVMVirtualMachineSummary = vmwareVMVirtualMachineSummary;
        return this;
    }

    public VirtualMachineSummaryVCloudVM getVCloudVMVirtualMachineSummary() {
        return vcloudVMVirtualMachineSummary;
    }

    /**
     * The parameter spelling vCloud differs from the field's lowercase vcloud, but both name the
     * one value assigned here; withVCloudVMVirtualMachineSummary does the same.
     */
    public void setVCloudVMVirtualMachineSummary(VirtualMachineSummaryVCloudVM vCloudVMVirtualMachineSummary) {
        this.vcloudVMVirtualMachineSummary = vCloudVMVirtualMachineSummary;
    }

    public Computer withVCloudVMVirtualMachineSummary(VirtualMachineSummaryVCloudVM vCloudVMVirtualMachineSummary) {
        this.vcloudVMVirtualMachineSummary = vCloudVMVirtualMachineSummary;
        return this;
    }

    public VirtualMachineSummaryWorkspace getWorkspaceVirtualMachineSummary() {
        return workspaceVirtualMachineSummary;
    }

    public void setWorkspaceVirtualMachineSummary(VirtualMachineSummaryWorkspace workspaceVirtualMachineSummary) {
        this.workspaceVirtualMachineSummary = workspaceVirtualMachineSummary;
    }

    public Computer withWorkspaceVirtualMachineSummary(VirtualMachineSummaryWorkspace workspaceVirtualMachineSummary) {
        this.workspaceVirtualMachineSummary = workspaceVirtualMachineSummary;
        return this;
    }

    /**
     * Accessors here use Gcp with only the first letter capitalised, unlike the EC2 and VMware
     * accessors above, so searches for these methods must match that casing.
     */
    public VirtualMachineSummaryGCP getGcpVirtualMachineSummary() {
        return gcpVirtualMachineSummary;
    }

    public void setGcpVirtualMachineSummary(VirtualMachineSummaryGCP gcpVirtualMachineSummary) {
        this.gcpVirtualMachineSummary = gcpVirtualMachineSummary;
    }

    public Computer withGcpVirtualMachineSummary(VirtualMachineSummaryGCP gcpVirtualMachineSummary) {
        this.gcpVirtualMachineSummary = gcpVirtualMachineSummary;
        return this;
    }

    /**
     * As with getSAPComputerExtension, the JSON key comes from this getter annotation rather than
     * the field, so it is written as "ESXSummary" with the uppercase prefix.
     */
    @JsonProperty("ESXSummary")
    public ESXSummary getESXSummary() {
        return esxSummary;
    }

    public void setESXSummary(ESXSummary esxSummary) {
        this.esxSummary = esxSummary;
    }

    public Computer withESXSummary(ESXSummary esxSummary) {
        this.esxSummary = esxSummary;
        return this;
    }

    public String getHostGUID() {
        return hostGUID;
    }

    public void setHostGUID(String hostGUID) {
        this.hostGUID = hostGUID;
    }

    /**
     * Last fluent method; like the others it returns this for chaining and leaves every other
     * field untouched.
     */
    public Computer withHostGUID(String hostGUID) {
        this.hostGUID = hostGUID;
        return this;
    }
}
