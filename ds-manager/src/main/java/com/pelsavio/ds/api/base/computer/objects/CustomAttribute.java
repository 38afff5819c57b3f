/*
 * Holds one custom attribute of an ESXi server as a name string and a value string. Both fields
 * are READ_ONLY for Jackson, so they appear in output and are ignored in request bodies. Server
 * code fills them through the setters or the chaining with* setters, which store values unchecked.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "A custom attribute of an ESXi server.")
public class CustomAttribute {
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Name of the attribute.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Value of the attribute.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns this, so the name and value can be set in one expression.
     */
    public CustomAttribute withName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CustomAttribute withValue(String value) {
        this.value = value;
        return this;
    }
}
