/*
 * Collects the parts of a database query in one mutable object: a tree of Where conditions,
 * ordering, joins, distinct, paging, sum, max and count requests, the properties to populate and
 * query hints. Builder methods change this object and return it, so calls can be chained. Where
 * clauses are built in two ways. The typed where overloads may only start a clause, while
 * where(Where), and, or and the connector form combine a new condition with the existing one. Both
 * constructors call clear, so every field starts from the same defaults. Equality compares every
 * field, while the hash uses a subset of them.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.exceptions.ExistingWhereClauseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Final, so no subclass can add state. Every builder acts on this same instance, so separate calls
 * and chained calls accumulate into one query description.
 */
public final class Criteria implements ITableAnalyser {

    /**
     * Root of the condition tree, or null when no condition is set. The typed where overloads
     * succeed only while this is null.
     */
    private Where where;
    private OrderBy orderBy;
    /**
     * Stays null until the first join or addJoin call creates it lazily.
     */
    private Joins joins;
    private boolean distinct;
    /**
     * After clear, limit is 1 and offset is 0. Only setLimitAndOffset changes them, and it also
     * raises usingLimitAndOffset, so check that flag before relying on these values.
     */
    private int limit;
    private int offset;
    /**
     * Result counters that no builder here fills. They have plain setters and are reset to zero by
     * clear.
     */
    private int total;
    private int unboundedTotal;
    /**
     * Guards getUnboundedTotal, which throws while this is false.
     */
    private boolean calculateUnboundedTotal;
    private int maxRows;
    private int maxRowsForCount;
    private boolean usingLimitAndOffset;
    /**
     * The aggregate flags are independent. withSumCount is only written by withSum, and withCount
     * does not touch withSum.
     */
    private boolean withSum;
    private boolean withMax;
    private boolean withSumCount;
    private boolean withCount;
    /**
     * Shared by withSum and withCount, so whichever of them ran last decides the table and column
     * stored here.
     */
    private String sumTable;
    private String sumColumn;
    /**
     * Three parallel lists kept index-aligned by withMax. Entry i of each list describes one
     * requested maximum. All three are null until the first withMax call.
     */
    private List<String> maxTables;
    private List<String> maxColumns;
    private List<String> maxAliases;
    /**
     * Null until the first property is added. Being a set, a property added twice is stored once.
     */
    private HashSet<String> propertiesToPopulate;
    /**
     * Null until the first addHint. getHints hides the null from callers.
     */
    private List<QueryHint> queryHints;

    @Override
    public String toString() {
        // Starts with Object's default text, which is the class name and identity hash, followed
        // by the field values in braces.
        return new StringBuilder(super.toString())
                .append("{")
                .append("where=")
                .append(where)
                .append(", orderBy=")
                .append(orderBy)
                .append(", joins=")
                .append(joins)
                .append(", distinct=")
                .append(distinct)
                .append(", limit=")
                .append(limit)
                .append(", offset=")
                .append(offset)
                .append(", total=")
                .append(total)
                .append(", unboundedTotal=")
                .append(unboundedTotal)
                .append(", calculateUnboundedTotal=")
                .append(calculateUnboundedTotal)
                .append(", maxRows=")
                .append(maxRows)
                .append(", usingLimitAndOffset=")
                .append(usingLimitAndOffset)
                .append(", withSum=")
                .append(withSum)
                .append(", withMax=")
                .append(withMax)
                .append(", withSumCount=")
                .append(withSumCount)
                .append(", withCount=")
                .append(withCount)
                .append(", sumTable=")
                .append(sumTable)
                .append(", sumColumn=")
                .append(sumColumn)
                .append(", maxTables=")
                .append(maxTables)
                .append(", maxColumns=")
                .append(maxColumns)
                .append(", maxAliases=")
                .append(maxAliases)
                .append(", propertiesToPopulate=")
                .append(propertiesToPopulate)
                .append(", hints=")
                .append(queryHints)
                .append("}")
                .toString();
    }

    public Criteria() {
        // Delegates to clear so the defaults are defined in one place.
        clear();
    }

    public Criteria(Where where) {
        // clear must run before the assignment, otherwise it would null out the where just passed
        // in.
        clear();
        this.where = where;
    }

