/*
 * Holds a list of FirewallRule objects for JSON output. withFirewallRule calls the inherited add
 * and returns this, and list exposes the inherited objectList as firewallRules.
 */
package com.pelsavio.ds.api.base.firewallrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class FirewallRules extends APIArrayList<FirewallRule> {

    public FirewallRules withFirewallRule(FirewallRule firewallRule) {
        add(firewallRule);
        return this;
    }

    @JsonProperty("firewallRules")
    public List<FirewallRule> list() {
        return objectList;
    }
}
