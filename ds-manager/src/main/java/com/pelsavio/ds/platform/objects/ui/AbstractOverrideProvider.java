package com.pelsavio.ds.platform.objects.ui;

import java.util.List;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * A group of the settings a computer or policy can override, as the Overrides screen lists them
 * (one group per module). Each item counts and clears one kind of override.
 */
public abstract class AbstractOverrideProvider {

    /** The group's title. */
    public abstract Resource getName();

    /** The kinds of override of this group. */
    public abstract List<AbstractOverrideItem> getOverrideItems();

    /**
     * Whether the group shows for the user; by default always.
     */
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER.isVisible(hideUnlicensedModules, context);
    }
}
