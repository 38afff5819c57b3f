/*
 * Maps one row of the upgrade task table to a persistent object. The state is stored as the
 * integer typeValue of the nested enum and is exposed both as the raw number and as the enum. The
 * schema is built in a static block, shared by all instances, and rebuilt on reinitialize or when
 * it is found null. An unset or unknown status reads back as PENDING through forValue. The
 * ignore-alarms flag reads false when unset.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A requested upgrade of the service VM of the appliance on an ESXi server: the server, the appliance,
 * when it was asked for, its state (VirtualApplianceSVMUpgradeStatus) and whether NSX alarms are to be
 * ignored.
 */
public class VirtualApplianceSVMUpgradeTask extends TNPersistentObject
{
    public static final String TABLE_NAME = "virtualappliancesvmupgradetasks";
    public static final String VIRTUALAPPLIANCESVMUPGRADETASKID = "VirtualApplianceSVMUpgradeTaskID";
    public static final String ESXHOSTID = "ESXHostID";
    public static final String ESXHOSTNAME = "ESXHostName";
    public static final String APPLIANCEHOSTID = "ApplianceHostID";
    public static final String CREATEDATE = "CreateDate";
    public static final String STATUS = "Status";
    public static final String APPLIANCESVMUPGRADEIGNOREALARMS = "ApplianceSVMUpgradeIgnoreAlarms";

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
        // ESXHostID defaults to 0 and references hosts.HostID with cascade. ApplianceHostID and
        // CreateDate are the nullable columns, and ApplianceHostID has no foreign key.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(VIRTUALAPPLIANCESVMUPGRADETASKID),
            new SchemaColumn(ESXHOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
            new SchemaColumn(ESXHOSTNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(APPLIANCEHOSTID, Types.INTEGER, null, true),
            new SchemaColumn(CREATEDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(STATUS, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(APPLIANCESVMUPGRADEIGNOREALARMS, Types.BOOLEAN, false, false) });
    }

    public VirtualApplianceSVMUpgradeTask()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.virtualApplianceSVMUpgradeTask";
    }

    public Integer getVirtualApplianceSVMUpgradeTaskID()
    {
        return getPropertyAsInteger(VIRTUALAPPLIANCESVMUPGRADETASKID);
    }

    public void setVirtualApplianceSVMUpgradeTaskID(Integer virtualApplianceSVMUpgradeTaskID)
    {
        setProperty(VIRTUALAPPLIANCESVMUPGRADETASKID, virtualApplianceSVMUpgradeTaskID);
    }

    public Integer getESXHostID()
    {
        return getPropertyAsInteger(ESXHOSTID);
    }

    public void setESXHostID(Integer eSXHostID)
    {
        setProperty(ESXHOSTID, eSXHostID);
    }

    public String getESXHostName()
    {
        return getPropertyAsString(ESXHOSTNAME);
    }

    public void setESXHostName(String eSXHostName)
    {
        setProperty(ESXHOSTNAME, eSXHostName);
    }

    public Integer getApplianceHostID()
    {
        return getPropertyAsInteger(APPLIANCEHOSTID);
    }

    public void setApplianceHostID(Integer applianceHostID)
    {
        setProperty(APPLIANCEHOSTID, applianceHostID);
    }

    public Date getCreateDate()
    {
        return getPropertyAsDate(CREATEDATE);
    }

    public void setCreateDate(Date createDate)
    {
        setProperty(CREATEDATE, createDate);
    }

    /**
     * Returns the raw stored number; getStatusAsEnum turns it into the named state.
     */
    public Integer getStatus()
    {
        return getPropertyAsInteger(STATUS);
    }

    public void setStatus(Integer status)
    {
        setProperty(STATUS, status);
    }

    /**
     * The states of an upgrade task.
     */
    public enum VirtualApplianceSVMUpgradeStatus
    {
        /**
         * These numbers are what the Status column stores, so changing one would misread existing
         * rows; the order of the constants does not affect storage.
         */
        PENDING(0),
        PROCESSING(1),
        SUCCEEDED(2),
        FAILED(3);

        private final int typeValue;

        VirtualApplianceSVMUpgradeStatus(int typeValue)
        {
            this.typeValue = typeValue;
        }

        public int getTypeValue()
        {
            return typeValue;
        }

        /**
         * Searches the four states in turn. A null or unknown number falls back to PENDING: 2
         * gives SUCCEEDED, while 7 gives PENDING.
         */
        public static VirtualApplianceSVMUpgradeStatus forValue(Integer value)
        {
            for (VirtualApplianceSVMUpgradeStatus status : values())
            {
                if (value != null && status.typeValue == value.intValue())
                {
                    return status;
                }
            }
            return PENDING;
        }
    }

    public boolean isApplianceSVMUpgradeIgnoreAlarms()
    {
        Boolean value = getPropertyAsBoolean(APPLIANCESVMUPGRADEIGNOREALARMS);
        // A null column reads as false.
        return value != null && value.booleanValue();
    }

    public void setApplianceSVMUpgradeIgnoreAlarms(boolean ignoreAlarms)
    {
        setProperty(APPLIANCESVMUPGRADEIGNOREALARMS, Boolean.valueOf(ignoreAlarms));
    }

    public VirtualApplianceSVMUpgradeStatus getStatusAsEnum()
    {
        return VirtualApplianceSVMUpgradeStatus.forValue(getStatus());
    }

    /**
     * Stores the enum's number, for example FAILED as 3; the status must not be null, or
     * getTypeValue throws NullPointerException.
     */
    public void setStatus(VirtualApplianceSVMUpgradeStatus status)
    {
        setProperty(STATUS, Integer.valueOf(status.getTypeValue()));
    }
}
