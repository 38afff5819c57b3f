/*
 * Holds a module's status, reusing the computer status enum, and a status message; both are
 * read-only, so Jackson writes them in responses but ignores them in request bodies. Setters and
 * chaining with-methods still let Java code fill them before serializing.
 */
package com.pelsavio.ds.api.base.policy.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.base.computer.objects.Computer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("policyModuleStatus")
@ApiModel(description = "Policy Module status details.")
public class PolicyModuleStatus {

    /**
     * Typed by the nested Status enum of Computer, so the allowed values are exactly that enum's
     * constants.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Status.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Computer.Status status;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Status message.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String statusMessage;

    public Computer.Status getStatus() {
        return status;
    }

    public void setStatus(Computer.Status status) {
        this.status = status;
    }

    public PolicyModuleStatus withStatus(Computer.Status status) {
        this.status = status;
        return this;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Returns this, so status and message can be set in one chain: new
     * PolicyModuleStatus().withStatus(s).withStatusMessage(m).
     */
    public PolicyModuleStatus withStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        return this;
    }
}
