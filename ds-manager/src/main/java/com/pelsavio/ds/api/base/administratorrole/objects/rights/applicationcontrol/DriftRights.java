/*
 * Holds two drift permissions, one to view unrecognized software and one to allow or block it, as
 * nullable Boolean flags, each with a getter, a setter and a chaining with-method.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.applicationcontrol;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Drift right details.")
@JsonRootName(value = "driftRights")
public class DriftRights {

    /**
     * Boolean wrappers allow a third state: a flag never set stays null, and unboxing a null from
     * isCanAllowOrBlockDrift() into a boolean throws NullPointerException.
     */
    @ApiModelProperty(value = "Right to allow or block unrecognized software.")
    private Boolean canAllowOrBlockDrift;
    @ApiModelProperty(value = "Right to view unrecognized software.")
    private Boolean canViewDrift;

    public Boolean isCanAllowOrBlockDrift() {
        return canAllowOrBlockDrift;
    }

    public void setCanAllowOrBlockDrift(Boolean canAllowOrBlockDrift) {
        this.canAllowOrBlockDrift = canAllowOrBlockDrift;
    }

    public DriftRights withCanAllowOrBlockDrift(Boolean theCanAllowOrBlockDrift) {
        this.canAllowOrBlockDrift = theCanAllowOrBlockDrift;
        return this;
    }

    public Boolean isCanViewDrift() {
        return canViewDrift;
    }

    public void setCanViewDrift(Boolean canViewDrift) {
        this.canViewDrift = canViewDrift;
    }

    public DriftRights withCanViewDrift(Boolean theCanViewDrift) {
        this.canViewDrift = theCanViewDrift;
        return this;
    }
}
