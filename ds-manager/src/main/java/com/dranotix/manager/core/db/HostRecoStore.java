/*
 * Maps one row of the hostrecostores table onto TNPersistentObject properties: a row ID, the host
 * key column that DatabaseManager supplies, the record bytes as long binary and a timestamp. Each
 * getter and setter reads or writes the property named by its column constant. The SchemaTable is
 * static, built in the static initializer and returned by getSchemaTable on every instance.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

import java.util.Date;

/**
 * The stored recommendation records of one computer: the records of its HostRecoMemStore (detection
 * rule index, resolved and auto-applied flags) in the byte form of HostRecoMemStore.getRecords. The
 * in-memory copies of HostRecoMemDb are loaded from these rows and written back to them.
 */
public class HostRecoStore extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostrecostores";
    public static final String HOSTRECOSTOREID = "HostRecoStoreID";
    public static final String HOSTID = "HostID";
    public static final String RECOSCANSTORE = "RecoScanStore";
    public static final String LASTUPDATED = "LastUpdated";

    /**
     * Shared by all instances; getSchemaTableStatic rebuilds it when it is null.
     */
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

    /**
     * Replaces the static table, so every HostRecoStore sees the new schema, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The record bytes are marked not exportable. Nothing in this class fills LastUpdated; it
        // changes only through setLastUpdated.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTRECOSTOREID),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(RECOSCANSTORE, Types.LONGVARBINARY, null, true).exportable(false),
            new SchemaColumn(LASTUPDATED, Types.TIMESTAMP, null, true) });
    }

    public HostRecoStore()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostRecoStore";
    }

    public Integer getHostRecoStoreID()
    {
        return getPropertyAsInteger(HOSTRECOSTOREID);
    }

    public void setHostRecoStoreID(Integer hostRecoStoreID)
    {
        setProperty(HOSTRECOSTOREID, hostRecoStoreID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public byte[] getRecoScanStore()
    {
        // Returns whatever bytes were stored. HostRecoMemStore.fromRecords turns null or an empty
        // array into an empty store, so a row without record bytes still loads.
        return getPropertyAsByteArray(RECOSCANSTORE);
    }

    public void setRecoScanStore(byte[] recoScanStore)
    {
        setProperty(RECOSCANSTORE, recoScanStore);
    }

    public Date getLastUpdated()
    {
        return getPropertyAsDate(LASTUPDATED);
    }

    public void setLastUpdated(Date lastUpdated)
    {
        setProperty(LASTUPDATED, lastUpdated);
    }
}
