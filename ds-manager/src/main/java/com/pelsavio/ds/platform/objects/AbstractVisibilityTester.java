package com.pelsavio.ds.platform.objects;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Decides whether a part of the console (menu, column, widget, module) is visible in a context,
 * for example only to tenants that have a feature or only when a module is licensed.
 */
public abstract class AbstractVisibilityTester {

    /** Always visible. */
    public static final AbstractVisibilityTester DEFAULT_VISIBLE_TESTER = new AbstractVisibilityTester() {
        @Override
        public boolean isVisible(ILimitedContext context) {
            return true;
        }

        @Override
        public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
            return true;
        }
    };

    /** Visible to the primary tenant only. */
    public static final AbstractVisibilityTester T0_VISIBILITY_TESTER = new AbstractVisibilityTester() {
        @Override
        public boolean isVisible(ILimitedContext context) {
            return context != null && context.isT0();
        }

        @Override
        public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
            return isVisible(context);
        }
    };

    public abstract boolean isVisible(ILimitedContext context);

    /**
     * @param hideUnlicensedModules whether the user hides the modules the tenant is not licensed for
     */
    public abstract boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context);
}
