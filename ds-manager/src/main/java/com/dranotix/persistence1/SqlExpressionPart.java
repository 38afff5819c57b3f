package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.util.HashSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Wraps a nested expression whose SQL is produced for the given DBInstance each time it is
 * appended.
 */
public class SqlExpressionPart implements ISqlExpressionPart {

    private ISqlExpressionBuilder sqlExpression;

    public SqlExpressionPart(ISqlExpressionBuilder sqlExpression) {
        this.sqlExpression = sqlExpression;
    }

    @Override
    public void appendSQL(StringBuilder sqlBuilder, DBInstance dbInstance) throws SQLException {
        // Rendered on every call, so the output follows whichever dbInstance is passed.
        sqlBuilder.append(sqlExpression.toSQL(dbInstance));
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SqlExpressionPart)) {
            return false;
        }
        if (this == object) {
            return true;
        }

        SqlExpressionPart other = (SqlExpressionPart) object;
        return new EqualsBuilder()
                .append(sqlExpression, other.sqlExpression)
                .isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder h = new HashCodeBuilder(43, 167);
        h.append(sqlExpression);
        return h.hashCode();
    }

    @Override
    public void addTables(HashSet<String> tables) {
        // A null expression contributes no tables.
        if (sqlExpression != null) {
            sqlExpression.addTables(tables);
        }
    }
}
