/*
 * Defines the persistent counter rows kept in the counter3ports table, which add a destination
 * Port column to the Counter3 key columns and expose it as an int property. A shared static
 * SchemaTable is built at class load. reinitialize rebuilds it, and getSchemaTableStatic rebuilds
 * it lazily whenever the field is null. The table is partitioned by CountDate and uses
 * CounterPersistentObject.getRetentionPeriod as its retention period, the same function
 * Counter3PortPeer.purge reads.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

/**
 * Counter of filter actions on a host, aggregated per destination port.
 */
public class Counter3Port extends Counter3
{
    /**
     * Short type codes 31 and 32; they are distinct from the codes 21 and 22 declared in
     * Counter3IP.
     */
    public static final short TYPE_PACKET_DESTINATIONPORT = 31;
    public static final short TYPE_PAYLOAD_DESTINATIONPORT = 32;

    public static final String TABLE_NAME = "counter3ports";

    // columns
    public static final String PORT = "Port";
    private static final String INDEX_COUNTDATE = "counter3ports_countdate";

    /**
     * Public, non-final and shared by all instances; initSchemaTable replaces it whole, and
     * getSchemaTableStatic guards against it being null.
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
     * Builds the description on demand if the field is null, so the peer's purge and
     * getSchemaTable always return a built table.
     */
    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    @Override
    public void reinitialize() {
        // Rebuilds the static description, so the new table is seen by every Counter3Port, not
        // just this instance.
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // The Port column is a non-null INTEGER defaulting to zero, so the folding helper compares
        // it with plain equality. Only PacketFilterID, PayloadFilter2ID and TagSetID may hold
        // null. The partition column and the retention function make old rows eligible for purging
        // by CountDate.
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
                                                          new SchemaColumn(PORT, Types.INTEGER, PersistentReadableObject.integer0, false),
                                                          new SchemaColumn("TagSetID", Types.INTEGER, null, true)
                                      },
                                      // indices
                                      new SchemaIndex[] { new SchemaIndex(INDEX_COUNTDATE, false, new SchemaIndex.Column[] { new SchemaIndex.Column("CountDate", true) }, true) }).withPartition("CountDate")
                                                                                                                                                                                                             .withRetentionPeriod(CounterPersistentObject::getRetentionPeriod);
    }

    /** @return the port entity aggregated in this counter */
    public int getPort() {
        // Returns the Port column through getPropertyAsInteger as a primitive int.
        return getPropertyAsInteger(PORT);
    }

    public void setPort(final int port) {
        // Stores the port with no range check; any int, including negatives or values above 65535,
        // is accepted.
        setProperty(PORT, port);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getTypeColumn() {
        // Names the column holding the counter type, the same one matched against getType by the
        // folding helper.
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
