package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.manager.core.db.IMetadata;
import com.dranotix.manager.core.db.IMetadataOverrideable;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.PlatformResources;

/**
 * A <code>ConnectionTypeMetadata</code> represents a metadata element that is directly related to a particular connection type.
 *
 */
public class ConnectionTypeMetadata extends VCPersistentObject implements IMetadata, IMetadataOverrideable {
  /**
   * Simply the name of this table.
   */
  public static final String TABLE_NAME = "connectiontypemetadatas";
  /**
   * Holds the column name for the column that stores the primary key.
   */
  public static final String CONNECTIONTYPEMETADATAID = "ConnectionTypeMetadataID";
  /**
   * Name metadata field
   */
  public static final String NAME = "Name";

  /**
   * Value metadata field
   */
  private static final String VALUE = "Value";

  /**
   * TBUID metadata field
   */
  public static final String TBUID = "TBUID";

  /**
   * Version metadata field
   */
  public static final String VERSION = "Version";
  /**
   * Holds the column name for the column that stores the foreign key to the Connection Type table.
   */
  public static final String CONNECTIONTYPEID = "ConnectionTypeID";

  /**
   * UserEditable column
   */
  public static final String USEREDITABLE = "UserEditable";
  /*
   * Stores the schema table. It needs to be shared by all objects of this class.
   */
  private static SchemaTable schemaTable;
  static {
    // Builds the shared schema once, when the class loads.
    initSchemaTable();
  }

  public ConnectionTypeMetadata() {
    friendlyNameResourceKey = "all.databaseObjectNames.connectionTypeMetadata";
  }

  /**
   * Gets the schema table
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
    // TBUID holds up to 254 characters and Version up to 32. Name holds up to 254. All three are
    // non-null with an empty default. Value is LONGVARCHAR with no length given. UserEditable
    // defaults to Boolean.TRUE, so rows start editable unless it is cleared.
    schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] { new SchemaColumn(CONNECTIONTYPEMETADATAID),
        new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254), new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32),

        new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, null, true).foreignKey("connectiontypes", CONNECTIONTYPEID, SchemaColumn.CASCADE),
        new SchemaColumn(NAME, Types.VARCHAR, "", false, 254), new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false),
        new SchemaColumn(USEREDITABLE, Types.BOOLEAN, Boolean.TRUE, false) });

  }

  /**
   * Holds the value for the primary key.
   */
  public Integer getConnectionTypeMetadataID() {
    return getPropertyAsInteger(CONNECTIONTYPEMETADATAID);
  }

  /**
   * Gets the object ID
   * @see AuditableObject#getObjectID()
   */
  public Integer getObjectID() {
    // getObjectID and getID both return this row's own primary key, so the two always agree.
    return getConnectionTypeMetadataID();
  }

  /**
   * Sets the ConnectionTypeMetadataID
   * @param connectionTypeMetadataID
   */
  public void setConnectionTypeMetadataID(final Integer connectionTypeMetadataID) {
    setProperty(CONNECTIONTYPEMETADATAID, connectionTypeMetadataID);
  }

  /**
   * Holds the value for the foreign key to the Connection Type table.
   */
  public Integer getConnectionTypeID() {
    return getPropertyAsInteger(CONNECTIONTYPEID);
  }

  /**
   * Sets the connectionTypeID
   * @param connectionTypeID
   */
  public void setConnectionTypeID(final Integer connectionTypeID) {
    setProperty(CONNECTIONTYPEID, connectionTypeID);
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
   * Gets the UserEditable of the ConnectionTypeMetadata
   */
  public boolean getUserEditable() {
    return getPropertyAsBoolean(USEREDITABLE);
  }

  /**
   * Sets the UserEditable of the ConnectionTypeMetadata
   * @param userEditable
   */
  public void setUserEditable(final boolean userEditable) {
    setProperty(USEREDITABLE, userEditable);
  }

  /**
   * Gets the Rule ID (connectionTypeID)
   * @see IMetadata#getForObjectID()
   */
  public Integer getForObjectID() {
    // For IMetadata the owner is the connection type, not this row. getRuleIDColumn names the same
    // ConnectionTypeID column.
    return getConnectionTypeID();
  }

  /**
   * Validates the metadata
   * @throws ValidationException if the metadata is not valid
   */
  public void validate() throws ValidationException {
    // getName is inherited. It must pass isValidVariableName, or validation fails with
    // ERROR_METADATA_NAME_MUST_BE_VARIABLE.
    if (!ValidationUtilities.isValidVariableName(getName())) {
      throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
    }
  }

  /**
   * Gets whether the metadata is valid
   */
  public boolean isValid() {
    // Turns the result of validate into a boolean. The exception and its message are dropped.
    try {
      validate();
      return true;
    } catch (ValidationException ex) {
      return false;
    }
  }

  /**
   * Gets whether the metadata is authoritative
   * @see IMetadata#isAuthoritative()
   */
  public boolean isAuthoritative() {
    // Always true for this metadata type.
    return true;
  }

  /**
   * Gets the Web Service object type (e.g., "ConnectionTypeMetadata");
   */
  public String getWebServiceValue() {
    return "ConnectionTypeMetadata";
  }

  /** {@inheritDoc} */
  public Integer getID() {
    return getConnectionTypeMetadataID();
  }

  /** {@inheritDoc} */
  public String getIDColumn() {
    return CONNECTIONTYPEMETADATAID;
  }

  /**
   * Gets the Rule ID column (connectionTypeID)
   */
  public String getRuleIDColumn() {
    // Must name the same column that getForObjectID reads.
    return CONNECTIONTYPEID;
  }

  /** {@inheritDoc} */
  public String getTableName() {
    return TABLE_NAME;
  }

}
