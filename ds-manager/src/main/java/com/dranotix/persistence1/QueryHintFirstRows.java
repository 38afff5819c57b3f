/*
 * Represents a first-rows query hint holding a row count that must be positive; two hints with the
 * same count are equal and hash alike.
 */
package com.dranotix.persistence1;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class QueryHintFirstRows extends QueryHint {
    /**
     * The -1 start value is always replaced, since the constructor either stores a positive count
     * or throws.
     */
    private int firstRows = -1;
    
    public QueryHintFirstRows (int firstRows) {
        super();
        if (firstRows <= 0) {
            throw new IllegalArgumentException("The number of rows must be a positive number");
        }
        this.firstRows = firstRows; 
    }

    /**
     * Gets the number of rows defined by this hint.
     */
    public int getFirstRows() {
        return this.firstRows;
    }
    
    public String toString() {
        // For a count of 10 this gives FIRST_ROWS=10.
        return "FIRST_ROWS=" + firstRows;
    }
    
    @Override public boolean equals (Object o) {
        // Because the check is instanceof, a subclass instance with the same count also compares
        // equal.
        if ( ! (o instanceof QueryHintFirstRows) ) { return false; }
        if ( this == o ) { return true; }
        QueryHintFirstRows f = (QueryHintFirstRows)o;
        return new EqualsBuilder().append(this.firstRows, f.firstRows).isEquals();
    }
    
    @Override public int hashCode () {
        HashCodeBuilder h = new HashCodeBuilder(157, 43);
        h.append(this.firstRows);
        return h.hashCode();
    }

}
