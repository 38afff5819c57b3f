/*
 * Static access to the SSOGroup table: each method hands the SSOGroup class or its TABLE_NAME to
 * the matching PersistentPeer helper, with the caller's session carrying the connection for the
 * query.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the synchronized directory groups.
 */
public class SSOGroupPeer extends PersistentPeer
{
    public static List<SSOGroup> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SSOGroup.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(SSOGroup.TABLE_NAME, where, session);
    }

    public static void doInsert(SSOGroup group, TNSession session)
        throws SQLException
    {
        // Sets the new flag before save, whatever flag the group carried, so the row is written as
        // a new one through save.
        group.setNew(true);
        group.save(session);
    }
}
