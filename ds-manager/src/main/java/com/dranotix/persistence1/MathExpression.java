/*
 * Builds an SQL arithmetic expression as an ordered list of parts (column references, literal text
 * and nested expression builders), which toSQL concatenates in insertion order with no reordering
 * or implied parentheses. The fluent add and multiply calls append an operator part followed by an
 * operand part, so the order of calls fixes the order of the text. Nested builders also pass up
 * their where items, which this object gathers into whereList so that callers and addTables can
 * see every condition the subtree needs.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Supports common math operations such as addition and so on when building math expressions
 */
public class MathExpression implements ISqlExpressionBuilder {

    /**
     * Order matters: each entry renders in turn, so a chain such as new MathExpression("t",
     * "a").add(3).multiply(2) stores column t.a, " + ", "3", " * ", "2" and renders as that column
     * followed by " + 3 * 2". Under normal SQL precedence this multiplies only the 3.
     */
    private List<ISqlExpressionPart> expressions = new ArrayList<ISqlExpressionPart>();
    // note that whereList is null until at least one where list is sucked out into us
    private List<Where> whereList = null;


    public MathExpression(SchemaColumn<?> column) {
        this(column.getTableName(), column.getName());
    }

    /**
     * The integer becomes literal SQL text through String.valueOf, so a negative constant renders
     * with its leading minus sign.
     */
    public MathExpression(int constant) {
        expressions.add(new SqlStringPart(String.valueOf(constant)));
    }

    public MathExpression(String table, String column) {
        expressions.add(new SqlColumnPart(table, column));
    }

    /**
     * Unlike add(ISqlExpressionBuilder), this wraps the nested expression in no parentheses and
     * does not skip an empty one, so it leads the expression as written.
     */
    public MathExpression(ISqlExpressionBuilder sqlExpression) {
        expressions.add(new SqlExpressionPart(sqlExpression));

        // set aside any child whereLists along the way
        if (whereList == null) {
            // whereList is always null on entry here, so an expression built this way always
            // reports a non-null (possibly empty) where list, while one started from a column or
            // constant reports null until a nested expression is added.
            whereList = new ArrayList<Where>();
        }
        if (sqlExpression.getWhereList() != null) {
            whereList.addAll(sqlExpression.getWhereList());
        }
    }


    public MathExpression add(SchemaColumn<?> column) {
        return add(column.getTableName(), column.getName());
    }

    /**
     * Note: table may be null, but must be non-zero length
     */
    public MathExpression add(String table, String column) {
        expressions.add(new SqlStringPart(" + "));
        expressions.add(new SqlColumnPart(table, column));
        return this;
    }

    public MathExpression add(int constant) {
        expressions.add(new SqlStringPart(" + "));
        expressions.add(new SqlStringPart(String.valueOf(constant)));
        return this;
    }

    public MathExpression add(ISqlExpressionBuilder sqlExpression) {
        // An empty nested expression is skipped entirely, so no dangling " + ()" text is emitted
        // and whereList stays untouched.
        if (!sqlExpression.isEmpty()) {
            expressions.add(new SqlStringPart(" + ("));
            expressions.add(new SqlExpressionPart(sqlExpression));
            expressions.add(new SqlStringPart(")"));

            // set aside any child whereLists along the way
            if (whereList == null) {
                whereList = new ArrayList<Where>();
            }
            if (sqlExpression.getWhereList() != null) {
                whereList.addAll(sqlExpression.getWhereList());
            }
        }
        return this;
    }

    public MathExpression multiply(int constant) {
        expressions.add(new SqlStringPart(" * "));
        expressions.add(new SqlStringPart(String.valueOf(constant)));
        return this;
    }

    /* (non-Javadoc)
     * @see com.dranotix.persistence1.ISqlExpressionBuilder#toSQL(com.dranotix.persistence1.db.DBInstance)
     */
    @Override
    public String toSQL(DBInstance db) throws SQLException {
        StringBuilder sb = new StringBuilder();

        for (ISqlExpressionPart expression : expressions) {
            expression.appendSQL(sb, db);
        }

        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.dranotix.persistence1.ISqlExpressionBuilder#getWhereList()
     */
    @Override
    public List<Where> getWhereList() {
        // Returns the live list, or null if no nested expression was ever taken in, so callers
        // must handle null.
        return whereList;
    }

    /* (non-Javadoc)
     * @see com.dranotix.persistence1.ISqlExpressionBuilder#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return expressions.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MathExpression)) {
            return false;
        }
        else if (this == obj) {
            return true;
        }

        MathExpression rhs = (MathExpression) obj;
        return new EqualsBuilder().
                        append(expressions, rhs.expressions).
            append(whereList, rhs.whereList).
                        isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder h = new HashCodeBuilder(163, 11);
        h.append(expressions);
        h.append(whereList);
        return h.hashCode();
    }

    @Override
    public void addTables(HashSet<String> tables) {
        // Collects tables from every rendered part first, then from the where items gathered from
        // nested expressions, so tables referenced only in those conditions are still reported.
        if (expressions != null) {
            for (ISqlExpressionPart expression : expressions) {
                expression.addTables(tables);
            }
        }
        if (whereList != null) {
            for (Where where : whereList) {
                where.addTables(tables);
            }
        }
    }

    
}
