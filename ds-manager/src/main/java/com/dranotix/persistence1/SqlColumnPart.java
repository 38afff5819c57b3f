package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Renders a column reference, qualified by table or alias when one is given, with each part passed
 * through the instance's identifier handling.
 */
public class SqlColumnPart implements ISqlExpressionPart {

    private String tableOrAliasOrNull;
    private String columnName;

    public SqlColumnPart(String tableOrAliasOrNull, String columnName) {
        this.tableOrAliasOrNull = tableOrAliasOrNull;
        this.columnName = columnName;
    }

    @Override
    public void appendSQL(StringBuilder sqlBuilder, DBInstance dbInstance) throws SQLException {
        // A null qualifier yields the bare column, e.g. name rather than t.name.
        if (tableOrAliasOrNull != null) {
            sqlBuilder.append(dbInstance.getDatabaseIdentifier(tableOrAliasOrNull)).append('.');
        }
        sqlBuilder.append(dbInstance.getDatabaseIdentifier(columnName));
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SqlColumnPart)) {
            return false;
        }
        if (this == object) {
            return true;
        }

        SqlColumnPart other = (SqlColumnPart) object;
        // Equal only when both qualifier and column name match; two null qualifiers count as
        // equal.
        return new EqualsBuilder()
                .append(tableOrAliasOrNull, other.tableOrAliasOrNull)
                .append(columnName, other.columnName)
                .isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder h = new HashCodeBuilder(173, 107);
        h.append(tableOrAliasOrNull);
        h.append(columnName);
        return h.hashCode();
    }
}
