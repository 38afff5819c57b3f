package com.dranotix.ui1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of tree items (the children of an item, or all its descendants).
 */
public class TreeviewItems implements Iterable<TreeviewItem>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TreeviewItem> items = new ArrayList<TreeviewItem>();

    public List<TreeviewItem> getItems() {
        return items;
    }

    public void add(TreeviewItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<TreeviewItem> iterator() {
        return items.iterator();
    }
}
