package com.pelsavio.ds.api.v1.registration.loginspection;

import com.pelsavio.ds.api.base.computerloginspection.impl.ComputerLogInspectionAPI;
import com.pelsavio.ds.api.base.computerloginspectionrule.impl.ComputerLogInspectionRuleAPI;
import com.pelsavio.ds.api.base.loginspectionrule.impl.LogInspectionRuleAPI;
import com.pelsavio.ds.api.base.policyloginspection.impl.PolicyLogInspectionAPI;
import com.pelsavio.ds.api.base.policyloginspectionrule.impl.PolicyLogInspectionRuleAPI;

import java.util.Set;

/**
 * Registers with API version v1 the log inspection resources (the log inspection plug-in's package). ApiApplication calls registerClasses for each API
 * package that a plug-in has registered.
 */
public class ApiRegistrator {

    private ApiRegistrator() {
    }

    public static void registerClasses(Set<Class<?>> classes) {
        classes.add(ComputerLogInspectionAPI.class);
        classes.add(ComputerLogInspectionRuleAPI.class);
        classes.add(LogInspectionRuleAPI.class);
        classes.add(PolicyLogInspectionAPI.class);
        classes.add(PolicyLogInspectionRuleAPI.class);
    }
}
