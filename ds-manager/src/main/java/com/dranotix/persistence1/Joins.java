package com.dranotix.persistence1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <p>
 * Used in conjunction with Criteria to combine Joins together for easier reuse.
 * </p>
 *
 * <p>
 * <b>Note:</b> the order of joins maybe important so these joins are stored in a LinkedHashSet so that duplicates are
 * rejected but the ordering is kept from the order that the objects are added
 * </p>
 * 
 */
public class Joins implements ITableAnalyser {
    /**
     * Declared as HashSet but built as a LinkedHashSet, so duplicate joins (by Join.equals) are
     * dropped and insertion order is kept. setJoins can swap in any HashSet, and order then
     * survives only if that set keeps it.
     */
    HashSet<Join> joins = new LinkedHashSet<Join>();

    public final static Type LEFT = Type.LEFT;
    public final static Type RIGHT = Type.RIGHT;
    public final static Type INNER = Type.INNER;

    /** Shorthand for a LEFT join */
    public Joins add(Class classToJoin, Set<String> propertiesToPopulate) {
        // Goes through the three-argument Join constructor, so the join is AUTO_OBJECT and its
        // only ON condition is whatever the criteria processor adds.
        this.joins.add(new Join(Type.LEFT, classToJoin, propertiesToPopulate));

        return this;
    }

    /**
     * Used when selecting a single object
     */
    public Joins add(Type type, Class classToJoin, Set<String> propertiesToPopulate) {
        this.joins.add(new Join(type, classToJoin, propertiesToPopulate));

        return this;
    }

    public Joins add(Type type, Class classToJoin, String column, String toTable, String toColumn) {
        this.joins.add(new Join(type, classToJoin, column, toTable, toColumn, null));

        return this;
    }

    public Joins add(Type type, Class classToJoin, String column, String toTable, String toColumn, String alias) {
        this.joins.add(new Join(type, classToJoin, column, toTable, toColumn, alias));

        return this;
    }

    public Joins add(Join join) {
        // A null join is ignored rather than stored.
        if (join != null) {
            this.joins.add(join);
        }

        return this;
    }

    public Joins add(Joins addJoins) {
        if (addJoins != null) {
            // Joins already here keep their place. Joins from addJoins that equal one already
            // present are dropped, and new ones go after.
            this.joins.addAll(addJoins.joins);
        }

        return this;
    }

    /**
     * Used by Join where we want to join another table using alias style syntax.
     * Used in conjunction with the match(table, column) method which allows us to specify the column in the related
     * table.
     * 
     * NOTE: we don't generate a where clause for this one.. In the SQL generation, the 'where' is output
     * by the online Where object (not embedded in the Join)
     */
    public Joins add(Type type, Class classToJoin, Where onWhere, String alias, Set<String> propertiesToPopulate) {
        this.joins.add(new Join(type, classToJoin, onWhere, alias, propertiesToPopulate));

        return this;
    }

    static public enum JoinType {
        AUTO_OBJECT,
        NO_OBJECT
    }


    static public enum Type {
        LEFT,
        RIGHT,
        INNER
    }


    /**
     * Holds a single join to use on queries
     */
    public static class Join implements ITableAnalyser {
        private Class classToJoin;

        private Select selectToJoin;

        private Type type;

        private SchemaColumn schemaColumns[];

        private boolean usable;

        private String table;

        private Where where;

        private String alias;

        private Set<String> propertiesToPopulate;

        private Map<String, String> propertiesToDbAlias;

        private JoinType joinType;


        /**
         * Used when selecting a single object. Pulls the table name out of the class passed in.
         */
        public Join(Type type, Class classToJoin, Set<String> propertiesToPopulate) {
            // The delegated constructor sets NO_OBJECT, so the AUTO_OBJECT assignment must come
            // after it. Passing a null where means the ON condition comes only from the criteria
            // processor for this table.
            this(type, classToJoin, null, null, propertiesToPopulate);
            this.joinType = JoinType.AUTO_OBJECT;
        }

        public Join(Type type, Class classToJoin, String column, String toTable, String toColumn, String alias) {
            this(type, classToJoin, column, toTable, toColumn, alias, null);
        }

