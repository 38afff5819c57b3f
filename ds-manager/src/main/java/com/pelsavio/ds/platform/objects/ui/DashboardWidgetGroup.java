/*
 * Represents a dashboard widget group identified by a namespace key (namespace plus id) and keeps
 * a static registry of groups split by namespace. Registration builds the group, then, under the
 * registry's lock, removes any group of the same namespace with an equal key before adding the new
 * one, so a key maps to one group at a time. Lookup and listing take the same lock, and
 * getAllWidgetGroups returns a copy that callers can iterate without holding it. Equality and hash
 * depend on the key alone.
 */
package com.pelsavio.ds.platform.objects.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.NamespaceKey;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * A group of dashboard widgets in the "add/remove widgets" list. Groups are registered per
 * namespace; a group's visibility tester hides all its widgets (for example those of a module the
 * tenant does not see).
 */
public class DashboardWidgetGroup {

    /**
     * Each method of this class that reads or changes the registry synchronizes on it, so a
     * registration's remove-then-add is seen by other callers as one step.
     */
    private static final ThingsByNamespace<DashboardWidgetGroup> groups = new ThingsByNamespace<DashboardWidgetGroup>();

    private final NamespaceKey id;
    private final Resource description;
    private final AbstractVisibilityTester visibilityTester;
    private final AssetPath groupIcon;

    protected DashboardWidgetGroup(Namespace namespace, String id, Resource description,
            AbstractVisibilityTester visibilityTester, AssetPath groupIcon) {
        // Rejects bad input before anything touches the registry; a null tester becomes the
        // default visible one, so the isGroupVisible methods never call through null.
        if (namespace == null || id == null) {
            throw new IllegalArgumentException("A widget group needs a namespace and an id");
        }
        this.id = new NamespaceKey(namespace, id);
        this.description = description;
        this.visibilityTester = visibilityTester == null ? AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER : visibilityTester;
        this.groupIcon = groupIcon;
    }

    /**
     * Registers a group that is always visible.
     */
    public static DashboardWidgetGroup registerWidgetGroup(Namespace namespace, String id, Resource description, AssetPath groupIcon) {
        return registerWidgetGroup(namespace, id, description, AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER, groupIcon);
    }

    /**
     * Registers a group; a group registered again under the same namespace and id replaces the
     * earlier one.
     */
    public static DashboardWidgetGroup registerWidgetGroup(Namespace namespace, String id, Resource description,
            AbstractVisibilityTester visibilityTester, AssetPath groupIcon) {
        // The group is built before the lock is taken, so a null namespace or id throws without
        // changing the registry.
        DashboardWidgetGroup group = new DashboardWidgetGroup(namespace, id, description, visibilityTester, groupIcon);
        synchronized (groups) {
            // Only this namespace's groups are compared, since the key includes the namespace; a
            // group with the same id string under another namespace stays registered.
            for (DashboardWidgetGroup g : groups.getAllFrom(namespace)) {
                if (g.id.equals(group.id)) {
                    groups.removeFrom(namespace, g);
                }
            }
            groups.addTo(namespace, group);
        }
        return group;
    }

    public static void deregisterAllWidgetGroups(Namespace namespace) {
        synchronized (groups) {
            groups.removeAllFrom(namespace);
        }
    }

    /** All registered groups, core namespace first. */
    public static List<DashboardWidgetGroup> getAllWidgetGroups() {
        synchronized (groups) {
            return new ArrayList<DashboardWidgetGroup>(groups.getAll());
        }
    }

    /** The group registered with this id, or null. */
    public static DashboardWidgetGroup getWidgetGroup(NamespaceKey id) {
        synchronized (groups) {
            // Scans only the groups of the key's namespace, matching on the whole key.
            for (DashboardWidgetGroup g : groups.getAllFrom(id.getNamespace())) {
                if (g.id.equals(id)) {
                    return g;
                }
            }
        }
        return null;
    }

    public NamespaceKey getID() {
        return id;
    }

    public Namespace getNamespace() {
        return id.getNamespace();
    }

    public Resource getDescription() {
        return description;
    }

    public String getDescription(Locale locale) {
        // Without a description the key part of the id is the label; a group registered with id
        // "security" and no description shows "security".
        return description == null ? id.getKey() : description.getString(locale);
    }

    public AssetPath getGroupIcon() {
        return groupIcon;
    }

    public AbstractVisibilityTester getVisibilityTester() {
        return visibilityTester;
    }

    public boolean isGroupVisible(ILimitedContext context) {
        return visibilityTester.isVisible(context);
    }

    public boolean isGroupVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return visibilityTester.isVisible(hideUnlicensedModules, context);
    }

    @Override
    public boolean equals(Object o) {
        // Description, tester and icon are ignored, so a replacement registered under the same key
        // equals the group it replaced.
        return o instanceof DashboardWidgetGroup && ((DashboardWidgetGroup) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.encode();
    }
}
