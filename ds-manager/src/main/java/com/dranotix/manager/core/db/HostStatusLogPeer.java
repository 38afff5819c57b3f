/*
 * Gives HostStatusLog rows typed select, delete, and batch insert, update and delete, each passed
 * on to PersistentPeer on the caller's session. The three batch methods return without calling
 * PersistentPeer when the list is empty. The batch delete reads only each object's HostID and
 * removes rows through one IN condition on that column.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the hoststatuslog table.
 */
public class HostStatusLogPeer extends PersistentPeer
{
    public static List<HostStatusLog> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Binds the generic select to HostStatusLog so the rows come back typed.
        return PersistentPeer.doSelect(HostStatusLog.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostStatusLog.TABLE_NAME, where, session);
    }

    public static void doBatchInsert(List<HostStatusLog> hostStatusLogs, TNSession session)
        throws SQLException
    {
        // An empty list is skipped, so no batch statement is built for zero rows.
        if (!hostStatusLogs.isEmpty())
        {
            PersistentPeer.doBatchInsert(hostStatusLogs, session);
        }
    }

    /**
     * Writes the rows, each by its HostID.
     */
    public static void doBatchUpdate(List<HostStatusLog> hostStatusLogs, TNSession session)
        throws SQLException
    {
        if (!hostStatusLogs.isEmpty())
        {
            PersistentPeer.doBatchUpdate(hostStatusLogs, session);
        }
    }

    /**
     * Deletes the rows of the HostIDs of the given objects (only their HostID is read).
     */
    public static void doBatchDelete(List<HostStatusLog> hostStatusLogs, TNSession session)
        throws SQLException
    {
        if (hostStatusLogs.isEmpty())
        {
            return;
        }
        // Duplicates are kept, so two objects with HostID 7 give IN (7, 7), which matches the same
        // rows once.
        List<Integer> hostIDs = new ArrayList<Integer>(hostStatusLogs.size());
        for (HostStatusLog hostStatusLog : hostStatusLogs)
        {
            hostIDs.add(hostStatusLog.getHostID());
        }
        // One statement removes every row whose HostID is listed, however many rows each computer
        // has.
        PersistentPeer.doDelete(HostStatusLog.TABLE_NAME, new Where(HostStatusLog.HOSTID, Where.IN, Types.INTEGER, hostIDs.toArray()), session);
    }
}
