/*
 * Maps a row of securityprofilepacketfilters, the link that attaches a packet filter to a security
 * profile, and exposes it through the security profile bridge interface. The constructor marks the
 * object as a bridge and names its two sides by resource keys. getBridgeID returns the row's own
 * key, while getObjectID and setObjectID read and write the packet filter ID. Generic bridge code
 * can therefore reach the linked filter without knowing this class. The shared schema is built at
 * class load and rebuilt when it is null or when reinitialize is called.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class SecurityProfilePacketFilter extends TNPersistentObject implements ISecurityProfileBridge
{
    /**
     * These names serve both as the property keys used by the accessors and as the column names in
     * the schema.
     */
    public static final String TABLE_NAME = "securityprofilepacketfilters";
    public static final String SECURITYPROFILEPACKETFILTERID = "SecurityProfilePacketFilterID";
    public static final String TBUID = "TBUID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String PACKETFILTERID = "PacketFilterID";
    public static final String ALLINTERFACETYPES = "AllInterfaceTypes";

    /**
     * One schema shared by all instances, rebuilt whole by initSchemaTable.
     */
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
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Both reference columns default to integer0. The profile reference uses CASCADE but the
        // packet filter reference uses NO_ACTION. AllInterfaceTypes defaults to true.
        schemaTable = new SchemaTable(
        		TABLE_NAME,
                new SchemaColumn[]
                {
                    new SchemaColumn(SECURITYPROFILEPACKETFILTERID), // Primary Key
                    new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                    new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, integer0, false)
                        .foreignKey("securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE),
                    new SchemaColumn(PACKETFILTERID, Types.INTEGER, integer0, false)
                        .foreignKey("packetfilters", PACKETFILTERID, SchemaColumn.NO_ACTION),
                    new SchemaColumn(ALLINTERFACETYPES, Types.BOOLEAN, Boolean.TRUE, false)
                });
    }

    public SecurityProfilePacketFilter()
    {
        // bridgeFrom names the packet filter side and bridgeTo the security profile side, both as
        // resource keys.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.packetFilter";
        this.bridgeTo = "all.databaseObjectNames.securityProfile";

        this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfilePacketFilter";
    }

    public Integer getSecurityProfilePacketFilterID()
    {
        return getPropertyAsInteger(SECURITYPROFILEPACKETFILTERID);
    }
    public void setSecurityProfilePacketFilterID(Integer securityProfilePacketFilterIDIn)
    {
        setProperty(SECURITYPROFILEPACKETFILTERID, securityProfilePacketFilterIDIn);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }
    public void setTBUID(final String tbuidIn)
    {
        setProperty(TBUID, tbuidIn);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }
    public void setSecurityProfileID(Integer securityProfileIDIn)
    {
        setProperty(SECURITYPROFILEID, securityProfileIDIn);
    }

    public Integer getPacketFilterID()
    {
        return getPropertyAsInteger(PACKETFILTERID);
    }
    public void setPacketFilterID(Integer packetFilterIDIn)
    {
        setProperty(PACKETFILTERID, packetFilterIDIn);
    }

    /**
     * Reads the boolean stored under AllInterfaceTypes, whose schema default is true.
     */
    public boolean getAllInterfaceTypes()
    {
        return getPropertyAsBoolean(ALLINTERFACETYPES);
    }
    public void setAllInterfaceTypes(boolean allInterfaceTypesIn)
    {
        setProperty(ALLINTERFACETYPES, allInterfaceTypesIn);
    }

    /**
     * Adds no checks beyond the base class validation.
     */
    public void validateProperties() throws Exception
    {
        super.validateProperties();
    }

    /**
     * The bridge ID is this link row's own primary key, not the profile ID or the filter ID.
     */
    public Integer getBridgeID()
    {
        return getSecurityProfilePacketFilterID();
    }

    /**
     * Here the object ID means the packet filter on the far side of the link, and setObjectID
     * writes the same column.
     */
    public Integer getObjectID()
    {
        return getPacketFilterID();
    }

    public void setObjectID(Integer objectIDIn)
    {
        setPacketFilterID(objectIDIn);
    }
}
