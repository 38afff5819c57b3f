/*
 * Carries two independent nullable Boolean flags, one to view and one to edit expert settings,
 * each with an is-getter, a setter and a chaining with-method.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Expert Setting right details.")
@JsonRootName("expertSettingRights")
public class ExpertSettingRights {

    /**
     * Nothing ties edit to view, so an object can hold edit true while view is false or null.
     */
    @ApiModelProperty(
            value = "Right to edit expert settings.")
    private Boolean canEditExpertSettings;

    @ApiModelProperty(
            value = "Right to view expert settings.")
    private Boolean canViewExpertSettings;

    public Boolean isCanEditExpertSettings() {
        return canEditExpertSettings;
    }

    public void setCanEditExpertSettings(Boolean canEditExpertSettings) {
        this.canEditExpertSettings = canEditExpertSettings;
    }

    public ExpertSettingRights withCanEditExpertSettings(Boolean canEditExpertSettings) {
        this.canEditExpertSettings = canEditExpertSettings;
        return this;
    }

    /**
     * Returns null until a setter or with-method has stored a value.
     */
    public Boolean isCanViewExpertSettings() {
        return canViewExpertSettings;
    }

    public void setCanViewExpertSettings(Boolean canViewExpertSettings) {
        this.canViewExpertSettings = canViewExpertSettings;
    }

    /**
     * Returns the same instance after assigning, so it can follow withCanEditExpertSettings in one
     * chain.
     */
    public ExpertSettingRights withCanViewExpertSettings(Boolean canViewExpertSettings) {
        this.canViewExpertSettings = canViewExpertSettings;
        return this;
    }
}
