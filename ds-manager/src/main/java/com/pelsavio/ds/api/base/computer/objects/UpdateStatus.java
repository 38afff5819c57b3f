/*
 * Pairs a status of type Computer.Status with a message text, for the updateStatus part of
 * security update details. Both fields are READ_ONLY for Jackson, so they are written to output
 * but not read from incoming JSON. Setters and chaining with methods still let Java code fill them
 * in.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("updateStatus")
@ApiModel(description = "Update status details.")
public class UpdateStatus {
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Update status.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Computer.Status status;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Update status message.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String statusMessage;

    public Computer.Status getStatus() {
        return status;
    }

    public void setStatus(Computer.Status status) {
        this.status = status;
    }

    /**
     * Sets the status on this object and returns it, so withStatus(x).withStatusMessage(m) fills
     * both fields on one instance.
     */
    public UpdateStatus withStatus(Computer.Status status) {
        this.status = status;
        return this;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public UpdateStatus withStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        return this;
    }
}
