/*
 * Maps a row of securityprofilepacketfilterinterfacetypes, which links one
 * security-profile-to-packet-filter row to an interface type. Its SecurityProfilePacketFilterID
 * column points at the link row of SecurityProfilePacketFilter, so the chain runs from the
 * interface type to that link row and on to the profile and the filter. getSecurityProfileBridgeID
 * and its setter expose that column under the interface's name, while the row's own key is
 * BridgeID. The shared schema is built at class load and rebuilt when it is null or when
 * reinitialize is called.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IInterfaceTypeBridge;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class SecurityProfilePacketFilterInterfaceType extends TNPersistentObject implements IInterfaceTypeBridge
{
	/**
	 * Not final, so it can be reassigned, but reinitialize sets it back to this literal before
	 * rebuilding.
	 */
	public static String TABLE_NAME = "securityprofilepacketfilterinterfacetypes";
    public static final String BRIDGEID = "BridgeID";
    public static final String TBUID = "TBUID";
    public static final String SECURITYPROFILEPACKETFILTERID = "SecurityProfilePacketFilterID";
    public static final String INTERFACETYPEID = "InterfaceTypeID";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }

        return schemaTable;
    }

    public void reinitialize()
    {
    	// Restores the literal table name before rebuilding, so the rebuilt schema always uses it
    	// whatever TABLE_NAME held before.
    	TABLE_NAME = "securityprofilepacketfilterinterfacetypes";
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Both reference columns default to integer0 and use CASCADE. The first targets the
        // SecurityProfilePacketFilterID key of securityprofilepacketfilters.
        schemaTable = new SchemaTable(
        		TABLE_NAME,
                new SchemaColumn[]
                {
                    new SchemaColumn(BRIDGEID), // Primary Key
                    new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                    new SchemaColumn(SECURITYPROFILEPACKETFILTERID, Types.INTEGER, integer0, false)
                        .foreignKey("securityprofilepacketfilters", SECURITYPROFILEPACKETFILTERID, SchemaColumn.CASCADE),
                    new SchemaColumn(INTERFACETYPEID, Types.INTEGER, integer0, false)
                        .foreignKey("interfacetypes", INTERFACETYPEID, SchemaColumn.CASCADE)
                });
    }

    public SecurityProfilePacketFilterInterfaceType()
    {
        // Marks this object as a bridge from an interface type to a security profile packet filter
        // link.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.interfaceType";
        this.bridgeTo = "all.databaseObjectNames.securityProfilePacketFilter";

        this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfilePacketFilterInterfaceType";
    }

    /**
     * Unlike SecurityProfilePacketFilter, this row's key column is named BridgeID.
     */
    public Integer getBridgeID()
    {
        return getPropertyAsInteger(BRIDGEID);
    }
    public void setBridgeID(Integer bridgeIDIn)
    {
        setProperty(BRIDGEID, bridgeIDIn);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }
    public void setTBUID(final String tbuidIn)
    {
        setProperty(TBUID, tbuidIn);
    }

    public Integer getSecurityProfilePacketFilterID()
    {
        return getPropertyAsInteger(SECURITYPROFILEPACKETFILTERID);
    }
    public void setSecurityProfilePacketFilterID(Integer securityProfilePacketFilterIDIn)
    {
        setProperty(SECURITYPROFILEPACKETFILTERID, securityProfilePacketFilterIDIn);
    }

    public Integer getInterfaceTypeID()
    {
        return getPropertyAsInteger(INTERFACETYPEID);
    }
    public void setInterfaceTypeID(Integer interfaceTypeIDIn)
    {
        setProperty(INTERFACETYPEID, interfaceTypeIDIn);
    }

    /**
     * Adds no checks beyond the base class validation.
     */
    public void validateProperties() throws Exception
    {
        super.validateProperties();
    }

    /**
     * Maps the interface's bridge ID onto the parent link row's ID, the same value that
     * SecurityProfilePacketFilter.getBridgeID returns for that row.
     */
    public Integer getSecurityProfileBridgeID()
    {
        return getSecurityProfilePacketFilterID();
    }

    public void setSecurityProfileBridgeID(Integer securityProfileBridgeIDIn)
    {
        setSecurityProfilePacketFilterID(securityProfileBridgeIDIn);
    }
}
