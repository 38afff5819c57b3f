package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;

/**
 * <p>Pojo Class representing a row in the alert2network table. This is a bridge between Alert2 records and the various logs (firewall and
 * PayloadFilter2) that might be associated with them.</p>
 * <p>In the case of Payloadfilter2 multiple lines map to one Alert2Network record.</p>
 */
public class Alert2Network extends TNPersistentObject {

  /**   Simply the name of this table. */
  public static final String TABLE_NAME = "alert2network";

  /** Holds the column name for the column that stores the primary key. */
  public static final String ALERT2NETWORKID = "Alert2NetworkID";
  /**  Holds the column name for the packetFilter table. */
  public static final String PACKETFILTERID = "PacketFilterID";
  /**  Holds the column name for the payload for the PayloadFilter2 table. */
  public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
  /**  Holds the column name for the connection type table. */
  public static final String CONNECTIONTYPEID = "ConnectionTypeID";
  /**  Holds the column name for a foreign key back to the current alert2. */
  public static final String ALERT2ID = "Alert2ID";

  /**
   * Stores the schema table. It needs to be shared by all objects of this class.
   */
  private static SchemaTable schemaTable;

  static {
    // Builds the schema once, when the class loads. All instances share this one table.
    initSchemaTable();
  }

  @Override
  public SchemaTable getSchemaTable() {
    // Guards against a null table by rebuilding it on demand.
    if (schemaTable == null) {
      initSchemaTable();
    }
    return schemaTable;
  }

  /**
   * Reinitialize.
   */
  public void reinitialize() {
    // Replaces the static table for every instance of the class, not just this one.
    initSchemaTable();
  }

  private static void initSchemaTable() {
    // The Alert2ID column comes from DatabaseManager rather than being declared here. getAlert2ID
    // reads the property named ALERT2ID, so the two names have to stay in step. The three link
    // columns are nullable with a null default. Each is declared as a CASCADE foreign key to its
    // own table, so any one of them may be absent on a given row.
    schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] { new SchemaColumn(ALERT2NETWORKID), DatabaseManager.getAlert2ForeignKeyColumn(true),
        new SchemaColumn(PACKETFILTERID, Types.INTEGER, null, true).foreignKey("packetfilters", "PacketFilterID", SchemaColumn.CASCADE),
        new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, null, true).foreignKey("payloadfilter2s", "PayloadFilter2ID", SchemaColumn.CASCADE),
        new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, null, true).foreignKey("connectiontypes", "ConnectionTypeID", SchemaColumn.CASCADE)
        });
  }

  /** Holds a value for the primary key. */
  public Integer getAlert2NetworkID() {
    return getPropertyAsInteger(ALERT2NETWORKID);
  }

  public void setAlert2NetworkID(final Integer alert2NetworkID) {
    setProperty(ALERT2NETWORKID, alert2NetworkID);
  }

  /** Holds a value for a foreign key back to the current alert2. */
  public Integer getAlert2ID() {
    return getPropertyAsInteger(ALERT2ID);
  }

  public void setAlert2ID(final Integer alert2ID) {
    setProperty(ALERT2ID, alert2ID);
  }

  /** Holds the value for the packetFilter table. */
  public Integer getPacketFilterID() {
    return getPropertyAsInteger(PACKETFILTERID);
  }

  public void setPacketFilterID(final Integer packetFilterID) {
    setProperty(PACKETFILTERID, packetFilterID);
  }

  /** Holds the value for the payloadfilter2 table. */
  public Integer getPayloadFilter2ID() {
    return getPropertyAsInteger(PAYLOADFILTER2ID);
  }

  public void setPayloadFilter2ID(final Integer payloadFilter2ID) {
    setProperty(PAYLOADFILTER2ID, payloadFilter2ID);
  }

  /** Holds the value for the connection type table. */
  public Integer getConnectionTypeID() {
    return getPropertyAsInteger(CONNECTIONTYPEID);
  }

  public void setConnectionTypeID(final Integer connectionTypeID) {
    setProperty(CONNECTIONTYPEID, connectionTypeID);
  }

  // Here we define some replacement interfaces for this particular LinkedTo field.
  /**
   * <p>Getting it so base classes work for multiple alert tables is hard. This class allows Alert2Network to masquerade as a IDatabaseAlertLink to a
   * Packet Filter<p>This would normally be done with a nested class in the ConnectionType Table, but we're creating the base class framework in the
   * base class.</p>
   */
  public static class LinkedToAdapterPacketFilter implements IDatabaseAlertLink {
    /** The alert2 network. */
    Alert2Network alert2Network;

    /**
     * Holds the row by reference, so each getter reads the row's current value rather than a copy
     * taken here.
     */
    public LinkedToAdapterPacketFilter(final Alert2Network alert2Network) {
      this.alert2Network = alert2Network;
    }

    /** Returns the alert2ID for this link. */
    @Override
    public Integer getAlert2ID() {
      return alert2Network.getAlert2ID();
    }

    /** Returns the packetFilterID for this link. */
    @Override
    public Integer getLinkedToID() {
      // Null when this row carries no packet filter link.
      return alert2Network.getPacketFilterID();
    }

  }

  /**
   * <p>Getting it so base classes work for multiple alert tables is hard. This class allows Alert2Network to masquerade as a IDatabaseAlertLink to a
   * payload2Filter<p>This would normally be done with a nested class in the ConnectionType Table, but we're creating the base class framework in the
   * base class.</p>
   */
  public static class LinkedToAdapterPayloadFilter2 implements IDatabaseAlertLink {
    /** The alert2 network. */
    Alert2Network alert2Network;

    public LinkedToAdapterPayloadFilter2(final Alert2Network alert2Network) {
      this.alert2Network = alert2Network;
    }

    /** Returns the alert2ID for this link. */
    @Override
    public Integer getAlert2ID() {
      return alert2Network.getAlert2ID();
    }

    /** Returns the payloadFilter2ID for this link. */
    @Override
    public Integer getLinkedToID() {
      // Null when this row carries no payload filter link.
      return alert2Network.getPayloadFilter2ID();
    }
  }

  /**
   * <p>Getting it so base classes work for multiple alert tables is hard. This class allows Alert2Network to masquerade as a IDatabaseAlertLink to a
   * connection type.</p>
   * <p>This would normally be done with a nested class in the ConnectionType Table, but we're creating the base class framework in the base class.</p>
   */
  public static class LinkedToAdapterConnectionType implements IDatabaseAlertLink {
    /** The alert2 network. */
    Alert2Network alert2Network;

    public LinkedToAdapterConnectionType(final Alert2Network alert2Network) {
      this.alert2Network = alert2Network;
    }

    /** Returns the alert2ID for this link. */
    @Override
    public Integer getAlert2ID() {
      return alert2Network.getAlert2ID();
    }

    /** Returns the connectionTypeID for this link. */
    @Override
    public Integer getLinkedToID() {
      // Null when this row carries no connection type link.
      return alert2Network.getConnectionTypeID();
    }
  }

}
