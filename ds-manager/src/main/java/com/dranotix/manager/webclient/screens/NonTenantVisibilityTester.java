/*
 * Visibility rule that hides a screen from every tenant except the primary one when multi-tenancy
 * is on.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class NonTenantVisibilityTester extends AbstractVisibilityTester {
    /**
     * Shared stateless instance; the private constructor makes it the only one.
     */
    private static final NonTenantVisibilityTester theInstance = new NonTenantVisibilityTester();
    
    public static NonTenantVisibilityTester getInstance() {
        return theInstance;
    }
    
    private NonTenantVisibilityTester() {
    }
    
    /**
     * hideUnlicensedModules is ignored; the result depends only on tenancy.
     */
    @Override
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return isVisible(context);
    }
    
    @Override
    public boolean isVisible(ILimitedContext context) {
        // always visible without multi-tenancy, only to the primary tenant with it
        if(ManagerGlobals.isMultiTenant(context)) {
            return context.isT0();
        } else {
            return true;
        }
    }
}
