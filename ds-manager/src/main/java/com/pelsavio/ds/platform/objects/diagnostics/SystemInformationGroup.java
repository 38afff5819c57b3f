package com.pelsavio.ds.platform.objects.diagnostics;

import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A node of the system information tree (the manager nodes, the database, an extension ...) with
 * its items and its sub-groups. Groups are found by key.
 */
public class SystemInformationGroup {
    private final String key;
    private final Resource name;
    private final AssetPath icon;
    private final List<SystemInformationItem> items = new ArrayList<>();
    private final List<SystemInformationGroup> subGroups = new ArrayList<>();

    public SystemInformationGroup(String key, Resource name, AssetPath icon) {
        this.key = key;
        this.name = name;
        this.icon = icon;
    }

    public String getKey() {
        return key;
    }

    public String getName(Locale locale) {
        return name == null ? key : name.getString(locale);
    }

    public AssetPath getIcon() {
        return icon;
    }

    public List<SystemInformationItem> getItems() {
        return items;
    }

    public List<SystemInformationGroup> getSubGroups() {
        return subGroups;
    }

    public void addItem(SystemInformationItem item) {
        items.add(item);
    }

    public void addSubGroup(SystemInformationGroup group) {
        subGroups.add(group);
    }

    /** Same as {@link #getSubGroups()}. */
    public List<SystemInformationGroup> getGroups() {
        return subGroups;
    }

    /** Same as {@link #addSubGroup(SystemInformationGroup)}. */
    public void addGroup(SystemInformationGroup group) {
        addSubGroup(group);
    }

    /**
     * @return the item of the key in this group, or null
     */
    public SystemInformationItem findItem(String itemKey) {
        for (SystemInformationItem i : items) {
            if (i.getKey() != null && i.getKey().equals(itemKey)) {
                return i;
            }
        }
        return null;
    }

    /**
     * @return the group of the key among the groups and their sub-groups, depth first, or null
     */
    public static SystemInformationGroup findGroup(String groupKey, List<SystemInformationGroup> groups) {
        for (SystemInformationGroup g : groups) {
            if (g.key != null && g.key.equals(groupKey)) {
                return g;
            }
            SystemInformationGroup found = findGroup(groupKey, g.subGroups);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
