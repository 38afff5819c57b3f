/*
 * Maps one row of the hostinterfaceips table, one address of an interface, with its static schema
 * set up the same way as HostInterface's. An address row links to its interface through
 * HostInterfaceID and holds the address text. Its icon, summary name and string form all come from
 * that address text.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;

/**
 * An address (with its prefix, when the agent gave one) of a computer's network interface.
 */
public class HostInterfaceIP extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostinterfaceips";
    public static final String HOSTINTERFACEIPID = "HostInterfaceIPID";
    public static final String HOSTINTERFACEID = "HostInterfaceID";
    public static final String IP = "IP";

    public static final AssetPath ICON_IP = new AssetPath(CoreNamespace.CNS, "images/icons/ip.svg");


    /**
     * Shared by every instance and rebuilt in place by reinitialize, which affects all of them.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // Builds the schema again if it is null, so getSchemaTable never returns null.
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
        // HostInterfaceID may not be null and is declared as a foreign key to hostinterfaces with
        // SchemaColumn.CASCADE, so an address always belongs to an interface.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTINTERFACEIPID),
            new SchemaColumn(HOSTINTERFACEID, Types.INTEGER, null, false).foreignKey(HostInterface.TABLE_NAME, HostInterface.HOSTINTERFACEID, SchemaColumn.CASCADE),
            new SchemaColumn(IP, Types.VARCHAR, "", false, 254) });
    }

    public HostInterfaceIP()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostInterfaceIP";
    }

    public Integer getHostInterfaceIPID()
    {
        return getPropertyAsInteger(HOSTINTERFACEIPID);
    }

    public void setHostInterfaceIPID(Integer hostInterfaceIPID)
    {
        setProperty(HOSTINTERFACEIPID, hostInterfaceIPID);
    }

    public Integer getHostInterfaceID()
    {
        return getPropertyAsInteger(HOSTINTERFACEID);
    }

    public void setHostInterfaceID(Integer hostInterfaceID)
    {
        setProperty(HOSTINTERFACEID, hostInterfaceID);
    }

    public String getIP()
    {
        return getPropertyAsString(IP);
    }

    public void setIP(String iP)
    {
        setProperty(IP, iP);
    }


    public String getIcon()
    {
        return ICON_IP.getEffectivePath();
    }

    public String getSummaryName()
    {
        // The summary name is the stored address text itself, prefix included when the agent gave
        // one.
        return getIP();
    }

    public String toString()
    {
        return getIP();
    }
}
