/*
 * Holds one entry of the drop-down: a fixed id, label resource, click script and optional icon,
 * plus a visibility tester that can be swapped after construction and decides per user and context
 * whether the entry shows. The label falls back to the id when no resource is given.
 * setVisibilityTester returns the item, so a tester can be chained onto the constructor call.
 */
package com.pelsavio.ds.platform.objects.ui;

import java.util.Locale;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * An entry a module adds to the drop-down of the Computers screen's "Add" button: a label and the
 * script it runs.
 */
public class AddComputerDropMenuItem {

    private final String id;
    private final Resource resource;
    private final String onClick;
    private final AssetPath icon;
    /**
     * Starts as the default visible tester, and setVisibilityTester never stores null, so
     * isVisible can call it without a null check.
     */
    private AbstractVisibilityTester visibilityTester = AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER;

    public AddComputerDropMenuItem(String id, Resource resource, String onClick, AssetPath icon) {
        this.id = id;
        this.resource = resource;
        this.onClick = onClick;
        this.icon = icon;
    }

    /**
     * An entry made this way has no icon; getIcon returns null.
     */
    public AddComputerDropMenuItem(String id, Resource resource, String onClick) {
        this(id, resource, onClick, null);
    }

    public String getId() {
        return id;
    }

    public Resource getResource() {
        return resource;
    }

    /**
     * With a null resource the id is shown as is; an entry built with id "addCloud" and no
     * resource is labelled "addCloud".
     */
    public String getLabel(Locale locale) {
        return resource == null ? id : resource.getString(locale);
    }

    public String getOnClick() {
        return onClick;
    }

    public AssetPath getIcon() {
        return icon;
    }

    public AddComputerDropMenuItem setVisibilityTester(AbstractVisibilityTester visibilityTester) {
        // Null resets the tester to the default one instead of leaving the item without a tester.
        this.visibilityTester = visibilityTester == null ? AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER : visibilityTester;
        return this;
    }

    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return visibilityTester.isVisible(hideUnlicensedModules, context);
    }
}
