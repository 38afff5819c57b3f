/*
 * Maps each host's relay state, one row of relayinfos per host, to a persistent object whose typed
 * getters and setters read and write named properties. It also builds the Where clauses that sort
 * those rows by ProgressStatus. The schema lives in one static field, built at class load and
 * rebuilt by reinitialize or when found null. The PROGRESS_ constants feed progressIn, which the
 * three Where builders and isRelayOperationInProgress rely on. RelayInfoPeer adds the valid-relays
 * clause to its selects and counts.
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
import java.util.Date;

/**
 * The relay state of a computer that is (or is becoming) a relay: the relay group it serves now
 * (CurrentRelayListID, null for the default group) and the one it is moving to, the progress of
 * enabling or disabling the relay (ProgressStatus: 0 none, 1 enabling, 2 disabling, -1 enabling
 * failed, -2 disabling failed), and the last successful and failed component (and anti-malware
 * component) updates of the relay.
 */
public class RelayInfo extends TNPersistentObject
{
    public static final String TABLE_NAME = "relayinfos";
    public static final String RELAYINFOID = "RelayInfoID";
    public static final String HOSTID = "HostID";
    public static final String CURRENTRELAYLISTID = "CurrentRelayListID";
    public static final String TARGETRELAYLISTID = "TargetRelayListID";
    public static final String PROGRESSSTATUS = "ProgressStatus";
    public static final String LATESTCUSUCCESSDATE = "LatestCuSuccessDate";
    public static final String LATESTCUFAILUREDATE = "LatestCuFailureDate";
    public static final String LATESTAMCUSUCCESSDATE = "LatestAmCuSuccessDate";
    public static final String LATESTAMCUFAILUREDATE = "LatestAmCuFailureDate";

