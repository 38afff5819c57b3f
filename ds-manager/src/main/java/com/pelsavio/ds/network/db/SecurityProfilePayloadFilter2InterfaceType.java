/*
 * Maps a row of securityprofilepayloadfilter2interfacetypes, which attaches an interface type to
 * one SecurityProfilePayloadFilter2 link row. Its foreign key takes both the table and the column
 * name from SecurityProfilePayloadFilter2's static fields when the schema is built, so this schema
 * follows whatever those fields hold at that moment. getSecurityProfileBridgeID and its setter
 * expose the parent link ID under the interface's name, while BridgeID is the row's own key. The
 * static schema is built at class load and rebuilt when it is null or when reinitialize is called.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IInterfaceTypeBridge;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class SecurityProfilePayloadFilter2InterfaceType extends TNPersistentObject implements IInterfaceTypeBridge {
	
	/**
	 * reinitialize does not reset this field, so a rebuilt schema uses its current value.
	 */
	public static String TABLE_NAME = "securityprofilepayloadfilter2interfacetypes";
    public static final String BRIDGEID = "BridgeID";
    public static final String TBUID = "TBUID";
    /**
     * Same text as the parent's key name. The schema uses this field for the local column and the
     * parent's own field for the referenced column.
     */
    public static String SECURITYPROFILEPAYLOADFILTER2ID = "SecurityProfilePayloadFilter2ID";
    public static final String INTERFACETYPEID = "InterfaceTypeID";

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

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
    	
        // Both reference columns default to integer0 and use CASCADE, so each one follows its
        // parent under that rule.
        schemaTable = 
        		new SchemaTable(
                		TABLE_NAME,
                        new SchemaColumn[] {
                            new SchemaColumn(BRIDGEID), // Primary Key
                            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                            new SchemaColumn(SECURITYPROFILEPAYLOADFILTER2ID, Types.INTEGER, integer0, false)
                                .foreignKey(SecurityProfilePayloadFilter2.TABLE_NAME, SecurityProfilePayloadFilter2.SECURITYPROFILEPAYLOADFILTER2ID, SchemaColumn.CASCADE),
                            new SchemaColumn(INTERFACETYPEID, Types.INTEGER, integer0, false)
                                .foreignKey("interfacetypes", INTERFACETYPEID, SchemaColumn.CASCADE)
                        });
        
    }

    public SecurityProfilePayloadFilter2InterfaceType() {
    	
        // Marks this object as a bridge from an interface type to the security profile
        // PayloadFilter2 link.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.interfaceType";
        this.bridgeTo = "all.databaseObjectNames.securityProfilePayloadFilter2";

        this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfilePayloadFilter2InterfaceType";
        
    }

    /**
     * This row's own key, which differs from the parent link ID returned by
     * getSecurityProfileBridgeID.
     */
    public Integer getBridgeID() {
        return getPropertyAsInteger(BRIDGEID);
    }
    public void setBridgeID(Integer bridgeIDIn) {
        setProperty(BRIDGEID, bridgeIDIn);
    }

    public String getTBUID() {
        return getPropertyAsString(TBUID);
    }
    public void setTBUID(final String tbuidIn) {
        setProperty(TBUID, tbuidIn);
    }

    public Integer getSecurityProfilePayloadFilter2ID() {
        return getPropertyAsInteger(SECURITYPROFILEPAYLOADFILTER2ID);
    }
    public void setSecurityProfilePayloadFilter2ID(Integer securityProfilePayloadFilter2IDIn) {
        setProperty(SECURITYPROFILEPAYLOADFILTER2ID, securityProfilePayloadFilter2IDIn);
    }

    public Integer getInterfaceTypeID() {
        return getPropertyAsInteger(INTERFACETYPEID);
    }
    public void setInterfaceTypeID(Integer interfaceTypeIDIn) {
        setProperty(INTERFACETYPEID, interfaceTypeIDIn);
    }

    /**
     * Adds no checks beyond the base class validation.
     */
    public void validateProperties() throws Exception {
        super.validateProperties();
    }

    /**
     * Returns the parent link row's key, the same value SecurityProfilePayloadFilter2.getBridgeID
     * gives for that row.
     */
    public Integer getSecurityProfileBridgeID() {
        return getSecurityProfilePayloadFilter2ID();
    }

    public void setSecurityProfileBridgeID(Integer securityProfileBridgeIDIn) {
        setSecurityProfilePayloadFilter2ID(securityProfileBridgeIDIn);
    }
}
