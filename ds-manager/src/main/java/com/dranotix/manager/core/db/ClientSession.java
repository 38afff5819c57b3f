package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A session of an administrator (console or API), from sign-in to sign-out or expiry, found by its
 * session ID (SID). The SID of a tenant's session ends with a colon and the tenant's GUID, so that a
 * request can be routed to its tenant before any lookup.
 */
public class ClientSession extends TNPersistentObject
{
    public static final String TABLE_NAME = "clientsessions";
    public static final String CLIENTSESSIONID = "ClientSessionID";
    public static final String SID = "SID";
    public static final String RID = "RID";
    public static final String ADMINISTRATORID = "AdministratorID";
    public static final String ACCESSTYPE = "AccessType";
    public static final String CREATED = "Created";
    public static final String LASTACTIVITY = "LastActivity";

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
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(CLIENTSESSIONID),
            new SchemaColumn(SID, Types.VARCHAR, "", false, 254).uniqueKey(),
            new SchemaColumn(RID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(ADMINISTRATORID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administrators", "AdministratorID", SchemaColumn.CASCADE),
            new SchemaColumn(ACCESSTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(CREATED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(LASTACTIVITY, Types.TIMESTAMP, new Date(), false) });
    }

    public ClientSession()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.clientSession";
    }

    public Integer getClientSessionID()
    {
        return getPropertyAsInteger(CLIENTSESSIONID);
    }

    public void setClientSessionID(Integer clientSessionID)
    {
        setProperty(CLIENTSESSIONID, clientSessionID);
    }

    public String getSID()
    {
        return getPropertyAsString(SID);
    }

    public void setSID(String sID)
    {
        setProperty(SID, sID);
    }

    public String getRID()
    {
        return getPropertyAsString(RID);
    }

    public void setRID(String rID)
    {
        setProperty(RID, rID);
    }

    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }

    public int getAccessType()
    {
        Integer value = getPropertyAsInteger(ACCESSTYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setAccessType(int accessType)
    {
        setProperty(ACCESSTYPE, accessType);
    }

    public Date getCreated()
    {
        return getPropertyAsDate(CREATED);
    }

    public void setCreated(Date created)
    {
        setProperty(CREATED, created);
    }

    public Date getLastActivity()
    {
        return getPropertyAsDate(LASTACTIVITY);
    }

    public void setLastActivity(Date lastActivity)
    {
        setProperty(LASTACTIVITY, lastActivity);
    }


    /**
     * The GUID of the tenant that a session ID belongs to: Security makes the ID of a tenant's
     * session as its random part, a colon and the tenant's GUID. Null for a session of the primary
     * tenant (no colon) or a null ID.
     */
    public static String getTenantGUIDFromSID(String sid)
    {
        if (sid == null)
        {
            return null;
        }
        int separator = sid.indexOf(':');
        return separator < 0 ? null : sid.substring(separator + 1);
    }
}
