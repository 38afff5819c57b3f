package com.dranotix.commoncore.webclient.helpers;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the sorting, paging, search and grouping of a list screen around its select:
 * <ol>
 * <li>{@link #processRequest} reads them from the request (or the stored choices);</li>
 * <li>{@link #preSelect} puts into the criteria what the database can do: the search conditions,
 * the ORDER BY and, when nothing has to be done in memory, LIMIT and OFFSET;</li>
 * <li>{@link #postSelect} does the rest on the selected rows: in-memory search, sort, grouping
 * and paging.</li>
 * </ol>
 * Request parameters, for a table named t (screens use "mainTable"): t_sortColumnName,
 * t_sortAsc, t_groupByColumnName, and the paging bar's &lt;paging id&gt;_offset; the search
 * parameters are described in {@link AdvancedSearch2}. Any of the helpers may be null.
 */
public final class Helpers2 {

    private static final Log log = LogFactory.getLog(Helpers2.class);

    private Helpers2() {
    }

    /**
     * Reads the state of the helpers for this request.
     *
     * @param request the request (or any parameters)
     * @param tableName prefix of the sorting and grouping parameters
     * @param sortColumnName the stored (or default) sort column
     * @param sortAsc the stored (or default) direction
     * @param pageSize rows (or groups) per page; 0 or less keeps the paging's size
     * @param groupByColumnName the stored (or default) grouped column; "" for none
     * @param lastSearch the stored search (what Search2.storeConfig wrote, encoded); "" for none
     */
    public static <T> void processRequest(IParameters request, Sorting2<T> sorting, Paging2 paging, Search2<T> search,
            Grouping2 grouping, String tableName, String sortColumnName, boolean sortAsc, int pageSize,
            String groupByColumnName, String lastSearch) {
        String table = tableName == null ? "mainTable" : tableName;
        boolean reset = false;
        if (paging != null) {
            if (pageSize > 0) {
                paging.setPageSize(pageSize);
            }
            paging.processRequest(request);
        }
        if (sorting != null) {
            sorting.processRequest(request, table + "_sortColumnName", table + "_sortAsc", sortColumnName, sortAsc);
            reset |= sorting.isChanged();
        }
        if (grouping != null) {
            grouping.processRequest(request, table + "_groupByColumnName", groupByColumnName);
            reset |= grouping.isChanged();
            if (sorting != null && grouping.getLocale() != null) {
                sorting.setLocale(grouping.getLocale());
            }
        }
        if (search != null) {
            if (lastSearch != null && lastSearch.length() > 0) {
                try {
                    ParametersImpl stored = new ParametersImpl(lastSearch);
                    search.configure(stored.getParameterAsString(Search2.PARAM_NAME),
                            stored.getParameterAsBoolean(Search2.PARAM_OPEN), stored);
                } catch (RuntimeException e) {
                    log.debug("Could not restore the last search", e);
                }
            }
            reset |= search.processRequest(request);
        }
        if (reset && paging != null) {
            paging.resetFrom();
        }
    }

    /**
     * Puts into the criteria what the database does: the search conditions, the ORDER BY and,
     * when possible, the page limits. Must run after any search converter.
     */
    public static <T> void preSelect(Criteria crit, Sorting2<T> sorting, Paging2 paging, Search2<T> search, Grouping2 grouping) {
        if (search != null) {
            search.applyToCriteria(crit);
        }
        if (sorting != null && sorting.isDatabaseSort()) {
            sorting.applyToCriteria(crit);
        }
        if (paging != null) {
            paging.setDatabasePaging(false);
            if (canPageInDatabase(sorting, paging, search, grouping)) {
                paging.applyToCriteria(crit);
            }
        }
    }

    /** True when the database can page: nothing is searched, sorted or grouped in memory. */
    public static <T> boolean canPageInDatabase(Sorting2<T> sorting, Paging2 paging, Search2<T> search, Grouping2 grouping) {
        if (paging == null || paging.isForceJavaPaging()) {
            return false;
        }
        if (search != null && search.isObjectSearchType()) {
            return false;
        }
        if (sorting != null && !sorting.isDatabaseSort()) {
            return false;
        }
        return grouping == null || !grouping.isOn();
    }

    /**
     * Does on the selected rows (in place) what the database did not: the in-memory search, the
     * sort, the grouping and the paging; sets the paging's total.
     *
     * @param context the user's context (for the locale of sorting and grouping); may be null
     */
    public static <T> void postSelect(List<T> list, Criteria crit, Sorting2<T> sorting, Paging2 paging, Search2<T> search,
            Grouping2 grouping, ITimeZoneAndLocaleProvider context) {
        if (list == null) {
            if (paging != null) {
                paging.setTotal(0);
            }
            return;
        }
        if (context != null && context.getLocale() != null) {
            if (sorting != null) {
                sorting.setLocale(context.getLocale());
            }
            if (grouping != null) {
                grouping.setLocale(context.getLocale());
            }
        }
        try {
            if (search != null) {
                search.filter(list);
            }
        } catch (UnsupportedOperationException e) {
            log.debug("Cannot filter an unmodifiable list", e);
            throw e;
        }
        boolean databasePaged = paging != null && paging.isDatabasePaging() && crit != null && crit.isUsingLimitAndOffset();
        if (databasePaged && list.size() > paging.getPageSize()) {
            // The select did not apply the limit: page here.
            databasePaged = false;
        }
        if (sorting != null && !sorting.isDatabaseSort()) {
            sorting.processList(list);
        }
        if (grouping != null && grouping.isOn()) {
            grouping.group(list);
            if (paging != null) {
                grouping.page(list, paging);
            }
            return;
        }
        if (grouping != null) {
            grouping.group(list);
        }
        if (paging == null) {
            return;
        }
        if (databasePaged) {
            int total = crit.getTotal();
            paging.setTotal(Math.max(total, paging.getOffset() + list.size()));
        } else {
            paging.page(list);
        }
    }
}
