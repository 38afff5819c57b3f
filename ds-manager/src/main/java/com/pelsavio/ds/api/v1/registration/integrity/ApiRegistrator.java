package com.pelsavio.ds.api.v1.registration.integrity;

import com.pelsavio.ds.api.base.computerintegritymonitoring.impl.ComputerIntegrityMonitoringAPI;
import com.pelsavio.ds.api.base.computerintegritymonitoringrule.impl.ComputerIntegrityMonitoringRuleAPI;
import com.pelsavio.ds.api.base.integritymonitoringrule.impl.IntegrityMonitoringRuleAPI;
import com.pelsavio.ds.api.base.policyintegritymonitoring.impl.PolicyIntegrityMonitoringAPI;
import com.pelsavio.ds.api.base.policyintegritymonitoringrule.impl.PolicyIntegrityMonitoringRuleAPI;

import java.util.Set;

/**
 * Registers with API version v1 the integrity monitoring resources (the integrity plug-in's package). ApiApplication calls registerClasses for each API
 * package that a plug-in has registered.
 */
public class ApiRegistrator {

    private ApiRegistrator() {
    }

    public static void registerClasses(Set<Class<?>> classes) {
        classes.add(ComputerIntegrityMonitoringAPI.class);
        classes.add(ComputerIntegrityMonitoringRuleAPI.class);
        classes.add(IntegrityMonitoringRuleAPI.class);
        classes.add(PolicyIntegrityMonitoringAPI.class);
        classes.add(PolicyIntegrityMonitoringRuleAPI.class);
    }
}
