/*
 * Maps one row of clientsessioninfos, the application details reported for an API session, to an
 * object whose values are properties keyed by the column constants. Each row points to its
 * clientsessions row through ClientSessionID. The schema table is built once in a static block and
 * shared by every instance, and the accessors only read and write the properties.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * The application that uses an API session, as it tells the manager: its name and version, the
 * server it runs on and its request ID.
 */
public class ClientSessionInfo extends TNPersistentObject
{
    public static final String TABLE_NAME = "clientsessioninfos";
    public static final String CLIENTSESSIONINFOID = "ClientSessionInfoID";
    public static final String CLIENTSESSIONID = "ClientSessionID";
    public static final String APPLICATIONNAME = "ApplicationName";
    public static final String APPLICATIONVERSION = "ApplicationVersion";
    public static final String SERVERNAME = "ServerName";
    public static final String REQUESTID = "RequestID";

    /**
     * Shared by all instances. reinitialize replaces it for every object, and getSchemaTableStatic
     * rebuilds it if it is null.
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
        // ClientSessionID is a non-null foreign key to clientsessions with cascade, so deleting a
        // session also deletes its info rows. The four text columns are non-null, default to the
        // empty string and hold at most 254 characters each.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(CLIENTSESSIONINFOID),
            new SchemaColumn(CLIENTSESSIONID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("clientsessions", "ClientSessionID", SchemaColumn.CASCADE),
            new SchemaColumn(APPLICATIONNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(APPLICATIONVERSION, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SERVERNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(REQUESTID, Types.VARCHAR, "", false, 254) });
    }

    public ClientSessionInfo()
    {
        // Only the display-name resource key is set here; the column values come from the setters.
        this.friendlyNameResourceKey = "all.databaseObjectNames.clientSessionInfo";
    }

    public Integer getClientSessionInfoID()
    {
        return getPropertyAsInteger(CLIENTSESSIONINFOID);
    }

    public void setClientSessionInfoID(Integer clientSessionInfoID)
    {
        setProperty(CLIENTSESSIONINFOID, clientSessionInfoID);
    }

    public Integer getClientSessionID()
    {
        // Holds the ClientSessionID of the owning session row, not its SID string.
        return getPropertyAsInteger(CLIENTSESSIONID);
    }

    public void setClientSessionID(Integer clientSessionID)
    {
        setProperty(CLIENTSESSIONID, clientSessionID);
    }

    public String getApplicationName()
    {
        return getPropertyAsString(APPLICATIONNAME);
    }

    public void setApplicationName(String applicationName)
    {
        setProperty(APPLICATIONNAME, applicationName);
    }

    public String getApplicationVersion()
    {
        return getPropertyAsString(APPLICATIONVERSION);
    }

    public void setApplicationVersion(String applicationVersion)
    {
        setProperty(APPLICATIONVERSION, applicationVersion);
    }

    public String getServerName()
    {
        return getPropertyAsString(SERVERNAME);
    }

    public void setServerName(String serverName)
    {
        setProperty(SERVERNAME, serverName);
    }

    public String getRequestID()
    {
        // RequestID is stored as text of up to 254 characters, not as a number.
        return getPropertyAsString(REQUESTID);
    }

    public void setRequestID(String requestID)
    {
        setProperty(REQUESTID, requestID);
    }
}
