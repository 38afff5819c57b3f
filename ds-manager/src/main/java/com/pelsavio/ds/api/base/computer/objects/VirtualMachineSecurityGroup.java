/*
 * Names an AWS security group by a name and a string ID. Both fields are READ_ONLY for Jackson, so
 * they are written to JSON but ignored when JSON is read in. Each field has a setter and a
 * chaining with method.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "AWS Security Group for EC2 instances.")
public class VirtualMachineSecurityGroup {
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Name of the Security Group.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name;

    /**
     * Unlike Interface's Integer ID, this ID is a String, written under the JSON key "ID".
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the Security Group.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VirtualMachineSecurityGroup withName(String name) {
        this.name = name;
        return this;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    /**
     * Sets the ID on this object and returns it for chaining; nothing is copied.
     */
    public VirtualMachineSecurityGroup withID(String id) {
        this.id = id;
        return this;
    }
}
