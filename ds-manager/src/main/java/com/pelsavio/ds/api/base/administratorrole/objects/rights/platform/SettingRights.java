/*
 * Holds two nullable flags, one to edit settings and one to view them. Each has a getter, a setter
 * and a with-method that sets the field and returns this for chaining, and Jackson uses the root
 * name settingRights when root wrapping is enabled.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Setting right details.")
@JsonRootName("settingRights")
public class SettingRights {

    @ApiModelProperty(value = "Right to edit settings.")
    private Boolean canEditSettings;

    @ApiModelProperty(value = "Right to view settings.")
    private Boolean canViewSettings;

    public Boolean isCanEditSettings() {
        return canEditSettings;
    }

    public void setCanEditSettings(Boolean canEditSettings) {
        this.canEditSettings = canEditSettings;
    }

    /**
     * Does not touch canViewSettings, so granting edit leaves view at whatever it already held,
     * which is null by default.
     */
    public SettingRights withCanEditSettings(Boolean canEditSettings) {
        this.canEditSettings = canEditSettings;
        return this;
    }

    public Boolean isCanViewSettings() {
        return canViewSettings;
    }

    public void setCanViewSettings(Boolean canViewSettings) {
        this.canViewSettings = canViewSettings;
    }

    public SettingRights withCanViewSettings(Boolean canViewSettings) {
        this.canViewSettings = canViewSettings;
        return this;
    }
}
