package com.dranotix.commoncore.webclient.helpers;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The sorting of a list screen: the column sorted on and the direction.
 * <p>
 * Columns are registered with addSortColumnMap: with a table and column the database sorts
 * (ORDER BY), with a comparator the rows are sorted in memory after the select. A column that
 * was not registered is sorted in memory on the row property of that name. The column added with
 * addDefaultSortColumnMap also breaks ties of the other columns.
 *
 * @param <T> the type of the listed rows
 */
public class Sorting2<T> {

    private static final Log log = LogFactory.getLog(Sorting2.class);

    /**
     * A sortable column.
     */
    public static class SortColumn<T> {
        private final String name;
        private final String table;
        private final String column;
        private final Types.Type type;
        private final Comparator<T> comparator;

        SortColumn(String name, String table, String column, Types.Type type, Comparator<T> comparator) {
            this.name = name;
            this.table = table;
            this.column = column;
            this.type = type;
            this.comparator = comparator;
        }

        public String getName() {
            return name;
        }

        public String getTable() {
            return table;
        }

        public String getColumn() {
            return column;
        }

        public Types.Type getType() {
            return type;
        }

        public Comparator<T> getComparator() {
            return comparator;
        }

        public boolean isDatabaseColumn() {
            return column != null && comparator == null;
        }
    }

    private final Map<String, SortColumn<T>> sortColumns = new LinkedHashMap<String, SortColumn<T>>();
    private String defaultColumn = null;
    private String columnName = null;
    private boolean asc = true;
    private boolean changed = false;
    private String groupByColumn = null;
    private Locale locale = Locale.getDefault();

    public Sorting2() {
    }

    // ------------------------------------------------------------------ columns

    /** A database column of the given table. */
    public void addSortColumnMap(String name, SchemaTable table, String column) {
        sortColumns.put(name, new SortColumn<T>(name, table == null ? null : table.getTableName(), column, null, null));
    }

    /** A database column of the given table, of the given type. */
    public void addSortColumnMap(String name, String table, String column, Types.Type type) {
        sortColumns.put(name, new SortColumn<T>(name, table, column, type, null));
    }

    /** A database column of the list's own table (the column name alone). */
    public void addSortColumnMap(String name, String column) {
        sortColumns.put(name, new SortColumn<T>(name, null, column, null, null));
    }

    /** A database column given by its schema column. */
    public void addSortColumnMap(String name, SchemaColumn<?> column) {
        sortColumns.put(name, new SortColumn<T>(name, column.getTableName(), column.getName(), column.getType(), null));
    }

    /** A column sorted in memory with the comparator (ascending order). */
    @SuppressWarnings("unchecked")
    public void addSortColumnMap(String name, Comparator<? super T> comparator) {
        sortColumns.put(name, new SortColumn<T>(name, null, null, null, (Comparator<T>) comparator));
    }

    public void addDefaultSortColumnMap(String name, SchemaTable table, String column) {
        addSortColumnMap(name, table, column);
        defaultColumn = name;
    }

    public void addDefaultSortColumnMap(String name, String table, String column, Types.Type type) {
        addSortColumnMap(name, table, column, type);
        defaultColumn = name;
    }

    public void addDefaultSortColumnMap(String name, String column) {
        addSortColumnMap(name, column);
        defaultColumn = name;
    }

    public void addDefaultSortColumnMap(String name, SchemaColumn<?> column) {
        addSortColumnMap(name, column);
        defaultColumn = name;
    }

    public void addDefaultSortColumnMap(String name, Comparator<? super T> comparator) {
        addSortColumnMap(name, comparator);
        defaultColumn = name;
    }

    public SortColumn<T> getSortColumn(String name) {
        return name == null ? null : sortColumns.get(name);
    }

    public String getDefaultColumnName() {
        return defaultColumn;
    }

    public boolean isSortable(String name) {
        return name != null && sortColumns.containsKey(name);
    }

    // ------------------------------------------------------------------ state

    /** The column sorted on; null when none. */
    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = Search2.emptyToNull(columnName);
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    /** True when the last processRequest changed the column or the direction. */
    public boolean isChanged() {
        return changed;
    }

    public void setLocale(Locale locale) {
        if (locale != null) {
            this.locale = locale;
        }
    }

    /**
     * Rows are sorted first on this (grouping) column, then on the sort column.
     */
    public void withGroupByOrdering(String groupByColumn) {
        this.groupByColumn = Search2.emptyToNull(groupByColumn);
    }

    public String getGroupByColumn() {
        return groupByColumn;
    }

