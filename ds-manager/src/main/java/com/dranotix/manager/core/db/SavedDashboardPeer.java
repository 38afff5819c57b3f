/*
 * Static access to the saveddashboards table: lookup by primary key, select by Criteria and delete
 * by Where, each passed to PersistentPeer with the SavedDashboard class, a fresh instance or its
 * TABLE_NAME.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the saved dashboards.
 */
public class SavedDashboardPeer extends PersistentPeer
{
    public static SavedDashboard retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without querying; otherwise a new SavedDashboard is handed to
        // the lookup to set the result's type.
        return primaryKeyID == null ? null : (SavedDashboard)PersistentPeer.retrieveByPK(new SavedDashboard(), primaryKeyID, session);
    }

    public static List<SavedDashboard> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SavedDashboard.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(SavedDashboard.TABLE_NAME, where, session);
    }
}
