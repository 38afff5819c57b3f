/*
 * Binds the generic PersistentPeer select and delete to the VirtualESXCustomAttribute class and
 * its table, and passes on the caller's TNSession. doDelete works from the table name and a Where,
 * so it removes matching rows without loading them as objects first.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the vCenter custom attributes of the VirtualESX records.
 */
public class VirtualESXCustomAttributePeer extends PersistentPeer
{
    public static List<VirtualESXCustomAttribute> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(VirtualESXCustomAttribute.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(VirtualESXCustomAttribute.TABLE_NAME, where, session);
    }
}
