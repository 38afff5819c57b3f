/*
 * Holds one label of a GCP virtual machine as a key string and a value string. Both fields are
 * READ_ONLY for Jackson, so they are written in output and ignored in request bodies. Server code
 * fills them through the setters or the chaining with* setters, which store values unchecked.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "A label of a GCP virtual machine.")
public class VirtualMachineGCPLabel {
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Key of the label.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String key;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Value of the label.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns this, so the key and value can be set in one chain.
     */
    public VirtualMachineGCPLabel withKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public VirtualMachineGCPLabel withValue(String value) {
        this.value = value;
        return this;
    }
}
