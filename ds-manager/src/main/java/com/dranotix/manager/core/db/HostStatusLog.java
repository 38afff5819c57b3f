/*
 * Maps one row of the hoststatuslog table. The row is keyed by a HostID column declared here
 * instead of the host foreign-key column that the other tables use. Each column has a default:
 * empty text for strings, 0 for AgentStateCode, -1 for PolicyStatus and TRUE for RequireUpdate.
 * The int and boolean getters turn null into fixed values of their own. The GUID and username
 * accessors map null to empty text in both directions.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * What the integration API last reported of a computer to the connected product (IntegrationAPI):
 * the agent's GUID and state, the IP address, the policy state and the signed-in user. The key is the
 * HostID; rows stay when the computer is deleted, so that the next report can unregister it.
 * RequireUpdate marks rows whose computer changed since the last report.
 */
public class HostStatusLog extends TNPersistentObject
{
    public static final String TABLE_NAME = "hoststatuslog";
    public static final String HOSTID = "HostID";
    public static final String AGENTGUID = "AgentGUID";
    public static final String AGENTSTATECODE = "AgentStateCode";
    public static final String LASTIPUSED = "LastIPUsed";
    public static final String POLICYSTATUS = "PolicyStatus";
    public static final String SECURITYPROFILETBUID = "SecurityProfileTBUID";
    public static final String USERGUID = "UserGUID";
    public static final String USERNAME = "Username";
    public static final String REQUIREUPDATE = "RequireUpdate";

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
        // Replaces the shared static table for every instance.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // HostID uses the long SchemaColumn constructor instead of DatabaseManager's host key
        // column. The other columns give a type, a default, a flag and, for text, a maximum
        // length.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn<Integer>(HOSTID, Types.INTEGER, null, false, 0, 0, 0, true, false, false),
            new SchemaColumn(AGENTGUID, Types.VARCHAR, "", false, 64),
            new SchemaColumn(AGENTSTATECODE, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(LASTIPUSED, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(POLICYSTATUS, Types.INTEGER, Integer.valueOf(-1), false),
            new SchemaColumn(SECURITYPROFILETBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(USERGUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(USERNAME, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(REQUIREUPDATE, Types.BOOLEAN, Boolean.TRUE, false) });
    }

    public HostStatusLog()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostStatusLog";
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public int getAgentStateCode()
    {
        Integer value = getPropertyAsInteger(AGENTSTATECODE);
        // A null property reads as 0, the same as the column default.
        return value == null ? 0 : value.intValue();
    }

    public void setAgentStateCode(int agentStateCode)
    {
        setProperty(AGENTSTATECODE, agentStateCode);
    }

    public String getLastIPUsed()
    {
        // Unlike AgentGUID and Username, this getter and those for SecurityProfileTBUID and
        // UserGUID can return null.
        return getPropertyAsString(LASTIPUSED);
    }

    public void setLastIPUsed(String lastIPUsed)
    {
        setProperty(LASTIPUSED, lastIPUsed);
    }

    public int getPolicyStatus()
    {
        Integer value = getPropertyAsInteger(POLICYSTATUS);
        // A null property reads as 0, not as the column default of -1. A caller therefore cannot
        // tell an unset value from a stored 0.
        return value == null ? 0 : value.intValue();
    }

    public void setPolicyStatus(int policyStatus)
    {
        setProperty(POLICYSTATUS, policyStatus);
    }

    public String getSecurityProfileTBUID()
    {
        return getPropertyAsString(SECURITYPROFILETBUID);
    }

    public void setSecurityProfileTBUID(String securityProfileTBUID)
    {
        setProperty(SECURITYPROFILETBUID, securityProfileTBUID);
    }

    public String getUserGUID()
    {
        return getPropertyAsString(USERGUID);
    }

    public void setUserGUID(String userGUID)
    {
        setProperty(USERGUID, userGUID);
    }

    public boolean getRequireUpdate()
    {
        Boolean value = getPropertyAsBoolean(REQUIREUPDATE);
        // Null reads as false, although the column default is TRUE.
        return value != null && value.booleanValue();
    }

    public void setRequireUpdate(boolean requireUpdate)
    {
        setProperty(REQUIREUPDATE, requireUpdate);
    }


    public String getAgentGUID()
    {
        String agentGUID = getPropertyAsString(AGENTGUID);
        // Maps a null property to empty text, so rows read with a null value still give a non-null
        // GUID.
        return agentGUID == null ? "" : agentGUID;
    }

    public void setAgentGUID(String agentGUID)
    {
        // Stores empty text for null, matching the column default. This setter therefore never
        // leaves the property null.
        setProperty(AGENTGUID, agentGUID == null ? "" : agentGUID);
    }

    public String getUsername()
    {
        String username = getPropertyAsString(USERNAME);
        // Like getAgentGUID, this never returns null.
        return username == null ? "" : username;
    }

    public void setUsername(String username)
    {
        // Stores empty text for null, like setAgentGUID.
        setProperty(USERNAME, username == null ? "" : username);
    }
}
