/*
 * Carries three nullable flags covering creating, deleting and editing firewall rules. Each has an
 * is-getter, a setter and a with-method that sets the value and returns this same object for
 * chaining.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.firewall;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Firewall rule right details.")
@JsonRootName("firewallRuleRights")
public class FirewallRuleRights {

    /**
     * Boolean wrapper rather than primitive, so each flag has three states: true, false, or null
     * when never set.
     */
    @ApiModelProperty("Right to create new firewall rules.")
    private Boolean canCreateNewFirewallRules;

    @ApiModelProperty("Right to delete firewall rules.")
    private Boolean canDeleteFirewallRules;

    @ApiModelProperty("Right to edit firewall rule properties.")
    private Boolean canEditFirewallRuleProperties;

    /**
     * Returns null when nothing was set. Boolean.TRUE.equals(isCanCreateNewFirewallRules()) is
     * false for both null and false, while a plain if on the result would throw.
     */
    public Boolean isCanCreateNewFirewallRules() {
        return canCreateNewFirewallRules;
    }

    public void setCanCreateNewFirewallRules(final Boolean canCreateNewFirewallRules) {
        this.canCreateNewFirewallRules = canCreateNewFirewallRules;
    }

    public FirewallRuleRights withCanCreateNewFirewallRules(final Boolean canCreateNewFirewallRules) {
        this.canCreateNewFirewallRules = canCreateNewFirewallRules;
        return this;
    }

    public Boolean isCanDeleteFirewallRules() {
        return canDeleteFirewallRules;
    }

    public void setCanDeleteFirewallRules(final Boolean canDeleteFirewallRules) {
        this.canDeleteFirewallRules = canDeleteFirewallRules;
    }

    public FirewallRuleRights withCanDeleteFirewallRules(final Boolean canDeleteFirewallRules) {
        this.canDeleteFirewallRules = canDeleteFirewallRules;
        return this;
    }

    public Boolean isCanEditFirewallRuleProperties() {
        return canEditFirewallRuleProperties;
    }

    public void setCanEditFirewallRuleProperties(final Boolean canEditFirewallRuleProperties) {
        this.canEditFirewallRuleProperties = canEditFirewallRuleProperties;
    }

    /**
     * Overwrites any earlier value, including with null, since no check is made on the argument.
     */
    public FirewallRuleRights withCanEditFirewallRuleProperties(final Boolean canEditFirewallRuleProperties) {
        this.canEditFirewallRuleProperties = canEditFirewallRuleProperties;
        return this;
    }
}
