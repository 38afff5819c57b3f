/*
 * Static query helpers for the rights table that bind PersistentPeer to the Right class within a
 * tenant session; Right.insertCoreRights uses doSelect with empty Criteria to read every stored
 * key.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the rights.
 */
public class RightPeer extends PersistentPeer
{
    public static Right retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without a query instead of passing null to PersistentPeer.
        return primaryKeyID == null ? null : (Right)PersistentPeer.retrieveByPK(new Right(), primaryKeyID, session);
    }

    public static List<Right> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Right.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Right.TABLE_NAME, where, session);
    }
}
