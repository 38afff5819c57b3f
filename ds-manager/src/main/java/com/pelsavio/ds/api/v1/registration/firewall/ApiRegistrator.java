/*
 * Adds the nine firewall resource classes to a set the caller owns, changing that set in place and
 * returning nothing. Set.add ignores a class already present, so a repeat call, or an entry shared
 * with another package, still leaves one copy of each.
 */
package com.pelsavio.ds.api.v1.registration.firewall;

import com.pelsavio.ds.api.base.computerfirewall.impl.ComputerFirewallAPI;
import com.pelsavio.ds.api.base.computerfirewallrule.impl.ComputerFirewallRuleAPI;
import com.pelsavio.ds.api.base.firewallrule.impl.FirewallRuleAPI;
import com.pelsavio.ds.api.base.interfacetype.impl.InterfaceTypeAPI;
import com.pelsavio.ds.api.base.maclist.impl.MACListAPI;
import com.pelsavio.ds.api.base.policyfirewall.impl.PolicyFirewallAPI;
import com.pelsavio.ds.api.base.policyfirewallrule.impl.PolicyFirewallRuleAPI;
import com.pelsavio.ds.api.base.rulecontext.impl.RuleContextAPI;
import com.pelsavio.ds.api.base.statefulconfiguration.impl.StatefulConfigurationAPI;

import java.util.Set;

/**
 * Registers with API version v1 the firewall resources (the network plug-in's "firewall" package). ApiApplication calls registerClasses for each API
 * package that a plug-in has registered.
 */
public class ApiRegistrator {

    /**
     * The private constructor means no instance can be made outside the class; it is used only
     * through its static method.
     */
    private ApiRegistrator() {
    }

    public static void registerClasses(Set<Class<?>> classes) {
        // Entries follow case-sensitive order of simple class names. For example,
        // ComputerFirewallAPI comes before ComputerFirewallRuleAPI because 'A' sorts before 'R' at
        // the first difference.
        classes.add(ComputerFirewallAPI.class);
        classes.add(ComputerFirewallRuleAPI.class);
        classes.add(FirewallRuleAPI.class);
        classes.add(InterfaceTypeAPI.class);
        classes.add(MACListAPI.class);
        classes.add(PolicyFirewallAPI.class);
        classes.add(PolicyFirewallRuleAPI.class);
        classes.add(RuleContextAPI.class);
        classes.add(StatefulConfigurationAPI.class);
    }
}
