/*
 * Stores three unrelated nullable flags for creating, deleting and editing intrusion prevention
 * rules. Setters and with-methods assign the same fields, and the with-methods also return this
 * object so a caller can fill several flags in one expression. No check ties the flags together,
 * so any combination, including all null, is accepted.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.intrusionprevention;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Intrusion prevention rule right details.")
@JsonRootName(value = "intrusionPreventionRuleRights")
public class IntrusionPreventionRuleRights
{
    /**
     * Each flag is a Boolean wrapper starting at null, so unset stays distinguishable from false.
     */
    @ApiModelProperty(value = "Right to create new intrusion prevention rules.")
    private Boolean canCreateNewIntrusionPreventionRules;
    @ApiModelProperty(value = "Right to delete intrusion prevention rules.")
    private Boolean canDeleteIntrusionPreventionRules;
    @ApiModelProperty(value = "Right to edit intrusion prevention rule properties.")
    private Boolean canEditIntrusionPreventionRuleProperties;

    /**
     * Returns the raw wrapper; callers that unbox a null result get a NullPointerException.
     */
    public Boolean isCanCreateNewIntrusionPreventionRules()
    {
        return canCreateNewIntrusionPreventionRules;
    }

    /**
     * Accepts null, which sets the flag back to unset.
     */
    public void setCanCreateNewIntrusionPreventionRules(Boolean canCreateNewIntrusionPreventionRules)
    {
        this.canCreateNewIntrusionPreventionRules = canCreateNewIntrusionPreventionRules;
    }

    public IntrusionPreventionRuleRights withCanCreateNewIntrusionPreventionRules(Boolean canCreateNewIntrusionPreventionRules)
    {
        this.canCreateNewIntrusionPreventionRules = canCreateNewIntrusionPreventionRules;
        return this;
    }

    public Boolean isCanDeleteIntrusionPreventionRules()
    {
        return canDeleteIntrusionPreventionRules;
    }

    public void setCanDeleteIntrusionPreventionRules(Boolean canDeleteIntrusionPreventionRules)
    {
        this.canDeleteIntrusionPreventionRules = canDeleteIntrusionPreventionRules;
    }

    /**
     * Example:
     * withCanCreateNewIntrusionPreventionRules(true).withCanDeleteIntrusionPreventionRules(false)
     * on a new object gives create true, delete false and edit null.
     */
    public IntrusionPreventionRuleRights withCanDeleteIntrusionPreventionRules(Boolean canDeleteIntrusionPreventionRules)
    {
        this.canDeleteIntrusionPreventionRules = canDeleteIntrusionPreventionRules;
        return this;
    }

    public Boolean isCanEditIntrusionPreventionRuleProperties()
    {
        return canEditIntrusionPreventionRuleProperties;
    }

    public void setCanEditIntrusionPreventionRuleProperties(Boolean canEditIntrusionPreventionRuleProperties)
    {
        this.canEditIntrusionPreventionRuleProperties = canEditIntrusionPreventionRuleProperties;
    }

    /**
     * Like the other with-methods, this changes the current instance rather than building a new
     * one.
     */
    public IntrusionPreventionRuleRights withCanEditIntrusionPreventionRuleProperties(Boolean canEditIntrusionPreventionRuleProperties)
    {
        this.canEditIntrusionPreventionRuleProperties = canEditIntrusionPreventionRuleProperties;
        return this;
    }
}
