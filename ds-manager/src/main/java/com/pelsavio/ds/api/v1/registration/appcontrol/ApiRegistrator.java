package com.pelsavio.ds.api.v1.registration.appcontrol;

import com.pelsavio.ds.api.base.applicationcontrolglobalrule.impl.ApplicationControlGlobalRuleAPI;
import com.pelsavio.ds.api.base.ruleset.impl.RulesetAPI;
import com.pelsavio.ds.api.base.ruleset.impl.RulesetRuleAPI;
import com.pelsavio.ds.api.base.softwarechange.impl.SoftwareChangeAPI;
import com.pelsavio.ds.api.base.softwareinventory.impl.SoftwareInventoryAPI;
import com.pelsavio.ds.api.base.softwareinventory.impl.SoftwareInventoryItemAPI;

import java.util.Set;

/**
 * Registers with API version v1 the application control resources (the application control plug-in's package). ApiApplication calls registerClasses for each API
 * package that a plug-in has registered.
 */
public class ApiRegistrator {

    private ApiRegistrator() {
    }

    public static void registerClasses(Set<Class<?>> classes) {
        classes.add(ApplicationControlGlobalRuleAPI.class);
        classes.add(RulesetAPI.class);
        classes.add(RulesetRuleAPI.class);
        classes.add(SoftwareChangeAPI.class);
        classes.add(SoftwareInventoryAPI.class);
        classes.add(SoftwareInventoryItemAPI.class);
    }
}
