/*
 * Persistent object for a stored TES filter that belongs to an auto-tag rule, with the filter's
 * bytes kept as base64 text. One static SchemaTable describes the storedtesfilters table. It is
 * built when the class loads and rebuilt on demand, and every instance returns that shared table.
 * The accessors read and write named properties on the base object; the filter content is
 * converted between a byte array and a base64 string on each get and set.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * Object Model for StoredTESFilters
 */
@SuppressWarnings({"serial"})
public class StoredTESFilter extends TNPersistentObject {
    public final static String TABLE_NAME = "storedtesfilters";
    public final static String STOREDTESFILTERID = "StoredTesFilterID"; // int, PK
    // Declared in the schema as a foreign key to autotagrules.AutoTagRuleID with the CASCADE
    // action.
    public final static String AUTOTAGRULEID = "AutoTagRuleID"; // int, FK
    // Callers deal in byte arrays only; the base64 encoding exists only in the stored property.
    public final static String FILTERCONTENT = "FilterContent"; // clob, base64 bytearray

    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // This guard builds the table if it is asked for while the static field is still null, so
        // callers never receive null.
        if (StoredTESFilter.schemaTable == null) {
            StoredTESFilter.initSchemaTable();
        }
        return StoredTESFilter.schemaTable;
    }

    // Rebuilds the static table that all instances share, not just this instance's copy.
    public void reinitialize() {
        StoredTESFilter.initSchemaTable();
    }

    private static SchemaTable schemaTable;

    static {
        StoredTESFilter.initSchemaTable();
    }

    private static void initSchemaTable() {
        // The key column's positional flags and the CASCADE action are passed straight to
        // SchemaColumn; changing them changes how the library treats these columns.
        StoredTESFilter.schemaTable = new SchemaTable(StoredTESFilter.TABLE_NAME,
                                                      new SchemaColumn[] {new SchemaColumn(STOREDTESFILTERID, Types.INTEGER, 0, false, 0, 0, 0, true, true, false),
                                                                          new SchemaColumn(AUTOTAGRULEID, Types.INTEGER, null, false)
                                                          .foreignKey("autotagrules", "AutoTagRuleID", SchemaColumn.CASCADE),
                                                                          new SchemaColumn(FILTERCONTENT, Types.CLOB, null, true)
        });
    }

    public Integer getStoredTESFilterID() {
        return this.getPropertyAsInteger(StoredTESFilter.STOREDTESFILTERID);
    }
    
    public void setStoredTESFilterID(Integer primaryKeyId) {
        this.setProperty(StoredTESFilter.STOREDTESFILTERID, primaryKeyId);
    }

    public byte[] getFilterContent() {
        // Decodes the stored base64 string back into the original bytes.
        return getPropertyAsByteArrayFromBase64String(FILTERCONTENT);
    }

    public void setFilterContent(byte[] content) {
        // Encodes the bytes as base64 before storing them, which keeps the CLOB column text-only.
        setPropertyByteArrayIntoBase64String(FILTERCONTENT, content);
    }

    public Integer getAutoTagRuleID() {
        return this.getPropertyAsInteger(StoredTESFilter.AUTOTAGRULEID);
    }
    
    public void setAutoTagRuleID(Integer foreignKeyId) {
        this.setProperty(StoredTESFilter.AUTOTAGRULEID, foreignKeyId);
    }
    
}
