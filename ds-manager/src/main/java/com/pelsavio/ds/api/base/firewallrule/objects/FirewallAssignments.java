/*
 * Holds the IDs of assigned firewall rules as a single ModuleRuleIDs value. Jackson writes it
 * under the root name firewallAssignments when root wrapping is enabled.
 */
package com.pelsavio.ds.api.base.firewallrule.objects;

import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Firewall rule assignments.")
@JsonRootName("firewallAssignments")
public class  FirewallAssignments {

    @ApiModelProperty(value = "List of assigned firewall rule IDs.")
    private ModuleRuleIDs assignedRuleIDs;

    public ModuleRuleIDs getAssignedRuleIDs() {
        return assignedRuleIDs;
    }

    public void setAssignedRuleIDs(ModuleRuleIDs assignedRuleIDs) {
        this.assignedRuleIDs = assignedRuleIDs;
    }

    /**
     * Sets the field exactly as setAssignedRuleIDs does, but returns this so construction can be
     * chained.
     */
    public FirewallAssignments withAssignedRuleIDs(ModuleRuleIDs assignedRuleIDs) {
        this.assignedRuleIDs = assignedRuleIDs;
        return this;
    }
}
