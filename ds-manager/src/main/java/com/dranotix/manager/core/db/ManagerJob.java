/*
 * Maps one row of the managerjobs table, with each column declared once as a typed SchemaColumn
 * constant that both the schema table and the accessors use. Because the constants carry their
 * value type, getProperty returns a Long, Integer, String or Date directly from the column, with
 * no name lookup or conversion helper. A static initializer builds the shared SchemaTable from
 * those same constant objects, and getSchemaTableStatic, getSchemaTable and reinitialize all read
 * or replace that one static field. ManagerJobPeer runs the queries for these rows.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A job of the manager's job queue (primary tenant database): its type and the object and tenant it
 * is for, when it may run, which node owns it (and since when), when it completed and how often it
 * failed.
 */
public class ManagerJob extends T0PersistentObject
{
    public static final String TABLE_NAME = "managerjobs";
    /**
     * The ID is the only Long column: a non-null BIGINT defaulting to PersistentObject.long0,
     * which is why ManagerJobPeer looks rows up by a Long key.
     */
    public static final SchemaColumn<Long> MANAGERJOBID = new SchemaColumn<Long>("ManagerJobID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false);
    /**
     * TenantID and Type are non-null integers defaulting to 0, while ObjectID is nullable.
     */
    public static final SchemaColumn<Integer> TENANTID = new SchemaColumn<Integer>("TenantID", Types.INTEGER, 0, false);
    public static final SchemaColumn<Integer> TYPE = new SchemaColumn<Integer>("Type", Types.INTEGER, 0, false);
    public static final SchemaColumn<Integer> OBJECTID = new SchemaColumn<Integer>("ObjectID", Types.INTEGER, null, true);
    /**
     * Non-null text of up to 2000 characters, defaulting to the empty string rather than null.
     */
    public static final SchemaColumn<String> FLAGS = new SchemaColumn<String>("Flags", Types.VARCHAR, "", false, 2000);
    public static final SchemaColumn<Date> CREATEDATE = new SchemaColumn<Date>("CreateDate", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<Date> EARLIESTRUNDATE = new SchemaColumn<Date>("EarliestRunDate", Types.TIMESTAMP, null, true);
    /**
     * The own date and owner node are both nullable with a null default, so a job row can exist
     * with neither set.
     */
    public static final SchemaColumn<Date> OWNDATE = new SchemaColumn<Date>("OwnDate", Types.TIMESTAMP, null, true);
    public static final SchemaColumn<Integer> OWNERMANAGERNODEID = new SchemaColumn<Integer>("OwnerManagerNodeID", Types.INTEGER, null, true);
    public static final SchemaColumn<Date> COMPLETEDDATE = new SchemaColumn<Date>("CompletedDate", Types.TIMESTAMP, null, true);
    /**
     * Non-null counter that starts at 0 on a new row.
     */
    public static final SchemaColumn<Integer> FAILEDCOUNT = new SchemaColumn<Integer>("FailedCount", Types.INTEGER, 0, false);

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
        // The array order is the table's column order. Since the array holds the shared constants,
        // a rebuild by reinitialize reuses the same SchemaColumn objects the accessors use.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            MANAGERJOBID, TENANTID, TYPE, OBJECTID, FLAGS, CREATEDATE, EARLIESTRUNDATE, OWNDATE, OWNERMANAGERNODEID, COMPLETEDDATE, FAILEDCOUNT });
    }

    public ManagerJob()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.managerJob";
    }

    public Long getManagerJobID()
    {
        // getProperty takes the typed column, so its result already has the getter's type; each
        // setter writes through the same constant.
        return getProperty(MANAGERJOBID);
    }

    public void setManagerJobID(Long managerJobID)
    {
        setProperty(MANAGERJOBID, managerJobID);
    }

    public Integer getTenantID()
    {
        return getProperty(TENANTID);
    }

    public void setTenantID(Integer tenantID)
    {
        setProperty(TENANTID, tenantID);
    }

    public Integer getType()
    {
        return getProperty(TYPE);
    }

    public void setType(Integer type)
    {
        setProperty(TYPE, type);
    }

    public Integer getObjectID()
    {
        return getProperty(OBJECTID);
    }

    public void setObjectID(Integer objectID)
    {
        setProperty(OBJECTID, objectID);
    }

    public String getFlags()
    {
        return getProperty(FLAGS);
    }

    public void setFlags(String flags)
    {
        setProperty(FLAGS, flags);
    }

    public Date getCreateDate()
    {
        return getProperty(CREATEDATE);
    }

    public void setCreateDate(Date createDate)
    {
        setProperty(CREATEDATE, createDate);
    }

    public Date getEarliestRunDate()
    {
        return getProperty(EARLIESTRUNDATE);
    }

    public void setEarliestRunDate(Date earliestRunDate)
    {
        setProperty(EARLIESTRUNDATE, earliestRunDate);
    }

    public Date getOwnDate()
    {
        return getProperty(OWNDATE);
    }

    public void setOwnDate(Date ownDate)
    {
        setProperty(OWNDATE, ownDate);
    }

    public Integer getOwnerManagerNodeID()
    {
        return getProperty(OWNERMANAGERNODEID);
    }

    public void setOwnerManagerNodeID(Integer ownerManagerNodeID)
    {
        setProperty(OWNERMANAGERNODEID, ownerManagerNodeID);
    }

    public Date getCompletedDate()
    {
        return getProperty(COMPLETEDDATE);
    }

    public void setCompletedDate(Date completedDate)
    {
        setProperty(COMPLETEDDATE, completedDate);
    }

    public Integer getFailedCount()
    {
        return getProperty(FAILEDCOUNT);
    }

    public void setFailedCount(Integer failedCount)
    {
        setProperty(FAILEDCOUNT, failedCount);
    }
}
