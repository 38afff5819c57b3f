/*
 * Counter3 is a persistent row in the counter3s table that holds one aggregated counter value,
 * keyed by a count date, a host and a numeric type code, with optional packet-filter,
 * payload-filter and tag-set links. Its schema is one static SchemaTable shared by every instance:
 * a static initializer builds it when the class loads, and it is rebuilt if it is ever null or
 * when reinitialize is called. The table is partitioned on CountDate and takes its retention
 * period from CounterPersistentObject::getRetentionPeriod, and the TimeLimited annotation also
 * names CountDate as its time column. Each getter and setter reads or writes one column through
 * the inherited property map, using the column-name constants.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;

/**
 * Counter for aggregated metrics
 * 
 */
@TimeLimited(timeColumn="CountDate")
public class Counter3 extends CounterPersistentObject {

    // possible counter types for Counter3
    public static final short TYPE_PACKET = 1;
    /**
     * TYPE_PACKET and TYPE_PAYLOAD label the two groups of type codes below: packet codes run from
     * 100 to 126, and payload codes run from 127 to 155.
     */
    public static final short TYPE_PAYLOAD = 2;

    // possible counter types for Counter3 for hips ransomware
    public static final int RANSOMWARE_STATE_TRUE = 1;
    /**
     * These values go in the RansomwareState column, which is separate from the Type column.
     */
    public static final int RANSOMWARE_STATE_FALSE = 0;

    // base GUID (TYPE_PACKET)
    public static final short TYPE_guidOutOfConn = 100;
    public static final short TYPE_guidInvalidFlags = 101;
    public static final short TYPE_guidInvalidSeq = 102;
    public static final short TYPE_guidInvalidAck = 103;
    public static final short TYPE_guidInternalError = 104;
    public static final short TYPE_guidCEFlags = 105;
    public static final short TYPE_guidInvalidIP = 106;
    public static final short TYPE_guidInvalidIPDatagramLen = 107;
    public static final short TYPE_guidFragmented = 108;
    public static final short TYPE_guidInvalidFragOffs = 109;
    public static final short TYPE_guidFirstFragTooSmall = 110;
    public static final short TYPE_guidFragOutOfBound = 111;
    public static final short TYPE_guidFragOffsTooSmall = 112;
    public static final short TYPE_guidIPv6Packet = 113;
    public static final short TYPE_guidMaxIncConn = 114;
    public static final short TYPE_guidMaxOutConn = 115;
    public static final short TYPE_guidMaxSynSent = 116;
    public static final short TYPE_guidTrialExpired = 117;
    public static final short TYPE_guidIPVerUnknown = 118;
    public static final short TYPE_guidInvalidPacketInfo = 119;
    public static final short TYPE_guidInternalDriverError = 120;
    public static final short TYPE_guidUnsolicitedUdp = 121;
    public static final short TYPE_guidUnsolicitedIcmp = 122;
    public static final short TYPE_guidOutOfAllowPolicy = 123;
    public static final short TYPE_guidInvalidPortCmd = 124;
    public static final short TYPE_guidInternalCookieError = 125;
    public static final short TYPE_guidInvalidDataOffset = 126;

    // base GUID (TYPE_PAYLOAD)
    public static final short TYPE_no_ipheader = 127;
    public static final short TYPE_unreadable_ethheader = 128;
    public static final short TYPE_undefined = 129;
    public static final short TYPE_same_srcdst_ip = 130;
    public static final short TYPE_invalid_tcp_header_len = 131;
    public static final short TYPE_unreadable_protohead = 132;
    public static final short TYPE_unreadable_ipv4head = 133;
    public static final short TYPE_unknown_ip_ver = 134;
    public static final short TYPE_invalid_adapter_config = 135;
    public static final short TYPE_overlapped_fragment = 136;
    /**
     * The payload codes skip 137 and 140, so no constant exists for either value.
     */
    public static final short TYPE_log_reason_connection_closed = 138;
    public static final short TYPE_log_reason_drop_retransmit = 139;
    public static final short TYPE_out_of_allowed_policy_openport = 141;
    public static final short TYPE_new_connection_initiated = 142;
    public static final short TYPE_invalid_checksum = 143;
    public static final short TYPE_invalid_hook_used = 144;
    public static final short TYPE_ip_zero_payload = 145;
    public static final short TYPE_ipv6_source_is_multicast = 146;
    public static final short TYPE_invalid_ipv6_address = 147;
    public static final short TYPE_ipv6_fragment_too_small = 148;
    public static final short TYPE_invalid_transport_header_length = 149;
    public static final short TYPE_out_of_memory = 150;
    public static final short TYPE_max_tcp_connections = 151;
    public static final short TYPE_max_udp_connections = 152;
    public static final short TYPE_invalid_tcp_timestamp = 153;
    public static final short TYPE_tcp_syn_with_data = 154;
    public static final short TYPE_tcp_split_handshake = 155;

