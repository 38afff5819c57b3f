/*
 * Holds three independent nullable flags for creating, deleting and editing integrity monitoring
 * rules. Each flag has a getter, a setter and a with-method. The setter and the with-method make
 * the same assignment, and the with-method returns this object so several flags can be set in one
 * chained expression. No flag depends on another, so any mix of true, false and null can be held.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.integritymonitoring;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Integrity monitoring rule right details.")
@JsonRootName(value = "integrityMonitoringRuleRights")
public class IntegrityMonitoringRuleRights
{
    /**
     * This is a Boolean wrapper whose initial value is null, which is distinct from false, so
     * callers must handle null before unboxing.
     */
    @ApiModelProperty(value = "Right to create new integrity monitoring rules.")
    private Boolean canCreateNewIntegrityMonitoringRules;
    @ApiModelProperty(value = "Right to delete integrity monitoring rules.")
    private Boolean canDeleteIntegrityMonitoringRules;
    @ApiModelProperty(value = "Right to edit integrity monitoring rule properties.")
    private Boolean canEditIntegrityMonitoringRuleProperties;

    /**
     * Returns the stored wrapper as is, possibly null; auto-unboxing a null result into boolean
     * throws NullPointerException.
     */
    public Boolean isCanCreateNewIntegrityMonitoringRules()
    {
        return canCreateNewIntegrityMonitoringRules;
    }

    public void setCanCreateNewIntegrityMonitoringRules(Boolean canCreateNewIntegrityMonitoringRules)
    {
        this.canCreateNewIntegrityMonitoringRules = canCreateNewIntegrityMonitoringRules;
    }

    /**
     * Example: new
     * IntegrityMonitoringRuleRights().withCanCreateNewIntegrityMonitoringRules(true).withCanDeleteIntegrityMonitoringRules(false)
     * yields create true, delete false and edit still null.
     */
    public IntegrityMonitoringRuleRights withCanCreateNewIntegrityMonitoringRules(Boolean canCreateNewIntegrityMonitoringRules)
    {
        this.canCreateNewIntegrityMonitoringRules = canCreateNewIntegrityMonitoringRules;
        return this;
    }

    public Boolean isCanDeleteIntegrityMonitoringRules()
    {
        return canDeleteIntegrityMonitoringRules;
    }

    public void setCanDeleteIntegrityMonitoringRules(Boolean canDeleteIntegrityMonitoringRules)
    {
        this.canDeleteIntegrityMonitoringRules = canDeleteIntegrityMonitoringRules;
    }

    public IntegrityMonitoringRuleRights withCanDeleteIntegrityMonitoringRules(Boolean canDeleteIntegrityMonitoringRules)
    {
        this.canDeleteIntegrityMonitoringRules = canDeleteIntegrityMonitoringRules;
        return this;
    }

    public Boolean isCanEditIntegrityMonitoringRuleProperties()
    {
        return canEditIntegrityMonitoringRuleProperties;
    }

    public void setCanEditIntegrityMonitoringRuleProperties(Boolean canEditIntegrityMonitoringRuleProperties)
    {
        this.canEditIntegrityMonitoringRuleProperties = canEditIntegrityMonitoringRuleProperties;
    }

    public IntegrityMonitoringRuleRights withCanEditIntegrityMonitoringRuleProperties(Boolean canEditIntegrityMonitoringRuleProperties)
    {
        this.canEditIntegrityMonitoringRuleProperties = canEditIntegrityMonitoringRuleProperties;
        return this;
    }
}
