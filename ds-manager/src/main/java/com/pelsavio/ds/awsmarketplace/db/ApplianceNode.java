/*
 * Maps rows of the appliancenodes table, which link a cloud instance ID and instance type to a
 * manager node row. One static schema is shared by all instances. It is built when the class
 * loads, rebuilt by reinitialize, and rebuilt lazily if it is found null. The typed getters and
 * setters read and write columns by name through the inherited property store, boxing the int
 * arguments of the ID setters.
 */
package com.pelsavio.ds.awsmarketplace.db;

import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.io.Serializable;

/**
 * Stores data about Appliance Nodes for AWS Marketplace installations.
 */
public class ApplianceNode extends T0PersistentObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "appliancenodes";

    public static final String APPLIANCENODEID = "ApplianceNodeID";

    public static final String MANAGERNODEID = "ManagerNodeID";

    public static final String INSTANCETYPE = "InstanceType";

    public static final String INSTANCEID = "InstanceID";

    //----- Persistence -----
    private static SchemaTable schemaTable;

    static {
        // Building the schema at class load means it exists before any instance asks for it.
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable() {
        // This guard covers the static field having been left null after loading; the table is
        // then rebuilt before it is returned.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    @Override
    public void reinitialize() {
        initSchemaTable();
    }

    /**
     * Each call replaces the shared static table, so every instance sees the new definition.
     * ManagerNodeID is a non-null integer that defaults to zero and cascades from the manager node
     * ID, so deleting a manager node also deletes its appliance rows. InstanceType and InstanceID
     * are non-null VARCHAR(254) columns that default to the empty string.
     */
    private static void initSchemaTable() {
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[]{
                new SchemaColumn(APPLIANCENODEID),
                new SchemaColumn(MANAGERNODEID, Types.INTEGER, PersistentObject.integer0, false)
                .foreignKey(ManagerNode.MANAGERNODEID, SchemaColumn.CASCADE),
                new SchemaColumn(INSTANCETYPE, Types.VARCHAR, "", false, 254),
                new SchemaColumn(INSTANCEID, Types.VARCHAR, "", false, 254)
            },
            new SchemaIndex[]{}
        );
    }

    //----- Convenience Methods -----
    public Integer getApplianceNodeID() {
        return getPropertyAsInteger(APPLIANCENODEID);
    }

    public void setApplianceNodeID(int applianceNodeID) {
        setProperty(APPLIANCENODEID, applianceNodeID);
    }

    public Integer getManagerNodeID() {
        return getPropertyAsInteger(MANAGERNODEID);
    }

    public void setManagerNodeID(int managerNodeID) {
        setProperty(MANAGERNODEID, managerNodeID);
    }

    public String getInstanceType() {
        return getPropertyAsString(INSTANCETYPE);
    }

    public void setInstanceType(String instanceType) {
        setProperty(INSTANCETYPE, instanceType);
    }

    public String getInstanceID() {
        return getPropertyAsString(INSTANCEID);
    }

    public void setInstanceID(String instanceID) {
        setProperty(INSTANCEID, instanceID);
    }

}
