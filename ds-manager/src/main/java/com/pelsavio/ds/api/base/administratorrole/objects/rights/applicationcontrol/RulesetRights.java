/*
 * Carries four ruleset permissions (create, delete, edit properties and view) as nullable Boolean
 * flags within an administrator role's rights. Each flag has a getter, a setter and a with-method
 * that writes the field and returns this, so several flags can be set in one expression on a
 * single instance.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.applicationcontrol;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Ruleset right details.")
@JsonRootName(value = "rulesetRights")
public class RulesetRights {

    /**
     * All four fields start as null rather than false, so a test written as if
     * (rights.isCanCreateNewRulesets()) throws NullPointerException when the flag was never set.
     */
    @ApiModelProperty(value = "Right to create new rulesets.")
    private Boolean canCreateNewRulesets;
    @ApiModelProperty(value = "Right to delete rulesets.")
    private Boolean canDeleteRulesets;
    @ApiModelProperty(value = "Right to edit ruleset properties.")
    private Boolean canEditRulesetProperties;
    @ApiModelProperty(value = "Right to view rulesets.")
    private Boolean canViewRulesets;

    public Boolean isCanCreateNewRulesets() {
        return canCreateNewRulesets;
    }

    public void setCanCreateNewRulesets(Boolean canCreateNewRulesets) {
        this.canCreateNewRulesets = canCreateNewRulesets;
    }

    public RulesetRights withCanCreateNewRulesets(Boolean theCanCreateNewRulesets) {
        this.canCreateNewRulesets = theCanCreateNewRulesets;
        return this;
    }

    public Boolean isCanDeleteRulesets() {
        return canDeleteRulesets;
    }

    public void setCanDeleteRulesets(Boolean canDeleteRulesets) {
        this.canDeleteRulesets = canDeleteRulesets;
    }

    public RulesetRights withCanDeleteRulesets(Boolean theCanDeleteRulesets) {
        this.canDeleteRulesets = theCanDeleteRulesets;
        return this;
    }

    public Boolean isCanEditRulesetProperties() {
        return canEditRulesetProperties;
    }

    public void setCanEditRulesetProperties(Boolean canEditRulesetProperties) {
        this.canEditRulesetProperties = canEditRulesetProperties;
    }

    /**
     * Has the same effect as setCanEditRulesetProperties, and the returned object is this
     * instance, not a modified copy.
     */
    public RulesetRights withCanEditRulesetProperties(Boolean theCanEditRulesetProperties) {
        this.canEditRulesetProperties = theCanEditRulesetProperties;
        return this;
    }

    public Boolean isCanViewRulesets() {
        return canViewRulesets;
    }

    public void setCanViewRulesets(Boolean canViewRulesets) {
        this.canViewRulesets = canViewRulesets;
    }

    public RulesetRights withCanViewRulesets(Boolean theCanViewRulesets) {
        this.canViewRulesets = theCanViewRulesets;
        return this;
    }
}
