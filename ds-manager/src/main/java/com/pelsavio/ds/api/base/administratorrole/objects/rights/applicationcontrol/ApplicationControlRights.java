/*
 * Groups the application control permissions of an administrator role into four nested rights
 * objects: drift, rulesets, rules and software inventory. Each sub-object is held by reference and
 * has a getter, a setter and a with-method that assigns the field and returns this same instance.
 * So new ApplicationControlRights().withDriftRights(d).withRuleRights(r) builds one object in
 * place. Any group left unset stays null, and nothing here checks or fills it.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.applicationcontrol;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Application control rights details.")
@JsonRootName(value = "applicationControlRights")
public class ApplicationControlRights {

    @ApiModelProperty(value = "Rights related to drift.")
    private DriftRights driftRights;
    @ApiModelProperty(value = "Rights related to rulesets.")
    private RulesetRights rulesetRights;
    @ApiModelProperty(value = "Rights related to rules.")
    private RuleRights ruleRights;
    @ApiModelProperty(value = "Rights related to software inventory.")
    private SoftwareInventoryRights softwareInventoryRights;

    public DriftRights getDriftRights() {
        return driftRights;
    }

    public void setDriftRights(DriftRights driftRights) {
        this.driftRights = driftRights;
    }

    /**
     * Has the same effect as setDriftRights but returns this, so later with-calls change the same
     * object rather than a copy.
     */
    public ApplicationControlRights withDriftRights(DriftRights theDriftRights) {
        this.driftRights = theDriftRights;
        return this;
    }

    public RulesetRights getRulesetRights() {
        return rulesetRights;
    }

    public void setRulesetRights(RulesetRights rulesetRights) {
        this.rulesetRights = rulesetRights;
    }

    public ApplicationControlRights withRulesetRights(RulesetRights theRulesetRights) {
        this.rulesetRights = theRulesetRights;
        return this;
    }

    public RuleRights getRuleRights() {
        return ruleRights;
    }

    public void setRuleRights(RuleRights ruleRights) {
        this.ruleRights = ruleRights;
    }

    public ApplicationControlRights withRuleRights(RuleRights theRuleRights) {
        this.ruleRights = theRuleRights;
        return this;
    }

    public SoftwareInventoryRights getSoftwareInventoryRights() {
        return softwareInventoryRights;
    }

    public void setSoftwareInventoryRights(SoftwareInventoryRights softwareInventoryRights) {
        this.softwareInventoryRights = softwareInventoryRights;
    }

    public ApplicationControlRights withSoftwareInventoryRights(SoftwareInventoryRights theSoftwareInventoryRights) {
        this.softwareInventoryRights = theSoftwareInventoryRights;
        return this;
    }
}
