/*
 * Static finders and bulk statements for the cloudinstances table, each passing CloudInstance's
 * class or table name and the caller's session to the generic PersistentPeer methods. Only
 * retrieveByHostID does more: it loads the row and then calls populateSummaryFields on it.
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
 * Queries of the cloud instances.
 */
public class CloudInstancePeer extends PersistentPeer
{
    public static CloudInstance retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without running a query.
        return primaryKeyID == null ? null : (CloudInstance)PersistentPeer.retrieveByPK(new CloudInstance(), primaryKeyID, session);
    }

    public static List<CloudInstance> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(CloudInstance.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(CloudInstance.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(CloudInstance.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(CloudInstance.TABLE_NAME, where, session);
    }

    /**
     * The instance of the computer (with its security groups), or null.
     */
    public static CloudInstance retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        if (hostID == null)
        {
            return null;
        }
        // No order is given, so if several rows share this HostID, which one comes first is left
        // to the query.
        List<CloudInstance> found = doSelect(new Criteria().where(CloudInstance.HOSTID, hostID), session);
        if (found.isEmpty())
        {
            return null;
        }
        CloudInstance instance = found.get(0);
        // Runs a second query for the metadata; its SQLException propagates to the caller.
        instance.populateSummaryFields(session);
        return instance;
    }
}
