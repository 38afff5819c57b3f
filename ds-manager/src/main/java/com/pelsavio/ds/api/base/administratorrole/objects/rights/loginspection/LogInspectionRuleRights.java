/*
 * Holds three optional flags saying whether a role may create, delete or edit log inspection
 * rules, mirroring the decoder rights in shape. Every flag has an is-getter, a setter and a
 * with-method that returns this. All three share the one field, so mixing setter and with-method
 * calls leaves whichever value was written last.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.loginspection;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Log inspection rule right details.")
@JsonRootName(value = "logInspectionRuleRights")
public class LogInspectionRuleRights {

    /**
     * The three flags are independent and may each be null, true or false. Nothing here makes edit
     * or delete depend on create.
     */
    @ApiModelProperty(value = "Right to create new log inspection rules.")
    private Boolean canCreateNewLogInspectionRules;
    @ApiModelProperty(value = "Right to delete log inspection rules.")
    private Boolean canDeleteLogInspectionRules;
    @ApiModelProperty(value = "Right to edit log inspection rule properties.")
    private Boolean canEditLogInspectionRuleProperties;

    public Boolean isCanCreateNewLogInspectionRules() {
        return canCreateNewLogInspectionRules;

    }

    public void setCanCreateNewLogInspectionRules(Boolean canCreateNewLogInspectionRules) {
        this.canCreateNewLogInspectionRules = canCreateNewLogInspectionRules;
    }

    /**
     * Returns this, so new
     * LogInspectionRuleRights().withCanCreateNewLogInspectionRules(true).withCanEditLogInspectionRuleProperties(true)
     * gives create and edit true, with delete left null.
     */
    public LogInspectionRuleRights withCanCreateNewLogInspectionRules(Boolean canCreateNewLogInspectionRules) {
        this.canCreateNewLogInspectionRules = canCreateNewLogInspectionRules;
        return this;
    }

    public Boolean isCanDeleteLogInspectionRules() {
        return canDeleteLogInspectionRules;

    }

    public void setCanDeleteLogInspectionRules(Boolean canDeleteLogInspectionRules) {
        this.canDeleteLogInspectionRules = canDeleteLogInspectionRules;
    }

    public LogInspectionRuleRights withCanDeleteLogInspectionRules(Boolean canDeleteLogInspectionRules) {
        this.canDeleteLogInspectionRules = canDeleteLogInspectionRules;
        return this;
    }

    public Boolean isCanEditLogInspectionRuleProperties() {
        return canEditLogInspectionRuleProperties;

    }

    public void setCanEditLogInspectionRuleProperties(Boolean canEditLogInspectionRuleProperties) {
        this.canEditLogInspectionRuleProperties = canEditLogInspectionRuleProperties;
    }

    public LogInspectionRuleRights withCanEditLogInspectionRuleProperties(Boolean canEditLogInspectionRuleProperties) {
        this.canEditLogInspectionRuleProperties = canEditLogInspectionRuleProperties;
        return this;
    }

}
