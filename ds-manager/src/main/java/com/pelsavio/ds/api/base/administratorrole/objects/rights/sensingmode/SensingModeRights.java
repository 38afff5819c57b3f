/*
 * Wraps the activity monitoring configuration rights object so it nests one level down under the
 * sensingModeRights root name. Plain accessors and a fluent setter all read or write the single
 * field.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.sensingmode;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="Activity monitoring rights details.")
@JsonRootName("sensingModeRights")
public class SensingModeRights {

    /**
     * Stays null until it is set, so reading canEditSensingModeConfiguration through this object
     * needs a null check at both levels, here and on the inner Boolean.
     */
    @ApiModelProperty(value="Rights related to activity monitoring configurations.")
    private SensingModeConfigurationRights sensingModeConfigurationRights;

    public SensingModeConfigurationRights getSensingModeConfigurationRights() {
        return sensingModeConfigurationRights;
    }

    public void setSensingModeConfigurationRights(SensingModeConfigurationRights sensingModeConfigurationRights) {
        this.sensingModeConfigurationRights = sensingModeConfigurationRights;
    }

    /**
     * Fluent counterpart of the setter: it stores the argument, null included, and returns this
     * for chaining.
     */
    public SensingModeRights withSensingModeConfigurationRights(SensingModeConfigurationRights sensingModeConfigurationRights) {
        this.sensingModeConfigurationRights = sensingModeConfigurationRights;

        return this;
    }
}
