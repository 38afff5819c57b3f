package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Appends its text verbatim, with no identifier or value escaping; dbInstance is ignored.
 */
public class SqlStringPart implements ISqlExpressionPart {

    private String theString;

    public SqlStringPart(String theString) {
        this.theString = theString;
    }

    @Override
    public void appendSQL(StringBuilder sqlBuilder, DBInstance dbInstance) throws SQLException {
        sqlBuilder.append(theString);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SqlStringPart)) {
            return false;
        }
        if (this == object) {
            return true;
        }

        SqlStringPart other = (SqlStringPart) object;
        // Equal when the texts are equal; two null texts count as equal.
        return new EqualsBuilder()
                .append(theString, other.theString)
                .isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder h = new HashCodeBuilder(181, 131);
        h.append(theString);
        return h.hashCode();
    }
}
