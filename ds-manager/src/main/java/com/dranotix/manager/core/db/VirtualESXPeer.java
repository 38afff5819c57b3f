/*
 * Static lookups of VirtualESX rows, each passing the caller's TNSession to PersistentPeer.
 * retrieveByPK and retrieveByHostID both return null for a null key without running a query.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the ESXi server records.
 */
public class VirtualESXPeer extends PersistentPeer
{
    public static VirtualESX retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (VirtualESX)PersistentPeer.retrieveByPK(new VirtualESX(), primaryKeyID, session);
    }

    public static List<VirtualESX> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(VirtualESX.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(VirtualESX.TABLE_NAME, where, session);
    }

    public static VirtualESX retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        if (hostID == null)
        {
            return null;
        }
        // Nothing in this method limits the match count, so only the first row is kept and any
        // others are ignored. An empty result list yields null rather than an exception.
        List<VirtualESX> found = doSelect(new Criteria().where(VirtualESX.HOSTID, hostID), session);
        return found.isEmpty() ? null : found.get(0);
    }
}
