package com.dranotix.manager.core.util;

import java.util.List;

/**
 * Keeps the first N entries of a sorted list ("top 5"); without a limit every entry is kept.
 */
public class LimitFilter {

    private final int limit;

    public LimitFilter() {
        this(-1);
    }

    /**
     * @param limit the number of entries to keep; 0 or less keeps all
     */
    public LimitFilter(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isLimited() {
        return limit > 0;
    }

    public void filterList(List<?> list) {
        if (limit > 0 && list != null) {
            while (list.size() > limit) {
                list.remove(list.size() - 1);
            }
        }
    }
}
