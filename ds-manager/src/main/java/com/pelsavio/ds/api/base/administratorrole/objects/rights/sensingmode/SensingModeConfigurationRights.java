/*
 * Holds one nullable Boolean right for editing activity monitoring configuration, which is nested
 * inside SensingModeRights; Jackson names it sensingModeConfigurationRights as a root value, and
 * Swagger documents it as a model.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.sensingmode;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="Activity monitoring configuration right details.")
@JsonRootName("sensingModeConfigurationRights")
public class SensingModeConfigurationRights {

    /**
     * A boxed Boolean can be null as well as true or false, and the getter returns it unchanged,
     * so callers must check for null before unboxing.
     */
    @ApiModelProperty(value="Right to edit activity monitoring configuration.")
    private Boolean canEditSensingModeConfiguration;

    public Boolean isCanEditSensingModeConfiguration() {
        return canEditSensingModeConfiguration;
    }

    public void setCanEditSensingModeConfiguration(Boolean canEditSensingModeConfiguration) {
        this.canEditSensingModeConfiguration = canEditSensingModeConfiguration;
    }

    /**
     * Sets the same field as the plain setter and returns this, so a new instance can be built and
     * passed to SensingModeRights.withSensingModeConfigurationRights in one expression.
     */
    public SensingModeConfigurationRights withCanEditSensingModeConfigurations(Boolean canEditSensingModeConfiguration) {
        this.canEditSensingModeConfiguration = canEditSensingModeConfiguration;

        return this;
    }
}
