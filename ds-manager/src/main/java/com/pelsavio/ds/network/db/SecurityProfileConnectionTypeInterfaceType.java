/*
 * Maps rows of securityprofileconnectiontypeinterfacetypes, each attaching one interface type to
 * one securityprofileconnectiontypes row. Like that class, it is a bridge: the constructor sets
 * the bridge flag and resource keys. A static schema table, built on load and rebuilt by
 * reinitialize or when null, defines the columns. The IInterfaceTypeBridge methods treat the
 * parent row id as the security profile bridge id.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IInterfaceTypeBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * Represents the joining relationship between securityprofileconnectiontypes and interfacetypes.
 */
public class SecurityProfileConnectionTypeInterfaceType extends TNPersistentObject implements IInterfaceTypeBridge {

    public static String TABLE_NAME = "securityprofileconnectiontypeinterfacetypes";

    public final static String BRIDGEID = "BridgeID";
    public final static String TBUID = "TBUID";
    public static String SECURITYPROFILECONNECTIONTYPEID = "SecurityProfileConnectionTypeID";
    public final static String INTERFACETYPEID = "InterfaceTypeID";


    /**
     * Shared by every instance; reinitialize on any instance replaces it for all.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
        	initSchemaTable();
        }
        return (schemaTable);
    }

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // Both foreign keys are declared CASCADE: one to the security profile connection type
        // table, one to interfacetypes. The parent table and key column come from
        // SecurityProfileConnectionType's constants, so changing those constants changes this
        // schema too.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn(BRIDGEID),
                new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                new SchemaColumn(SECURITYPROFILECONNECTIONTYPEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey(
                        SecurityProfileConnectionType.TABLE_NAME, SecurityProfileConnectionType.SECURITYPROFILECONNECTIONTYPEID, SchemaColumn.CASCADE),
                new SchemaColumn(INTERFACETYPEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey(
                        "interfacetypes", INTERFACETYPEID, SchemaColumn.CASCADE), });
    }

    public SecurityProfileConnectionTypeInterfaceType() {
        bridge = true;
        bridgeFrom = "all.databaseObjectNames.interfaceType";
        bridgeTo = "all.databaseObjectNames.securityProfileConnectionType";
        friendlyNameResourceKey = "all.databaseObjectNames.securityProfileConnectionTypeInterfaceType";
    }

    /**
     * This row's primary key, stored in the BridgeID column rather than in a column named after
     * the table.
     */
    public Integer getBridgeID() {
        return (getPropertyAsInteger(BRIDGEID));
    }

    public void setBridgeID(Integer id) {
        setProperty(BRIDGEID, id);
    }

    public String getTBUID() {
        return (getPropertyAsString(TBUID));
    }

    public void setTBUID(String tbuid) {
        setProperty(TBUID, tbuid);
    }

    public Integer getSecurityProfileConnectionTypeID() {
        return (getPropertyAsInteger(SECURITYPROFILECONNECTIONTYPEID));
    }
    
    public void setSecurityProfileConnectionTypeID(Integer id) {
        setProperty(SECURITYPROFILECONNECTIONTYPEID, id);
    }

    public Integer getInterfaceTypeID() {
        return (getPropertyAsInteger(INTERFACETYPEID));
    }

    public void setInterfaceTypeID(Integer id) {
        setProperty(INTERFACETYPEID, id);
    }
    
    @Override
    public void validateProperties() throws Exception {
        super.validateProperties();
    }

    /**
     * Returns the parent row id, the same value SecurityProfileConnectionType reports from its
     * getBridgeID; the setter writes that same column.
     */
    public Integer getSecurityProfileBridgeID() {
        return (getSecurityProfileConnectionTypeID());
    }

    public void setSecurityProfileBridgeID(Integer id) {
        setSecurityProfileConnectionTypeID(id);
    }
}