    /**
     * Reads the column and direction from the request, or takes the defaults (the stored
     * choice) when the request does not carry them.
     */
    public void processRequest(IParameters request, String columnParameter, String ascParameter, String defaultColumnName, boolean defaultAsc) {
        String defaultName = Search2.emptyToNull(defaultColumnName);
        columnName = defaultName;
        asc = defaultAsc;
        changed = false;
        if (request == null) {
            return;
        }
        if (columnParameter != null && !request.isParameterNull(columnParameter)) {
            columnName = Search2.emptyToNull(request.getParameterAsString(columnParameter));
        }
        if (ascParameter != null && !request.isParameterNull(ascParameter)) {
            asc = request.getParameterAsBoolean(ascParameter);
        }
        changed = !Search2.same(defaultName, columnName) || defaultAsc != asc;
    }

    // ------------------------------------------------------------------ sorting

    /** True when the current column is sorted by the database. */
    public boolean isDatabaseSort() {
        SortColumn<T> sc = getSortColumn(columnName);
        if (columnName == null) {
            SortColumn<T> def = getSortColumn(defaultColumn);
            return def == null || def.isDatabaseColumn();
        }
        return sc != null && sc.isDatabaseColumn();
    }

    /**
     * Adds the ORDER BY of the current column (and of the default column as tie-breaker) when
     * the database sorts it.
     */
    public void applyToCriteria(Criteria criteria) {
        SortColumn<T> sc = getSortColumn(columnName);
        if (sc != null && sc.isDatabaseColumn()) {
            orderBy(criteria, sc, asc);
        }
        SortColumn<T> def = getSortColumn(defaultColumn);
        if (def != null && def != sc && def.isDatabaseColumn() && (sc == null || sc.isDatabaseColumn())) {
            orderBy(criteria, def, sc == null ? asc : true);
        }
    }

    private void orderBy(Criteria criteria, SortColumn<T> sc, boolean ascending) {
        if (sc.getType() != null) {
            criteria.orderBy(sc.getTable(), sc.getColumn(), sc.getType(), ascending);
        } else if (sc.getTable() != null) {
            criteria.orderBy(sc.getTable(), sc.getColumn(), ascending);
        } else {
            criteria.orderBy(sc.getColumn(), ascending);
        }
    }

    /** The comparator of the current order (group column first when grouping), ascending or not. */
    public Comparator<T> getComparator() {
        Comparator<T> main = comparatorFor(columnName);
        Comparator<T> def = defaultColumn != null && !defaultColumn.equals(columnName) ? comparatorFor(defaultColumn) : null;
        Comparator<T> c = main;
        if (c == null) {
            c = def;
            def = null;
        }
        if (c != null && !asc) {
            c = Collections.reverseOrder(c);
        }
        if (c != null && def != null) {
            c = c.thenComparing(def);
        }
        if (groupByColumn != null) {
            Comparator<T> group = propertyComparator(groupByColumn);
            c = c == null ? group : group.thenComparing(c);
        }
        return c;
    }

    private Comparator<T> comparatorFor(String name) {
        if (name == null) {
            return null;
        }
        SortColumn<T> sc = getSortColumn(name);
        if (sc != null && sc.getComparator() != null) {
            return nullSafe(sc.getComparator());
        }
        return propertyComparator(name);
    }

    private Comparator<T> nullSafe(final Comparator<T> comparator) {
        return new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                if (a == b) {
                    return 0;
                }
                if (a == null) {
                    return 1;
                }
                if (b == null) {
                    return -1;
                }
                try {
                    return comparator.compare(a, b);
                } catch (NullPointerException e) {
                    log.debug("Comparator failed on a null value", e);
                    return 0;
                }
            }
        };
    }

    /** Compares the rows on the value of a property, text without regard to case, empty last. */
    private Comparator<T> propertyComparator(final String property) {
        final Collator collator = Collator.getInstance(locale);
        collator.setStrength(Collator.SECONDARY);
        return new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return compareValues(Search2.readProperty(a, property, false), Search2.readProperty(b, property, false), collator);
            }
        };
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compareValues(Object va, Object vb, Collator collator) {
        boolean ea = va == null || "".equals(va);
        boolean eb = vb == null || "".equals(vb);
        if (ea || eb) {
            return ea == eb ? 0 : (ea ? 1 : -1);
        }
        if (va instanceof String || vb instanceof String || !(va instanceof Comparable) || va.getClass() != vb.getClass() && !(va instanceof Number && vb instanceof Number)) {
            return collator.compare(String.valueOf(va), String.valueOf(vb));
        }
        if (va instanceof Number && vb instanceof Number && va.getClass() != vb.getClass()) {
            return Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
        }
        return ((Comparable) va).compareTo(vb);
    }

    /** Sorts the list in memory in the current order (a stable sort). */
    public void processList(List<T> list) {
        if (list == null || list.size() < 2) {
            return;
        }
        Comparator<T> c = getComparator();
        if (c == null) {
            return;
        }
        try {
            list.sort(c);
        } catch (RuntimeException e) {
            log.warn("Could not sort the list on " + columnName + ": " + e.getMessage());
            log.debug("Sort failure", e);
        }
    }
}
