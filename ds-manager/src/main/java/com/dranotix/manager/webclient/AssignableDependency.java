/*
 * Abstract holder of a two-way integer relation. Subclasses fill parentToChildMap and
 * childToParentMap in load(TNSession), and the synchronized getters return the stored set itself,
 * or null for an id with no entry.
 */
package com.dranotix.manager.webclient;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AssignableDependency {

    protected Map<Integer, Set<Integer>> parentToChildMap = new HashMap<Integer, Set<Integer>>();
    protected Map<Integer, Set<Integer>> childToParentMap = new HashMap<Integer, Set<Integer>>();

    public AssignableDependency() {
    }

    protected abstract void load(TNSession ts) throws SQLException;

    public synchronized Set<Integer> getChildren(Integer parent) {
        return parentToChildMap.get(parent);
    }

    public synchronized Set<Integer> getParents(Integer child) {
        return childToParentMap.get(child);
    }
}