    /**
     * Resets every field to its default, so a reused instance loses its conditions, joins, paging,
     * aggregates, properties and hints. The limit returns to 1, the sum table and column to empty
     * strings, and the lists and set to null.
     */
    public void clear() {
        where = null;
        orderBy = null;
        joins = null;
        distinct = false;
        limit = 1;
        offset = 0;
        total = 0;
        unboundedTotal = 0;
        calculateUnboundedTotal = false;
        maxRows = 0;
        maxRowsForCount = 0;
        usingLimitAndOffset = false;
        withSum = false;
        withMax = false;
        withSumCount = false;
        withCount = false;
        sumTable = "";
        sumColumn = "";
        maxTables = null;
        maxColumns = null;
        maxAliases = null;
        propertiesToPopulate = null;
        queryHints = null;
    }

    public Criteria setWhere(Where where) {
        // Replaces the whole condition tree, unlike where(Where), which ANDs the new condition
        // onto any existing one.
        this.where = where;
        return this;
    }

    public Criteria setOrderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public Criteria setJoins(Joins joins) {
        this.joins = joins;
        return this;
    }

    /**
     * When no joins exist, the passed instance itself is stored, not a copy. Otherwise its joins
     * are added into the current collection.
     */
    public Criteria addJoins(Joins searchJoins) {
        if (joins == null) {
            joins = searchJoins;
        } else {
            joins.add(searchJoins);
        }
        return this;
    }

    public Criteria addJoin(Joins.Join searchJoin) {
        // Creates an empty collection first, so a single join can be added without a prior Joins.
        if (joins == null) {
            joins = new Joins();
        }
        joins.add(searchJoin);
        return this;
    }

    public Criteria setDistinct() {
        distinct = true;
        return this;
    }

    /**
     * Each join overload follows the same pattern. On the first join it stores the value returned
     * by new Joins().add(...), and on later joins it adds to the stored collection, so joins
     * accumulate in call order.
     */
    public Criteria join(Joins.Type type, Class classToJoin, Where onWhere, String alias, Set<String> properties) {
        if (joins == null) {
            joins = new Joins().add(type, classToJoin, onWhere, alias, properties);
        } else {
            joins.add(type, classToJoin, onWhere, alias, properties);
        }
        return this;
    }

    public Criteria join(Class classToJoin) {
        // Defaults to a LEFT join. The cast selects the Set overload, because a bare null would
        // also fit the SchemaColumn varargs overload and the call would be ambiguous.
        return join(Joins.Type.LEFT, classToJoin, (Set) null);
    }

    public Criteria join(Joins.Type type, Class classToJoin) {
        return join(type, classToJoin, (Set) null);
    }

    public Criteria join(Joins.Type type, Class classToJoin, Set<String> properties) {
        if (joins == null) {
            joins = new Joins().add(type, classToJoin, properties);
        } else {
            joins.add(type, classToJoin, properties);
        }
        return this;
    }

    public Criteria join(Joins.Type type, Class classToJoin, SchemaColumn... properties) {
        // Maps each column to its name and collects the names into a set, so a repeated column
        // counts once and the order is not kept. With no columns it passes an empty set, not the
        // null used by join(type, class).
        return join(type, classToJoin, Arrays.stream(properties).map(p -> p.getName()).collect(Collectors.toSet()));
    }

    public Criteria join(Joins.Type type, Class classToJoin, String column, String toTable, String toColumn) {
        if (joins == null) {
            joins = new Joins().add(type, classToJoin, column, toTable, toColumn);
        } else {
            joins.add(type, classToJoin, column, toTable, toColumn);
        }
        return this;
    }

    public Criteria join(Joins.Type type, Class classToJoin, String column, String toTable, String toColumn, String alias) {
        if (joins == null) {
            joins = new Joins().add(type, classToJoin, column, toTable, toColumn, alias);
        } else {
            joins.add(type, classToJoin, column, toTable, toColumn, alias);
        }
        return this;
    }

    /**
     * Every orderBy overload creates the OrderBy on its first use and appends to it afterwards, so
     * repeated calls add keys rather than replace them.
     */
    public Criteria orderBy(String column, Types.Type type, boolean ascending) {
        if (orderBy == null) {
            orderBy = new OrderBy().add(column, type, ascending);
        } else {
            orderBy.add(column, type, ascending);
        }
        return this;
    }

    /**
     * Takes both the name and the type from the column, so the caller cannot pass mismatched
     * values.
     */
    public Criteria orderBy(SchemaColumn<?> column, boolean ascending) {
        if (orderBy == null) {
            orderBy = new OrderBy().add(column.getName(), column.getType(), ascending);
        } else {
            orderBy.add(column.getName(), column.getType(), ascending);
        }
        return this;
    }

