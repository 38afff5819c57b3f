/*
 * Maps rows of securityprofileconnectiontypes as a bridge record linking a security profile to a
 * connection type. The constructor marks each object as a bridge and sets resource keys naming its
 * two ends and itself. A static schema table, built on class load and rebuilt by reinitialize or
 * when null, defines the columns, and getters and setters use them as named properties. The
 * ISecurityProfileBridge methods expose the row id as the bridge id and the connection type id as
 * the object id.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * Represents the relationship between securityprofiles and connectiontypes.
 */
public class SecurityProfileConnectionType extends TNPersistentObject implements ISecurityProfileBridge {

    public final static String TABLE_NAME = "securityprofileconnectiontypes";

    public static String SECURITYPROFILECONNECTIONTYPEID = "SecurityProfileConnectionTypeID";
    public final static String TBUID = "TBUID";
    public final static String SECURITYPROFILEID = "SecurityProfileID";
    public final static String CONNECTIONTYPEID = "ConnectionTypeID";
    public final static String ALLINTERFACETYPES = "AllInterfaceTypes";

    /**
     * Shared by every instance; reinitialize on any instance replaces it for all of them.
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
        // The two foreign keys use different actions: SecurityProfileID to securityprofiles is
        // declared CASCADE, while ConnectionTypeID to connectiontypes is NO_ACTION. TBUID is a
        // non-null VARCHAR of length 254 defaulting to an empty string, and AllInterfaceTypes is a
        // non-null boolean defaulting to true.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn(SECURITYPROFILECONNECTIONTYPEID),
                new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey(
                        "securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE),
                new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey(
                        "connectiontypes", CONNECTIONTYPEID, SchemaColumn.NO_ACTION),
                new SchemaColumn(ALLINTERFACETYPES, Types.BOOLEAN, Boolean.TRUE, false), });
    }

    /**
     * Bridge metadata is set per instance in the constructor. Every object built this way carries
     * it, including the empty instance that retrieveByPK in the peer hands to PersistentPeer.
     */
    public SecurityProfileConnectionType() {
        bridge = true;
        bridgeFrom = "all.databaseObjectNames.connectionType";
        bridgeTo = "all.databaseObjectNames.securityProfile";
        friendlyNameResourceKey = "all.databaseObjectNames.securityProfileConnectionType";
    }

    public Integer getSecurityProfileConnectionTypeID() {
        return (getPropertyAsInteger(SECURITYPROFILECONNECTIONTYPEID));
    }

    public void setSecurityProfileConnectionTypeID(Integer id) {
        setProperty(SECURITYPROFILECONNECTIONTYPEID, id);
    }

    public String getTBUID() {
        return (getPropertyAsString(TBUID));
    }

    public void setTBUID(String tbuid) {
        setProperty(TBUID, tbuid);
    }

    public Integer getSecurityProfileID() {
        return (getPropertyAsInteger(SECURITYPROFILEID));
    }

    public void setSecurityProfileID(Integer id) {
        setProperty(SECURITYPROFILEID, id);
    }

    public Integer getConnectionTypeID() {
        return (getPropertyAsInteger(CONNECTIONTYPEID));
    }

    public void setConnectionTypeID(Integer id) {
        setProperty(CONNECTIONTYPEID, id);
    }

    public boolean getAllInterfaceTypes() {
        return (getPropertyAsBoolean(ALLINTERFACETYPES));
    }

    public void setAllInterfaceTypes(boolean allInterfaceTypes) {
        setProperty(ALLINTERFACETYPES, allInterfaceTypes);
    }

    /**
     * Adds no checks beyond the superclass.
     */
    @Override
    public void validateProperties() throws Exception {
        super.validateProperties();
    }

    /**
     * The bridge id is this row's primary key. SecurityProfileConnectionTypeInterfaceType rows
     * store this same value as their security profile bridge id.
     */
    public Integer getBridgeID() {
        return (getSecurityProfileConnectionTypeID());
    }

    /**
     * The far end of the bridge is the connection type, and setObjectID writes that same column.
     */
    public Integer getObjectID() {
        return (getConnectionTypeID());
    }
    
    public void setObjectID(Integer id) {
        setConnectionTypeID(id);
    }
}
