/*
 * Static helpers that run queries on ModuleStatus rows with a tenant session by handing each call
 * to the generic PersistentPeer, then fill the summary fields of the loaded rows for display.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the module license states.
 */
public class ModuleStatusPeer extends PersistentPeer
{
    public static ModuleStatus retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null at once, without a query on the session.
        return primaryKeyID == null ? null : (ModuleStatus)PersistentPeer.retrieveByPK(new ModuleStatus(), primaryKeyID, session);
    }

    public static List<ModuleStatus> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ModuleStatus.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ModuleStatus.TABLE_NAME, where, session);
    }

    /**
     * Fills the summary fields in place on every element, in list order, with the same session; an
     * empty list does nothing.
     */
    public static void populateSummaryFields(List<ModuleStatus> moduleStatuses, TNSession session)
    {
        for (ModuleStatus moduleStatus : moduleStatuses)
        {
            moduleStatus.populateSummaryFields(session);
        }
    }
}