    public Criteria orderBy(String table, String column, Types.Type type, boolean ascending) {
        if (orderBy == null) {
            orderBy = new OrderBy().add(table, column, type, ascending);
        } else {
            orderBy.add(table, column, type, ascending);
        }
        return this;
    }

    public Criteria orderBy(String table, SchemaColumn<?> column, boolean ascending) {
        if (orderBy == null) {
            orderBy = new OrderBy().add(table, column.getName(), column.getType(), ascending);
        } else {
            orderBy.add(table, column.getName(), column.getType(), ascending);
        }
        return this;
    }

    /**
     * Deprecated because it passes a null type to OrderBy. The typed overloads above supply one.
     */
    @Deprecated
    public Criteria orderBy(String column, boolean ascending) {
        if (orderBy == null) {
            orderBy = new OrderBy().add(column, null, ascending);
        } else {
            orderBy.add(column, null, ascending);
        }
        return this;
    }

    @Deprecated
    public Criteria orderBy(String table, String column, boolean ascending) {
        if (orderBy == null) {
            orderBy = new OrderBy().add(table, column, null, ascending);
        } else {
            orderBy.add(table, column, null, ascending);
        }
        return this;
    }

    /**
     * ANDs the new condition onto any existing one. For example, where(a).where(b) stores Where(a,
     * AND, b), and a further where(c) nests it as Where(Where(a, AND, b), AND, c).
     */
    public Criteria where(Where where) {
        if (this.where == null) {
            this.where = where;
        } else {
            this.where = new Where(this.where, Where.Connector.AND, where);
        }
        return this;
    }

    public Criteria and(Where where) {
        // Delegates to the connector form, so a null argument leaves the clause unchanged.
        return where(Where.Connector.AND, where);
    }

    public Criteria or(Where where) {
        return where(Where.Connector.OR, where);
    }

    public Criteria where(Where where1, Where.Connector connector, Where where2) {
        // Overwrites the current clause outright. An existing condition survives only if it is
        // passed as where1 or where2.
        this.where = new Where(where1, connector, where2);
        return this;
    }

    public Criteria where(Where.Connector connector, Where newWhere) {
        // A null condition makes this a no-op.
        if(newWhere == null) {
            return this;
        }
        // On an empty clause the new condition becomes the root with no connector. For example,
        // or(x) with no prior condition stores x, and with a prior w it stores Where(w, OR, x).
        if(where == null) {
            where = newWhere;
        } else {
           where = new Where(where, connector, newWhere);
        }
        return this;
    }