    /**
     * The MIN and MAX bounds cover both groups, from the lowest packet code (100) to the highest
     * payload code (155), so the span also contains the unnamed values 137 and 140.
     */
    public static final short TYPE_guid_MIN = 100;
    public static final short TYPE_guid_MAX = 155;

    /**
     * ACTION_UNKNOWN is also the default for the Action column, so a row saved without setAction
     * stores 0.
     */
    public static final int ACTION_UNKNOWN = 0;
    /**
     * These arrays group raw Action column values and are not tied to the type codes above.
     */
    public static final Integer[] ACTIONS_PREVENTED = { 1, 2 };
    public static final Integer[] ACTIONS_DETECTED = { 6, 129, 130, 134 };

    public static final String TABLE_NAME = "counter3s";
    public static final String TYPE = "Type";
    public static final String PACKETFILTERID = "PacketFilterID";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    public static final String ACTION = "Action";
    public static final String RANSOMWARESTATE = "RansomwareState";

    /**
     * This resolves to "counter3s_countdate", the name of the single index, which covers CountDate
     * alone.
     */
    private final static String INDEX_COUNTDATE = TABLE_NAME + "_countdate";

    /**
     * schemaTable is static, so rebuilding it through reinitialize or initSchemaTable replaces the
     * schema for all Counter3 instances at once.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * The lazy null check rebuilds the table only if it has not yet been set; normally the static
     * block has already built it.
     */
    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // CountDate, Type, Action, Value, HostID and RansomwareState are non-nullable and each has
        // a default. PacketFilterID, PayloadFilter2ID and TagSetID are nullable and have no
        // default. The retention period is passed as a method reference, so it is read from
        // CounterPersistentObject at the point it is used, not fixed when the table is built.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn("CountDate", Types.TIMESTAMP, PersistentReadableObject.defaultDate, false),
                new SchemaColumn(TYPE, Types.INTEGER, PersistentReadableObject.integer0, false),
                new SchemaColumn(ACTION, Types.INTEGER, Integer.valueOf(ACTION_UNKNOWN), false),
                new SchemaColumn("Value", Types.BIGINT, PersistentReadableObject.long0, false),
                new SchemaColumn("HostID", Types.INTEGER, PersistentReadableObject.integer0, false),
                new SchemaColumn(PACKETFILTERID, Types.INTEGER, null, true),
                new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, null, true),
                new SchemaColumn(RANSOMWARESTATE, Types.INTEGER, PersistentReadableObject.integer0, false),
                new SchemaColumn("TagSetID", Types.INTEGER, null, true)
        },
        new SchemaIndex[] { new SchemaIndex(INDEX_COUNTDATE, false, new SchemaIndex.Column[] { new SchemaIndex.Column("CountDate", true) }, true) })
                .withPartition("CountDate").withRetentionPeriod(CounterPersistentObject::getRetentionPeriod);
    }

    /**
     * Type and Action are exposed as int because their columns are non-nullable. The filter IDs
     * are exposed as Integer because those columns allow null.
     */
    public int getType() {
        return getPropertyAsInteger(TYPE);
    }

    public void setType(int type) {
        setProperty(TYPE, type);
    }

    public Integer getPacketFilterID() {
        return getPropertyAsInteger(PACKETFILTERID);
    }

    public void setPacketFilterID(Integer packetFilterID) {
        setProperty(PACKETFILTERID, packetFilterID);
    }

    public Integer getPayloadFilter2ID() {
        return getPropertyAsInteger(PAYLOADFILTER2ID);
    }

    public void setPayloadFilter2ID(Integer payloadFilter2ID) {
        setProperty(PAYLOADFILTER2ID, payloadFilter2ID);
    }

    public int getAction() {
        return getPropertyAsInteger(ACTION);
    }

    public void setAction(int action) {
        setProperty(ACTION, action);
    }

    /**
     * RansomwareState is exposed as Integer even though its column is non-nullable, so
     * setRansomwareState can be passed null.
     */
    public Integer getRansomwareState() {
        return getPropertyAsInteger(RANSOMWARESTATE);
    }

    public void setRansomwareState(Integer ransomwareState) {
        setProperty(RANSOMWARESTATE, ransomwareState);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * This names Type as the column that holds the counter's type code, matching the TYPE_
     * constants above.
     */
    @Override
    public String getTypeColumn() {
        return TYPE;
    }

    /**
     * Both hashCode and equals only delegate to the superclass; the Deprecated marks are the only
     * thing these overrides add.
     */
    @Override
    @Deprecated
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    @Deprecated
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
