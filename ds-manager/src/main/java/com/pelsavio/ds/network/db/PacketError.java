/*
 * Maps the packeterrors table, where each row holds an integer error type, and seeds that table
 * with one row per type code from 100 to 155. The schema is built in a static initializer and can
 * be rebuilt through reinitialize, or through getSchemaTable if it is null. configureTable reads
 * every existing row through PacketErrorPeer and collects their types. It then saves a new
 * PacketError only for codes not yet present, so a second run inserts nothing.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains packet error descriptions.
 **/
public class PacketError extends TNPersistentObject {

    public static final String TABLE_NAME = "packeterrors";

    public static final String PACKETERRORID = "PacketErrorID";
    /**
     * Type of packet error
     **/
    public static final String TYPE = "Type";

    /**
     * Shared by all instances; reinitialize on any one instance replaces it for every instance.
     */
    private static SchemaTable schemaTable;
    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null)
            initSchemaTable();

        return schemaTable;
    }

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[]{new SchemaColumn(PACKETERRORID),
                new SchemaColumn(TYPE, Types.INTEGER, PersistentObject.integer0, false),});
    }

    public void configureTable(ITNTransaction session) throws SQLException {
        // Make sure that the table has all the needed entries inserted

        List<PacketError> packetErrors = PacketErrorPeer.doSelect(new Criteria(), session);
        // The set is sized to the row count, so checking each code costs one hash lookup instead
        // of a scan of the list.
        Set<Integer> types = new HashSet<Integer>(packetErrors.size());
        for (PacketError s : packetErrors) {
            types.add(s.getType());
        }
        // The upper bound is exclusive, so 56 codes, 100 through 155, are checked. With rows for
        // 100 and 101 already present, 54 new rows are saved.
        for (int i = 100; i < 156; i++) {
            insertPacketError(session, i, types);
        }
    }

    private static void insertPacketError(ITNSession session, int type, Set<Integer> types) throws SQLException {
        // If the table already holds duplicate rows for one type, they fold into a single set
        // entry and are left as they are.
        if (!types.contains(type)) {
            PacketError o = new PacketError();
            o.setType(type);
            o.save(session);
        }
    }

    public Integer getPacketErrorID() {
        return getPropertyAsInteger(PACKETERRORID);
    }

    public void setPacketErrorID(Integer v) {
        setProperty(PACKETERRORID, v);
    }

    public int getType() {
        // The Integer property is unboxed to int, so a row whose Type is null throws
        // NullPointerException here.
        return getPropertyAsInteger(TYPE);
    }

    public void setType(int v) {
        setProperty(TYPE, v);
    }

}
