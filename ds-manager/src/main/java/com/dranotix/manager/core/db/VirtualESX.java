/*
 * Maps one row of the ESXi server table, with one row per host because HostID is a unique key.
 * Typed accessors work over the inherited property store, and the schema is built once in a static
 * block. Count and flag getters turn unset columns into 0 or false, and the summary getters render
 * the counts as strings for display. populateSummaryFields fills a list held outside the schema
 * with the server's guest hosts. It does this by selecting VirtualVM rows for this host and
 * loading each guest Host, so getSummaryVMList is null until it runs.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The hardware of an ESXi server (a host of virtual type 2) as its vCenter reports it, and its
 * TPM monitoring: whether it is on, whether changes raise alerts, when the registers were last read
 * and their values. FilterDriverVersion is the version of the old fast path (filter) driver when one
 * is installed on the server.
 */
public class VirtualESX extends TNPersistentObject
{
    public static final String TABLE_NAME = "virtualesxs";
    public static final String VIRTUALESXID = "VirtualESXID";
    public static final String HOSTID = "HostID";
    public static final String VENDOR = "Vendor";
    public static final String MODEL = "Model";
    public static final String CPUMODEL = "CPUModel";
    public static final String NUMCPUPKGS = "NumCPUPkgs";
    public static final String NUMBEROFNICS = "NumberOfNICs";
    public static final String NUMBEROFVMS = "NumberOfVMs";
    public static final String VMOTION = "VMotion";
    public static final String FILTERDRIVERVERSION = "FilterDriverVersion";
    public static final String TPMENABLED = "TpmEnabled";
    public static final String TPMALERTSENABLED = "TpmAlertsEnabled";
    public static final String TPMLASTDATE = "TpmLastDate";
    public static final String TPMREGISTERVALUES = "TpmRegisterValues";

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
        // HostID defaults to 0, references hosts.HostID with cascade and is unique, so a host has
        // at most one row here. FilterDriverVersion and TpmLastDate are the nullable columns.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(VIRTUALESXID),
            new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE).uniqueKey(),
            new SchemaColumn(VENDOR, Types.VARCHAR, "", false, 254),
            new SchemaColumn(MODEL, Types.VARCHAR, "", false, 254),
            new SchemaColumn(CPUMODEL, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NUMCPUPKGS, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(NUMBEROFNICS, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(NUMBEROFVMS, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(VMOTION, Types.BOOLEAN, false, false),
            new SchemaColumn(FILTERDRIVERVERSION, Types.VARCHAR, "", true, 64),
            new SchemaColumn(TPMENABLED, Types.BOOLEAN, false, false),
            new SchemaColumn(TPMALERTSENABLED, Types.BOOLEAN, false, false),
            new SchemaColumn(TPMLASTDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(TPMREGISTERVALUES, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public VirtualESX()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.virtualESX";
    }

    public Integer getVirtualESXID()
    {
        return getPropertyAsInteger(VIRTUALESXID);
    }

    public void setVirtualESXID(Integer virtualESXID)
    {
        setProperty(VIRTUALESXID, virtualESXID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public String getVendor()
    {
        return getPropertyAsString(VENDOR);
    }

    public void setVendor(String vendor)
    {
        setProperty(VENDOR, vendor);
    }

    public String getModel()
    {
        return getPropertyAsString(MODEL);
    }

    public void setModel(String model)
    {
        setProperty(MODEL, model);
    }

    public String getCPUModel()
    {
        return getPropertyAsString(CPUMODEL);
    }

    public void setCPUModel(String cPUModel)
    {
        setProperty(CPUMODEL, cPUModel);
    }

    public String getFilterDriverVersion()
    {
        return getPropertyAsString(FILTERDRIVERVERSION);
    }

    public void setFilterDriverVersion(String filterDriverVersion)
    {
        setProperty(FILTERDRIVERVERSION, filterDriverVersion);
    }

    public Date getTpmLastDate()
    {
        return getPropertyAsDate(TPMLASTDATE);
    }

    public void setTpmLastDate(Date tpmLastDate)
    {
        setProperty(TPMLASTDATE, tpmLastDate);
    }

    public String getTpmRegisterValues()
    {
        return getPropertyAsString(TPMREGISTERVALUES);
    }

    public void setTpmRegisterValues(String tpmRegisterValues)
    {
        setProperty(TPMREGISTERVALUES, tpmRegisterValues);
    }

    /**
     * Not a column; it is null until populateSummaryFields runs, and each run replaces it with a
     * new list.
     */
    private List<Host> summaryVMList = null;

    /**
     * Turns an unset count into 0, so the summary strings read "0" rather than "null".
     */
    private static int intOf(Integer value)
    {
        return value == null ? 0 : value.intValue();
    }

    public String getSummaryCPUCount()
    {
        return String.valueOf(intOf(getPropertyAsInteger(NUMCPUPKGS)));
    }

    /**
     * Writes the NumCPUPkgs column, which getSummaryCPUCount reads back as text; for example, 2
     * becomes "2".
     */
    public void setSummaryCPUCount(int count)
    {
        setProperty(NUMCPUPKGS, Integer.valueOf(count));
    }

    public String getSummaryNumberOfNICs()
    {
        return String.valueOf(intOf(getPropertyAsInteger(NUMBEROFNICS)));
    }

    public void setSummaryNumberOfNICs(int count)
    {
        setProperty(NUMBEROFNICS, Integer.valueOf(count));
    }

    public String getSummaryVMCount()
    {
        return String.valueOf(intOf(getPropertyAsInteger(NUMBEROFVMS)));
    }

    public void setSummaryVMCount(int count)
    {
        setProperty(NUMBEROFVMS, Integer.valueOf(count));
    }

    public String getSummaryVMotion()
    {
        // Gives "true" or "false"; an unset column reads as "false".
        return String.valueOf(isVMotion());
    }

    public boolean isVMotion()
    {
        Boolean value = getPropertyAsBoolean(VMOTION);
        return value != null && value.booleanValue();
    }

    public void setVMotion(boolean vMotion)
    {
        setProperty(VMOTION, Boolean.valueOf(vMotion));
    }

    public boolean isTpmEnabled()
    {
        Boolean value = getPropertyAsBoolean(TPMENABLED);
        return value != null && value.booleanValue();
    }

    public void setTpmEnabled(Boolean tpmEnabled)
    {
        // The boxed overload stores FALSE for null, so neither setter writes a null into the
        // column.
        setProperty(TPMENABLED, tpmEnabled == null ? Boolean.FALSE : tpmEnabled);
    }

    public void setTpmEnabled(boolean tpmEnabled)
    {
        setProperty(TPMENABLED, Boolean.valueOf(tpmEnabled));
    }

    public boolean isTpmAlertsEnabled()
    {
        Boolean value = getPropertyAsBoolean(TPMALERTSENABLED);
        return value != null && value.booleanValue();
    }

    public void setTpmAlertsEnabled(boolean tpmAlertsEnabled)
    {
        setProperty(TPMALERTSENABLED, Boolean.valueOf(tpmAlertsEnabled));
    }

    /**
     * Whether TPM register values have been read from the server.
     */
    public boolean isTpmHasData()
    {
        // A null or empty string both count as no data.
        return getTpmRegisterValues() != null && !getTpmRegisterValues().isEmpty();
    }

    /**
     * The virtual machines the server runs (after populateSummaryFields).
     */
    public List<Host> getSummaryVMList()
    {
        return summaryVMList;
    }

    public void populateSummaryFields(TNSession session)
        throws SQLException
    {
        // The list is replaced before the early return, so a server without a host ID ends with an
        // empty list rather than the previous result.
        summaryVMList = new ArrayList<Host>();
        if (getHostID() == null)
        {
            return;
        }
        // Selects the VM rows whose ESXHostID equals this server's host ID, then loads each guest
        // host with a separate lookup, one per VM row.
        for (VirtualVM vm : VirtualVMPeer.doSelect(new Criteria(new Where(VirtualVM.ESXHOSTID, getHostID())), session))
        {
            Host guest = HostPeer.retrieveByPKNoExtensions(vm.getHostID(), session);
            // A VM row whose host is not found is skipped, so the list can be shorter than the
            // number of VM rows.
            if (guest != null)
            {
                summaryVMList.add(guest);
            }
        }
    }
}
