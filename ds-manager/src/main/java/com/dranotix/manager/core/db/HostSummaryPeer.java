package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Static access to the hostsummaries2 table (HostSummary).
 */
public class HostSummaryPeer extends PersistentPeer
{
    public static List<HostSummary> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostSummary.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostSummary.TABLE_NAME, where, session);
    }

    /**
     * The computer's summary row, null when it has none.
     */
    public static HostSummary retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        List<HostSummary> rows = doSelect(new Criteria(new Where(HostSummary.HOSTID, hostID)), session);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Stores a computer's first summary row under the computer's ID (the key the rows are read by;
     * an insert through the object would leave the key to the database).
     */
    public static void insert(HostSummary summary, TNSession session)
        throws SQLException
    {
        try (PreparedStatement statement = session.getConnection().prepareStatement("INSERT INTO hostsummaries2"
            + " (HostID, AgentVersion, DisplayPlatform, DisplayPlatformFull, IsManaged, LastUpdated) VALUES (?, ?, ?, ?, ?, ?)"))
        {
            statement.setInt(1, summary.getHostID().intValue());
            statement.setString(2, summary.getAgentVersion() == null ? "" : summary.getAgentVersion());
            statement.setString(3, summary.getDisplayPlatform() == null ? "" : summary.getDisplayPlatform());
            statement.setString(4, summary.getDisplayPlatformFull() == null ? "" : summary.getDisplayPlatformFull());
            statement.setBoolean(5, summary.isManaged());
            statement.setTimestamp(6, summary.getLastUpdated() == null ? null : new Timestamp(summary.getLastUpdated().getTime()));
            statement.executeUpdate();
        }
        summary.setNew(false);
        summary.resetModified();
    }
}
