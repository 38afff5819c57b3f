/*
 * Holds the outcome of a software change review: a ruleset ID and the IDs of rules newly created
 * for it. Both fields are read-only to Jackson, so they appear in output JSON but are ignored when
 * a request is parsed.
 */
package com.pelsavio.ds.api.base.softwarechange.objects;

import static com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

@JsonRootName("softwareChangeReviewResult")
@ApiModel(description = "Software change review result details.")
public class SoftwareChangeReviewResult {

    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "ID of the ruleset.", accessMode = AccessMode.READ_ONLY)
    private Long ruleSetID;

    @JsonProperty(access=READ_ONLY)
    @ApiModelProperty(value = "List of the rule IDs for newly created rules.", accessMode = AccessMode.READ_ONLY)
    private Long[] ruleIDs;

    public Long getRuleSetID() { return this.ruleSetID; }
    public void setRuleSetID(Long ruleSetID) { this.ruleSetID = ruleSetID; }
    public SoftwareChangeReviewResult withRuleSetID(Long ruleSetID) { this.ruleSetID = ruleSetID; return this; }
    public Long[] getRuleIDs() { return this.ruleIDs; }
    public void setRuleIDs(Long[] ruleIDs) { this.ruleIDs = ruleIDs; }
    /**
     * Like the setters, the with-methods replace the field, but they return this so calls can be
     * chained.
     */
    public SoftwareChangeReviewResult withRuleIDs(Long[] ruleIDs) { this.ruleIDs = ruleIDs; return this; }
}
