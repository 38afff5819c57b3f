package com.dranotix.manager.core.db;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the converters that turn a search on a summary column (text the user sees, such as a
 * host name or a translated label) into a search on the stored column, set on the search as its
 * custom WHERE. A subclass supplies the lower-cased display text of each stored value through
 * getTranslationMatrix and picks the conversion for each column in
 * convertSearchToDatabaseSearch(Search2, IContext).
 * <p>
 * Search types are the ones the search bar offers: EQUAL, LIKE and IN, and their NOT forms.
 */
public abstract class AbstractSearchConverter<T> implements SearchConverter
{
    private static final Log log = LogFactory.getLog(AbstractSearchConverter.class);

    public static final String EQUAL = "EQUAL";
    public static final String NOT_EQUAL = "NOT EQUAL";
    public static final String LIKE = "LIKE";
    public static final String NOT_LIKE = "NOT LIKE";
    public static final String IN = "IN";
    public static final String NOT_IN = "NOT IN";

    /**
     * The value that a translation gives for a label that stands for a database null, such as
     * "N/A".
     */
    protected static final String NULL_DB_VALUE = "";

    protected final Search2<T> search;

    protected AbstractSearchConverter(Search2<T> search)
    {
        this.search = search;
    }

    /**
     * Names the stored column that a summary column is read from.
     */
    public static class PropertyMapping
    {
        private String databaseProperty;

        public PropertyMapping()
        {
        }

        public PropertyMapping(String databaseProperty)
        {
            this.databaseProperty = databaseProperty;
        }

        public PropertyMapping(SchemaColumn<?> databaseColumn)
        {
            this(databaseColumn.getName());
        }

        public String getDatabaseProperty()
        {
            return databaseProperty;
        }

        public void setDatabaseProperty(String databaseProperty)
        {
            this.databaseProperty = databaseProperty;
        }
    }

    /**
     * Lower-cased display text to the stored values it stands for. Two stored values can share one
     * text (two hosts of the same name), so each text holds a list.
     */
    public static class TranslationMatrix extends HashMap<String, List<String>>
    {
        private static final long serialVersionUID = 1L;

        public void put(String displayText, String databaseValue)
        {
            List<String> values = get(displayText);
            if (values == null)
            {
                values = new ArrayList<String>();
                super.put(displayText, values);
            }
            if (!values.contains(databaseValue))
            {
                values.add(databaseValue);
            }
        }
    }

    /**
     * Converts the search this converter was made for. The custom WHERE is left unset for a column
     * that the subclass does not convert.
     */
    @Override
    public void convertSearchToDatabaseSearch(IContext context)
    {
        if (search == null)
        {
            return;
        }
        if (search instanceof AdvancedSearch2)
        {
            // Every bar of an advanced search is converted, each as the search's current one.
            ((AdvancedSearch2<T>)search).forEachActiveCriterion(() -> convertCurrent(context));
        }
        else
        {
            convertCurrent(context);
        }
    }

    private void convertCurrent(IContext context)
    {
        if (search.getColumn() == null || search.getQuery() == null)
        {
            return;
        }
        convertSearchToDatabaseSearch(search, context);
    }

    protected abstract void convertSearchToDatabaseSearch(Search2<T> _search, IContext context);

    protected abstract TranslationMatrix getTranslationMatrix(Search2<T> _search);

    /**
     * True when a NOT type.
     */
    protected static boolean isNegative(String searchType)
    {
        return searchType != null && searchType.startsWith("NOT ");
    }

    /**
     * Tells whether a (lower-cased) value satisfies the positive form of the search: EQUAL matches
     * the whole value, LIKE a part of it, IN any of the comma-separated queries. A NOT type gives
     * the opposite. Unless wildcards are escaped, '*' in the query stands for any text.
     */
    public static boolean isValueIncluded(String searchType, String query, String value, boolean escapeWildcards)
    {
        if (value == null)
        {
            value = "";
        }
        if (query == null)
        {
            query = "";
        }
        boolean matches;
        String positive = isNegative(searchType) ? searchType.substring(4) : searchType;
        if (IN.equals(positive))
        {
            matches = false;
            for (String part : query.split(","))
            {
                if (matchesWhole(part.trim(), value, escapeWildcards))
                {
                    matches = true;
                    break;
                }
            }
        }
        else if (LIKE.equals(positive))
        {
            matches = matchesPart(query, value, escapeWildcards);
        }
        else
        {
            matches = matchesWhole(query, value, escapeWildcards);
        }
        return isNegative(searchType) ? !matches : matches;
    }

    private static boolean hasWildcard(String query, boolean escapeWildcards)
    {
        return !escapeWildcards && query.indexOf('*') >= 0;
    }