        /**
         * Constructor used when defining a single join
         * 
         *
         * Creates a 'match' clause with the column specified in the target.table.column (syntax)
         * 
         * We must always use the FQ name as follows: table.column (including in cases of aliases)
         * 
         * @param column
         *            name of column used for match in OUR table. For example: where 'column' = tableX.columnY
         * @param toTable
         *            name of table (or join alias) we want to join to
         * @param toColumn
         *            name of column in toTable we want to join to.
         * @param propertiesToPopulate
         *            if non-null, a set of property names to load from the table we're joining
         */
        public Join(Type type, Class classToJoin, String column, String toTable, String toColumn, String alias, Set<String> propertiesToPopulate) {
            // Must run first, because the where below reads the table and alias it sets. The left
            // side is the alias when one is given, else the table name. With alias "h", column
            // "id", toTable "x" and toColumn "hostId", h's id is matched against column hostId of
            // x.
            this(type, classToJoin, alias, propertiesToPopulate);

            where = new Where(this.alias != null ? this.alias : table, column, Where.EQUAL, Types.LITERAL_SQL, new ConcatExpression().withColumn(toTable, toColumn));
            where = appendWhereFromCriteriaProcess(where);
        }

        /**
         * Used by Join where we want to join another table using alias style syntax
         * 
         * NOTE: we don't generate a where clause for this one.. In the SQL generation, the 'where' is output
         * by the online Where object (not embedded in the Join)
         */
        public Join(Type type, Class classToJoin, Where where, String alias, Set<String> propertiesToPopulate) {
            this(type, classToJoin, alias, propertiesToPopulate);

            // The given where is kept, and any criteria processor condition is ANDed onto it.
            this.where = appendWhereFromCriteriaProcess(where);
        }


        /**
         * Shared setup for class-based joins. The class is instantiated through its no-arg
         * constructor only to read its schema. Any failure (not a PersistentObject, no usable
         * constructor, schema error) leaves usable false, and the fields assigned after the
         * failing step, including alias, stay null.
         */
        private Join(Type type, Class classToJoin, String alias, Set<String> propertiesToPopulate) {
            this.joinType = JoinType.NO_OBJECT;
            this.type = type;
            this.classToJoin = classToJoin;

            try {
                usable = true;

                // peek at the class to get a few details
                PersistentObject objectToJoin = (PersistentObject) (classToJoin.newInstance());
                schemaColumns = objectToJoin.getSchemaTable().getSchemaColumns();
                table = objectToJoin.getSchemaTable().getTableName();

                this.alias = alias;

                this.propertiesToPopulate = propertiesToPopulate;
                // always populate the primary key along with the requested properties
                if (this.propertiesToPopulate != null) {
                    SchemaColumn primaryKey = PersistentPeer.getPrimaryKeySchemaColumn(schemaColumns);
                    if (primaryKey != null) {
                        // Adds to the caller's set in place, so that set must be mutable, and the
                        // caller sees the primary key name appear in it.
                        this.propertiesToPopulate.add(primaryKey.getName());
                    }
                }
            }
            catch (Exception e) {
                usable = false;
            }
        }

        /**
         * Constructor used when a join is defined using a selection (join needs a join alias in this case)
         */
        public Join(Type type, Select selectToJoin, String column, String toTable, String toColumn, String alias) {
            // Select-based join: classToJoin, table and schemaColumns stay null, and usable is set
            // directly with no reflection check.
            this.type = type;
            this.selectToJoin = selectToJoin;
            // we're using a select as a join
            this.usable = true;

            // using a join alias here
            where = new Where(alias, column, Where.EQUAL, Types.LITERAL_SQL, new ConcatExpression().withColumn(toTable, toColumn));
            where = appendWhereFromCriteriaProcess(where);

            this.joinType = JoinType.NO_OBJECT;

            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }

        public Class getClassToJoin() {
            return classToJoin;
        }

        public Select getSelectToJoin() {
            return selectToJoin;
        }

        public Where getWhere() {
            return where;
        }

        public JoinType getJoinType() {
            return joinType;
        }

        public SchemaColumn[] getSchemaColumns() {
            return schemaColumns;
        }

        public String getTable() {
            return table;
        }

