/*
 * Holds four application control rule permissions (create, delete, edit properties and view) as
 * independent nullable Boolean flags. Each flag has an is-getter returning the wrapper, a setter,
 * and a with-method that assigns the flag and returns this same instance for chaining. No method
 * here links one flag to another, so a true create flag does not imply view, and callers must read
 * each flag on its own.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.applicationcontrol;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Rule right details.")
@JsonRootName(value = "ruleRights")
public class RuleRights {

    /**
     * Null means the flag was never set or was absent from input, and callers that need a boolean
     * must handle null explicitly, since auto-unboxing a null throws NullPointerException.
     */
    @ApiModelProperty(value = "Right to create new rules.")
    private Boolean canCreateNewAppControlRules;
    @ApiModelProperty(value = "Right to delete a rule.")
    private Boolean canDeleteAppControlRules;
    @ApiModelProperty(value = "Right to edit rule properties.")
    private Boolean canEditAppControlRulesProperties;
    @ApiModelProperty(value = "Right to view rules.")
    private Boolean canViewAppControlRules;

    public Boolean isCanCreateNewAppControlRules() {
        return canCreateNewAppControlRules;
    }

    public void setCanCreateNewAppControlRules(Boolean canCreateNewAppControlRules) {
        this.canCreateNewAppControlRules = canCreateNewAppControlRules;
    }

    /**
     * Chaining such as new
     * RuleRights().withCanViewAppControlRules(true).withCanDeleteAppControlRules(false) sets view
     * to true and delete to false, and leaves create and edit null.
     */
    public RuleRights withCanCreateNewAppControlRules(Boolean theCanCreateNewAppControlRules) {
        this.canCreateNewAppControlRules = theCanCreateNewAppControlRules;
        return this;
    }

    public Boolean isCanDeleteAppControlRules() {
        return canDeleteAppControlRules;
    }

    public void setCanDeleteAppControlRules(Boolean canDeleteAppControlRules) {
        this.canDeleteAppControlRules = canDeleteAppControlRules;
    }

    public RuleRights withCanDeleteAppControlRules(Boolean theCanDeleteAppControlRules) {
        this.canDeleteAppControlRules = theCanDeleteAppControlRules;
        return this;
    }

    public Boolean isCanEditAppControlRulesProperties() {
        return canEditAppControlRulesProperties;
    }

    public void setCanEditAppControlRulesProperties(Boolean canEditAppControlRulesProperties) {
        this.canEditAppControlRulesProperties = canEditAppControlRulesProperties;
    }

    public RuleRights withCanEditAppControlRulesProperties(Boolean theCanEditAppControlRulesProperties) {
        this.canEditAppControlRulesProperties = theCanEditAppControlRulesProperties;
        return this;
    }

    public Boolean isCanViewAppControlRules() {
        return canViewAppControlRules;
    }

    public void setCanViewAppControlRules(Boolean canViewAppControlRules) {
        this.canViewAppControlRules = canViewAppControlRules;
    }

    public RuleRights withCanViewAppControlRules(Boolean theCanViewAppControlRules) {
        this.canViewAppControlRules = theCanViewAppControlRules;
        return this;
    }
}
