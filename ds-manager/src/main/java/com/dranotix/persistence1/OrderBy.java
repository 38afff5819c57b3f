/*
 * Holds an ordered list of ORDER BY items, each either a table and column pair or an SQL
 * expression to emit as it stands, plus a sort direction and a type. The add methods build an item
 * and append it unless an item for the same target is already present, so the first direction
 * given for a target wins. Constructors seed the list with one item and skip that duplicate check.
 * Equality compares the whole list in order, so two OrderBy objects with the same items in a
 * different sequence are not equal.
 */
package com.dranotix.persistence1;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Simple wrapper around a vector of orderbys so that we can support
 * arbitrarily complex order bys
 */
public class OrderBy {

    /**
     * Represents one "order by" item for a criteria object. For most cases, column and table
     * is all that is needed.
     * 
     * Alternatively, a criteria could specify sql expression which will be output as is.
     */
    public static class OrderByItem {
        public String table;
        public String column;
        public ISqlExpressionBuilder sqlExpression;
        public boolean ascending;
        public Types.Type type;

        /**
         * Full equality includes the sort direction, whereas equalsIgnoreOrder below leaves it
         * out.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof OrderByItem)) {
                return false;
            }
            else if (this == obj) {
                return true;
            }

            OrderByItem rhs = (OrderByItem) obj;
            return new EqualsBuilder().
                append(table, rhs.table).
                append(column, rhs.column).
                append(sqlExpression, rhs.sqlExpression).
                append(ascending, rhs.ascending).
                append(type, rhs.type).
                isEquals();
        }

        /**
         * Matches items that target the same table, column, expression and type regardless of
         * direction; the private add uses it to reject duplicates.
         */
        public boolean equalsIgnoreOrder(Object obj) {
            if (!(obj instanceof OrderByItem)) {
                return false;
            }
            else if (this == obj) {
                return true;
            }

            OrderByItem rhs = (OrderByItem) obj;
            return new EqualsBuilder().
                append(table, rhs.table).
                append(column, rhs.column).
                append(sqlExpression, rhs.sqlExpression).
                append(type, rhs.type).
                isEquals();
        }

        /**
         * Uses only table, column and sqlExpression, a subset of the fields in equals, so equal
         * items always share a hash code.
         */
        @Override
        public int hashCode() {
            HashCodeBuilder h = new HashCodeBuilder(47, 17);
            h.append(table);
            h.append(column);
            h.append(sqlExpression);
            return h.toHashCode();
        }

        public OrderByItem(String table,
                           String column,
                           Types.Type type,
                           boolean ascending) {
            // An empty table name is stored as null, so items built with "" and with null compare
            // equal and deduplicate against each other.
            if (table != null && table.length() == 0) {
                table = null;
            }
            this.table = table;
            this.column = column;
            this.ascending = ascending;
            this.type = type;
        }

        /**
         * Expression items leave table and column null, so they only match other items with the
         * same expression and type.
         */
        public OrderByItem(ISqlExpressionBuilder sqlExpression,
                           Types.Type type,
                           boolean ascending) {
            this.sqlExpression = sqlExpression;
            this.ascending = ascending;
            this.type = type;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getColumn() {
            return column;
        }

        public ISqlExpressionBuilder getSqlExpression() {
            return sqlExpression;
        }

        public boolean isAscending() {
            return ascending;
        }

        public Types.Type getType() {
            return type;
        }
    }

    /**
     * Insertion order is the sort priority order of the clause.
     */
    private List<OrderByItem> orderBys = new ArrayList<OrderByItem>();


    public OrderBy() {
    }
    public OrderBy(String column,
                   Types.Type type,
                   boolean ascending) {
        this(null, column, type, ascending);
    }
    public OrderBy(SchemaColumn column,
                   boolean ascending) {
        // The table is passed as null, so the column's own table name is not carried into the
        // item; only its name and type are used.
        this(null, column.getName(), column.getType(), ascending);
    }
    public OrderBy(String table,
                   String column,
                   Types.Type type,
                   boolean ascending) {
        orderBys.add(new OrderByItem(table, column, type, ascending));
    }

    /**
     * Linear scan over existing items: adding ("name", STRING, false) after ("name", STRING, true)
     * leaves the list unchanged and the ascending item in place. Cost grows with the list size,
     * which is normally small.
     */
    private OrderBy add(OrderByItem item) {
        for (OrderByItem i : orderBys) {
            if (i.equalsIgnoreOrder(item)) {
                return this;
            }
        }
        orderBys.add(item);
        return this;
    }

    public OrderBy add(SchemaColumn column,
                       boolean ascending) {
        return add(new OrderByItem(null, column.getName(), column.getType(), ascending));
    }

    public OrderBy add(String column,
                       Types.Type type,
                       boolean ascending) {
        return add(new OrderByItem(null, column, type, ascending));
    }

    public OrderBy add(String table,
                       String column,
                       Types.Type type,
                       boolean ascending) {
        return add(new OrderByItem(table, column, type, ascending));
    }

    public OrderBy add(ISqlExpressionBuilder sqlExpression,
                       Types.Type type,
                       boolean ascending) {
        return add(new OrderByItem(sqlExpression, type, ascending));
    }

    /**
     * Returns the live list, so changes made through it bypass the duplicate check in add.
     */
    public List<OrderByItem> getOrderBys() {
        return orderBys;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderBy)) {
            return false;
        }
        else if (this == obj) {
            return true;
        }

        OrderBy rhs = (OrderBy) obj;
        // List equality is order sensitive and uses the direction-aware equals of each item.
        return new EqualsBuilder().
            append(orderBys, rhs.orderBys).
            isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder h = new HashCodeBuilder(29, 103);
        h.append(orderBys);
        return h.hashCode();
    }


}
