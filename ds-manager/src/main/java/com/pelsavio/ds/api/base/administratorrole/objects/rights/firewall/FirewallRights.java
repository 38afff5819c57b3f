/*
 * Groups four nested rights objects for firewall-related areas into one node, each reachable
 * through a getter, a setter and a chaining with-method. The nested objects are held by reference:
 * the getters return the stored instance, so changing a returned object changes what this one
 * holds. Any part that was never set stays null.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.firewall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Firewall rights details.")
@JsonRootName("firewallRights")
public class FirewallRights {

    @ApiModelProperty("Rights related to contexts.")
    private ContextRights contextRights;

    @ApiModelProperty("Rights related to firewall rules.")
    private FirewallRuleRights firewallRuleRights;

    @ApiModelProperty("Rights related to MACList objects.")
    private MACListRights macListRights;

    @ApiModelProperty("Rights related to stateful configurations.")
    private StatefulConfigurationRights statefulConfigurationRights;

    public ContextRights getContextRights() {
        return contextRights;
    }

    public void setContextRights(final ContextRights contextRights) {
        this.contextRights = contextRights;
    }

    /**
     * Stores the passed reference and returns this, which lets a caller build the whole tree in
     * one expression, e.g. new FirewallRights().withContextRights(new
     * ContextRights().withCanDeleteContexts(true)).
     */
    public FirewallRights withContextRights(final ContextRights contextRights) {
        this.contextRights = contextRights;
        return this;
    }

    public FirewallRuleRights getFirewallRuleRights() {
        return firewallRuleRights;
    }

    public void setFirewallRuleRights(final FirewallRuleRights firewallRuleRights) {
        this.firewallRuleRights = firewallRuleRights;
    }

    public FirewallRights withFirewallRuleRights(final FirewallRuleRights firewallRuleRights) {
        this.firewallRuleRights = firewallRuleRights;
        return this;
    }

    /**
     * Pins the JSON property name to macListRights. Without it, the name derived from the
     * capitalised getter would be maclistRights, which would not match the field or the root name
     * declared on MACListRights.
     */
    @JsonProperty("macListRights")
    public MACListRights getMACListRights() {
        return macListRights;
    }

    public void setMACListRights(final MACListRights macListRights) {
        this.macListRights = macListRights;
    }

    public FirewallRights withMACListRights(final MACListRights macListRights) {
        this.macListRights = macListRights;
        return this;
    }

    public StatefulConfigurationRights getStatefulConfigurationRights() {
        return statefulConfigurationRights;
    }

    public void setStatefulConfigurationRights(final StatefulConfigurationRights statefulConfigurationRights) {
        this.statefulConfigurationRights = statefulConfigurationRights;
    }

    public FirewallRights withStatefulConfigurationRights(final StatefulConfigurationRights statefulConfigurationRights) {
        this.statefulConfigurationRights = statefulConfigurationRights;
        return this;
    }
}
