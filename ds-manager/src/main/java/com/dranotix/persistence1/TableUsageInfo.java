/*
 * Mutable holder for one table's name, row count and byte size, filled through setters and read
 * through getters; fields never set stay null or zero.
 */
package com.dranotix.persistence1;

/**
 * The storage used by one table, as reported by DBInstance.reportDatabaseUsage.
 */
public class TableUsageInfo {

    private String tableName;
    private int rowCount;
    private long sizeInBytes;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    @Override
    public String toString() {
        // Renders, for example, "users: 12 rows, 4096 bytes"; a table name never set prints as
        // null.
        return tableName + ": " + rowCount + " rows, " + sizeInBytes + " bytes";
    }
}
