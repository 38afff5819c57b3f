package com.dranotix.commoncore.webclient.helpers;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The search of a list screen: one column, a search type and the text searched for.
 * <p>
 * The columns that can be searched are registered with addSearchColumnMap. A column mapped to a
 * table column (table, column and type) is searched by the database: the search becomes a
 * condition of the select. A column registered without a table column is an "object" column:
 * the rows are filtered in memory after the select, on the value of the row's property of that
 * name (getName() or isName()). A search converter may instead set a custom condition
 * (setCustomWhere), which then replaces both.
 * <p>
 * Search types: EQUAL, NOT EQUAL, LIKE (contains), NOT LIKE, IN (one of a comma separated list)
 * and NOT IN. Text is compared without regard to case. Unless wildcards are escaped, '*' in the
 * query stands for any text.
 *
 * @param <T> the type of the listed rows
 */
public class Search2<T> {

    private static final Log log = LogFactory.getLog(Search2.class);

    public static final String EQUAL = "EQUAL";
    public static final String NOT_EQUAL = "NOT EQUAL";
    public static final String LIKE = "LIKE";
    public static final String NOT_LIKE = "NOT LIKE";
    public static final String IN = "IN";
    public static final String NOT_IN = "NOT IN";

    /** The search types in the order the search bar offers them. */
    public static final String[] TYPES = { LIKE, NOT_LIKE, EQUAL, NOT_EQUAL, IN, NOT_IN };

    /** Parameter and configuration names. */
    public static final String PARAM_NAME = "searchName";
    public static final String PARAM_OPEN = "searchOpen";
    public static final String PARAM_COLUMN = "searchColumn";
    public static final String PARAM_TYPE = "searchType";
    public static final String PARAM_QUERY = "searchQuery";
    public static final String PARAM_ACTIVE = "searchActive";
    public static final String PARAM_QUERY_MAP_KEY = "searchQueryMapKey";

    /**
     * A column the user can search on.
     */
    public static class SearchColumn {
        private final String name;
        private final String property;
        private final String table;
        private final String column;
        private final Types.Type type;
        private String summaryNamespace;
        private boolean caseSensitive;

        public SearchColumn(String name, String property, String table, String column, Types.Type type) {
            this.name = name;
            this.property = property == null ? name : property;
            this.table = table;
            this.column = column;
            this.type = type;
        }

