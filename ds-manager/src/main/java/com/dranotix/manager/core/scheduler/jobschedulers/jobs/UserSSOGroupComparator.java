package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.db.SSOGroup;

import java.util.Comparator;

/**
 * Orders the directory groups that user synchronization maps to roles.
 */
public class UserSSOGroupComparator implements Comparator<SSOGroup> {

    /**
     * Selected groups first, each part by name.
     */
    public static final int BY_SELECTED = 0;
    /**
     * By priority, lowest first, then by name; the order groups are applied in.
     */
    public static final int BY_PRIORITY = 1;

    private final int order;

    public UserSSOGroupComparator(int order) {
        this.order = order;
    }

    public int compare(SSOGroup a, SSOGroup b) {
        int c = 0;
        if (order == BY_SELECTED) {
            c = Boolean.compare(Boolean.TRUE.equals(b.getSelected()), Boolean.TRUE.equals(a.getSelected()));
        } else if (order == BY_PRIORITY) {
            int pa = a.getPriority() == null ? Integer.MAX_VALUE : a.getPriority().intValue();
            int pb = b.getPriority() == null ? Integer.MAX_VALUE : b.getPriority().intValue();
            c = Integer.compare(pa, pb);
        }
        if (c != 0) {
            return c;
        }
        return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
    }
}