    private static String toRegex(String query)
    {
        StringBuilder regex = new StringBuilder();
        for (String part : query.split("\\*", -1))
        {
            if (regex.length() > 0 || query.startsWith("*"))
            {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return regex.toString();
    }

    private static boolean matchesWhole(String query, String value, boolean escapeWildcards)
    {
        if (hasWildcard(query, escapeWildcards))
        {
            return Pattern.compile(toRegex(query), Pattern.DOTALL).matcher(value).matches();
        }
        return value.equals(query);
    }

    private static boolean matchesPart(String query, String value, boolean escapeWildcards)
    {
        if (hasWildcard(query, escapeWildcards))
        {
            return Pattern.compile(toRegex(query), Pattern.DOTALL).matcher(value).find();
        }
        return value.contains(query);
    }

    /**
     * Keeps in the matrix only the texts that satisfy the search, NOT types included, so what is
     * left are the stored values to search for. When nothing is left, the search is made to match
     * no row (primary key IS NULL) and true is returned: the caller has nothing more to do.
     *
     * @param lowerCaseQuery compare the lower-cased query; the matrix texts are lower-cased
     * @param matchNothingWhenEmpty set the match-nothing WHERE when no text is left
     */
    protected boolean filterValuesMap(Search2<T> _search, TranslationMatrix tMatrix, String table, String primaryKeyColumn, boolean lowerCaseQuery, boolean matchNothingWhenEmpty)
    {
        String query = _search.getQuery() == null ? "" : _search.getQuery().trim();
        if (lowerCaseQuery)
        {
            query = query.toLowerCase();
        }
        for (Iterator<String> it = tMatrix.keySet().iterator(); it.hasNext();)
        {
            if (!isValueIncluded(_search.getType(), query, it.next(), _search.isEscapeWildcards()))
            {
                it.remove();
            }
        }
        if (tMatrix.isEmpty() && matchNothingWhenEmpty)
        {
            _search.setCustomWhere(matchNothing(table, primaryKeyColumn));
            return true;
        }
        return tMatrix.isEmpty();
    }

    /**
     * A condition that no row meets: the primary key is never null.
     */
    protected static Where matchNothing(String table, String primaryKeyColumn)
    {
        return new Where(table, primaryKeyColumn, Where.IS_NULL);
    }

    /**
     * The stored values of the matrix, "" standing for null, as one condition on the column:
     * column IN (values), OR column IS NULL when a null was asked for.
     */
    protected static Where valuesWhere(String table, String column, Types.Type type, List<String> values)
    {
        boolean includeNull = false;
        List<Object> typed = new ArrayList<Object>();
        for (String value : values)
        {
            if (value == null || NULL_DB_VALUE.equals(value))
            {
                includeNull = true;
            }
            else
            {
                Object converted = convert(value, type);
                if (converted != null && !typed.contains(converted))
                {
                    typed.add(converted);
                }
            }
        }
        Where where = null;
        if (typed.size() == 1)
        {
            where = new Where(table, column, Where.EQUAL, type, typed.get(0));
        }
        else if (typed.size() > 1)
        {
            where = new Where(table, column, Where.IN, type, typed.toArray());
        }
        if (includeNull)
        {
            Where isNull = new Where(table, column, Where.IS_NULL);
            where = where == null ? isNull : new Where(where, Where.OR, isNull);
        }
        return where;
    }

    private static Object convert(String value, Types.Type type)
    {
        try
        {
            if (type == null || Types.typeIsStringType(type))
            {
                return value;
            }
            if (Types.BIGINT.equals(type))
            {
                return Long.valueOf(value.trim());
            }
            if (Types.INTEGER.equals(type) || Types.SMALLINT.equals(type))
            {
                return Integer.valueOf(value.trim());
            }
            if (Types.BOOLEAN.equals(type))
            {
                return Boolean.valueOf(value.trim());
            }
        }
        catch (NumberFormatException e)
        {
            log.debug("Value " + value + " is not a number for a " + type + " column", e);
            return null;
        }
        return value;
    }

    private static List<String> allValues(TranslationMatrix tMatrix)
    {
        List<String> values = new ArrayList<String>();
        for (List<String> list : tMatrix.values())
        {
            values.addAll(list);
        }
        return values;
    }

    /**
     * The plain conversion: the texts that satisfy the search give the stored values of the
     * mapped column. A search that no text satisfies matches no row.
     */
    protected void generalConvert(Search2<T> _search, String table, String primaryKeyColumn, Function<String, Types.Type> typeProvider, PropertyMapping mapping)
    {
        if (mapping == null)
        {
            return;
        }
        TranslationMatrix tMatrix = getTranslationMatrix(_search);
        if (filterValuesMap(_search, tMatrix, table, primaryKeyColumn, true, true))
        {
            return;
        }
        String column = mapping.getDatabaseProperty();
        _search.setCustomWhere(valuesWhere(table, column, typeProvider == null ? null : typeProvider.apply(column), allValues(tMatrix)));
    }

    /**
     * For an integer column whose common values have labels: the labels that satisfy the search
     * give their values; a query that is a number also matches that number (when allowNumbers);
     * and the label of "other" stands for every value without a label of its own.
     */
    protected void convertPredefinedAndDatabaseIntegerProperty(Search2<T> _search, String otherLabel, boolean allowNumbers, PropertyMapping mapping, String table, String primaryKeyColumn, Function<String, Types.Type> typeProvider)
    {
        if (mapping == null)
        {
            return;
        }
        String column = mapping.getDatabaseProperty();
        Types.Type type = typeProvider == null ? Types.INTEGER : typeProvider.apply(column);
        if (type == null)
        {
            type = Types.INTEGER;
        }
        TranslationMatrix all = getTranslationMatrix(_search);
        List<String> predefined = allValues(all);
        TranslationMatrix tMatrix = getTranslationMatrix(_search);
        filterValuesMap(_search, tMatrix, table, primaryKeyColumn, true, false);

        boolean negative = isNegative(_search.getType());
        String query = _search.getQuery() == null ? "" : _search.getQuery().trim().toLowerCase();
        Where where = valuesWhere(table, column, type, allValues(tMatrix));

        boolean otherMatches = otherLabel != null && otherLabel.length() > 0
            && isValueIncluded(_search.getType(), query, otherLabel.toLowerCase(), _search.isEscapeWildcards());
        if (otherMatches)
        {
            Where other = new Where(table, column, Where.NOT_IN, type, nonNullIntegers(predefined).toArray());
            where = where == null ? other : new Where(where, Where.OR, other);
        }

        if (allowNumbers && !negative)
        {
            Integer number = parseInteger(query);
            if (number != null)
            {
                Where equal = new Where(table, column, Where.EQUAL, type, number);
                where = where == null ? equal : new Where(where, Where.OR, equal);
            }
        }
        else if (allowNumbers)
        {
            Integer number = parseInteger(query);
            if (number != null)
            {
                Where notEqual = new Where(table, column, Where.NOT_EQUAL, type, number);
                where = where == null ? notEqual : new Where(where, Where.AND, new Where(notEqual, Where.OR, new Where(table, column, Where.IS_NULL)));
            }
        }
        _search.setCustomWhere(where == null ? matchNothing(table, primaryKeyColumn) : where);
    }

    /**
     * As convertPredefinedAndDatabaseIntegerProperty for a column that may be null: the label
     * whose value is "" (such as N/A) matches the nulls.
     */
    protected void convertPredefinedIsNullAndDatabaseIntegerProperty(Search2<T> _search, String otherLabel, boolean allowNumbers, PropertyMapping mapping, String table, String primaryKeyColumn)
    {
        convertPredefinedAndDatabaseIntegerProperty(_search, otherLabel, allowNumbers, mapping, table, primaryKeyColumn, null);
    }

    private static List<Integer> nonNullIntegers(List<String> values)
    {
        List<Integer> integers = new ArrayList<Integer>();
        for (String value : values)
        {
            Integer i = parseInteger(value);
            if (i != null && !integers.contains(i))
            {
                integers.add(i);
            }
        }
        return integers;
    }

    private static Integer parseInteger(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return Integer.valueOf(value.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * A readable form of the condition, for the debug log.
     */
    protected String whereToSQL(Where where, IContext context)
    {
        StringBuilder sb = new StringBuilder();
        appendWhere(sb, where);
        return sb.toString();
    }

    private static void appendWhere(StringBuilder sb, Where where)
    {
        if (where == null)
        {
            return;
        }
        if (where.getWhere1() != null || where.getWhere2() != null)
        {
            sb.append('(');
            appendWhere(sb, where.getWhere1());
            sb.append(' ').append(where.getConnector()).append(' ');
            appendWhere(sb, where.getWhere2());
            sb.append(')');
            return;
        }
        if (where.getTable() != null)
        {
            sb.append(where.getTable()).append('.');
        }
        sb.append(where.getColumn()).append(' ').append(where.getOperator());
        if (where.getValues() != null)
        {
            sb.append(" (");
            Object[] values = where.getValues();
            for (int i = 0; i < values.length; i++)
            {
                sb.append(i > 0 ? ", " : "").append(values[i]);
            }
            sb.append(')');
        }
        else if (where.getValue() != null)
        {
            sb.append(' ').append(where.getValue());
        }
    }
}
