/*
 * Describes one database index: its name, its uniqueness and clustering, an ordered list of
 * ascending columns, an optional filter condition, and flags for null-search optimization and
 * deprecation. Column pairs a column name with its sort direction, and the Column constructors
 * accept only ascending order. Equality and hashing lowercase the index name, column names and
 * filter condition. They also compare the columns after sorting them, so the same columns declared
 * in a different order give equal indices. The clustered, null-search and deprecated flags play no
 * part in equality.
 */
package com.dranotix.persistence1;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SchemaIndex {

    /**
     * Columns sort by name without regard to case, and for equal names descending sorts before
     * ascending; equals and hashCode use the lowercased name, so "Id" and "ID" with the same
     * direction are equal.
     */
    public static class Column implements Comparable<Column> {
        protected String columnName;
        protected boolean ascendingOrder;
        
        /**
         * @param ascendingOrder - The schema manager does not support descending indices so if ascendingOrder is false then 
         * an IllegalArgumentException is thrown.
         */
        public Column(SchemaColumn<?> c, boolean ascendingOrder){
            this(c.getName(), ascendingOrder);
        }

        /**
         * Only the direction is validated; the name is stored as given, and a null name makes
         * equals, hashCode and compareTo throw NullPointerException when they read it.
         */
        public Column(String columnName, boolean ascendingOrder){
            if(ascendingOrder == false){
                throw new IllegalArgumentException("Schema Manager only supports ascending index columns");
            }
            this.ascendingOrder = ascendingOrder;
            this.columnName = columnName;
        }

        /**
         * Returns true if the column is ordered ascending (SQL ASC). If the column is descending
         * (SQL DESC) this method returns false.
         */
        public boolean isAscendingOrder(){
            return ascendingOrder;
        }
        
        public void setAscendingOrder(boolean ascendingOrder){
            this.ascendingOrder = ascendingOrder;
        }
        
        public String getColumnName(){
            return columnName;
        }
        
        @Override
        public boolean equals(Object o) {
            // The instanceof test comes first, so a null argument returns false before the
            // identity check.
            if(!(o instanceof SchemaIndex.Column)){
                return false;
            }
            if(this == o){
                return true;
            }
            Column c = (Column)o;
            return new EqualsBuilder().
                    append(ascendingOrder, c.ascendingOrder).
                    append(columnName.toLowerCase(), c.columnName.toLowerCase()).
                    isEquals();
        }

        public int hashCode(){
            return new HashCodeBuilder(43,3).
                    append(ascendingOrder).
                    append(columnName.toLowerCase()).
                    toHashCode();
        }

        @Override
        public int compareTo(Column other) {
            int nameCompare = columnName.compareToIgnoreCase(other.columnName);
            if (nameCompare == 0) {
                // Worked case: both columns named "id", this one ascending and the other
                // descending, so nameCompare is 0 and the result is 1.
                return (ascendingOrder == other.ascendingOrder)
                        ? 0 // Equal
                        : (ascendingOrder && !other.ascendingOrder) 
                        ? 1 // This is ascending and other is descending 
                        : -1; // This is descending and other is ascending
            } else { // names are not equal
                return nameCompare;
            }
        }
    }
    
    protected static final boolean CLUSTERED_DEFAULT = false;
    private final String indexName;
    private boolean unique;
    private Column[] columns;
    private boolean clustered = CLUSTERED_DEFAULT; 
    /**
     * Shared empty-array sentinel; addColumn checks for it by identity and replaces it rather than
     * appending to it.
     */
    protected static final Column[] noColumns = new Column[0];
    private boolean optimizeForNullSearches;
    private boolean deprecated = false;
    private String filterCondition;

    /**
     * A unique index with zero columns is allowed, so a unique index can be started empty and
     * filled through addColumn, which does not repeat the single-column check. Deprecated starts
     * false from its field initializer.
     */
    public SchemaIndex(String indexName, boolean unique, Column[] columns, boolean clustered, String filterCondition) {
        // This is a subset of the methods below and does the actual work of
        // constructing the index itself
        if (columns == null) {
            throw new IllegalArgumentException("indexColumnList cannot be null");
        }
        if(unique && columns.length == 1){
            throw new IllegalArgumentException("To define a single column as unique, use the uniqueKey() method of SchemaColumn");
        }
        this.indexName = indexName;
        this.unique = unique;
        this.columns = columns;
        this.clustered = clustered;
        this.optimizeForNullSearches = false;
        this.filterCondition = filterCondition;
    }

    public SchemaIndex(String indexName, boolean unique, Column[] columns, boolean clustered) {
        this(indexName, unique, columns, clustered, null);
    }

    public SchemaIndex(String indexName, boolean unique, Column... columns) {
        // A null varargs array becomes a fresh empty array, not the noColumns sentinel, so
        // addColumn later takes its copy-and-append path with a length of 0. Passing exactly one
        // column with unique set to true still throws.
        this(indexName, unique, (columns == null) ? new Column[0] : columns, CLUSTERED_DEFAULT, null);
    }

    public SchemaIndex(String indexName, boolean unique) {
        this(indexName, unique, noColumns, CLUSTERED_DEFAULT, null);
    }

    public SchemaIndex(String indexName, SchemaIndex other) {
        // The columns array is shared with the source, not copied, and the filter condition is
        // carried over. Deprecated and null-search flags are set afterwards because the delegated
        // constructor resets them.
        this(indexName, other.unique, other.columns, other.clustered, other.filterCondition);
        this.deprecated = other.deprecated;
        this.optimizeForNullSearches = other.optimizeForNullSearches;
    }

    public SchemaIndex(SchemaIndex other) {
        this(other.getIndexName(), other);
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getIndexName() {
        return indexName;
    }

    public Column[] getColumns() {
        return (columns == null) ? noColumns : columns;
    }

    public void setColumns(Column[] columns) {
        if (columns == null) {
            throw new IllegalArgumentException("indexColumnList cannot be null");
        }
        this.columns = columns;
    }

    public void setColumns(List<Column> columns) {
        if (columns == null) {
            throw new IllegalArgumentException("indexColumnList cannot be null");
        }
        // The list is copied into a new array, so later changes to the list do not reach the
        // index.
        this.columns = columns.toArray(new Column[columns.size()]);
    }

    /**
     * Adding a column never writes into the current array. It either replaces the sentinel or
     * builds a longer copy, so an index that shares its array with a copy leaves that copy
     * unchanged. Example: with [id ASC], adding "ID" ascending is ignored as a duplicate, while
     * adding "name" ascending gives [id, name].
     */
    public void addColumn(Column c) {
        if (columns == null || columns == noColumns) {
            columns = new Column[] { c };
        }
        else {
            for(Column existingColumn: columns) {
                if(existingColumn.getColumnName().equalsIgnoreCase(c.getColumnName()) && existingColumn.isAscendingOrder() == c.isAscendingOrder()){
                    return;
                }
            }
            Column[] newColumns = new Column[this.columns.length + 1];
            System.arraycopy(this.columns, 0, newColumns, 0, this.columns.length);
            newColumns[this.columns.length] = c;
            columns = newColumns;
        }
    }

    public void addColumn(String columnName, boolean ascendingIndex) {
        addColumn(new Column(columnName, ascendingIndex));
    }

    public SchemaIndex optimizeForNullSearches() {
        this.optimizeForNullSearches = true;
        return this;
    }

    public boolean isOptimizeForNullSearches() {
        return this.optimizeForNullSearches;
    }

    public SchemaIndex deprecated() {
        this.deprecated = true;
        return this;
    }

    public boolean isDeprecated() {
        return this.deprecated;
    }

    @Override
    public boolean equals(Object o) {
        // Column order does not matter here: (a, b) equals (b, a) because both sides go through
        // sortedColumns.
        if(!(o instanceof SchemaIndex)){
            return false;
        }
        if(this == o){
            return true;
        }
        SchemaIndex that = (SchemaIndex) o;
        // Filter conditions are compared in lowercase, and a null on both sides counts as equal.
        String thisFilterCondition = this.filterCondition != null ? this.filterCondition.toLowerCase() : null;
        String thatFilterCondition = that.filterCondition != null ? that.filterCondition.toLowerCase() : null;
        return new EqualsBuilder().
                append(unique, that.unique).
                append(indexName.toLowerCase(), that.indexName.toLowerCase()).
                append(sortedColumns(columns), sortedColumns(that.columns)).
                append(thisFilterCondition, thatFilterCondition).
                isEquals();
    }

    /**
     * Arrays of length 0 or 1 are returned as they are. Longer arrays are sorted in a copy, so the
     * caller's array keeps its declared order. The argument must not be null.
     */
    public static Column[] sortedColumns(Column[] columnsToSort) {
        if (columnsToSort.length <= 1) {
            return columnsToSort;
        }
        Column[] copy = Arrays.copyOf(columnsToSort, columnsToSort.length);
        Arrays.sort(copy);
        return copy;
    }

    @Override
    public int hashCode(){
        // Uses the same fields and the same lowercasing and sorting as equals, so equal indices
        // get equal hashes.
        return new HashCodeBuilder(43,3).
                append(unique).
                append(indexName.toLowerCase()).
                append(sortedColumns(columns)).
                append(this.filterCondition != null ? this.filterCondition.toLowerCase() : null).
                toHashCode();
    }

    /**
     * The summary leaves out the filter condition and the deprecated flag.
     */
    public String toStringSummary(){
        StringBuilder summary = new StringBuilder();

        summary.append("INDEX: ");
        summary.append(indexName);
        summary.append(" unique: ");
        summary.append(unique);
        summary.append(" clustered: ");
        summary.append(clustered);
        summary.append(" columns: {");
        if(columns == null){
            summary.append("null");
        }else{
            for(Column c : columns){
                summary.append("[" + c.columnName + " asc:" + c.ascendingOrder + "]");
            }
        }
        summary.append("}");
        summary.append(" optimizeForNullSearches: ");
        summary.append(optimizeForNullSearches);
        return summary.toString();

    }

    @Override
    public String toString(){
        return toStringSummary();
    }

    public boolean isClustered(){
        return clustered;
    }

    public void setClustered(boolean clustered){
        this.clustered = clustered;
    }

    public String getFilterCondition() {
        return filterCondition;
    }
}
