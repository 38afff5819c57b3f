/*
 * Maps one virtualvms row, tied to a hosts row through HostID, and adds a parent Host that is held
 * in memory and not stored. The plain accessors read and write base-class properties under the
 * column constants. The Summary* accessors cover the annotation, CPU, memory and tools columns,
 * and the CPU and memory getters return text. getSummaryParent returns null until
 * populateSummaryFields has run with a session, because only that method looks the parent up from
 * ESXHostID. The SchemaTable is static: it is built when the class loads and shared by every
 * instance.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

/**
 * A virtual machine (a host of virtual type 1 or 3) as its vCenter reports it: the ESXi server
 * that runs it (ESXHostID), its guest's name, address and operating system, its notes, CPUs, memory
 * and VMware Tools state, and when it was last booted and suspended.
 */
public class VirtualVM extends TNPersistentObject
{
    public static final String TABLE_NAME = "virtualvms";
    public static final String VIRTUALVMID = "VirtualVMID";
    public static final String HOSTID = "HostID";
    public static final String ESXHOSTID = "ESXHostID";
    public static final String DNSNAME = "DNSName";
    public static final String IPADDRESS = "IPAddress";
    public static final String GUESTFULLNAME = "GuestFullName";
    public static final String ANNOTATION = "Annotation";
    public static final String NUMCPU = "NumCPU";
    public static final String MEMORYSIZEMB = "MemorySizeMB";
    public static final String TOOLSSTATUS = "ToolsStatus";
    public static final String BOOTTIME = "BootTime";
    public static final String SUSPENDTIME = "SuspendTime";

    /**
     * Shared by all instances; initSchemaTable replaces it as a whole rather than editing it.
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
        // Builds the schema again only when the field is null; otherwise every caller gets the
        // same instance.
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
        // HostID is unique, so at most one row exists per host, which is why
        // VirtualVMPeer.retrieveByHostID can take the first match. Its foreign key to hosts is
        // declared CASCADE. Of the typed columns, only ESXHostID, BootTime and SuspendTime are
        // nullable; the text columns default to the empty string and the counts to integer0.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(VIRTUALVMID),
            new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE).uniqueKey(),
            new SchemaColumn(ESXHOSTID, Types.INTEGER, null, true),
            new SchemaColumn(DNSNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(IPADDRESS, Types.VARCHAR, "", false, 64),
            new SchemaColumn(GUESTFULLNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(ANNOTATION, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(NUMCPU, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(MEMORYSIZEMB, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(TOOLSSTATUS, Types.VARCHAR, "", false, 64),
            new SchemaColumn(BOOTTIME, Types.TIMESTAMP, null, true),
            new SchemaColumn(SUSPENDTIME, Types.TIMESTAMP, null, true) });
    }

    public VirtualVM()
    {
        // The resource key this record's display name is looked up under.
        this.friendlyNameResourceKey = "all.databaseObjectNames.virtualVM";
    }

    public Integer getVirtualVMID()
    {
        return getPropertyAsInteger(VIRTUALVMID);
    }

    public void setVirtualVMID(Integer virtualVMID)
    {
        setProperty(VIRTUALVMID, virtualVMID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getESXHostID()
    {
        return getPropertyAsInteger(ESXHOSTID);
    }

    public void setESXHostID(Integer eSXHostID)
    {
        setProperty(ESXHOSTID, eSXHostID);
    }

    public String getDNSName()
    {
        return getPropertyAsString(DNSNAME);
    }

    public void setDNSName(String dNSName)
    {
        setProperty(DNSNAME, dNSName);
    }

    public String getIPAddress()
    {
        return getPropertyAsString(IPADDRESS);
    }

    public void setIPAddress(String iPAddress)
    {
        setProperty(IPADDRESS, iPAddress);
    }

    public String getGuestFullName()
    {
        return getPropertyAsString(GUESTFULLNAME);
    }

    public void setGuestFullName(String guestFullName)
    {
        setProperty(GUESTFULLNAME, guestFullName);
    }

    public Date getBootTime()
    {
        return getPropertyAsDate(BOOTTIME);
    }

    public void setBootTime(Date bootTime)
    {
        setProperty(BOOTTIME, bootTime);
    }

    public Date getSuspendTime()
    {
        return getPropertyAsDate(SUSPENDTIME);
    }

    public void setSuspendTime(Date suspendTime)
    {
        setProperty(SUSPENDTIME, suspendTime);
    }

    /**
     * Not a column. A new instance holds null here until populateSummaryFields fills it, and
     * saving the row does not store it.
     */
    private Host summaryParent = null;

    public String getSummaryAnnotation()
    {
        return getPropertyAsString(ANNOTATION);
    }

    public void setSummaryAnnotation(String annotation)
    {
        setProperty(ANNOTATION, annotation);
    }

    /**
     * Returns text. A null column reads as "0", so an unset CPU count and a stored zero look the
     * same to the caller.
     */
    public String getSummaryNumCPU()
    {
        Integer value = getPropertyAsInteger(NUMCPU);
        return String.valueOf(value == null ? 0 : value.intValue());
    }

    /**
     * Takes a primitive int and boxes it, so this path can never store null in the non-nullable
     * column.
     */
    public void setSummaryNumCPU(int numCPU)
    {
        setProperty(NUMCPU, Integer.valueOf(numCPU));
    }

    /**
     * Follows the same null-to-"0" rule as getSummaryNumCPU. For example, a stored 4096 reads as
     * "4096" and a null reads as "0".
     */
    public String getSummaryMemorySizeMB()
    {
        Integer value = getPropertyAsInteger(MEMORYSIZEMB);
        return String.valueOf(value == null ? 0 : value.intValue());
    }

    /**
     * Takes a primitive int like setSummaryNumCPU, so this path never writes null.
     */
    public void setSummaryMemorySizeMB(int memorySizeMB)
    {
        setProperty(MEMORYSIZEMB, Integer.valueOf(memorySizeMB));
    }

    public String getSummaryToolsStatus()
    {
        return getPropertyAsString(TOOLSSTATUS);
    }

    public void setSummaryToolsStatus(String toolsStatus)
    {
        setProperty(TOOLSSTATUS, toolsStatus);
    }

    /**
     * The ESXi server that runs the machine (after populateSummaryFields); null when unknown.
     */
    public Host getSummaryParent()
    {
        return summaryParent;
    }

    public void populateSummaryFields(TNSession session)
        throws SQLException
    {
        // When ESXHostID is null, no query runs and any earlier parent is cleared. Otherwise the
        // result of retrieveByPKNoExtensions replaces the cached parent, including a null result.
        summaryParent = getESXHostID() == null ? null : HostPeer.retrieveByPKNoExtensions(getESXHostID(), session);
    }
}
