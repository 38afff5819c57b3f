package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Builds a string concatenation of columns, joined with the database's concatenation keyword. With a single part it renders that part alone, which is how Where and
 * Joins compare one column with another.
 */
public class ConcatExpression implements ISqlExpressionBuilder {

    private List<ISqlExpressionPart> parts = new ArrayList<ISqlExpressionPart>();

    public ConcatExpression withColumn(SchemaColumn<?> column) {
        return withColumn(column.getTableName(), column.getName());
    }

    /**
     * @param table the table or alias; may be null for an unqualified column
     */
    public ConcatExpression withColumn(String table, String column) {
        parts.add(new SqlColumnPart(table, column));
        return this;
    }

    @Override
    public String toSQL(DBInstance dbInstance) throws SQLException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ISqlExpressionPart part : parts) {
            if (!first) {
                sb.append(' ').append(dbInstance.concatenationKeyword()).append(' ');
            }
            part.appendSQL(sb, dbInstance);
            first = false;
        }
        return sb.toString();
    }

    /**
     * A concatenation of columns carries no where clauses of its own.
     */
    @Override
    public List<Where> getWhereList() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return parts.isEmpty();
    }

    @Override
    public void addTables(HashSet<String> tables) {
        for (ISqlExpressionPart part : parts) {
            part.addTables(tables);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConcatExpression)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        ConcatExpression rhs = (ConcatExpression) obj;
        return new EqualsBuilder().append(parts, rhs.parts).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(191, 29).append(parts).toHashCode();
    }
}
