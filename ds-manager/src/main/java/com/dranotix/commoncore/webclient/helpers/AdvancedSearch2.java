package com.dranotix.commoncore.webclient.helpers;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.persistence1.Where;

import java.util.ArrayList;
import java.util.List;

/**
 * The search bar with several criteria (bars), all of which a row must pass.
 * <p>
 * Request and configuration parameters, for bar i: searchActive_i, searchColumn_i, searchType_i,
 * searchQuery_i and searchQueryMapKey_i; searchOpen tells whether the bar is shown open. A screen
 * can link to a searched list with, for example,
 * {@code searchOpen=true&searchActive_0=true&searchColumn_0=name&searchType_0=EQUAL&searchQuery_0=x}.
 * <p>
 * As a {@link Search2}, the search reads and writes its current criterion: a search converter
 * working on getColumn/getQuery/getType and setCustomWhere converts that criterion. The current
 * criterion is the first active one, unless {@link #setCurrentCriterion(int)} or
 * {@link #forEachActiveCriterion(Runnable)} chose another: a converter converts every criterion
 * with {@code forEachActiveCriterion(() -> convert(search))}. Criteria left unconverted on
 * columns without a table column are searched in memory.
 *
 * @param <T> the type of the listed rows
 */
public class AdvancedSearch2<T> extends Search2<T> {

    /**
     * One bar of the search.
     */
    public static class SearchCriteria {
        private boolean active = false;
        private String column = null;
        private String type = LIKE;
        private String query = null;
        private String queryMapKey = null;
        private Where customWhere = null;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /** True when the bar is active and has a column and a query. */
        public boolean isEffective() {
            return active && column != null && column.length() > 0 && query != null && query.trim().length() > 0;
        }

        public boolean isColumn(String name) {
            return column != null && column.equals(name);
        }

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
            this.customWhere = null;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = normalizeType(type);
            this.customWhere = null;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
            this.customWhere = null;
        }

        /** The key searched for by map columns (such as cloud instance metadata). */
        public String getQueryMapKey() {
            return queryMapKey;
        }

        public void setQueryMapKey(String queryMapKey) {
            this.queryMapKey = queryMapKey;
        }

        public Where getCustomWhere() {
            return customWhere;
        }

        public void setCustomWhere(Where customWhere) {
            this.customWhere = customWhere;
        }

        /** The column, "" when none. */
        public String getSearchColumnValue() {
            return column == null ? "" : column;
        }

        /** The type, never null. */
        public String getSearchTypeValue() {
            return type;
        }

        /** The query, "" when none. */
        public String getSearchQueryValue() {
            return query == null ? "" : query;
        }

        /** The map key, "" when none. */
        public String getSearchQueryMapKey() {
            return queryMapKey == null ? "" : queryMapKey;
        }

