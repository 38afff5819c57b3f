/*
 * Maps a row of securityprofilepayloadfilter2s, linking a security profile to a PayloadFilter2
 * record. It exposes the row through the same bridge interface that SecurityProfilePacketFilter
 * implements. getBridgeID returns the row's own key, while getObjectID and setObjectID read and
 * write PayloadFilter2ID, the object on the far side of the link. The constructor flags the object
 * as a bridge and sets resource keys for both sides and for its friendly name. The schema is
 * static and shared, built at class load and rebuilt when it is null or when reinitialize is
 * called.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class SecurityProfilePayloadFilter2 extends TNPersistentObject implements ISecurityProfileBridge {
	
	/**
	 * SecurityProfilePayloadFilter2InterfaceType also reads this as the target table of its
	 * foreign key.
	 */
	public static final String TABLE_NAME = "securityprofilepayloadfilter2s";
	
    /**
     * Not final, and SecurityProfilePayloadFilter2InterfaceType reads it as the target column of
     * its foreign key. The value held here therefore shapes that schema as well.
     */
    public static String SECURITYPROFILEPAYLOADFILTER2ID = "SecurityProfilePayloadFilter2ID"; // primary key ID
    public static final String TBUID = "TBUID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    public static final String ALLINTERFACETYPES = "AllInterfaceTypes";
    
    /**
     * One schema shared by all instances, rebuilt whole by initSchemaTable.
     */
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
    	
        // The profile reference uses CASCADE and the PayloadFilter2 reference uses NO_ACTION. Both
        // default to integer0, and AllInterfaceTypes defaults to true.
        schemaTable = 
        		new SchemaTable(
                		TABLE_NAME,
                        new SchemaColumn[] {
                            new SchemaColumn(SECURITYPROFILEPAYLOADFILTER2ID), // Primary Key
                            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, integer0, false)
                                .foreignKey("securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE),
                            new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, integer0, false)
                            .foreignKey("payloadfilter2s", PAYLOADFILTER2ID, SchemaColumn.NO_ACTION),
                            new SchemaColumn(ALLINTERFACETYPES, Types.BOOLEAN, Boolean.TRUE, false)
                        });
        
    }

    public SecurityProfilePayloadFilter2() {
    	
        // bridgeFrom is the PayloadFilter2 side and bridgeTo the security profile side, both given
        // as resource keys.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.payloadFilter2";
        this.bridgeTo = "all.databaseObjectNames.securityProfile";
        
        this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfilePayloadFilter2";
        
    }

    public Integer getSecurityProfilePayloadFilter2ID() {
        return getPropertyAsInteger(SECURITYPROFILEPAYLOADFILTER2ID);
    }
    public void setSecurityProfilePayloadFilter2ID(Integer securityProfilePayloadFilter2IDIn) {
        setProperty(SECURITYPROFILEPAYLOADFILTER2ID, securityProfilePayloadFilter2IDIn);
    }

    public String getTBUID() {
        return getPropertyAsString(TBUID);
    }
    public void setTBUID(final String tbuidIn)
    {
        setProperty(TBUID, tbuidIn);
    }

    public Integer getSecurityProfileID() {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }
    public void setSecurityProfileID(Integer securityProfileIDIn) {
        setProperty(SECURITYPROFILEID, securityProfileIDIn);
    }

    public Integer getPayloadFilter2ID() {
        return getPropertyAsInteger(PAYLOADFILTER2ID);
    }
    public void setPayloadFilter2ID(Integer payloadFilter2IDIn) {
        setProperty(PAYLOADFILTER2ID, payloadFilter2IDIn);
    }

    /**
     * Reads the boolean stored under AllInterfaceTypes, whose schema default is true.
     */
    public boolean getAllInterfaceTypes() {
        return getPropertyAsBoolean(ALLINTERFACETYPES);
    }
    public void setAllInterfaceTypes(boolean allInterfaceTypesIn) {
        setProperty(ALLINTERFACETYPES, allInterfaceTypesIn);
    }

    /**
     * Adds no checks beyond the base class validation.
     */
    public void validateProperties() throws Exception {
        super.validateProperties();
    }

    /**
     * The bridge ID is this link row's own key, not the profile ID or the PayloadFilter2 ID.
     */
    public Integer getBridgeID() {
        return getSecurityProfilePayloadFilter2ID();
    }

    /**
     * The object ID is the PayloadFilter2 being linked, and setObjectID writes the same column.
     */
    public Integer getObjectID() {
        return getPayloadFilter2ID();
    }

    public void setObjectID(Integer objectIDIn) {
        setPayloadFilter2ID(objectIDIn);
    }
}
