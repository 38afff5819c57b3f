/*
 * Maps a row of alert2s onto a persistent object and exposes it through IDatabaseAlert. The static
 * schema is built at class load, rebuilt lazily when null and again on reinitialize, and shared by
 * all instances. Its primary key column is a public constant, so other code can refer to the same
 * column object. Setters and getters go through the base-class properties by column name. The five
 * older link columns have only read accessors, each with the ForMigration suffix.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;

import java.util.Date;

/**
 * An alert that was raised: of which type (AlertTypeID, a row of alerttypes), when it was raised,
 * last changed and dismissed (TimeResolved, null while it is open), and by whom. What it is about is in
 * its bridge tables: alert2hosts, alert2hostgroups, alert2administrators, and the plug-ins' own. The
 * columns PacketFilterID, PayloadFilter2ID, ConnectionTypeID, IntegrityRuleID and LogInspectionRuleID
 * are the links of an older version, which the plug-ins move to their own bridge tables once.
 */
public class Alert2 extends TNPersistentObject implements IDatabaseAlert
{
    public static final String TABLE_NAME = "alert2s";
    public static final String ALERT2ID = "Alert2ID";
    /**
     * Created once here rather than inside initSchemaTable, so every schema that reinitialize
     * builds holds this same column object and code elsewhere can keep referring to it.
     */
    public static final SchemaColumn<Integer> ALERT2ID_COLUMN = new SchemaColumn<Integer>(ALERT2ID);
    public static final String ALERTTYPEID = "AlertTypeID";
    public static final String MANAGERNODEID = "ManagerNodeID";
    public static final String MODULEID = "ModuleID";
    public static final String TIMERAISED = "TimeRaised";
    public static final String TIMECHANGED = "TimeChanged";
    public static final String TIMERESOLVED = "TimeResolved";
    public static final String RESOLVEDBY = "ResolvedBy";
    public static final String SUMMARYDETAIL = "SummaryDetail";
    public static final String PACKETFILTERID = "PacketFilterID";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    public static final String CONNECTIONTYPEID = "ConnectionTypeID";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";
    public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";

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
        // AlertTypeID is required (default 0) and has a cascading foreign key to alerttypes. The
        // new Date() defaults for TimeRaised and TimeChanged are made when the schema is built, so
        // a row that relies on them gets the time of class loading or of the last reinitialize,
        // not the time the row was created. TimeResolved is marked for null searches, which suits
        // finding open alerts.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            ALERT2ID_COLUMN,
            new SchemaColumn(ALERTTYPEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("alerttypes", "AlertTypeID", SchemaColumn.CASCADE),
            new SchemaColumn(MANAGERNODEID, Types.INTEGER, null, true),
            new SchemaColumn(MODULEID, Types.INTEGER, null, true),
            new SchemaColumn(TIMERAISED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(TIMECHANGED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(TIMERESOLVED, Types.TIMESTAMP, null, true).optimizeForNullSearches(),
            new SchemaColumn(RESOLVEDBY, Types.INTEGER, null, true),
            new SchemaColumn(SUMMARYDETAIL, Types.VARCHAR, "", false, 254),
            new SchemaColumn(PACKETFILTERID, Types.INTEGER, null, true),
            new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, null, true),
            new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, null, true),
            new SchemaColumn(INTEGRITYRULEID, Types.INTEGER, null, true),
            new SchemaColumn(LOGINSPECTIONRULEID, Types.INTEGER, null, true) });
    }

    public Alert2()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.alert";
    }

    public Integer getAlert2ID()
    {
        return getPropertyAsInteger(ALERT2ID);
    }

    public void setAlert2ID(Integer alert2ID)
    {
        setProperty(ALERT2ID, alert2ID);
    }

    public Integer getAlertTypeID()
    {
        return getPropertyAsInteger(ALERTTYPEID);
    }

    public void setAlertTypeID(Integer alertTypeID)
    {
        setProperty(ALERTTYPEID, alertTypeID);
    }

    public Integer getManagerNodeID()
    {
        return getPropertyAsInteger(MANAGERNODEID);
    }

    public void setManagerNodeID(Integer managerNodeID)
    {
        setProperty(MANAGERNODEID, managerNodeID);
    }

    public Integer getModuleID()
    {
        return getPropertyAsInteger(MODULEID);
    }

    public void setModuleID(Integer moduleID)
    {
        setProperty(MODULEID, moduleID);
    }

    public Date getTimeRaised()
    {
        return getPropertyAsDate(TIMERAISED);
    }

    public void setTimeRaised(Date timeRaised)
    {
        setProperty(TIMERAISED, timeRaised);
    }

    public Date getTimeChanged()
    {
        return getPropertyAsDate(TIMECHANGED);
    }

    public void setTimeChanged(Date timeChanged)
    {
        setProperty(TIMECHANGED, timeChanged);
    }

    public Date getTimeResolved()
    {
        return getPropertyAsDate(TIMERESOLVED);
    }

    /**
     * A non-null time marks the alert as dismissed and null marks it as open again. ResolvedBy is
     * set separately, so callers should set both together.
     */
    public void setTimeResolved(Date timeResolved)
    {
        setProperty(TIMERESOLVED, timeResolved);
    }

    public Integer getResolvedBy()
    {
        return getPropertyAsInteger(RESOLVEDBY);
    }

    public void setResolvedBy(Integer resolvedBy)
    {
        setProperty(RESOLVEDBY, resolvedBy);
    }

    public String getSummaryDetail()
    {
        return getPropertyAsString(SUMMARYDETAIL);
    }

    public void setSummaryDetail(String summaryDetail)
    {
        setProperty(SUMMARYDETAIL, summaryDetail);
    }

    /**
     * This class has no setters for these five columns and their schema default is null, so rows
     * made through it leave them empty.
     */
    public Integer getPacketFilterIDForMigration()
    {
        return getPropertyAsInteger(PACKETFILTERID);
    }

    public Integer getPayloadFilter2IDForMigration()
    {
        return getPropertyAsInteger(PAYLOADFILTER2ID);
    }

    public Integer getConnectionTypeIDForMigration()
    {
        return getPropertyAsInteger(CONNECTIONTYPEID);
    }

    public Integer getIntegrityRuleIDForMigration()
    {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }

    public Integer getLogInspectionRuleIDForMigration()
    {
        return getPropertyAsInteger(LOGINSPECTIONRULEID);
    }
}
