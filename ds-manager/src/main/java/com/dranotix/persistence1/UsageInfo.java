/*
 * Holds one sample of a database's storage use: host, name, total size in bytes, sampling time and
 * per-table details. combineWith merges another sample into this one to build totals across
 * databases.
 */
package com.dranotix.persistence1;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines the storage usage of a database.
 */
public class UsageInfo {

    /**
     * Defaults to the time the object was created.
     */
    private Date sampleDate = new Date();
    private String databaseHost;
    private String databaseName;
    private long databaseSize;
    private List<TableUsageInfo> tableUsageInfo;


    public Date getSampleDate() {
        return sampleDate;
    }

    public void setSampleDate(Date sampleDate) {
        this.sampleDate = sampleDate;
    }

    public String getDatabaseHost() {
        return databaseHost;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseHost(String databaseHost) {
        this.databaseHost = databaseHost;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public List<TableUsageInfo> getTableUsageInfo() {
        return tableUsageInfo;
    }

    public void setTableUsageInfo(List<TableUsageInfo> tableUsageInfo) {
        this.tableUsageInfo = tableUsageInfo;
    }

    public long getDatabaseSize() {
        return databaseSize;
    }

    public void setDatabaseSize(long databaseSize) {
        this.databaseSize = databaseSize;
    }

    /**
     * Combine another usage info into this one.
     */
    public UsageInfo combineWith(UsageInfo other) {
        // StringUtils.equals treats two nulls as equal, so the other size is added only when host
        // or name differ; combining 100 and 40 bytes for the same host and name leaves 100, while
        // different names give 140.
        if ( ! StringUtils.equals(databaseHost, other.databaseHost) ||
             ! StringUtils.equals(databaseName, other.databaseName)) {
            // the size of the same database is counted only once
            databaseSize += other.getDatabaseSize();
        }

        if (other.tableUsageInfo != null) {
            if (tableUsageInfo == null) {
                tableUsageInfo = new ArrayList<TableUsageInfo>(other.tableUsageInfo.size());
            } else {
                // A new list is built instead of appending in place, so a list earlier passed to
                // setTableUsageInfo or returned by getTableUsageInfo is not changed; the other
                // object's entries follow this object's.
                List<TableUsageInfo> tui = new ArrayList<TableUsageInfo>(other.tableUsageInfo.size() + tableUsageInfo.size());
                tui.addAll(tableUsageInfo);
                tableUsageInfo = tui;
            }
            tableUsageInfo.addAll(other.tableUsageInfo);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(sampleDate).append(" database ");
        if ( databaseHost != null ) {
            sb.append(databaseHost).append("/");
        }
        sb.append(databaseName).append(": ").append(databaseSize).append(" bytes");
        return sb.append("[").append(tableUsageInfo).append(']').toString();
    }

}
