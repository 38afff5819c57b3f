/*
 * Adds the eight intrusion prevention resource classes to a set the caller owns, changing it in
 * place. Set.add leaves a class it already holds unchanged, so calling this more than once adds
 * nothing new.
 */
package com.pelsavio.ds.api.v1.registration.intrusionprevention;

import com.pelsavio.ds.api.base.applicationtype.impl.ApplicationTypeAPI;
import com.pelsavio.ds.api.base.computerintrusionprevention.impl.ComputerIntrusionPreventionAPI;
import com.pelsavio.ds.api.base.computerintrusionpreventionapplicationtype.impl.ComputerIntrusionPreventionApplicationTypeAPI;
import com.pelsavio.ds.api.base.computerintrusionpreventionrule.impl.ComputerIntrusionPreventionRuleAPI;
import com.pelsavio.ds.api.base.intrusionpreventionrule.impl.IntrusionPreventionRuleAPI;
import com.pelsavio.ds.api.base.policyintrusionprevention.impl.PolicyIntrusionPreventionAPI;
import com.pelsavio.ds.api.base.policyintrusionpreventionapplicationtype.impl.PolicyIntrusionPreventionApplicationTypeAPI;
import com.pelsavio.ds.api.base.policyintrusionpreventionrule.impl.PolicyIntrusionPreventionRuleAPI;

import java.util.Set;

/**
 * Registers with API version v1 the intrusion prevention resources (the network plug-in's "intrusionprevention" package). ApiApplication calls registerClasses for each API
 * package that a plug-in has registered.
 */
public class ApiRegistrator {

    /**
     * The constructor is private, so the class serves only as a holder for the static method
     * below.
     */
    private ApiRegistrator() {
    }

    public static void registerClasses(Set<Class<?>> classes) {
        classes.add(ApplicationTypeAPI.class);
        classes.add(ComputerIntrusionPreventionAPI.class);
        // Uppercase letters sort before lowercase here, so ComputerIntrusionPreventionAPI precedes
        // ComputerIntrusionPreventionApplicationTypeAPI: at the first difference, 'P' (80) comes
        // before 'p' (112).
        classes.add(ComputerIntrusionPreventionApplicationTypeAPI.class);
        classes.add(ComputerIntrusionPreventionRuleAPI.class);
        classes.add(IntrusionPreventionRuleAPI.class);
        classes.add(PolicyIntrusionPreventionAPI.class);
        // The policy entries mirror the computer entries above in the same order: base resource,
        // application type, then rule.
        classes.add(PolicyIntrusionPreventionApplicationTypeAPI.class);
        classes.add(PolicyIntrusionPreventionRuleAPI.class);
    }
}
