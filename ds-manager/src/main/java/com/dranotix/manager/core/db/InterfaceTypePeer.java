/*
 * Static data access for InterfaceType rows. Each method passes the InterfaceType class or its
 * table name, with the caller's tenant session, to the matching PersistentPeer operation, so
 * lookups by key, selects, counts and bulk updates or deletes share the persistence layer's
 * behavior.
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
 * Static access to the interfacetypes table.
 */
public class InterfaceTypePeer extends PersistentPeer
{
    public static InterfaceType retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without a query; otherwise a new InterfaceType is filled from
        // the row with that key.
        return primaryKeyID == null ? null : (InterfaceType)PersistentPeer.retrieveByPK(new InterfaceType(), primaryKeyID, session);
    }

    public static List<InterfaceType> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(InterfaceType.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(InterfaceType.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Updates every row the Where selects, through the table name, without loading objects.
        PersistentPeer.doUpdate(InterfaceType.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes the selected rows directly; the interface types are not loaded first.
        PersistentPeer.doDelete(InterfaceType.TABLE_NAME, where, session);
    }
}
