package com.pelsavio.ds.platform.objects.ui;

import java.util.ArrayList;
import java.util.List;

import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.NamespaceKey;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;

/**
 * A default position of a widget on the dashboard: the widget (namespace and id) and its column
 * and row. Plug-ins register the positions of their widgets when they are installed; the dashboard
 * places a registered widget there when the user's layout does not name it yet.
 */
public class DashboardWidgetLayout {

    private static final ThingsByNamespace<DashboardWidgetLayout> layouts = new ThingsByNamespace<DashboardWidgetLayout>();

    private final ModuleCode moduleCode;
    private final String key;
    private final int x;
    private final int y;
    private volatile Namespace namespace;

    /**
     * A position of a widget of the namespace.
     *
     * @param x column (0-based)
     * @param y row (0-based)
     */
    public DashboardWidgetLayout(Namespace namespace, String widgetID, int x, int y) {
        this.namespace = namespace;
        this.moduleCode = null;
        this.key = widgetID;
        this.x = x;
        this.y = y;
    }

    /**
     * A position of a widget of a module; the widget belongs to the namespace the layout is
     * registered in.
     */
    public DashboardWidgetLayout(ModuleCode moduleCode, String widgetID, int x, int y) {
        this.namespace = null;
        this.moduleCode = moduleCode;
        this.key = widgetID;
        this.x = x;
        this.y = y;
    }

    /**
     * Registers the layout; a layout made without namespace takes this one.
     */
    public static void registerLayout(Namespace namespace, DashboardWidgetLayout layout) {
        if (layout.namespace == null) {
            layout.namespace = namespace;
        }
        synchronized (layouts) {
            layouts.addTo(namespace, layout);
        }
    }

    public static void deregisterAllLayouts(Namespace namespace) {
        synchronized (layouts) {
            layouts.removeAllFrom(namespace);
        }
    }

    /** All registered layouts in registration order, core namespace first. */
    public static List<DashboardWidgetLayout> getAllLayouts() {
        synchronized (layouts) {
            return new ArrayList<DashboardWidgetLayout>(layouts.getAll());
        }
    }

    /** The widget's id with its namespace (null before a layout made from a module code is registered). */
    public NamespaceKey getWidgetID() {
        Namespace ns = namespace;
        return ns == null ? null : new NamespaceKey(ns, key);
    }

    /** The widget's id within its namespace. */
    public String getKey() {
        return key;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    /** The module the widget belongs to, or null. */
    public ModuleCode getModuleCode() {
        return moduleCode;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** The layout component as the dashboard layout setting stores it: "id,x,y". */
    @Override
    public String toString() {
        NamespaceKey id = getWidgetID();
        return (id == null ? key : id.encode()) + "," + x + "," + y;
    }
}
