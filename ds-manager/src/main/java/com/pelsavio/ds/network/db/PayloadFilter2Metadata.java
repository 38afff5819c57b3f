/*
 * Maps one row of payloadfilter2metadatas, a Name and Value pair tied to a payload filter row,
 * onto the inherited property store, using column names as property keys. The schema is built in a
 * static initializer, shared by all instances, and rebuilt by reinitialize or when it is found
 * missing. PayloadFilter2ID is a cascading foreign key to payloadfilter2s. The ID, owning filter
 * ID, column names and table name are exposed through the metadata interface methods, and a row is
 * valid only when its Name passes the variable-name check.
 */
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
 * The persistent class for the payloadfilter2metadatas database table.
 * @see PayloadFilter2
 */
@SuppressWarnings({ "serial" })
public class PayloadFilter2Metadata extends VCPersistentObject implements IMetadata, IMetadataOverrideable {
    public static final String TABLE_NAME = "payloadfilter2metadatas";
    public static final String PAYLOADFILTER2METADATAID = "PayloadFilter2MetadataID";
    public static final String NAME = "Name";
    // VALUE is private, so other classes reach this column only through getValue and setValue.
    private static final String VALUE = "Value";
    public static final String TBUID = "TBUID";
    public static final String VERSION = "Version";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    public static final String USEREDITABLE = "UserEditable";
    // A static field shared by all instances; each call to initSchemaTable replaces it with a new
    // SchemaTable.
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public PayloadFilter2Metadata() {

        this.friendlyNameResourceKey = "all.databaseObjectNames.payloadFilter2Metadata";
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // TBUID and Version are VARCHAR columns with empty-string defaults and limits of 254 and
        // 32. The filter ID column has a null default and a CASCADE foreign key to
        // payloadfilter2s. Name is VARCHAR up to 254, Value is LONGVARCHAR, and UserEditable
        // defaults to true.
        schemaTable = new SchemaTable(
                TABLE_NAME,
                new SchemaColumn[] {
                        new SchemaColumn(PAYLOADFILTER2METADATAID),
                        new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                        new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32),
                        new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, null, true).foreignKey("payloadfilter2s", PAYLOADFILTER2ID, SchemaColumn.CASCADE),
                        new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
                        new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false),
                        new SchemaColumn(USEREDITABLE, Types.BOOLEAN, Boolean.TRUE, false) }
                );
    }

    public Integer getPayloadFilter2MetadataID() {
        return getPropertyAsInteger(PAYLOADFILTER2METADATAID);
    }

    /**
     * This will be the value of @see #getPayloadFilter2MetadataID().
     */
    public Integer getObjectID() {
        return getPayloadFilter2MetadataID();
    }

    public void setPayloadFilter2MetadataID(Integer payloadFilter2MetadataID) {
        setProperty(PAYLOADFILTER2METADATAID, payloadFilter2MetadataID);
    }

    public Integer getPayloadFilter2ID() {
        return getPropertyAsInteger(PAYLOADFILTER2ID);
    }

    public void setPayloadFilter2ID(Integer payloadFilter2ID) {
        setProperty(PAYLOADFILTER2ID, payloadFilter2ID);
    }

    public String getValue() {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value) {
        setProperty(VALUE, value);
    }

    public boolean getUserEditable() {
        return getPropertyAsBoolean(USEREDITABLE);
    }

    public void setUserEditable(boolean userEditable) {
        setProperty(USEREDITABLE, userEditable);
    }

    // Returns the owning payload filter's ID, the object this metadata row belongs to.
    public Integer getForObjectID() {
        return getPayloadFilter2ID();
    }

    public void validate() throws ValidationException {
        // Only the Name is checked, and it must be a valid variable name; Value and the other
        // columns are accepted as they are.
        if (!ValidationUtilities.isValidVariableName(getName())) {
            throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
        }
    }

    // Turns the exception from validate into false, so callers can test a row without a try block.
    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (ValidationException ex) {
            return false;
        }
    }

    // Returns true for every row of this table.
    public boolean isAuthoritative() {
        return true;
    }

    public String getWebServiceValue() {
        return "PayloadFilter2Metadata";
    }

    public Integer getID() {
        return getPayloadFilter2MetadataID();
    }

    // Both column-name getters return the constants used in the schema, so renaming a constant
    // changes both the table definition and the column these methods report.
    public String getIDColumn() {
        return PAYLOADFILTER2METADATAID;
    }

    public String getRuleIDColumn() {
        return PAYLOADFILTER2ID;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

}
