/*
 * Describes one agent deployment request and its generated script as a Jackson and Swagger JSON
 * model. The settings fields and their getters, setters and chained with-methods all read and
 * write the same instance, so a caller can fill it in either style or mix them. Nullable wrapper
 * types let each setting stay unset. Only the digital-signature getter maps an unset value to
 * false. The script body goes out in JSON responses, but input JSON cannot set it.
 */
package com.pelsavio.ds.api.base.agentdeploymentscript.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The root name only takes effect when the object mapper is set to wrap or unwrap root values.
 */
@JsonRootName("AgentDeploymentScript")
@ApiModel(description = "Agent deployment script.")
public class AgentDeploymentScript {

    /**
     * Each constant is written to and read from JSON as the lowercase string in its annotation, so
     * "linux" maps to LINUX, and the Java constant names never appear in the JSON.
     */
    public enum Platform {
        @JsonProperty("linux")
        LINUX,
        @JsonProperty("windows")
        WINDOWS,
        @JsonProperty("solaris")
        SOLARIS,
        @JsonProperty("aix")
        AIX
    }

    @ApiModelProperty("Platform type for agent deployment.")
    private Platform platform;

    /**
     * The Boolean fields below can be null, meaning the setting was not given, which differs from
     * an explicit false.
     */
    @ApiModelProperty("Validate if Deep Security Manager is using a valid TLS certificate from a trusted certificate authority (CA) when downloading the agent software.")
    private Boolean validateCertificateRequired;

    @ApiModelProperty("Validate digital signature of Deep Security Agent installer.")
    private Boolean validateDigitalSignatureRequired;

    @ApiModelProperty("Activate the agent at startup.")
    private Boolean activationRequired;

    /**
     * These ID fields are Integer objects rather than ints, so an absent ID stays null instead of
     * becoming 0.
     */
    @ApiModelProperty("ID of the proxy server for contacting Deep Security Manager.")
    private Integer dsmProxyID;

    @ApiModelProperty("ID of the proxy server for contacting Relay(s).")
    private Integer relayProxyID;

    @ApiModelProperty("ID of the policy assigned to the computer.")
    private Integer policyID;

    @ApiModelProperty("ID of the relay group to which the computer belongs.")
    private Integer relayGroupID;

    @ApiModelProperty("ID of the computer group to which the computer belongs.")
    private Integer computerGroupID;

    /**
     * READ_ONLY makes Jackson write this field out but ignore it in incoming JSON, so only server
     * code, through the setter or withScriptBody, can fill it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Agent deployment script.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String scriptBody;

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * Sets the field on this same instance and returns it, so calls can be chained, for example
     * new AgentDeploymentScript().withPlatform(Platform.LINUX).withPolicyID(5).
     */
    public AgentDeploymentScript withPlatform(Platform platform) {
        this.platform = platform;
        return this;
    }

    /**
     * Returns null when the value was never set, unlike isValidateDigitalSignatureRequired, which
     * maps that case to false.
     */
    public Boolean isValidateCertificateRequired() {
        return validateCertificateRequired;
    }

    public void setValidateCertificateRequired(Boolean validateCertificateRequired) {
        this.validateCertificateRequired = validateCertificateRequired;
    }

    public Boolean isValidateDigitalSignatureRequired() {
        // An unset value reads as false, so callers never unbox a null here, but they also cannot
        // tell unset from an explicit false.
        return validateDigitalSignatureRequired == null ? false : validateDigitalSignatureRequired;
    }

    public void setValidateDigitalSignatureRequired(Boolean validateDigitalSignatureRequired) {
        this.validateDigitalSignatureRequired = validateDigitalSignatureRequired;
    }

    public AgentDeploymentScript withValidateCertificateRequired(Boolean validateCertificateRequired) {
        this.validateCertificateRequired = validateCertificateRequired;
        return this;
    }


    public AgentDeploymentScript withValidateDigitalSignatureRequired(Boolean validateDigitalSignatureRequired) {
        this.validateDigitalSignatureRequired = validateDigitalSignatureRequired;
        return this;
    }

    /**
     * Returns the stored value as it is, so a caller that unboxes it into a boolean will get a
     * NullPointerException when the value is unset.
     */
    public Boolean isActivationRequired() {
        return activationRequired;
    }

    public void setActivationRequired(Boolean activationRequired) {
        this.activationRequired = activationRequired;
    }

    public AgentDeploymentScript withActivationRequired(Boolean activationRequired) {
        this.activationRequired = activationRequired;
        return this;
    }

    public Integer getDsmProxyID() {
        return dsmProxyID;
    }

    public void setDsmProxyID(Integer dsmProxyID) {
        this.dsmProxyID = dsmProxyID;
    }

    public AgentDeploymentScript withDsmProxyID(Integer dsmProxyID) {
        this.dsmProxyID = dsmProxyID;
        return this;
    }

    public Integer getRelayProxyID() {
        return relayProxyID;
    }

    public void setRelayProxyID(Integer relayProxyID) {
        this.relayProxyID = relayProxyID;
    }

    public AgentDeploymentScript withRelayProxyID(Integer relayProxyID) {
        this.relayProxyID = relayProxyID;
        return this;
    }

    public Integer getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Integer policyID) {
        this.policyID = policyID;
    }

    public AgentDeploymentScript withPolicyID(Integer policyID) {
        this.policyID = policyID;
        return this;
    }

    public Integer getRelayGroupID() {
        return relayGroupID;
    }

    public void setRelayGroupID(Integer relayGroupID) {
        this.relayGroupID = relayGroupID;
    }

    public AgentDeploymentScript withRelayGroupID(Integer relayGroupID) {
        this.relayGroupID = relayGroupID;
        return this;
    }

    public Integer getComputerGroupID() {
        return computerGroupID;
    }

    public void setComputerGroupID(Integer computerGroupID) {
        this.computerGroupID = computerGroupID;
    }

    public AgentDeploymentScript withComputerGroupID(Integer computerGroupID) {
        this.computerGroupID = computerGroupID;
        return this;
    }

    public String getScriptBody() {
        return scriptBody;
    }

    public void setScriptBody(String scriptBody) {
        this.scriptBody = scriptBody;
    }

    /**
     * This is the only chained way to fill the read-only script body, because JSON input cannot
     * set it.
     */
    public AgentDeploymentScript withScriptBody(String scriptBody) {
        this.scriptBody = scriptBody;
        return this;
    }
}
