/*
 * Models one policy as a mutable data object that Jackson maps to and from JSON and that Swagger
 * annotations describe for API docs. It holds identity fields, a settings bundle, two small
 * int-backed choice enums, one extension object per protection module and an interface-type list.
 * Every property has a getter, a setter and a with-method that sets the field and returns the same
 * instance; no method checks or copies its argument, so any field may be null. The enums convert
 * between their JSON names, Java constants and integer codes.
 */
package com.pelsavio.ds.api.base.policy.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.interfacetype.objects.InterfaceTypes;
import com.pelsavio.ds.api.base.setting.objects.PolicySettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * When the mapper is set to wrap root values, the object appears under a policy key; otherwise
 * this annotation has no effect.
 */
@JsonRootName("policy")
@ApiModel(description = "Policy details")
public class Policy {

    /**
     * Choice for ongoing recommendation scans: JSON uses the strings off and ongoing, while
     * getValue and forValue use the integers 0 and 1.
     */
    public enum RecommendationScanMode implements APIEnum {
        @JsonProperty("off") OFF(0),
        @JsonProperty("ongoing") ONGOING(1);

        /**
         * Integer code returned by getValue and matched by forValue; the codes are distinct within
         * the enum, so the lookup can match at most one constant.
         */
        private final int value;

