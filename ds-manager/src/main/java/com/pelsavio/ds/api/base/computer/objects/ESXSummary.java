/*
 * Describes an ESX host's hardware, state and TPM checks as a data object annotated for Jackson
 * and Swagger. The hardware and state fields are all read-only to Jackson. They are held as
 * strings even where the Swagger text calls them numeric or Boolean, so callers must parse them.
 * The TPM fields use Boolean and Long wrappers, so null means no value rather than false or zero.
 * Every field has a getter, a setter and a with-method that changes this instance and returns it
 * for chaining.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The root name ESXSummary applies only when the mapper is set to wrap root values.
 */
@JsonRootName("ESXSummary")
@ApiModel(description = "VMware ESX Host Information.")
public class ESXSummary {
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Manufacturer of the ESX. Searchable as String." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String manufacturer;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Model of the ESX. Searchable as String." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String model;

    /**
     * Kept as free text because, per its description, one value holds both a count and a speed,
     * and nothing here parses it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Quantity and processor speed of the ESX's processors. Searchable as Numeric." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String processors;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Detailed information on the make and model of the ESX's processor. Searchable as String." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String processorType;

    /**
     * Held as a String, so a count of 4 arrives as "4". Comparing these values as text puts "10"
     * before "9".
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Number of Network interface controllers the ESX has. Searchable as Numeric." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String numberOfNICs;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "State of the ESX." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String state;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Number of virtual machines hosted on the ESX." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String virtualMachines;

    /**
     * A String rather than a Boolean: "true" and "false" pass through unchanged, and any other
     * text is kept without validation.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "Indicates whether vMotion is enabled on the ESX. The is value is true if enabled. Searchable as Boolean." ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String vMotionEnabled;

    /**
     * Read-only like the fields above. The setter stores the caller's list instance, not a copy.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(
            value = "List of name/value pairs of ESX Custom Attributes" ,
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private CustomAttributes customAttributes;

    /**
     * Unlike the fields above, the TPM fields carry no READ_ONLY access and use wrapper types, so
     * an absent value stays null.
     */
    @ApiModelProperty(
            value = "Indicates whether Trusted Platform Module is enabled. The value is true if enabled. " +
                    "Searchable as Boolean.")
    private Boolean tpmEnabled;

    @ApiModelProperty(
            value = "Indicates whether Trusted Platform Module Alerts are enabled. The value is true if enabled. " +
                    "Searchable as Boolean.")
    private Boolean tpmAlertsEnabled;

    @ApiModelProperty(
            value = "Indicates whether Trusted Platform Module's Platform Configuration Registers contain data. " +
                    "A value of true indicates it contains data.")
    private Boolean tpmHasData;