        void clear() {
            active = false;
            column = null;
            type = LIKE;
            query = null;
            queryMapKey = null;
            customWhere = null;
        }
    }

    private final IMultiColumnSearch<T> screen;
    private SearchCriteria[] criterias = new SearchCriteria[] { new SearchCriteria() };
    private int currentCriterion = -1;
    private String defaultColumn = null;

    public AdvancedSearch2() {
        this(null);
    }

    /**
     * @param screen the screen of the list; may be null
     */
    public AdvancedSearch2(IMultiColumnSearch<T> screen) {
        this.screen = screen;
    }

    public IMultiColumnSearch<T> getScreen() {
        return screen;
    }

    /** True when the screen converts searches on displayed columns (see IMultiColumnSearch). */
    public boolean isUsingSearchConverter() {
        return screen != null && screen.implementsASearchConverter();
    }

    /** The number of bars; the criteria already set are kept. */
    public void setNumberOfAdvancedSearchBars(int count) {
        int n = Math.max(1, count);
        if (n == criterias.length) {
            return;
        }
        SearchCriteria[] resized = new SearchCriteria[n];
        for (int i = 0; i < n; i++) {
            resized[i] = i < criterias.length ? criterias[i] : new SearchCriteria();
        }
        criterias = resized;
        if (currentCriterion >= n) {
            currentCriterion = -1;
        }
    }

    public int getNumberOfAdvancedSearchBars() {
        return criterias.length;
    }

    public SearchCriteria[] getSearchCriterias() {
        return criterias;
    }

    /** The criteria that take part in the search. */
    public List<SearchCriteria> getActiveSearchCriterias() {
        List<SearchCriteria> active = new ArrayList<SearchCriteria>();
        for (SearchCriteria c : criterias) {
            if (c.isEffective()) {
                active.add(c);
            }
        }
        return active;
    }

    /** The column a new bar starts with. */
    public void setDefaultColumn(String defaultColumn) {
        this.defaultColumn = defaultColumn;
    }

    public String getDefaultColumn() {
        if (defaultColumn != null) {
            return defaultColumn;
        }
        List<String> names = getSearchColumnNames();
        return names.isEmpty() ? null : names.get(0);
    }

    // ------------------------------------------------------------------ current criterion

    /**
     * Makes criterion i the one the Search2 accessors work on; -1 goes back to the first active
     * criterion.
     */
    public void setCurrentCriterion(int i) {
        currentCriterion = i >= 0 && i < criterias.length ? i : -1;
    }

    /**
     * Runs the action once for each active criterion, with that criterion current, and then goes
     * back to the first active criterion.
     */
    public void forEachActiveCriterion(Runnable action) {
        try {
            for (int i = 0; i < criterias.length; i++) {
                if (criterias[i].isEffective()) {
                    currentCriterion = i;
                    action.run();
                }
            }
        } finally {
            currentCriterion = -1;
        }
    }

    protected SearchCriteria current() {
        if (currentCriterion >= 0) {
            return criterias[currentCriterion];
        }
        for (SearchCriteria c : criterias) {
            if (c.isEffective()) {
                return c;
            }
        }
        return criterias[0];
    }

    @Override
    public String getColumn() {
        return current().getColumn();
    }

    @Override
    public void setColumn(String column) {
        SearchCriteria c = current();
        c.setColumn(column);
        c.setActive(true);
    }

    @Override
    public String getQuery() {
        return current().getQuery();
    }

    @Override
    public void setQuery(String query) {
        current().setQuery(query);
    }

    @Override
    public String getType() {
        return current().getType();
    }

    @Override
    public void setType(String type) {
        current().setType(type);
    }

    @Override
    public Where getCustomWhere() {
        return current().getCustomWhere();
    }

    @Override
    public void setCustomWhere(Where customWhere) {
        current().setCustomWhere(customWhere);
    }

    // ------------------------------------------------------------------ the whole search

    @Override
    public boolean isActive() {
        for (SearchCriteria c : criterias) {
            if (c.isEffective()) {
                return true;
            }
        }
        return false;
    }

    private Where criterionWhere(SearchCriteria c) {
        if (c.getCustomWhere() != null) {
            return c.getCustomWhere();
        }
        SearchColumn sc = getSearchColumn(c.getColumn());
        if (sc == null || !sc.isDatabaseColumn()) {
            return null;
        }
        return buildWhere(sc.getTable(), sc.getColumn(), sc.getType(), c.getType(), c.getQuery(), isEscapeWildcards());
    }

    /** The database conditions of all the active criteria that have one, joined with AND. */
    @Override
    public Where getWhere() {
        Where where = null;
        for (SearchCriteria c : criterias) {
            if (!c.isEffective()) {
                continue;
            }
            Where w = criterionWhere(c);
            if (w != null) {
                where = where == null ? w : new Where(where, Where.AND, w);
            }
        }
        return where;
    }

    /** True when some active criterion has to be searched in memory. */
    @Override
    public boolean isObjectSearchType() {
        for (SearchCriteria c : criterias) {
            if (c.isEffective() && criterionWhere(c) == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matches(T row) {
        for (SearchCriteria c : criterias) {
            if (c.isEffective() && criterionWhere(c) == null
                    && !matchesValue(row, c.getColumn(), c.getType(), c.getQuery(), isEscapeWildcards())) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ request and configuration

    /**
     * Reads the bars from the request when it carries them (searchColumn_0 or searchActive_0),
     * and searchOpen.
     *
     * @return true when the request changed the search
     */
    @Override
    public boolean processRequest(IParameters request) {
        if (request == null) {
            return false;
        }
        if (!request.isParameterNull(PARAM_OPEN)) {
            setOpen(request.getParameterAsBoolean(PARAM_OPEN));
        }
        if (request.isParameterNull(PARAM_COLUMN + "_0") && request.isParameterNull(PARAM_ACTIVE + "_0")) {
            return false;
        }
        String before = describe();
        read(request);
        return !before.equals(describe());
    }

    private void read(IParameters parameters) {
        for (int i = 0; i < criterias.length; i++) {
            SearchCriteria c = criterias[i];
            c.clear();
            if (parameters.isParameterNull(PARAM_COLUMN + "_" + i) && parameters.isParameterNull(PARAM_ACTIVE + "_" + i)) {
                continue;
            }
            c.setActive(parameters.getParameterAsBoolean(PARAM_ACTIVE + "_" + i));
            c.setColumn(emptyToNull(parameters.getParameterAsString(PARAM_COLUMN + "_" + i)));
            c.setType(parameters.getParameterAsString(PARAM_TYPE + "_" + i));
            c.setQuery(parameters.getParameterAsString(PARAM_QUERY + "_" + i));
            c.setQueryMapKey(emptyToNull(parameters.getParameterAsString(PARAM_QUERY_MAP_KEY + "_" + i)));
        }
        currentCriterion = -1;
    }

    private String describe() {
        StringBuilder sb = new StringBuilder();
        for (SearchCriteria c : criterias) {
            if (c.isEffective()) {
                sb.append(c.getColumn()).append('\u0000').append(c.getType()).append('\u0000').append(c.getQuery())
                        .append('\u0000').append(c.getSearchQueryMapKey()).append('\u0001');
            }
        }
        return sb.toString();
    }

    @Override
    public void storeConfig(ParametersImpl parameters) {
        parameters.put(PARAM_NAME, getName());
        parameters.put(PARAM_OPEN, isOpen());
        for (int i = 0; i < criterias.length; i++) {
            SearchCriteria c = criterias[i];
            parameters.put(PARAM_ACTIVE + "_" + i, c.isActive());
            parameters.put(PARAM_COLUMN + "_" + i, c.getSearchColumnValue());
            parameters.put(PARAM_TYPE + "_" + i, c.getType());
            parameters.put(PARAM_QUERY + "_" + i, c.getSearchQueryValue());
            parameters.put(PARAM_QUERY_MAP_KEY + "_" + i, c.getSearchQueryMapKey());
        }
    }

    @Override
    public void configure(String name, boolean open, IParameters parameters) {
        setName(name);
        setOpen(open);
        if (parameters != null) {
            read(parameters);
        }
    }

    @Override
    public void clear() {
        for (SearchCriteria c : criterias) {
            c.clear();
        }
        currentCriterion = -1;
    }
}