        /**
         * The namespace of a plug-in summary property (the row's getSummaryProperty(namespace,
         * property)); null for a plain property.
         */
        public String getSummaryNamespace() {
            return summaryNamespace;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        /** The name the screen and the request use for the column. */
        public String getName() {
            return name;
        }

        /** The row property filtered on in memory. */
        public String getProperty() {
            return property;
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

        /** True when the database can search the column itself. */
        public boolean isDatabaseColumn() {
            return column != null && type != null && !Types.typeIsInvalidInWhere(type) && type != Types.LITERAL_SQL;
        }
    }

    protected final Map<String, SearchColumn> searchColumns = new LinkedHashMap<String, SearchColumn>();

    private String name = "";
    private boolean open = false;
    private String column = null;
    private String query = null;
    private String type = LIKE;
    private boolean escapeWildcards = false;
    private Where customWhere = null;

    public Search2() {
    }

    // ------------------------------------------------------------------ columns

    /** An object column: filtered in memory on the row property of the same name. */
    public void addSearchColumnMap(String name) {
        searchColumns.put(name, new SearchColumn(name, name, null, null, null));
    }

    /** An object column read from another row property. */
    public void addSearchColumnMap(String name, String property) {
        searchColumns.put(name, new SearchColumn(name, property, null, null, null));
    }

    /** A database column given by its schema column. */
    public void addSearchColumnMap(String name, SchemaColumn<?> schemaColumn) {
        if (schemaColumn == null) {
            addSearchColumnMap(name);
        } else {
            searchColumns.put(name, new SearchColumn(name, name, schemaColumn.getTableName(), schemaColumn.getName(), schemaColumn.getType()));
        }
    }

    /**
     * A database column. With a null column or type the column is searched in memory (or by a
     * search converter).
     */
    public void addSearchColumnMap(String name, String table, String column, Types.Type type) {
        searchColumns.put(name, new SearchColumn(name, name, table, column, type));
    }

    /**
     * A column of a plug-in's summary, searched in memory on the row's
     * getSummaryProperty(namespace, summaryProperty).
     *
     * @param caseSensitive compare the text with its case
     */
    public void addSearchColumnMap(String name, String summaryProperty, String namespace, boolean caseSensitive) {
        SearchColumn sc = new SearchColumn(name, summaryProperty, null, null, null);
        sc.summaryNamespace = namespace;
        sc.caseSensitive = caseSensitive;
        searchColumns.put(name, sc);
    }

    /** A database column of a joined table, shown through the row property given. */
    public void addSearchColumnMap(String name, String property, String table, String column, Types.Type type) {
        searchColumns.put(name, new SearchColumn(name, property, table, column, type));
    }

    public boolean hasSearchColumn(String name) {
        return name != null && searchColumns.containsKey(name);
    }

    public SearchColumn getSearchColumn(String name) {
        return name == null ? null : searchColumns.get(name);
    }

    /** The names of the searchable columns, in the order they were added. */
    public List<String> getSearchColumnNames() {
        return new ArrayList<String>(searchColumns.keySet());
    }

    // ------------------------------------------------------------------ the search

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /** One of the type constants; LIKE when none was set. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = normalizeType(type);
    }

    public boolean isEscapeWildcards() {
        return escapeWildcards;
    }

    public void setIsEscapeWildcards(boolean escapeWildcards) {
        this.escapeWildcards = escapeWildcards;
    }

    public void setEscapeWildcards(boolean escapeWildcards) {
        this.escapeWildcards = escapeWildcards;
    }

    /** The condition a search converter set for the search, or null. */
    public Where getCustomWhere() {
        return customWhere;
    }

    public void setCustomWhere(Where customWhere) {
        this.customWhere = customWhere;
    }

    /** True when there is a column and something to search for. */
    public boolean isActive() {
        return column != null && column.length() > 0 && query != null && query.trim().length() > 0;
    }

    /**
     * The database condition of the search: the custom condition when a converter set one, else
     * the condition on the mapped table column; null when the search is inactive or has to run in
     * memory.
     */
    public Where getWhere() {
        if (customWhere != null) {
            return customWhere;
        }
        if (!isActive()) {
            return null;
        }
        SearchColumn sc = getSearchColumn(column);
        if (sc == null || !sc.isDatabaseColumn()) {
            return null;
        }
        return buildWhere(sc.getTable(), sc.getColumn(), sc.getType(), type, query, escapeWildcards);
    }

    /** True when the search is active and has to filter the rows in memory. */
    public boolean isObjectSearchType() {
        return isActive() && getWhere() == null;
    }

    /** Adds the database condition of the search to the criteria (nothing when there is none). */
    public void applyToCriteria(Criteria criteria) {
        Where where = getWhere();
        if (where != null) {
            criteria.where(Where.AND, where);
        }
    }

    /**
     * True when the row passes the search: always when the search is inactive or runs in the
     * database.
     */
    public boolean matches(T row) {
        if (!isObjectSearchType()) {
            return true;
        }
        return matchesValue(row, column, type, query, escapeWildcards);
    }

    /** Removes from the list the rows that do not pass an in-memory search. */
    public void filter(List<T> list) {
        if (list == null || !isObjectSearchType()) {
            return;
        }
        for (Iterator<T> it = list.iterator(); it.hasNext();) {
            if (!matches(it.next())) {
                it.remove();
            }
        }
    }

    protected boolean matchesValue(T row, String columnName, String searchType, String searchQuery, boolean escape) {
        SearchColumn sc = getSearchColumn(columnName);
        String property = sc == null ? columnName : sc.getProperty();
        Object value = sc != null && sc.getSummaryNamespace() != null ? readSummaryProperty(row, sc.getSummaryNamespace(), property)
                : readProperty(row, property, sc != null);
        if (sc != null && sc.isCaseSensitive()) {
            return isValueIncludedCaseSensitive(searchType, searchQuery, toSearchText(value), escape);
        }
        return isValueIncluded(searchType, searchQuery, toSearchText(value), escape);
    }

    /** The row's summary property of a plug-in, or null when the row keeps no summaries. */
    public static Object readSummaryProperty(Object row, String namespace, String name) {
        if (!(row instanceof FeatureReportingObject)) {
            return null;
        }
        return ((FeatureReportingObject) row).getSummaryProperty(namespace, name);
    }

    // ------------------------------------------------------------------ request and configuration

    /**
     * Reads the search from the parameters searchColumn, searchType and searchQuery (when present)
     * and searchOpen.
     *
     * @return true when the parameters changed the search
     */
    public boolean processRequest(IParameters request) {
        if (request == null || request.isParameterNull(PARAM_COLUMN)) {
            if (request != null && !request.isParameterNull(PARAM_OPEN)) {
                open = request.getParameterAsBoolean(PARAM_OPEN);
            }
            return false;
        }
        String oldColumn = column;
        String oldType = type;
        String oldQuery = query;
        column = emptyToNull(request.getParameterAsString(PARAM_COLUMN));
        if (!request.isParameterNull(PARAM_TYPE)) {
            setType(request.getParameterAsString(PARAM_TYPE));
        }
        query = request.getParameterAsString(PARAM_QUERY);
        if (!request.isParameterNull(PARAM_OPEN)) {
            open = request.getParameterAsBoolean(PARAM_OPEN);
        }
        customWhere = null;
        return !same(oldColumn, column) || !same(oldType, type) || !same(oldQuery, query);
    }

    /** Writes the search into the parameters, for saving it. */
    public void storeConfig(ParametersImpl parameters) {
        parameters.put(PARAM_NAME, name);
        parameters.put(PARAM_OPEN, open);
        parameters.put(PARAM_COLUMN, column == null ? "" : column);
        parameters.put(PARAM_TYPE, type);
        parameters.put(PARAM_QUERY, query == null ? "" : query);
    }

    /**
     * Sets the search from stored parameters (what storeConfig wrote).
     *
     * @param name the name the search was saved under
     * @param open whether the search bar is shown open
     */
    public void configure(String name, boolean open, IParameters parameters) {
        setName(name);
        this.open = open;
        if (parameters == null) {
            return;
        }
        column = emptyToNull(parameters.getParameterAsString(PARAM_COLUMN));
        setType(parameters.getParameterAsString(PARAM_TYPE));
        query = parameters.getParameterAsString(PARAM_QUERY);
        customWhere = null;
    }

    /** Clears the search. */
    public void clear() {
        column = null;
        query = null;
        type = LIKE;
        customWhere = null;
    }

    // ------------------------------------------------------------------ utilities

    /** The type constant for the given text ("not like", "NOT_LIKE" ...); LIKE when unknown. */
    public static String normalizeType(String type) {
        if (type == null) {
            return LIKE;
        }
        String t = type.trim().toUpperCase(Locale.ENGLISH).replace('_', ' ');
        for (String known : TYPES) {
            if (known.equals(t)) {
                return known;
            }
        }
        return LIKE;
    }

    public static boolean isNegative(String searchType) {
        return searchType != null && searchType.startsWith("NOT ");
    }

    /**
     * Whether a value passes a search, compared without regard to case: EQUAL the whole value,
     * LIKE a part of it, IN one of the comma separated queries; a NOT type gives the opposite.
     * Unless wildcards are escaped, '*' in the query stands for any text.
     */
    public static boolean isValueIncluded(String searchType, String query, String value, boolean escapeWildcards) {
        return included(searchType, query == null ? "" : query.trim().toLowerCase(Locale.ROOT),
                value == null ? "" : value.toLowerCase(Locale.ROOT), escapeWildcards);
    }

    /** As isValueIncluded, but the case of the text counts. */
    public static boolean isValueIncludedCaseSensitive(String searchType, String query, String value, boolean escapeWildcards) {
        return included(searchType, query == null ? "" : query.trim(), value == null ? "" : value, escapeWildcards);
    }

    private static boolean included(String searchType, String q, String v, boolean escapeWildcards) {
        String t = normalizeType(searchType);
        String positive = isNegative(t) ? t.substring(4) : t;
        boolean matches;
        if (IN.equals(positive)) {
            matches = false;
            for (String part : q.split(",")) {
                if (matchesWhole(part.trim(), v, escapeWildcards)) {
                    matches = true;
                    break;
                }
            }
        } else if (LIKE.equals(positive)) {
            matches = matchesPart(q, v, escapeWildcards);
        } else {
            matches = matchesWhole(q, v, escapeWildcards);
        }
        return isNegative(t) ? !matches : matches;
    }

    private static boolean hasWildcard(String query, boolean escapeWildcards) {
        return !escapeWildcards && query.indexOf('*') >= 0;
    }

    private static String toRegex(String query) {
        StringBuilder regex = new StringBuilder();
        String[] parts = query.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        return regex.toString();
    }

    private static boolean matchesWhole(String query, String value, boolean escapeWildcards) {
        if (hasWildcard(query, escapeWildcards)) {
            return Pattern.compile(toRegex(query), Pattern.DOTALL).matcher(value).matches();
        }
        return value.equals(query);
    }

    private static boolean matchesPart(String query, String value, boolean escapeWildcards) {
        if (hasWildcard(query, escapeWildcards)) {
            return Pattern.compile(toRegex(query), Pattern.DOTALL).matcher(value).find();
        }
        return value.contains(query);
    }

    /**
     * The database condition for a search on a table column; null when the column type cannot be
     * searched this way (the search then runs in memory).
     */
    public static Where buildWhere(String table, String column, Types.Type columnType, String searchType, String query, boolean escapeWildcards) {
        if (column == null || columnType == null || query == null) {
            return null;
        }
        String t = normalizeType(searchType);
        boolean negative = isNegative(t);
        String positive = negative ? t.substring(4) : t;
        String q = query.trim();
        Where where;
        if (Types.typeIsStringType(columnType)) {
            where = buildStringWhere(table, column, columnType, positive, negative, q, escapeWildcards);
        } else if (columnType == Types.INTEGER || columnType == Types.SMALLINT || columnType == Types.BIGINT
                || columnType == Types.REAL || columnType == Types.DECIMAL) {
            where = buildNumberWhere(table, column, columnType, positive, negative, q);
        } else if (columnType == Types.BOOLEAN) {
            Boolean b = parseBoolean(q);
            if (b == null || IN.equals(positive) || LIKE.equals(positive) && !"true".equalsIgnoreCase(q) && !"false".equalsIgnoreCase(q)) {
                return null;
            }
            where = new Where(table, column, negative ? Where.NOT_EQUAL : Where.EQUAL, columnType, b);
        } else {
            return null;
        }
        if (where != null && negative) {
            // A NOT search also finds the rows without a value.
            where = new Where(where, Where.OR, new Where(table, column, Where.IS_NULL));
        }
        return where;
    }

    private static Where buildStringWhere(String table, String column, Types.Type columnType, String positive, boolean negative, String q, boolean escapeWildcards) {
        if (IN.equals(positive)) {
            List<String> values = new ArrayList<String>();
            for (String part : q.split(",")) {
                String p = part.trim();
                if (p.length() > 0 && !values.contains(p)) {
                    values.add(p);
                }
            }
            if (values.isEmpty()) {
                return null;
            }
            boolean wildcard = false;
            for (String v : values) {
                wildcard |= hasWildcard(v, escapeWildcards);
            }
            if (!wildcard) {
                return new Where(table, column, negative ? Where.NOT_IN_CASE_INSENSITIVE : Where.IN_CASE_INSENSITIVE, columnType, values.toArray());
            }
            Where where = null;
            for (String v : values) {
                Where one = likeWhere(table, column, columnType, toLikePattern(v, escapeWildcards, false), negative);
                where = where == null ? one : new Where(where, negative ? Where.AND : Where.OR, one);
            }
            return where;
        }
        if (LIKE.equals(positive)) {
            return likeWhere(table, column, columnType, toLikePattern(q, escapeWildcards, true), negative);
        }
        // EQUAL
        if (hasWildcard(q, escapeWildcards)) {
            return likeWhere(table, column, columnType, toLikePattern(q, escapeWildcards, false), negative);
        }
        return new Where(table, column, negative ? Where.NOT_EQUAL_CASE_INSENSITIVE : Where.EQUAL_CASE_INSENSITIVE, columnType, q);
    }

    private static Where likeWhere(String table, String column, Types.Type columnType, String pattern, boolean negative) {
        return new Where(table, column, negative ? Where.NOT_LIKE_CASE_INSENSITIVE : Where.LIKE_CASE_INSENSITIVE, columnType, pattern).withEscape();
    }

    /**
     * The LIKE pattern for a query: the LIKE characters (\ % _) escaped with '\', and '*' turned
     * into '%' unless wildcards are escaped.
     *
     * @param contains surround with '%' (LIKE searches for a part)
     */
    public static String toLikePattern(String query, boolean escapeWildcards, boolean contains) {
        StringBuilder sb = new StringBuilder();
        if (contains) {
            sb.append('%');
        }
        for (char c : query.toCharArray()) {
            if (c == '\\' || c == '%' || c == '_') {
                sb.append('\\').append(c);
            } else if (c == '*' && !escapeWildcards) {
                sb.append('%');
            } else {
                sb.append(c);
            }
        }
        if (contains) {
            sb.append('%');
        }
        return sb.toString();
    }

    private static Where buildNumberWhere(String table, String column, Types.Type columnType, String positive, boolean negative, String q) {
        List<Object> numbers = new ArrayList<Object>();
        String[] parts = IN.equals(positive) ? q.split(",") : new String[] { q };
        for (String part : parts) {
            Object n = parseNumber(part.trim(), columnType);
            if (n == null) {
                return null;
            }
            numbers.add(n);
        }
        if (numbers.isEmpty()) {
            return null;
        }
        if (numbers.size() == 1) {
            return new Where(table, column, negative ? Where.NOT_EQUAL : Where.EQUAL, columnType, numbers.get(0));
        }
        return new Where(table, column, negative ? Where.NOT_IN : Where.IN, columnType, numbers.toArray());
    }

    private static Object parseNumber(String s, Types.Type columnType) {
        try {
            if (columnType == Types.BIGINT) {
                return Long.valueOf(s);
            }
            if (columnType == Types.INTEGER || columnType == Types.SMALLINT) {
                return Integer.valueOf(s);
            }
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean parseBoolean(String s) {
        String v = s.toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on")) {
            return Boolean.TRUE;
        }
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("off")) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * The value of a row property: getProperty(), isProperty() or a public no-argument method of
     * that name; null when the row has none.
     */
    public static Object readProperty(Object row, String property) {
        return readProperty(row, property, true);
    }

    /**
     * @param anyMethod false for a name that the request gives (an unregistered column): then
     *            only getProperty() or isProperty() is read, never another method of that name
     */
    public static Object readProperty(Object row, String property, boolean anyMethod) {
        if (row == null || property == null || property.isEmpty()) {
            return null;
        }
        String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String methodName : anyMethod ? new String[] { "get" + cap, "is" + cap, property } : new String[] { "get" + cap, "is" + cap }) {
            try {
                Method m = row.getClass().getMethod(methodName);
                if (m.getReturnType() == Void.TYPE) {
                    continue;
                }
                return m.invoke(row);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (Exception e) {
                log.debug("Could not read property " + property + " of " + row.getClass().getName(), e);
                return null;
            }
        }
        // "autoJoined<Class>" is the object of that class a join (Criteria.join) loaded with the
        // row, shown, grouped and sorted by its name.
        if (property.startsWith("autoJoined") && row instanceof PersistentReadableObject) {
            for (Object joined : ((PersistentReadableObject<?>) row).getProperties().values()) {
                if (joined != null && joined.getClass().getSimpleName().equals(property.substring("autoJoined".length()))) {
                    return readProperty(joined, "name");
                }
            }
        }
        return null;
    }

    /** The text a property value is searched as. */
    public static String toSearchText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(toSearchText(o));
            }
            return sb.toString();
        }
        if (value instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Object[]) value) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(toSearchText(o));
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
