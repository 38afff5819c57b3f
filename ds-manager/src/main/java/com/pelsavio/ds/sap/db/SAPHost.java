/*
 * Holds the SAP state of one computer as a row of the saphosts table, tied to the computer by a
 * unique host foreign key. The schema is built into a static field by the static initializer and
 * shared by every instance. getSchemaTable rebuilds it when that field is null, and reinitialize
 * rebuilds it on request. Values live in the inherited property map under their column names, and
 * a new row's SAPState column defaults to SAP_STATE_INHERITED.
 */
package com.pelsavio.ds.sap.db;

import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.sap.SAPPluginConstants;

/**
 * The SAP part of a computer: its SAP state, -1 when it inherits the state of its policy.
 */
public class SAPHost extends HostExtension {

    public static final String TABLE_NAME = "saphosts";
    public static final String SAPHOSTID = "SAPHostID";
    public static final String SAPSTATE = "SAPState";

    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Replaces the shared schema with a freshly built one, so every instance sees the new table
     * definition from then on.
     */
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // One row a computer, so the host foreign key is unique.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
                new SchemaColumn(SAPHOSTID),
                DatabaseManager.getHostForeignKeyColumn().uniqueKey(),
                new SchemaColumn(SAPSTATE, Types.INTEGER, Integer.valueOf(SAPPluginConstants.SAP_STATE_INHERITED), false)
            });
    }

    public SAPHost() {
        friendlyNameResourceKey = "all.databaseObjectNames.sapHost";
    }

    public Integer getSAPHostID() {
        return getPropertyAsInteger(SAPHOSTID);
    }

    public void setSAPHostID(Integer sapHostID) {
        setProperty(SAPHOSTID, sapHostID);
    }

    public Integer getHostID() {
        return getPropertyAsInteger("HostID");
    }

    public void setHostID(Integer hostID) {
        setProperty("HostID", hostID);
    }

    public int getSAPState() {
        return getPropertyAsInteger(SAPSTATE);
    }

    public void setSAPState(int sapState) {
        setProperty(SAPSTATE, sapState);
    }
}