        public Type getType() {
            return type;
        }

        public boolean isUsable() {
            return usable;
        }

        public Set<String> getPropertiesToPopulate() {
            return propertiesToPopulate;
        }

        @Override
        public boolean equals(Object obj) {
            // schemaColumns arrays are compared element by element by EqualsBuilder. classToJoin
            // is not compared itself, only the fields derived from it.
            if (!(obj instanceof Join)) {
                return false;
            }
            else if (this == obj) {
                return true;
            }

            Join rhs = (Join) obj;
            return new EqualsBuilder().
                    append(selectToJoin, rhs.selectToJoin).
                    append(type, rhs.type).
                    append(schemaColumns, rhs.schemaColumns).
                    append(usable, rhs.usable).
                    append(table, rhs.table).
                    append(where, rhs.where).
                    append(alias, rhs.alias).
                    append(joinType, rhs.joinType).
                    append(propertiesToPopulate, rhs.propertiesToPopulate).
                    append(propertiesToDbAlias, rhs.propertiesToDbAlias).
                    isEquals();
        }

        @Override
        public int hashCode() {
            // Leaves out propertiesToPopulate and propertiesToDbAlias, which equals does compare.
            // Equal joins still hash alike, and setDbAlias on a join already in a set leaves its
            // hash unchanged. HashCodeBuilder needs odd non-zero seeds.
            HashCodeBuilder h = new HashCodeBuilder(79, 89);
            h.append(selectToJoin);
            h.append(type);
            h.append(schemaColumns);
            h.append(usable);
            h.append(table);
            h.append(where);
            h.append(alias);
            h.append(joinType);
            return h.hashCode();
        }

        public void setDbAlias(String property, String alias) {
            // Created lazily. Until the first setDbAlias call, getDbAlias returns null for every
            // property. Setting the same property again replaces its alias.
            if (propertiesToDbAlias == null) {
                propertiesToDbAlias = new HashMap<String, String>();
            }
            propertiesToDbAlias.put(property, alias);
        }

        public String getDbAlias(String property) {
            if (propertiesToDbAlias != null) {
                return propertiesToDbAlias.get(property);
            }
            return null;
        }

        /**
         * Asks the criteria processor for extra conditions on this table using an empty Criteria.
         * It renames their table to the alias (or the table name when there is no alias) and ANDs
         * them after the given where. The given where may be null, and the result is null only
         * when the processor also returns none.
         */
        public Where appendWhereFromCriteriaProcess(Where where) {
            // now, for this table (join), we run it by the criteriaProcessor to get more where items
            Where whereAppend = PersistentPeer.applyCriteriaProcessor(table, new Criteria()).getWhere();
            if (whereAppend != null) {
                PersistentPeer.updateWhereTableNameToNewAlias(whereAppend, (alias != null ? alias : table));

                if (where != null) {
                    // append to our existing where
                    where = where.and(whereAppend);
                }
                else {
                    where = whereAppend;
                }
            }

            return where;
        }
        
        @Override
        public void addTables(HashSet<String> tables) {
            tables.add(table);
            if (selectToJoin != null) {
                selectToJoin.addTables(tables);
            }
            if (where != null) {
                where.addTables(tables);
            }
        }
    }	// end Join


    public HashSet<Join> getJoins() {
        return joins;
    }

    public void setJoins(HashSet<Join> joins) {
        this.joins = joins;
    }

    /**
     * Shallow: the set is new, but its Join objects are shared with this one. LinkedHashSet.clone
     * returns a LinkedHashSet, so order survives.
     */
    @Override
    public Joins clone() {
        Joins clone = new Joins();
        clone.setJoins((HashSet<Join>)this.joins.clone());
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Joins)) {
            return false;
        }
        else if (this == obj) {
            return true;
        }

        Joins rhs = (Joins) obj;
        return new EqualsBuilder().
                        append(joins, rhs.joins).
                        isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder h = new HashCodeBuilder(59, 151);
        h.append(joins);
        return h.hashCode();
    }
    
    @Override
    public void addTables(HashSet<String> tables) {
        // Collects tables from every join, in set order.
        for (Join join : joins) {
            join.addTables(tables);
        }
    }
}	// End joins
