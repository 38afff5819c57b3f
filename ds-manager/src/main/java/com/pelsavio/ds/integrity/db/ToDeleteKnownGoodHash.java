/*
 * Persistent object for a row in todeleteknowngoodhashs that holds only its own key and an
 * auto-tag rule ID. A static SchemaTable built at class load describes both integer columns with a
 * zero default. Unlike the sibling objects, this class has no static schema getter and no setter
 * for the key.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class ToDeleteKnownGoodHash extends TNPersistentObject {
    public final static String TABLE_NAME = "todeleteknowngoodhashs";
    public final static String TODELETEKNOWNGOODHASHID = "ToDeleteKnownGoodHashID"; // int, PK
    /**
     * The schema declares no foreign key here, so deleting an auto-tag rule does not cascade to
     * these rows through this table's definition.
     */
    public final static String AUTOTAGRULEID = "AutoTagRuleID"; // int, no FK

    public SchemaTable getSchemaTable() {
        // This guard builds the shared table if it is still null, so getSchemaTable never returns
        // null.
        if (ToDeleteKnownGoodHash.schemaTable == null) {
            ToDeleteKnownGoodHash.initSchemaTable();
        }
        return ToDeleteKnownGoodHash.schemaTable;
    }

    public void reinitialize() {
        // Rebuilds the static table that all instances share.
        ToDeleteKnownGoodHash.initSchemaTable();
    }

    private static SchemaTable schemaTable;

    static {
        ToDeleteKnownGoodHash.initSchemaTable();
    }

    private static void initSchemaTable() {
        // Both columns get PersistentObject.integer0 as their default.
        ToDeleteKnownGoodHash.schemaTable = new SchemaTable(ToDeleteKnownGoodHash.TABLE_NAME,
                                                            new SchemaColumn[] {new SchemaColumn(TODELETEKNOWNGOODHASHID, Types.INTEGER, PersistentObject.integer0,
                                                                false, 0, 0, 0, true, true, false),
                                                                                new SchemaColumn(AUTOTAGRULEID, Types.INTEGER, PersistentObject.integer0, false)
        });
    }

    /**
     * No setter exists for this key, so callers cannot assign its value through this class.
     */
    public Integer getToDeleteKnownGoodHashID() {
        return this.getPropertyAsInteger(ToDeleteKnownGoodHash.TODELETEKNOWNGOODHASHID);
    }

    public Integer getAutoTagRuleID() {
        return this.getPropertyAsInteger(ToDeleteKnownGoodHash.AUTOTAGRULEID);
    }

    public void setAutoTagRuleID(Integer foreignKeyId) {
        this.setProperty(ToDeleteKnownGoodHash.AUTOTAGRULEID, foreignKeyId);
    }

}
