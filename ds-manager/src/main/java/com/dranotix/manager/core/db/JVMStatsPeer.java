/*
 * Static data access for JVMStats rows. Each method hands the JVMStats class or table name to the
 * matching PersistentPeer operation with a T0Session instead of a tenant session, so lookups,
 * selects, counts and bulk updates or deletes of samples share the persistence layer.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the jvmstats table.
 */
public class JVMStatsPeer extends PersistentPeer
{
    public static JVMStats retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        // A null key returns null without a query; otherwise a new JVMStats is filled from the
        // row.
        return primaryKeyID == null ? null : (JVMStats)PersistentPeer.retrieveByPK(new JVMStats(), primaryKeyID, session);
    }

    public static List<JVMStats> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(JVMStats.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(JVMStats.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        // Updates every row the Where matches, through the table name.
        PersistentPeer.doUpdate(JVMStats.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        // Deletes every row the Where matches without loading them.
        PersistentPeer.doDelete(JVMStats.TABLE_NAME, where, session);
    }
}
