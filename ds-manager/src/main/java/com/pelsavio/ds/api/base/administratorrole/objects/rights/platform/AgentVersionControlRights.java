/*
 * Carries a single optional flag for editing agent version controls, exposed through an is-getter,
 * a setter and a chaining with-method on one field.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Agent version control right details.")
@JsonRootName(value = "agentVersionControlRights")
public class AgentVersionControlRights {

    /**
     * As a Boolean wrapper, the flag reads null until it is set, which is distinct from false.
     */
    @ApiModelProperty(value = "Right to edit agent version control.")
    private Boolean canEditAgentVersionControls;

    public Boolean isCanEditAgentVersionControls() {
        return canEditAgentVersionControls;

    }

    public void setCanEditAgentVersionControls(Boolean canEditAgentVersionControls) {
        this.canEditAgentVersionControls = canEditAgentVersionControls;
    }

    /**
     * Returns this, so the flag can be set inline while the object is built.
     */
    public AgentVersionControlRights withCanEditAgentVersionControls(Boolean canEditAgentVersionControls) {
        this.canEditAgentVersionControls = canEditAgentVersionControls;
        return this;
    }
}
