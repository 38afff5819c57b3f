package com.dranotix.persistence1;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SqlServerRowLockHint extends QueryHint {

    @Override
    public boolean equals(Object object) {
        // Carries no state, so any two instances are equal, and the constant hashCode matches
        // that.
        if (!(object instanceof SqlServerRowLockHint)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(101, 199).hashCode();
    }
}
