package com.dranotix.commoncore.images;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An area of a tree map: its size is its value; its children divide it among themselves.
 */
public class TreeMapItem implements Serializable {
    private static final long serialVersionUID = 1L;

    final String name;
    final String tooltip;
    final String link;
    final Color color;
    final double value;
    final List<TreeMapItem> children = new ArrayList<>();

    public TreeMapItem(String name, String tooltip, String link, Color color, double value) {
        this.name = name;
        this.tooltip = tooltip;
        this.link = link;
        this.color = color;
        this.value = Math.max(0, value);
    }

    public void addChild(TreeMapItem child) {
        children.add(child);
    }
}
