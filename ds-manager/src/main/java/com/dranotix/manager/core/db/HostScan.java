/*
 * Maps a computer's scan row in the hostscans table: row ID, host key column, scan time and the
 * text of the ports covered. HostScanPeer.saveScan deletes the computer's earlier scan and port
 * rows before it saves a new HostScan, so rows written that way leave one scan per computer. The
 * schema is a static SchemaTable built at class load and shared by all instances.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

import java.util.Date;

/**
 * The last port scan of a computer: when it ran and which ports it covered. The open ports it
 * found are the HostScanPort rows of the computer. HostScanPeer reads and stores them.
 */
public class HostScan extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostscans";
    public static final String HOSTSCANID = "HostScanID";
    public static final String HOSTID = "HostID";
    public static final String SCANDATE = "ScanDate";
    public static final String SCANNEDPORTS = "ScannedPorts";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        // Replaces the shared static table for every instance.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // ScannedPorts is text of at most 1000 characters with an empty default. saveScan writes
        // empty text for a null value, and getPortScanSummary shows the localized N/A text for
        // null or empty.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTSCANID),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(SCANDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(SCANNEDPORTS, Types.VARCHAR, "", false, 1000) });
    }

    public HostScan()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostScan";
    }

    public Integer getHostScanID()
    {
        return getPropertyAsInteger(HOSTSCANID);
    }

    public void setHostScanID(Integer hostScanID)
    {
        setProperty(HOSTSCANID, hostScanID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Date getScanDate()
    {
        // getPortScanSummary treats a null ScanDate like a missing row, and the computer then
        // counts as never scanned.
        return getPropertyAsDate(SCANDATE);
    }

    public void setScanDate(Date scanDate)
    {
        setProperty(SCANDATE, scanDate);
    }

    public String getScannedPorts()
    {
        return getPropertyAsString(SCANNEDPORTS);
    }

    public void setScannedPorts(String scannedPorts)
    {
        setProperty(SCANNEDPORTS, scannedPorts);
    }
}
