/*
 * Groups two nested right objects for intrusion prevention, application type rights and rule
 * rights. Each is held by reference and replaced whole by its setter or with-method.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.intrusionprevention;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Intrusion prevention rights details.")
@JsonRootName(value = "intrusionPreventionRights")
public class IntrusionPreventionRights
{
    /**
     * Both nested fields start null; a null member means that subsection is absent, not that its
     * flags are all false.
     */
    @ApiModelProperty(value = "Rights related to application types.")
    private ApplicationTypeRights applicationTypeRights;
    @ApiModelProperty(value = "Rights related to intrusion prevention rules.")
    private IntrusionPreventionRuleRights intrusionPreventionRuleRights;

    public ApplicationTypeRights getApplicationTypeRights()
    {
        return applicationTypeRights;
    }

    public void setApplicationTypeRights(ApplicationTypeRights applicationTypeRights)
    {
        this.applicationTypeRights = applicationTypeRights;
    }

    /**
     * Keeps the passed object itself, so later changes made through that reference show here too,
     * and returns this for chaining.
     */
    public IntrusionPreventionRights withApplicationTypeRights(ApplicationTypeRights applicationTypeRights)
    {
        this.applicationTypeRights = applicationTypeRights;
        return this;
    }

    public IntrusionPreventionRuleRights getIntrusionPreventionRuleRights()
    {
        return intrusionPreventionRuleRights;
    }

    public void setIntrusionPreventionRuleRights(IntrusionPreventionRuleRights intrusionPreventionRuleRights)
    {
        this.intrusionPreventionRuleRights = intrusionPreventionRuleRights;
    }

    /**
     * Example: new IntrusionPreventionRights().withIntrusionPreventionRuleRights(new
     * IntrusionPreventionRuleRights().withCanDeleteIntrusionPreventionRules(true)) leaves
     * applicationTypeRights null.
     */
    public IntrusionPreventionRights withIntrusionPreventionRuleRights(IntrusionPreventionRuleRights intrusionPreventionRuleRights)
    {
        this.intrusionPreventionRuleRights = intrusionPreventionRuleRights;
        return this;
    }
}
