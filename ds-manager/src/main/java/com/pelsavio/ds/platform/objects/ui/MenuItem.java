package com.pelsavio.ds.platform.objects.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;

/**
 * An entry of a menu tree (the computer and policy editors' left menus, the administration and
 * events indexes, the host group trees). An item has an id unique within its tree, an optional
 * object id (a host group's id, for example), a label (a {@link Resource}, or a plain name for
 * items named after database objects), an icon and the screen it opens. Menu handlers add their
 * items to the root they are given with {@link #addChild(MenuItem)}.
 */
public class MenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Integer objectID;
    private Resource resource;
    private String name;
    private AssetPath icon;
    private ScreenPath screenPath;
    private MenuItem parent;
    private List<MenuItem> children = new ArrayList<MenuItem>();
    private boolean notLicensed;
    private boolean hostBar;
    private boolean disabled;
    private boolean expanded;
    private String onClick;
    private String onDblClick;

    /**
     * @param id         unique within the tree
     * @param objectID   the id of the object the item stands for, or null
     * @param resource   the label
     * @param icon       the icon, or null
     * @param screenPath the screen the item opens, or null
     */
    public MenuItem(String id, Integer objectID, Resource resource, AssetPath icon, ScreenPath screenPath) {
        this.id = id;
        this.objectID = objectID;
        this.resource = resource;
        this.icon = icon;
        this.screenPath = screenPath;
    }

    /**
     * An item labelled with a plain name (for example a host group's name).
     */
    public static MenuItem named(String id, Integer objectID, String name, AssetPath icon, ScreenPath screenPath) {
        MenuItem item = new MenuItem(id, objectID, (Resource) null, icon, screenPath);
        item.name = name;
        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getObjectID() {
        return objectID;
    }

    public void setObjectID(Integer objectID) {
        this.objectID = objectID;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /** The plain name, or null for an item labelled by its resource. */
    public String getName() {
        return name;
    }

    public MenuItem setName(String name) {
        this.name = name;
        return this;
    }

    /** The label in the locale: the plain name when set, else the resource's text, else the id. */
    public String getLabel(Locale locale) {
        if (name != null) {
            return name;
        }
        if (resource != null) {
            return resource.getString(locale);
        }
        return id;
    }

    public AssetPath getIcon() {
        return icon;
    }

    public void setIcon(AssetPath icon) {
        this.icon = icon;
    }

    public ScreenPath getScreenPath() {
        return screenPath;
    }

    public void setScreenPath(ScreenPath screenPath) {
        this.screenPath = screenPath;
    }

    public MenuItem getParent() {
        return parent;
    }

    /**
     * The children in order (the live list).
     */
    public List<MenuItem> getChildren() {
        return children;
    }

    /**
     * Replaces the children; a null list leaves the item without children.
     */
    public void setChildren(List<MenuItem> children) {
        this.children = new ArrayList<MenuItem>();
        if (children != null) {
            for (MenuItem child : children) {
                addChild(child);
            }
        }
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Appends a child. Returns this item.
     */
    public MenuItem addChild(MenuItem child) {
        if (child != null) {
            child.parent = this;
            children.add(child);
        }
        return this;
    }

    /**
     * Inserts a child at the position.
     */
    public MenuItem addChild(int index, MenuItem child) {
        if (child != null) {
            child.parent = this;
            children.add(index, child);
        }
        return this;
    }

    public boolean removeChild(MenuItem child) {
        boolean removed = children.remove(child);
        if (removed && child.parent == this) {
            child.parent = null;
        }
        return removed;
    }

    /**
     * Sorts the children by their label in the locale (case-insensitive).
     */
    public void sortChildren(final Locale locale) {
        Collections.sort(children, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                String.valueOf(a.getLabel(locale)), String.valueOf(b.getLabel(locale))));
    }

    /**
     * This item and all its descendants, depth first.
     */
    public List<MenuItem> getAll() {
        List<MenuItem> all = new ArrayList<MenuItem>();
        collect(all);
        return all;
    }

    private void collect(List<MenuItem> all) {
        all.add(this);
        for (MenuItem child : children) {
            child.collect(all);
        }
    }

    /**
     * The first item of this subtree (this item included) with the id, or null.
     */
    public MenuItem find(String findId) {
        if (id != null && id.equals(findId)) {
            return this;
        }
        for (MenuItem child : children) {
            MenuItem found = child.find(findId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The item belongs to a module the tenant is not licensed for (shown, but marked). */
    public boolean isNotLicensed() {
        return notLicensed;
    }

    public MenuItem setNotLicensed(boolean notLicensed) {
        this.notLicensed = notLicensed;
        return this;
    }

    /** The screen the item opens shows the host bar (events screens). */
    public boolean isHostBar() {
        return hostBar;
    }

    public MenuItem withHostBar() {
        this.hostBar = true;
        return this;
    }

    public MenuItem setHostBar(boolean hostBar) {
        this.hostBar = hostBar;
        return this;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public MenuItem setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public MenuItem setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    /** JavaScript run on click instead of opening the screen, or null. */
    public String getOnClick() {
        return onClick;
    }

    public MenuItem setOnClick(String onClick) {
        this.onClick = onClick;
        return this;
    }

    public String getOnDblClick() {
        return onDblClick;
    }

    public MenuItem setOnDblClick(String onDblClick) {
        this.onDblClick = onDblClick;
        return this;
    }

    @Override
    public String toString() {
        return "MenuItem[" + id + (objectID == null ? "" : "/" + objectID) + ", " + children.size() + " children]";
    }
}
