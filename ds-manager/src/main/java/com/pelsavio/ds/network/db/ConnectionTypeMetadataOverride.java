package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.IRuleOverride;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * A <code>ConnectionTypeMetadataOverride</code> represents a value for a ConnectionTypeMetadata that overrides the default value.
 */
public class ConnectionTypeMetadataOverride extends TNPersistentObject implements IRuleOverride<ConnectionTypeMetadata> {
  /**
   * Simply the name of this table.
   */
  public static String TABLE_NAME = "connectiontypemetadataoverrides";

  /**
   * Holds the column name for the column that stores the primary key.
   */
  public static String CONNECTIONTYPEMETADATAOVERRIDEID = "ConnectionTypeMetadataOverrideID";

  /**
   * HostID metadataoverride field
   */
  public static final String HOSTID = "HostID";

  /**
   * SecurityProfileID metadataoverride field
   */
  public static final String SECURITYPROFILEID = "SecurityProfileID";

  /**
   * ConnectionTypeMetadataID metadataoverride field
   */
  public static final String CONNECTIONTYPEMETADATAID = "ConnectionTypeMetadataID";
  /**
   * Value metadata field
   */
  private static final String VALUE = "Value";

  /*
   * Stores the schema table. It needs to be shared by all objects of this class.
   */
  private static SchemaTable schemaTable;
  static {
    // Builds the shared schema once, when the class loads.
    initSchemaTable();
  }

  public ConnectionTypeMetadataOverride() {
    friendlyNameResourceKey = "all.databaseObjectNames.connectionTypeMetadataOverride";
  }

  /*
   * (non-Javadoc)
   * @see com.dranotix.persistence1.PersistentObject#getSchemaTable()
   */
  @Override
  public SchemaTable getSchemaTable() {
    // Rebuilds the table on demand if the static field is null.
    if (schemaTable == null) {
      initSchemaTable();
    }
    return schemaTable;
  }

  /**
   * Reinitialize the schema table
   */
  public void reinitialize() {
    // Replaces the static table for every instance, not only this one.
    initSchemaTable();
  }

  /** init method */
  private static void initSchemaTable() {
    // SecurityProfileID and HostID are both nullable. As far as this schema goes, a row may carry
    // either, both or neither. Each of the three links is declared as a CASCADE foreign key. Value
    // is non-null with an empty default.
    schemaTable = new SchemaTable(TABLE_NAME,
        new SchemaColumn[]{
            new SchemaColumn(CONNECTIONTYPEMETADATAOVERRIDEID),
            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
            new SchemaColumn(HOSTID, Types.INTEGER, null, true).foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
            new SchemaColumn(CONNECTIONTYPEMETADATAID, Types.INTEGER, null, true).foreignKey(ConnectionTypeMetadata.TABLE_NAME, ConnectionTypeMetadata.CONNECTIONTYPEMETADATAID, SchemaColumn.CASCADE),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false)
        }
    );
  }

  /**
   * Gets the ID of this object
   * @return
   */
  public Integer getConnectionTypeMetadataOverrideID() {
    return getPropertyAsInteger(CONNECTIONTYPEMETADATAOVERRIDEID);
  }

  /**
   * Sets the ID of this object
   * @param connectionTypeMetadataOverrideID
   */
  public void setConnectionTypeMetadataOverrideID(final Integer connectionTypeMetadataOverrideID) {
    setProperty(CONNECTIONTYPEMETADATAOVERRIDEID, connectionTypeMetadataOverrideID);
  }

  /**
   * Gets the hostID
   * @return
   */
  public Integer getHostID() {
    return getPropertyAsInteger(HOSTID);
  }

  /**
   * Sets the hostID
   * @param hostID
   */
  public void setHostID(final Integer hostID) {
    setProperty(HOSTID, hostID);
  }

  /**
   * Gets the security profile ID
   * @return
   */
  public Integer getSecurityProfileID() {
    return getPropertyAsInteger(SECURITYPROFILEID);
  }

  /**
   * Sets the security profile ID
   * @param securityProfileID
   */
  public void setSecurityProfileID(final Integer securityProfileID) {
    setProperty(SECURITYPROFILEID, securityProfileID);
  }
  /**
   * Gets the connection type metadata ID.
   * @return
   */
  public Integer getConnectionTypeMetadataID() {
    return getPropertyAsInteger(CONNECTIONTYPEMETADATAID);
  }

  /**
   * Sets the connection type metadata ID.
   * @param connectionTypeMetadataID
   */
  public void setConnectionTypeMetadataID(final Integer connectionTypeMetadataID) {
    setProperty(CONNECTIONTYPEMETADATAID, connectionTypeMetadataID);
  }
  /**
   * Gets the Value for the ConnectionTypeMetadata
   */
  public String getValue() {
    return getPropertyAsString(VALUE);
  }

  /**
   * Sets the vale for the ConnectionTypeMetadata
   * @param value
   */
  public void setValue(final String value) {
    setProperty(VALUE, value);
  }

  /**
   * Validates the metadata override
   * @throws ValidationException if the metadata is not valid
   */
  public void validate() throws ValidationException {
    // Nothing to validate.
  }

  /**
   * Gets whether the metadata is valid
   */
  public boolean isValid() {
    // Always returns true, since validate never throws here.
    try {
      validate();
      return true;
    } catch (ValidationException ex) {
      return false;
    }
  }

  /**
   * Applies this override's value to the specified metadata.
   *
   * @param cTMeta the metadata
   * @param isUserSupplied not used
   */
  @Override
  public void applyTo(final ConnectionTypeMetadata cTMeta, final boolean isUserSupplied) {
    // Only the value is copied. Name, TBUID, version and the other fields keep what cTMeta already
    // had, and isUserSupplied has no effect. The metadata ID is not compared either, so the caller
    // must pass the metadata this override points at.
    cTMeta.setValue(getValue());
  }

  /**
   * Gets the ID of the overridden object
   * @return
   */
  public Integer getOverriddenID() {
    // This and getOverriddenIDColumn both resolve to ConnectionTypeMetadataID, which ties the
    // override to one metadata row.
    return getConnectionTypeMetadataID();
  }

  /**
   * The table of this override object
   * @return
   */
  public String getTableName() {
    return TABLE_NAME;
  }

  /**
   * The ID column of the overridden object
   * @return
   */
  public String getOverriddenIDColumn() {
    return CONNECTIONTYPEMETADATAID;
  }

  /**
   * The SecurityProfileID column of the override object.
   * @return
   */
  public String getSecurityProfileIDColumn() {
    // Together with getHostIDColumn, this names the columns that scope an override to a profile or
    // a host.
    return SECURITYPROFILEID;
  }

  /**
   * The HostID column of the override object.
   * @return
   */
  public String getHostIDColumn() {
    return HOSTID;
  }

  /** {@inheritDoc} */
  public List<? extends IRuleOverride<ConnectionTypeMetadata>> doSelect(final Criteria criteria, final TNSession session) throws SQLException {
    // Uses none of this object's state, so any instance, even an empty one, can run the query.
    return ConnectionTypeMetadataOverridePeer.doSelect(criteria, session);
  }
}