    /**
     * Each typed where overload can only start a clause and throws ExistingWhereClauseException if
     * one is already set. Call it first and add further conditions with and, or or where(Where).
     */
    public Criteria where(String column, Integer value) {
        if (where == null) {
            where = new Where(column, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String column, Long value) {
        if (where == null) {
            where = new Where(column, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String column, String value) {
        if (where == null) {
            where = new Where(column, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String column, boolean value) {
        if (where == null) {
            where = new Where(column, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String column, Where.Operator operator) {
        if (where == null) {
            where = new Where(column, operator);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String table, String column, Where.Operator operator) {
        if (where == null) {
            where = new Where(table, column, operator);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String column, Where.Operator operator, Types.Type type, Object value) {
        if (where == null) {
            where = new Where(column, operator, type, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    /**
     * Shorthand that always uses Where.EQUAL as the operator.
     */
    public <T> Criteria where(SchemaColumn<T> column, T value) {
        if (where == null) {
            where = new Where(column, Where.EQUAL, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public <T> Criteria where(SchemaColumn<T> column, Where.Operator operator, T value) {
        if (where == null) {
            where = new Where(column, operator, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String table, String column, Where.Operator operator, Types.Type type, Object value) {
        if (where == null) {
            where = new Where(table, column, operator, type, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public <T> Criteria where(String table, SchemaColumn<T> column, Where.Operator operator, T value) {
        if (where == null) {
            where = new Where(table, column, operator, value);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    /**
     * The array variants hand the whole value array to a single Where, not one Where per value.
     */
    public Criteria where(String column, Where.Operator operator, Types.Type type, Object[] values) {
        if (where == null) {
            where = new Where(column, operator, type, values);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public <T> Criteria where(SchemaColumn<T> column, Where.Operator operator, T[] values) {
        if (where == null) {
            where = new Where(column, operator, values);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String table, String column, Where.Operator operator, Types.Type type, Object[] values) {
        if (where == null) {
            where = new Where(table, column, operator, type, values);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    /**
     * Compares the column against a Select subquery rather than against literal values.
     */
    public Criteria where(String column, Where.Operator operator, Select select) {
        if (where == null) {
            where = new Where(column, operator, select);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria where(String table, String column, Where.Operator operator, Select select) {
        if (where == null) {
            where = new Where(table, column, operator, select);
        } else {
            throw new ExistingWhereClauseException("A where clause is already set.");
        }
        return this;
    }

    public Criteria withSum(String table, String column) {
        // Defaults includeCount to false.
        return withSum(table, column, false);
    }

    /**
     * includeCount is copied directly into withSumCount, so a later call with false clears a count
     * requested earlier.
     */
    public Criteria withSum(String table, String column, boolean includeCount) {
        withSum = true;
        sumTable = table;
        sumColumn = column;
        withSumCount = includeCount;
        return this;
    }

    public Criteria withSum(SchemaColumn<?> column, boolean includeCount) {
        return withSum(column.getTableName(), column.getName(), includeCount);
    }

    /**
     * Appends to the three parallel lists together. For example, withMax("a","x","mx") followed by
     * withMax("b","y","my") gives tables [a,b], columns [x,y] and aliases [mx,my].
     */
    public Criteria withMax(String table, String column, String alias) {
        withMax = true;
        if (maxTables == null) {
            maxTables = new ArrayList<String>(1);
            maxColumns = new ArrayList<String>(1);
            maxAliases = new ArrayList<String>(1);
        }
        maxTables.add(table);
        maxColumns.add(column);
        maxAliases.add(alias);
        return this;
    }

    /**
     * Writes the same sumTable and sumColumn as withSum, so calling it after withSum redirects the
     * sum to this table and column.
     */
    public Criteria withCount(String table, String column) {
        sumTable = table;
        sumColumn = column;
        withCount = true;
        return this;
    }

    public Criteria withCount(SchemaColumn column) {
        sumTable = column.getTableName();
        sumColumn = column.getName();
        withCount = true;
        return this;
    }

    public Where getWhere() {
        return where;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    public Joins getJoins() {
        return joins;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * The only way to set limit and offset. It raises usingLimitAndOffset and does not check the
     * range of either value.
     */
    public Criteria setLimitAndOffset(int limit, int offset) {
        usingLimitAndOffset = true;
        this.limit = limit;
        this.offset = offset;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /* Only available when calculateUnboundedTotal is enabled.
     */
    public int getUnboundedTotal() {
        // The setter does not check this flag, so a value can be stored at any time. It is only
        // readable here once calculateUnboundedTotal is true.
        if (!calculateUnboundedTotal) {
            throw new IllegalStateException("getUnboundedTotal called when calculateUnboundedTotal has been set to true");
        }
        return unboundedTotal;
    }

    public void setUnboundedTotal(int unboundedTotal) {
        this.unboundedTotal = unboundedTotal;
    }

    public boolean isCalculateUnboundedTotal() {
        return calculateUnboundedTotal;
    }

    public void setCalculateUnboundedTotal(boolean calculateUnboundedTotal) {
        this.calculateUnboundedTotal = calculateUnboundedTotal;
    }

    /**
     * Fluent counterpart of setCalculateUnboundedTotal that writes the same field.
     */
    public Criteria calculateUnboundedTotal(boolean calculateUnboundedTotal) {
        this.calculateUnboundedTotal = calculateUnboundedTotal;
        return this;
    }
    
    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Fluent counterpart of setMaxRows.
     */
    public Criteria maxRows(int maxRows) {
        this.maxRows = maxRows;
        return this;
    }

    public int getMaxRowsForCount() {
        return maxRowsForCount;
    }

    public void setMaxRowsForCount(int maxRowsForCount) {
        this.maxRowsForCount = maxRowsForCount;
    }

    /**
     * Kept separate from maxRows, so the count limit can differ from the row limit. It is not part
     * of hashCode.
     */
    public Criteria maxRowsForCount(int maxRowsForCount) {
        this.maxRowsForCount = maxRowsForCount;
        return this;
    }

    public boolean isUsingLimitAndOffset() {
        return usingLimitAndOffset;
    }

    public String getSumColumn() {
        return sumColumn;
    }

    public String getSumTable() {
        return sumTable;
    }

    /**
     * The max getters return the internal lists themselves, or null before any withMax call.
     */
    public List<String> getMaxColumns() {
        return maxColumns;
    }

    public List<String> getMaxTables() {
        return maxTables;
    }

    public List<String> getMaxAliases() {
        return maxAliases;
    }

    public boolean isWithSum() {
        return withSum;
    }

    public boolean isWithMax() {
        return withMax;
    }

    public boolean isWithSumCount() {
        return withSumCount;
    }

    public boolean isWithCount() {
        return withCount;
    }

    public void clearPropertiesToPopulate() {
        // Afterwards getPropertiesToPopulate returns null again, and the next add creates a fresh
        // set.
        propertiesToPopulate = null;
    }

    public HashSet<String> getPropertiesToPopulate() {
        // Returns the internal set itself, or null when nothing has been added.
        return propertiesToPopulate;
    }

    public Criteria addPropertyToPopulate(String property) {
        if (propertiesToPopulate == null) {
            propertiesToPopulate = new HashSet<String>();
        }
        propertiesToPopulate.add(property);
        return this;
    }

    public Criteria addPropertyToPopulate(SchemaColumn column) {
        return addPropertyToPopulate(column.getName());
    }

    public Criteria addPropertiesToPopulate(Set<String> properties) {
        if (propertiesToPopulate == null) {
            propertiesToPopulate = new HashSet<String>();
        }
        // HashSet.addAll throws NullPointerException for a null collection, so pass an empty set
        // instead of null.
        propertiesToPopulate.addAll(properties);
        return this;
    }

    public Criteria addPropertiesToPopulate(String... properties) {
        // Each name goes through addPropertyToPopulate, which creates the set on the first one
        // only.
        for (String p : properties) {
            addPropertyToPopulate(p);
        }
        return this;
    }

    public Criteria addPropertiesToPopulate(SchemaColumn... columns) {
        for (SchemaColumn column : columns) {
            addPropertyToPopulate(column);
        }
        return this;
    }

    public Criteria addHint(QueryHint hint) {
        if (queryHints == null) {
            queryHints = new ArrayList<>();
        }
        // Hints are kept in call order, and duplicates are kept.
        queryHints.add(hint);
        return this;
    }

    public List<QueryHint> getHints() {
        // Returns an immutable empty list when no hint was added. Otherwise it returns the
        // internal list itself.
        return queryHints != null ? queryHints : Collections.emptyList();
    }

    // ----------------------------------------------------------- Table Analyser
    @Override
    public void addTables(HashSet<String> tables) {
        // Adds the tables named by the where tree and by the joins into the caller's set. The
        // order keys and the sum and max tables are not consulted.
        if (where != null) {
            where.addTables(tables);
        }
        if (joins != null) {
            joins.addTables(tables);
        }
    }

    @Override
    public boolean equals(Object object) {
        // The instanceof test also returns false for null, so the identity shortcut below only
        // runs for Criteria arguments.
        if (!(object instanceof Criteria)) {
            return false;
        }
        if (this == object) {
            return true;
        }
        Criteria other = (Criteria) object;
        // Compares every field, including the result counters total and unboundedTotal. Two
        // instances that describe the same query but carry different counts are therefore not
        // equal.
        return new EqualsBuilder()
                .append(where, other.where)
                .append(orderBy, other.orderBy)
                .append(joins, other.joins)
                .append(distinct, other.distinct)
                .append(limit, other.limit)
                .append(offset, other.offset)
                .append(total, other.total)
                .append(unboundedTotal, other.unboundedTotal)
                .append(calculateUnboundedTotal, other.calculateUnboundedTotal)
                .append(maxRows, other.maxRows)
                .append(maxRowsForCount, other.maxRowsForCount)
                .append(usingLimitAndOffset, other.usingLimitAndOffset)
                .append(withSum, other.withSum)
                .append(withMax, other.withMax)
                .append(withSumCount, other.withSumCount)
                .append(withCount, other.withCount)
                .append(sumTable, other.sumTable)
                .append(sumColumn, other.sumColumn)
                .append(maxTables, other.maxTables)
                .append(maxColumns, other.maxColumns)
                .append(maxAliases, other.maxAliases)
                .append(propertiesToPopulate, other.propertiesToPopulate)
                .append(queryHints, other.queryHints)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes only a subset of the fields, all of which equals also compares, so equal
        // instances always hash equally. Instances that differ only in the other fields share a
        // hash.
        HashCodeBuilder h = new HashCodeBuilder(157, 43);
        h.append(where);
        h.append(orderBy);
        h.append(joins);
        h.append(distinct);
        h.append(limit);
        h.append(offset);
        h.append(maxRows);
        h.append(withSum);
        h.append(withMax);
        h.append(withCount);
        return h.hashCode();
    }
}
