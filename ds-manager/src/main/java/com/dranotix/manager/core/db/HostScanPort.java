/*
 * Maps one open-port row of the hostscanports table: row ID, host key column, and address, port,
 * protocol and service name as bounded text columns with empty defaults. A port row carries its
 * computer's HostID, not the ID of a HostScan row. HostScanPeer.saveScan sets that HostID on each
 * port before its batch insert, and deleteScans removes the port rows before the scan row. The
 * schema is a static SchemaTable shared by all instances.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

/**
 * A port that a computer's last port scan found open: the address, the port, the protocol and
 * the name of the service usually on that port.
 */
public class HostScanPort extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostscanports";
    public static final String HOSTSCANPORTID = "HostScanPortID";
    public static final String HOSTID = "HostID";
    public static final String IP = "Ip";
    public static final String PORT = "Port";
    public static final String PROTOCOL = "Protocol";
    public static final String NAME = "Name";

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
        // Port and Protocol are text of at most 32 characters, so a port is kept as a string, not
        // a number. Ip and Name allow 254.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTSCANPORTID),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(IP, Types.VARCHAR, "", false, 254),
            new SchemaColumn(PORT, Types.VARCHAR, "", false, 32),
            new SchemaColumn(PROTOCOL, Types.VARCHAR, "", false, 32),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254) });
    }

    public HostScanPort()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostScanPort";
    }

    public Integer getHostScanPortID()
    {
        return getPropertyAsInteger(HOSTSCANPORTID);
    }

    public void setHostScanPortID(Integer hostScanPortID)
    {
        setProperty(HOSTSCANPORTID, hostScanPortID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public String getIp()
    {
        // getPortScanSummary orders a computer's ports by this column.
        return getPropertyAsString(IP);
    }

    public void setIp(String ip)
    {
        setProperty(IP, ip);
    }

    public String getPort()
    {
        return getPropertyAsString(PORT);
    }

    public void setPort(String port)
    {
        setProperty(PORT, port);
    }

    public String getProtocol()
    {
        return getPropertyAsString(PROTOCOL);
    }

    public void setProtocol(String protocol)
    {
        setProperty(PROTOCOL, protocol);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }


    /**
     * The service name, or the port and protocol when the scan named no service.
     */
    public String getSummaryName()
    {
        String name = getName();
        // Null and empty names both fall back. For Port "443" and Protocol "tcp" the result is
        // "443/tcp". A null port or protocol is joined in as the text "null".
        if (name == null || name.length() == 0)
        {
            return getPort() + "/" + getProtocol();
        }
        return name;
    }
}
