/*
 * Wraps the integrity monitoring rule rights in one nested object, so the rule flags sit one level
 * below this section.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.integritymonitoring;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Integrity monitoring rights details.")
@JsonRootName(value = "integrityMonitoringRights")
public class IntegrityMonitoringRights
{
    /**
     * Null until assigned, which means no rule rights are held; no empty object is created by
     * default.
     */
    @ApiModelProperty(value = "Rights related to integrity monitoring rules.")
    private IntegrityMonitoringRuleRights integrityMonitoringRuleRights;

    public IntegrityMonitoringRuleRights getIntegrityMonitoringRuleRights()
    {
        return integrityMonitoringRuleRights;
    }

    public void setIntegrityMonitoringRuleRights(IntegrityMonitoringRuleRights integrityMonitoringRuleRights)
    {
        this.integrityMonitoringRuleRights = integrityMonitoringRuleRights;
    }

    /**
     * Stores the given object itself rather than a copy and returns this for chaining.
     */
    public IntegrityMonitoringRights withIntegrityMonitoringRuleRights(IntegrityMonitoringRuleRights integrityMonitoringRuleRights)
    {
        this.integrityMonitoringRuleRights = integrityMonitoringRuleRights;
        return this;
    }
}
