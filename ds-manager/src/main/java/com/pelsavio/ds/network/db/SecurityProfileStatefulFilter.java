/*
 * Maps rows of the securityprofilestatefulfilters table onto a persistent object. A single static
 * SchemaTable, built when the class loads and rebuilt on request, describes the columns to the
 * base class. The typed getters and setters read and write base-class properties keyed by the same
 * column-name constants. The constructor marks each instance as a bridge between a stateful filter
 * and a security profile.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * One row assigns a stateful filter to one interface type of a security profile. The assignment
 * for all interfaces is not stored here but in the profile's StatefulFilterID.
 */
public class SecurityProfileStatefulFilter extends TNPersistentObject
{
    /**
     * The schema and the accessors both use these constants, so a column name is changed here in
     * one place.
     */
    public static final String TABLE_NAME = "securityprofilestatefulfilters";
    public static final String SECURITYPROFILESTATEFULFILTERID = "SecurityProfileStatefulFilterID";
    public static final String TBUID = "TBUID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String INTERFACETYPEID = "InterfaceTypeID";
    public static final String STATEFULFILTERID = "StatefulFilterID";

    /**
     * Static, so every instance and every reinitialize call shares and replaces the same table
     * description.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    /**
     * Rebuilds the description if the field is null; otherwise it returns the shared table built
     * in the static block.
     */
    public SchemaTable getSchemaTable()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }

        return schemaTable;
    }

    /**
     * Replaces the shared schema for all instances, not just this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Deleting the security profile or the interface type removes the row; a stateful filter
        // that is still assigned is not deleted with it (NO_ACTION).
        schemaTable = new SchemaTable(
                TABLE_NAME,
                new SchemaColumn[]
                {
                    new SchemaColumn(SECURITYPROFILESTATEFULFILTERID), // Primary Key
                    new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                    new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, integer0, false)
                        .foreignKey("securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE),
                    new SchemaColumn(INTERFACETYPEID, Types.INTEGER, integer0, false)
                        .foreignKey("interfacetypes", INTERFACETYPEID, SchemaColumn.CASCADE),
                    new SchemaColumn(STATEFULFILTERID, Types.INTEGER, integer0, false)
                        .foreignKey("statefulfilters", STATEFULFILTERID, SchemaColumn.NO_ACTION)
                });
    }

    /**
     * The bridge fields name the two linked object kinds with the same all.databaseObjectNames
     * keys used for friendlyNameResourceKey.
     */
    public SecurityProfileStatefulFilter()
    {
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.statefulFilter";
        this.bridgeTo = "all.databaseObjectNames.securityProfile";

        this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfileStatefulFilter";
    }

    /**
     * Each getter converts the stored property with getPropertyAsInteger or getPropertyAsString,
     * and each setter stores the value under its column constant.
     */
    public Integer getSecurityProfileStatefulFilterID()
    {
        return getPropertyAsInteger(SECURITYPROFILESTATEFULFILTERID);
    }
    public void setSecurityProfileStatefulFilterID(Integer securityProfileStatefulFilterIDIn)
    {
        setProperty(SECURITYPROFILESTATEFULFILTERID, securityProfileStatefulFilterIDIn);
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

    public Integer getInterfaceTypeID()
    {
        return getPropertyAsInteger(INTERFACETYPEID);
    }
    public void setInterfaceTypeID(Integer interfaceTypeIDIn)
    {
        setProperty(INTERFACETYPEID, interfaceTypeIDIn);
    }

    public Integer getStatefulFilterID()
    {
        return getPropertyAsInteger(STATEFULFILTERID);
    }
    public void setStatefulFilterID(Integer statefulFilterIDIn)
    {
        setProperty(STATEFULFILTERID, statefulFilterIDIn);
    }

    /**
     * Adds no checks of its own; exceptions from the base validation reach the caller.
     */
    public void validateProperties() throws Exception
    {
        super.validateProperties();
    }
}
