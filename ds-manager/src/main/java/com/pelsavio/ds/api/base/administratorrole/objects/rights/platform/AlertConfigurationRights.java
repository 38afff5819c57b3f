/*
 * Carries a single optional flag for editing alert configurations, read by an is-getter and
 * written by a setter or a with-method that returns this.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Alert Configuration right details.")
@JsonRootName(value = "alertConfigurationRights")
public class AlertConfigurationRights {

    /**
     * Stays null until set, so a caller that unboxes it must handle the unset case.
     */
    @ApiModelProperty(value = "Right to edit alert configurations.")
    private Boolean canEditAlertConfigurations;

    public Boolean isCanEditAlertConfigurations() {
        return canEditAlertConfigurations;

    }

    public void setCanEditAlertConfigurations(Boolean canEditAlertConfigurations) {
        this.canEditAlertConfigurations = canEditAlertConfigurations;
    }

    /**
     * Writes the same field as the setter and returns this instance for chaining.
     */
    public AlertConfigurationRights withCanEditAlertConfigurations(Boolean canEditAlertConfigurations) {
        this.canEditAlertConfigurations = canEditAlertConfigurations;
        return this;
    }

}
