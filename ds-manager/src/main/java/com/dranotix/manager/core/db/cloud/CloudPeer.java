/*
 * Static finders and bulk statements for Cloud objects, each forwarding to the generic
 * PersistentPeer methods with Cloud's class, a new Cloud or Cloud.TABLE_NAME, plus the caller's
 * session. Unlike CloudInstancePeer, it adds no query of its own.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the cloud accounts.
 */
public class CloudPeer extends PersistentPeer
{
    public static Cloud retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without querying; the cast is needed because the generic
        // lookup's return type is wider than Cloud.
        return primaryKeyID == null ? null : (Cloud)PersistentPeer.retrieveByPK(new Cloud(), primaryKeyID, session);
    }

    public static List<Cloud> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Cloud.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Cloud.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete act on the table through a Where condition, not on loaded objects.
        PersistentPeer.doUpdate(Cloud.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Cloud.TABLE_NAME, where, session);
    }
}
