package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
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
}
