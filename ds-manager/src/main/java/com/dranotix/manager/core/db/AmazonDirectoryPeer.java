/*
 * Provides static helpers over the amazondirectories table that delegate to PersistentPeer.
 * Selects and counts go by the AmazonDirectory class and updates and deletes by its table name,
 * each in the given session.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the amazondirectories table.
 */
public class AmazonDirectoryPeer extends PersistentPeer
{
    public static List<AmazonDirectory> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AmazonDirectory.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(AmazonDirectory.class, criteria, session);
    }

    /**
     * Update and delete take AmazonDirectory.TABLE_NAME, the same constant the schema table is
     * built from, so the two cannot drift apart.
     */
    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(AmazonDirectory.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(AmazonDirectory.TABLE_NAME, where, session);
    }
}
