/*
 * Maps one row of the agentinstallerplugins table onto a persistent object, linking an agent
 * installer to one plug-in internal name. The static schemaTable lists the three columns, and the
 * getters and setters read and write the object's properties by those same column names. The
 * schema is built once when the class loads, built again lazily if the field is found null, and
 * rebuilt on each reinitialize call. Every instance shares that one schema.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A plug-in that an agent package holds (such as RELAY), by the internal name its manifest gives,
 * so that the packages that can make a computer a relay can be found.
 */
public class AgentInstallerPlugin extends T0PersistentObject
{
    public static final String TABLE_NAME = "agentinstallerplugins";
    public static final String AGENTINSTALLERPLUGINID = "AgentInstallerPluginID";
    public static final String AGENTINSTALLERID = "AgentInstallerID";
    public static final String INTERNALNAME = "InternalName";

    /**
     * Shared by all instances: getSchemaTable on any instance returns this object, and
     * reinitialize on any instance replaces it for all of them.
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
        // AgentInstallerID must be set (not nullable, default 0) and carries a cascading foreign
        // key to agentinstallers. InternalName is not nullable, defaults to "" and holds at most
        // 254 characters, so longer plug-in names will not fit.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(AGENTINSTALLERPLUGINID),
            new SchemaColumn(AGENTINSTALLERID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("agentinstallers", "AgentInstallerID", SchemaColumn.CASCADE),
            new SchemaColumn(INTERNALNAME, Types.VARCHAR, "", false, 254) });
    }

    public AgentInstallerPlugin()
    {
        // The base class holds this key, which names the kind of object for display.
        this.friendlyNameResourceKey = "all.databaseObjectNames.agentInstallerPlugin";
    }

    public Integer getAgentInstallerPluginID()
    {
        return getPropertyAsInteger(AGENTINSTALLERPLUGINID);
    }

    public void setAgentInstallerPluginID(Integer agentInstallerPluginID)
    {
        setProperty(AGENTINSTALLERPLUGINID, agentInstallerPluginID);
    }

    public Integer getAgentInstallerID()
    {
        return getPropertyAsInteger(AGENTINSTALLERID);
    }

    public void setAgentInstallerID(Integer agentInstallerID)
    {
        setProperty(AGENTINSTALLERID, agentInstallerID);
    }

    public String getInternalName()
    {
        return getPropertyAsString(INTERNALNAME);
    }

    public void setInternalName(String internalName)
    {
        setProperty(INTERNALNAME, internalName);
    }
}
