/*
 * Defines the persistent counter rows kept in the counter3ips table, which add a source IP column
 * to the Counter3 key columns and expose it as a string property. A shared static SchemaTable is
 * built when the class loads. reinitialize rebuilds it, and getSchemaTableStatic rebuilds it on
 * demand if the field is null. Instance lookups and the purge in Counter3IPPeer both read it
 * through getSchemaTableStatic. The table is partitioned by CountDate, and its retention period
 * comes from CounterPersistentObject.getRetentionPeriod.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

/**
 * Counter of filter actions on a host, aggregated per source IP.
 */
public class Counter3IP extends Counter3
{
    /**
     * Short type codes 21 and 22; they are distinct from the codes 31 and 32 declared in
     * Counter3Port.
     */
    public static final short TYPE_PACKET_SOURCEIP = 21;
    public static final short TYPE_PAYLOAD_SOURCEIP = 22;

    public static final String TABLE_NAME = "counter3ips";
    private static final String INDEX_COUNTDATE = "counter3ips_countdate";

    // columns
    public static final String IP = "IP";

    /**
     * One table description shared by every instance and replaced whole on each initSchemaTable
     * call; the field is public and not final, so getSchemaTableStatic checks it for null before
     * use.
     */
    public static SchemaTable schemaTable;
    static {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * Returns the shared description, building it first when the field is null, so callers such as
     * Counter3IPPeer.purge get a built table even if the field was cleared.
     */
    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    @Override
    public void reinitialize() {
        // Rebuilds the static description, so every Counter3IP instance sees the change, not only
        // the one called.
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // Only PacketFilterID, PayloadFilter2ID and TagSetID are nullable, which is why the
        // folding helper matches exactly those three with IS NULL. The IP column is a non-null
        // VARCHAR of length 64 with an empty-string default. The retention function registered
        // here is the same one that Counter3IPPeer.purge calls.
        schemaTable = new SchemaTable(TABLE_NAME,
                                      // column parameters (name, type, default, nullable)
                                      new SchemaColumn[] {
                                                          new SchemaColumn("CountDate", Types.TIMESTAMP, PersistentReadableObject.defaultDate, false),
                                                          new SchemaColumn("Type", Types.INTEGER, PersistentReadableObject.integer0, false),
                                                          new SchemaColumn("Action", Types.INTEGER, 0, false),
                                                          new SchemaColumn("Value", Types.BIGINT, PersistentReadableObject.long0, false),
                                                          new SchemaColumn("HostID", Types.INTEGER, PersistentReadableObject.integer0, false),
                                                          new SchemaColumn("PacketFilterID", Types.INTEGER, null, true),
                                                          new SchemaColumn("PayloadFilter2ID", Types.INTEGER, null, true),
                                                          new SchemaColumn("RansomwareState", Types.INTEGER, PersistentReadableObject.integer0, false),
                                                          new SchemaColumn(IP, Types.VARCHAR, "", false, 64),   //can be IPv4 and IPv6 addr
                                                          new SchemaColumn("TagSetID", Types.INTEGER, null, true)
                                      },
                                      // indices
                                      new SchemaIndex[] { new SchemaIndex(INDEX_COUNTDATE, false, new SchemaIndex.Column[] { new SchemaIndex.Column("CountDate", true) }, true) }).withPartition("CountDate")
                                                                                                                                                                                                             .withRetentionPeriod(CounterPersistentObject::getRetentionPeriod);
    }

    /** @return the IP aggregated in this counter */
    public String getIP() {
        // Reads the stored IP as text; setIP stores whatever string it is given, with no format
        // check.
        return getPropertyAsString(IP);
    }

    public void setIP(final String ip) {
        setProperty(IP, ip);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getTypeColumn() {
        // Names the column that holds the counter type, the same column the folding helper matches
        // against getType.
        return "Type";
    }

    @Deprecated
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Deprecated
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