    /**
     * Shared by every instance and by the static methods; initSchemaTable replaces the whole
     * object rather than changing it in place.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    /**
     * Instance access to the shared schema, so every RelayInfo returns the same SchemaTable
     * object.
     */
    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // Rebuilds the schema if the field is null when asked for; the static block has normally
        // set it already.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the static schema, so the new SchemaTable is seen by every RelayInfo, not only this
     * one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // HostID is non-null, defaults to 0 and is a unique key, so a host has at most one row,
        // and its row cascades on delete from hosts. The two relay list IDs and the four dates are
        // nullable with no default. ProgressStatus is non-null with default 0, which is
        // PROGRESS_NONE.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(RELAYINFOID),
            new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE).uniqueKey(),
            new SchemaColumn(CURRENTRELAYLISTID, Types.INTEGER, null, true),
            new SchemaColumn(TARGETRELAYLISTID, Types.INTEGER, null, true),
            new SchemaColumn(PROGRESSSTATUS, Types.SMALLINT, Short.valueOf((short)0), false),
            new SchemaColumn(LATESTCUSUCCESSDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(LATESTCUFAILUREDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(LATESTAMCUSUCCESSDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(LATESTAMCUFAILUREDATE, Types.TIMESTAMP, null, true) });
    }

    public RelayInfo()
    {
        // Resource key used to look up the display name of this kind of object.
        this.friendlyNameResourceKey = "all.databaseObjectNames.relayInfo";
    }

    public Integer getRelayInfoID()
    {
        return getPropertyAsInteger(RELAYINFOID);
    }

    public void setRelayInfoID(Integer relayInfoID)
    {
        setProperty(RELAYINFOID, relayInfoID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getCurrentRelayListID()
    {
        return getPropertyAsInteger(CURRENTRELAYLISTID);
    }

    public void setCurrentRelayListID(Integer currentRelayListID)
    {
        setProperty(CURRENTRELAYLISTID, currentRelayListID);
    }

    public Integer getTargetRelayListID()
    {
        return getPropertyAsInteger(TARGETRELAYLISTID);
    }

    public void setTargetRelayListID(Integer targetRelayListID)
    {
        setProperty(TARGETRELAYLISTID, targetRelayListID);
    }

    public Short getProgressStatus()
    {
        return getPropertyAsShort(PROGRESSSTATUS);
    }

    public void setProgressStatus(Short progressStatus)
    {
        setProperty(PROGRESSSTATUS, progressStatus);
    }

    public Date getLatestCuSuccessDate()
    {
        return getPropertyAsDate(LATESTCUSUCCESSDATE);
    }

    public void setLatestCuSuccessDate(Date latestCuSuccessDate)
    {
        setProperty(LATESTCUSUCCESSDATE, latestCuSuccessDate);
    }

    public Date getLatestCuFailureDate()
    {
        return getPropertyAsDate(LATESTCUFAILUREDATE);
    }

    public void setLatestCuFailureDate(Date latestCuFailureDate)
    {
        setProperty(LATESTCUFAILUREDATE, latestCuFailureDate);
    }

    public Date getLatestAmCuSuccessDate()
    {
        return getPropertyAsDate(LATESTAMCUSUCCESSDATE);
    }

    public void setLatestAmCuSuccessDate(Date latestAmCuSuccessDate)
    {
        setProperty(LATESTAMCUSUCCESSDATE, latestAmCuSuccessDate);
    }

    public Date getLatestAmCuFailureDate()
    {
        return getPropertyAsDate(LATESTAMCUFAILUREDATE);
    }

    public void setLatestAmCuFailureDate(Date latestAmCuFailureDate)
    {
        setProperty(LATESTAMCUFAILUREDATE, latestAmCuFailureDate);
    }

    /**
     * Stored ProgressStatus values: positive while an operation runs and negative once it failed,
     * with the magnitude telling enabling (1, -1) from disabling (2, -2).
     */
    public static final short PROGRESS_NONE = 0;
    public static final short PROGRESS_ENABLING = 1;
    public static final short PROGRESS_DISABLING = 2;
    public static final short PROGRESS_ENABLING_FAILED = -1;
    public static final short PROGRESS_DISABLING_FAILED = -2;

    /**
     * Boxes the primitive, so the property holds a Short, the same type progressIn passes for the
     * SMALLINT column.
     */
    public void setProgressStatus(short progressStatus)
    {
        setProperty(PROGRESSSTATUS, Short.valueOf(progressStatus));
    }

    /**
     * Builds ProgressStatus IN (...) over the given states, e.g. progressIn(1, 2) gives the values
     * [1, 2]. With no arguments the value array is empty.
     */
    private static Where progressIn(short... states)
    {
        Object[] values = new Object[states.length];
        for (int i = 0; i < states.length; i++)
        {
            // Each value is boxed to Short to match the Types.SMALLINT given with the clause.
            values[i] = Short.valueOf(states[i]);
        }
        return new Where(TABLE_NAME, PROGRESSSTATUS, Where.Operator.IN, Types.SMALLINT, values);
    }

    /**
     * The relays that serve their group: enabled, including those being (or failing to be)
     * disabled.
     */
    public static Where getValidRelaysWhere()
    {
        // Covers 0, 2 and -2: a relay whose disabling is pending or failed still serves, while 1
        // and -1 (enabling, or enabling failed) are excluded.
        return progressIn(PROGRESS_NONE, PROGRESS_DISABLING, PROGRESS_DISABLING_FAILED);
    }

    /**
     * The computers whose relay is being enabled or disabled.
     */
    public static Where getInProgressRelaysWhere()
    {
        // Covers 1 and 2 only; the failed states -1 and -2 are left out, so
        // isRelayOperationInProgress does not count a failed host as busy.
        return progressIn(PROGRESS_ENABLING, PROGRESS_DISABLING);
    }

    /**
     * The computers whose relay could not be enabled or disabled.
     */
    public static Where getFailedRelaysWhere()
    {
        // The two negative states, -1 and -2; together with the in-progress set and 0 these cover
        // all five PROGRESS_ constants without overlap.
        return progressIn(PROGRESS_ENABLING_FAILED, PROGRESS_DISABLING_FAILED);
    }

    /**
     * Whether the computer's relay is being enabled or disabled.
     */
    public static boolean isRelayOperationInProgress(Integer hostID, TNSession session)
        throws SQLException
    {
        // A null host returns false with no query. Otherwise the count is of rows with this HostID
        // and ProgressStatus 1 or 2; since HostID is unique, it is 0 or 1.
        return hostID != null && RelayInfoPeer.doCount(new Criteria(new Where(HOSTID, hostID)).and(getInProgressRelaysWhere()), session) > 0;
    }
}