        RecommendationScanMode(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants: forValue(1) returns ONGOING, and forValue(7) throws
         * IllegalArgumentException whose message is just 7.
         */
        public static RecommendationScanMode forValue(int value) {
            for (RecommendationScanMode t : RecommendationScanMode.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Choice for automatic updates on configuration change, with JSON names off and on and codes 0
     * and 1; it mirrors RecommendationScanMode but is a separate type, so the two cannot be passed
     * for each other.
     */
    public enum AutoRequiresUpdate implements APIEnum {
        @JsonProperty("off") OFF(0),
        @JsonProperty("on") ON(1);

        private final int value;

        AutoRequiresUpdate(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Same lookup as RecommendationScanMode.forValue: forValue(0) gives OFF, and any code
         * other than 0 or 1 throws with the code as the message.
         */
        public static AutoRequiresUpdate forValue(int value) {
            for (AutoRequiresUpdate t : AutoRequiresUpdate.values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /**
     * Serialized under the key ID; READ_ONLY makes Jackson write it out but ignore an ID sent in a
     * request body, so clients cannot set it through JSON while Java code still can through setID
     * or withID.
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the policy. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    /**
     * Plain Integer, so null means no parent was given; nothing here checks that the value names
     * an existing policy or differs from id.
     */
    @ApiModelProperty(value = "ID of the parent policy. Searchable as Numeric.")
    private Integer parentID;

    @ApiModelProperty(value = "Name of the policy. Searchable as String.")
    private String name;

    @ApiModelProperty(value = "Description of the policy. Searchable as String.")
    private String description;

    /**
     * Nested bundle whose content is defined by PolicySettings; this class only stores and returns
     * the reference.
     */
    @ApiModelProperty(value = "All configurable policy settings.")
    private PolicySettings policySettings;

    /**
     * Stays null when the JSON omits it, which is distinct from OFF, so readers must handle three
     * cases: null, OFF and ONGOING.
     */
    @ApiModelProperty(value = "Enable or disable ongoing recommendation scans for computers assigned this policy. Searchable as Choice.")
    private RecommendationScanMode recommendationScanMode;

    @ApiModelProperty(value = "Automatically update computers assigned this policy when the configuration changes. Searchable as Choice.")
    private AutoRequiresUpdate autoRequiresUpdate;

    @JsonProperty("antiMalware")
    @ApiModelProperty("Configuration for the Anti-Malware module.")
    private AntiMalwarePolicyExtension antiMalwarePolicyExtension;

    @JsonProperty("webReputation")
    @ApiModelProperty("Configuration for the Web Reputation module.")
    private WebReputationPolicyExtension webReputationPolicyExtension;

    @JsonProperty("activityMonitoring")
    @ApiModelProperty("Configuration for the Activity Monitoring module.")
    private ActivityMonitoringPolicyExtension activityMonitoringPolicyExtension;

    @JsonProperty("firewall")
    @ApiModelProperty("Configuration for the Firewall module.")
    private FirewallPolicyExtension firewallPolicyExtension;

    @JsonProperty("intrusionPrevention")
    @ApiModelProperty("Configuration for the Intrusion Prevention module.")
    private IntrusionPreventionPolicyExtension intrusionPreventionPolicyExtension;

    @JsonProperty("integrityMonitoring")
    @ApiModelProperty("Configuration for the Integrity Monitoring module.")
    private IntegrityMonitoringPolicyExtension integrityMonitoringPolicyExtension;

    @JsonProperty("logInspection")
    @ApiModelProperty("Configuration for the Log Inspection module.")
    private LogInspectionPolicyExtension logInspectionPolicyExtension;

    @JsonProperty("applicationControl")
    @ApiModelProperty("Configuration for the Application Control module.")
    private ApplicationControlPolicyExtension applicationControlPolicyExtension;

    @ApiModelProperty("Configuration for the SAP module.")
    private SAPPolicyExtension sapPolicyExtension;

    /**
     * Stored and returned as the given reference; this class does not inspect the list.
     */
    @ApiModelProperty("When \"Rules can apply to specific interfaces\" is selected, Deep Security will map the network "
            + "interfaces detected on a computer to the types in this list.")
    private InterfaceTypes interfaceTypes;

    /**
     * The accessors spell ID in capitals, matching the JSON key set on the field.
     */
    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    /**
     * Sets the field and returns this same instance, not a copy, so calls chain: new
     * Policy().withID(5).withName("web") yields one object with id 5 and name web.
     */
    public Policy withID(Integer id) {
        this.id = id;
        return this;
    }

    public Integer getParentID() {
        return parentID;
    }

    public void setParentID(Integer parentID) {
        this.parentID = parentID;
    }

    public Policy withParentID(Integer parentID) {
        this.parentID = parentID;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Policy withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Policy withDescription(String description) {
        this.description = description;
        return this;
    }

    public RecommendationScanMode getRecommendationScanMode() {
        return recommendationScanMode;
    }

    public void setRecommendationScanMode(RecommendationScanMode recommendationScanMode) {
        this.recommendationScanMode = recommendationScanMode;
    }

    /**
     * Accepts null, which clears a previously chosen mode.
     */
    public Policy withRecommendationScanMode(RecommendationScanMode recommendationScanMode) {
        this.recommendationScanMode = recommendationScanMode;
        return this;
    }

    public AutoRequiresUpdate getAutoRequiresUpdate() {
        return autoRequiresUpdate;
    }

    public void setAutoRequiresUpdate(AutoRequiresUpdate autoRequiresUpdate) {
        this.autoRequiresUpdate = autoRequiresUpdate;
    }

    public Policy withAutoRequiresUpdate(AutoRequiresUpdate autoRequiresUpdate) {
        this.autoRequiresUpdate = autoRequiresUpdate;
        return this;
    }

    /**
     * Module getters return the stored extension or null; none creates a default, so callers must
     * null-check before reading a module's state.
     */
    public AntiMalwarePolicyExtension getAntiMalwarePolicyExtension() {
        return antiMalwarePolicyExtension;
    }

    public void setAntiMalwarePolicyExtension(AntiMalwarePolicyExtension antiMalwarePolicyExtension) {
        this.antiMalwarePolicyExtension = antiMalwarePolicyExtension;
    }

    public Policy withAntiMalwarePolicyExtension(AntiMalwarePolicyExtension antiMalwarePolicyExtension) {
        this.antiMalwarePolicyExtension = antiMalwarePolicyExtension;
        return this;
    }

    public WebReputationPolicyExtension getWebReputationPolicyExtension() {
        return webReputationPolicyExtension;
    }

    public void setWebReputationPolicyExtension(WebReputationPolicyExtension webReputationPolicyExtension) {
        this.webReputationPolicyExtension = webReputationPolicyExtension;
    }

    public Policy withWebReputationPolicyExtension(WebReputationPolicyExtension webReputationPolicyExtension) {
        this.webReputationPolicyExtension = webReputationPolicyExtension;
        return this;
    }

    public ActivityMonitoringPolicyExtension getActivityMonitoringPolicyExtension() {
        return activityMonitoringPolicyExtension;
    }

    public void setActivityMonitoringPolicyExtension(ActivityMonitoringPolicyExtension activityMonitoringPolicyExtension) {
        this.activityMonitoringPolicyExtension = activityMonitoringPolicyExtension;
    }

    public Policy withActivityMonitoringPolicyExtension(ActivityMonitoringPolicyExtension activityMonitoringPolicyExtension) {
        this.activityMonitoringPolicyExtension = activityMonitoringPolicyExtension;
        return this;
    }

    public FirewallPolicyExtension getFirewallPolicyExtension() {
        return firewallPolicyExtension;
    }

    public void setFirewallPolicyExtension(FirewallPolicyExtension firewallPolicyExtension) {
        this.firewallPolicyExtension = firewallPolicyExtension;
    }

    public Policy withFirewallPolicyExtension(FirewallPolicyExtension firewallPolicyExtension) {
        this.firewallPolicyExtension = firewallPolicyExtension;
        return this;
    }

    public IntrusionPreventionPolicyExtension getIntrusionPreventionPolicyExtension() {
        return intrusionPreventionPolicyExtension;
    }

    public void setIntrusionPreventionPolicyExtension(IntrusionPreventionPolicyExtension intrusionPreventionPolicyExtension) {
        this.intrusionPreventionPolicyExtension = intrusionPreventionPolicyExtension;
    }

    public Policy withIntrusionPreventionPolicyExtension(IntrusionPreventionPolicyExtension intrusionPreventionPolicyExtension) {
        this.intrusionPreventionPolicyExtension = intrusionPreventionPolicyExtension;
        return this;
    }

    public IntegrityMonitoringPolicyExtension getIntegrityMonitoringPolicyExtension() {
        return integrityMonitoringPolicyExtension;
    }

    public void setIntegrityMonitoringPolicyExtension(IntegrityMonitoringPolicyExtension integrityMonitoringPolicyExtension) {
        this.integrityMonitoringPolicyExtension = integrityMonitoringPolicyExtension;
    }

    public Policy withIntegrityMonitoringPolicyExtension(IntegrityMonitoringPolicyExtension integrityMonitoringPolicyExtension) {
        this.integrityMonitoringPolicyExtension = integrityMonitoringPolicyExtension;
        return this;
    }

    public LogInspectionPolicyExtension getLogInspectionPolicyExtension() {
        return logInspectionPolicyExtension;
    }

    public void setLogInspectionPolicyExtension(LogInspectionPolicyExtension logInspectionPolicyExtension) {
        this.logInspectionPolicyExtension = logInspectionPolicyExtension;
    }

    public Policy withLogInspectionPolicyExtension(LogInspectionPolicyExtension logInspectionPolicyExtension) {
        this.logInspectionPolicyExtension = logInspectionPolicyExtension;
        return this;
    }

    public ApplicationControlPolicyExtension getApplicationControlPolicyExtension() {
        return applicationControlPolicyExtension;
    }

    public void setApplicationControlPolicyExtension(ApplicationControlPolicyExtension applicationControlPolicyExtension) {
        this.applicationControlPolicyExtension = applicationControlPolicyExtension;
    }

    public Policy withApplicationControlPolicyExtension(ApplicationControlPolicyExtension applicationControlPolicyExtension) {
        this.applicationControlPolicyExtension = applicationControlPolicyExtension;
        return this;
    }

    /**
     * Names the JSON key SAP; since the setter shares the getter's Java property name, Jackson
     * reads the same key on input.
     */
    @JsonProperty("SAP")
    public SAPPolicyExtension getSAPPolicyExtension() {
        return sapPolicyExtension;
    }

    public void setSAPPolicyExtension(SAPPolicyExtension sapPolicyExtension) {
        this.sapPolicyExtension = sapPolicyExtension;
    }

    public Policy withSAPPolicyExtension(SAPPolicyExtension sapPolicyExtension) {
        this.sapPolicyExtension = sapPolicyExtension;
        return this;
    }

    public PolicySettings getPolicySettings() {
        return policySettings;
    }

    public void setPolicySettings(PolicySettings policySettings) {
        this.policySettings = policySettings;
    }

    /**
     * Stores the reference as given, so later changes to the passed PolicySettings object show
     * through this policy.
     */
    public Policy withPolicySettings(PolicySettings policySettings) {
        this.policySettings = policySettings;
        return this;
    }

    public InterfaceTypes getInterfaceTypes() {
        return interfaceTypes;
    }

    public void setInterfaceTypes(InterfaceTypes interfaceTypes) {
        this.interfaceTypes = interfaceTypes;
    }

    /**
     * Like the other with-methods, it keeps the passed reference and returns this for chaining.
     */
    public Policy withInterfaceTypes(InterfaceTypes interfaceTypes) {
        this.interfaceTypes = interfaceTypes;
        return this;
    }
}
