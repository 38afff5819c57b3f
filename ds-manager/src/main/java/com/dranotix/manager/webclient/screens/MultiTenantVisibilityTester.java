/*
 * Singleton visibility test that shows an item only when the context is T0 and the manager runs
 * multi-tenant.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class MultiTenantVisibilityTester extends AbstractVisibilityTester
{
    private static final MultiTenantVisibilityTester theInstance = new MultiTenantVisibilityTester();

    public static MultiTenantVisibilityTester getInstance()
    {
        return theInstance;
    }

    private MultiTenantVisibilityTester()
    {
    }

    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context)
    {
        // The hideUnlicensedModules flag is ignored; the result depends on the context alone.
        return this.isVisible(context);
    }

    public boolean isVisible(ILimitedContext context)
    {
        return ((context.isT0()) && ManagerGlobals.isMultiTenant(context));
    }
}
