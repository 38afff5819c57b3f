package com.dranotix.commoncore.webclient.helpers;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.util.HostQueryConverter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.ui1.Datatable2GroupProvider;
import com.dranotix.ui1.IDatatable2GroupProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The grouping of a list screen: the column whose values the rows are grouped by (none when
 * off).
 * <p>
 * After the select, {@link #group(List)} orders the rows group by group. A group is named by the
 * text of the row's value of the column, passed through the group provider when there is one
 * (an icon column, for example, is named by what the icon means). Groups come in the absolute
 * order when one was set, then in the order of their names; the rows keep their (sorted) order
 * within a group. When grouping is on, paging counts groups.
 */
public class Grouping2 {

    private static final Log log = LogFactory.getLog(Grouping2.class);

    /**
     * One group of the current page.
     */
    public static class Group {
        private final String name;
        private final String value;
        private final List<Object> rows = new ArrayList<Object>();

        Group(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** The name the group is shown under. */
        public String getName() {
            return name;
        }

        /** The text of the column value of the group's rows. */
        public String getValue() {
            return value;
        }

        public List<Object> getRows() {
            return rows;
        }

        public int getSize() {
            return rows.size();
        }
    }

    private String columnName = null;
    private boolean changed = false;
    private Locale locale = Locale.getDefault();
    private IDatatable2GroupProvider groupProvider = null;
    private List<String> absoluteOrder = null;
    private boolean databaseGrouping = false;
    private List<Group> groups = new ArrayList<Group>();

    public Grouping2() {
    }

    public void setLocale(Locale locale) {
        if (locale != null) {
            this.locale = locale;
        }
    }

    public Locale getLocale() {
        return locale;
    }

    /** True when the list is grouped. */
    public boolean isOn() {
        return columnName != null;
    }

    /** The grouped column; null when grouping is off. */
    public String getColumnName() {
        return columnName;
    }

    /** The grouped column; "" when grouping is off (for storing). */
    public String getColumnNameWithEmptyForNull() {
        return columnName == null ? "" : columnName;
    }

    /** Sets the grouped column; null or "" turns grouping off. */
    public void setColumnName(String columnName) {
        this.columnName = Search2.emptyToNull(columnName);
    }

    /**
     * Replaces the grouped column with the name that stands for it now (a stored choice may hold
     * an old name); the grouping then counts as changed, so that the new name is stored.
     */
    public void correctColumnName(String columnName) {
        String corrected = Search2.emptyToNull(columnName);
        if (!Search2.same(corrected, this.columnName)) {
            this.columnName = corrected;
            this.changed = true;
        }
    }

    public boolean columnIs(String name) {
        return columnName != null && columnName.equals(name);
    }

    /** True when the last processRequest (or correctColumnName) changed the column. */
    public boolean isChanged() {
        return changed;
    }

    public IDatatable2GroupProvider getGroupProvider() {
        return groupProvider;
    }

    public void setGroupProvider(IDatatable2GroupProvider groupProvider) {
        this.groupProvider = groupProvider;
    }

    /** Group names in the order they are to be shown; groups not named come after them. */
    public void setAbsoluteOrder(List<String> absoluteOrder) {
        this.absoluteOrder = absoluteOrder == null ? null : new ArrayList<String>(absoluteOrder);
    }

    public List<String> getAbsoluteOrder() {
        return absoluteOrder;
    }

    /**
     * Reads the grouped column from the request parameter, or takes the default (the stored
     * choice) when the request does not carry it.
     */
    public void processRequest(IParameters request, String parameter, String defaultColumnName) {
        String def = Search2.emptyToNull(defaultColumnName);
        columnName = def;
        changed = false;
        if (request != null && parameter != null && !request.isParameterNull(parameter)) {
            columnName = Search2.emptyToNull(request.getParameterAsString(parameter));
        }
        changed = !Search2.same(def, columnName);
    }

    /**
     * Has the database order the rows on the grouped column, when the hosts converter knows the
     * stored column of that list column; otherwise the grouping is done in memory only.
     *
     * @param searchConverter the search converter of the list, or null
     * @param session the session of the select (not used for now)
     */
    public void useDatabaseGrouping(Criteria criteria, HostQueryConverter searchConverter, ITNSession session) {
        databaseGrouping = false;
        if (columnName == null || searchConverter == null) {
            return;
        }
        SchemaColumn<?> column = HostQueryConverter.getColumnForProperty(columnName);
        if (column != null) {
            criteria.orderBy(column, true);
            databaseGrouping = true;
        } else if (log.isDebugEnabled()) {
            log.debug("No database column for grouping on " + columnName);
        }
    }

    /** True when useDatabaseGrouping had the database order the rows. */
    public boolean isDatabaseGrouping() {
        return databaseGrouping;
    }

    /** The text of a row's value of the grouped column. */
    public String getValue(Object row) {
        return Search2.toSearchText(Search2.readProperty(row, columnName, false));
    }

    /** The name of the group a row belongs to. */
    public String getGroupName(Object row) {
        String value = getValue(row);
        IDatatable2GroupProvider p = groupProvider == null ? new Datatable2GroupProvider() : groupProvider;
        String name = p.getGroupName(value);
        return name == null ? "" : name;
    }

    /**
     * Orders the rows group by group (in place) and returns the groups. Does nothing when
     * grouping is off.
     */
    public <T> List<Group> group(List<T> list) {
        groups = new ArrayList<Group>();
        if (!isOn() || list == null) {
            return groups;
        }
        Map<String, Group> byName = new LinkedHashMap<String, Group>();
        for (T row : list) {
            String name = getGroupName(row);
            Group g = byName.get(name);
            if (g == null) {
                g = new Group(name, getValue(row));
                byName.put(name, g);
            }
            g.rows.add(row);
        }
        List<Group> ordered = new ArrayList<Group>(byName.values());
        final Collator collator = Collator.getInstance(locale);
        collator.setStrength(Collator.SECONDARY);
        final Map<String, Integer> position = new HashMap<String, Integer>();
        if (absoluteOrder != null) {
            for (int i = 0; i < absoluteOrder.size(); i++) {
                if (!position.containsKey(absoluteOrder.get(i))) {
                    position.put(absoluteOrder.get(i), i);
                }
            }
        }
        if (!databaseGrouping || absoluteOrder != null) {
            Collections.sort(ordered, (a, b) -> {
                Integer pa = position.get(a.getName());
                Integer pb = position.get(b.getName());
                if (pa != null || pb != null) {
                    return pa == null ? 1 : pb == null ? -1 : Integer.compare(pa, pb);
                }
                boolean ea = a.getName().isEmpty();
                boolean eb = b.getName().isEmpty();
                if (ea || eb) {
                    return ea == eb ? 0 : ea ? 1 : -1;
                }
                return collator.compare(a.getName(), b.getName());
            });
        }
        groups = ordered;
        List<T> reordered = new ArrayList<T>(list.size());
        for (Group g : ordered) {
            for (Object row : g.rows) {
                @SuppressWarnings("unchecked")
                T t = (T) row;
                reordered.add(t);
            }
        }
        try {
            list.clear();
            list.addAll(reordered);
        } catch (UnsupportedOperationException e) {
            log.debug("Cannot reorder an unmodifiable list for grouping");
        }
        return groups;
    }

    /**
     * Keeps in the list the rows of the groups of the current page, and sets the paging's total
     * to the number of groups.
     */
    public <T> void page(List<T> list, Paging2 paging) {
        paging.setTotal(groups.size());
        int from = Math.min(paging.getOffset(), groups.size());
        int to = Math.min(from + paging.getPageSize(), groups.size());
        List<Group> page = new ArrayList<Group>(groups.subList(from, to));
        if (page.size() == groups.size()) {
            return;
        }
        groups = page;
        List<T> rows = new ArrayList<T>();
        for (Group g : page) {
            for (Object row : g.rows) {
                @SuppressWarnings("unchecked")
                T t = (T) row;
                rows.add(t);
            }
        }
        try {
            list.clear();
            list.addAll(rows);
        } catch (UnsupportedOperationException e) {
            log.debug("Cannot page an unmodifiable list");
        }
    }

    /** The groups of the current page, in order (empty when grouping is off). */
    public List<Group> getGroups() {
        return groups;
    }
}