    /**
     * Milliseconds since the epoch: 60000 means one minute after it, and dividing by 1000 gives
     * seconds.
     */
    @ApiModelProperty(
            value = "Timestamp of the last time Trusted Platform Module was checked, in milliseconds since epoch. " +
                    "Searchable as Date.")
    private Long tpmLastChecked;

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String aManufacturer) {
        manufacturer = aManufacturer;
    }

    public ESXSummary withManufacturer(String aManufacturer) {
        manufacturer = aManufacturer;

        return this;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String aModel) {
        model = aModel;
    }

    public ESXSummary withModel(String aModel) {
        model = aModel;

        return this;
    }

    public String getProcessors() {
        return processors;
    }

    public void setProcessors(String aProcessors) {
        processors = aProcessors;
    }

    public ESXSummary withProcessors(String aProcessors) {
        processors = aProcessors;

        return this;
    }

    public String getProcessorType() {
        return processorType;
    }

    public void setProcessorType(String aProcessorType) {
        processorType = aProcessorType;
    }

    public ESXSummary withProcessorType(String aProcessorType) {
        processorType = aProcessorType;

        return this;
    }

    public String getNumberOfNICs() {
        return numberOfNICs;
    }

    public void setNumberOfNICs(String aNumberOfNICs) {
        numberOfNICs = aNumberOfNICs;
    }

    public ESXSummary withNumberOfNICs(String aNumberOfNICs) {
        numberOfNICs = aNumberOfNICs;

        return this;
    }

    public String getState() {
        return state;
    }

    public void setState(String aState) {
        state = aState;
    }

    public ESXSummary withState(String aState) {
        state = aState;

        return this;
    }

    public String getVirtualMachines() {
        return virtualMachines;
    }

    public void setVirtualMachines(String aVirtualMachines) {
        virtualMachines = aVirtualMachines;
    }

    public ESXSummary withVirtualMachines(String aVirtualMachines) {
        virtualMachines = aVirtualMachines;

        return this;
    }

    /**
     * Names the JSON key explicitly so it stays vMotionEnabled. Jackson's default naming would
     * lower-case the run of leading capitals it takes from the getter name.
     */
    @JsonProperty("vMotionEnabled")
    public String getVMotionEnabled() {
        return vMotionEnabled;
    }

    public void setVMotionEnabled(String aVMotionEnabled) {
        vMotionEnabled = aVMotionEnabled;
    }

    public ESXSummary withVMotionEnabled(String aVMotionEnabled) {
        vMotionEnabled = aVMotionEnabled;

        return this;
    }

    public CustomAttributes getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(CustomAttributes aCustomAttributes) {
        customAttributes = aCustomAttributes;
    }

    public ESXSummary withCustomAttributes(CustomAttributes aCustomAttributes) {
        customAttributes = aCustomAttributes;

        return this;
    }

    /**
     * By default Jackson detects is-getters only for primitive boolean, so this annotation is what
     * exposes the Boolean value, under the key TPMEnabled.
     */
    @JsonProperty("TPMEnabled")
    public Boolean isTPMEnabled() {
        return tpmEnabled;
    }

    public void setTPMEnabled(Boolean aTPMEnabled) {
        tpmEnabled = aTPMEnabled;
    }

    public ESXSummary withTPMEnabled(Boolean aTPMEnabled) {
        tpmEnabled = aTPMEnabled;

        return this;
    }

    /**
     * For the same reason as isTPMEnabled, the annotation exposes this Boolean is-getter, under
     * TPMAlertsEnabled.
     */
    @JsonProperty("TPMAlertsEnabled")
    public Boolean isTPMAlertsEnabled() {
        return tpmAlertsEnabled;
    }

    public void setTPMAlertsEnabled(Boolean aTPMAlertsEnabled) {
        tpmAlertsEnabled = aTPMAlertsEnabled;
    }

    public ESXSummary withTPMAlertsEnabled(Boolean aTPMAlertsEnabled) {
        tpmAlertsEnabled = aTPMAlertsEnabled;

        return this;
    }

    /**
     * Exposes the register-data flag under TPMHasData. Null means the value was never set, not
     * that the registers are empty.
     */
    @JsonProperty("TPMHasData")
    public Boolean isTPMHasData() {
        return tpmHasData;
    }

    public void setTPMHasData(Boolean aTPMHasData) {
        tpmHasData = aTPMHasData;
    }

    public ESXSummary withTPMHasData(Boolean aTPMHasData) {
        tpmHasData = aTPMHasData;

        return this;
    }

    /**
     * Jackson would detect a get-getter anyway; the annotation fixes the key's capitalization as
     * TPMLastChecked.
     */
    @JsonProperty("TPMLastChecked")
    public Long getTPMLastChecked() {
        return tpmLastChecked;
    }

    public void setTPMLastChecked(Long aTPMLastChecked) {
        tpmLastChecked = aTPMLastChecked;
    }

    /**
     * Stores the wrapper as given, so passing null clears the timestamp.
     */
    public ESXSummary withTPMLastChecked(Long aTPMLastChecked) {
        tpmLastChecked = aTPMLastChecked;

        return this;
    }

}
