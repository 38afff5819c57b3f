/*
 * Static lookups of ConnectorHostGroup rows, delegating to PersistentPeer with the entity class, a
 * fresh prototype object or the table name.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the connector groups.
 */
public class ConnectorHostGroupPeer extends PersistentPeer
{
    public static ConnectorHostGroup retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key gives null without any database call.
        return primaryKeyID == null ? null : (ConnectorHostGroup)PersistentPeer.retrieveByPK(new ConnectorHostGroup(), primaryKeyID, session);
    }

    public static List<ConnectorHostGroup> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ConnectorHostGroup.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ConnectorHostGroup.TABLE_NAME, where, session);
    }

    public static ConnectorHostGroup retrieveByHostGroupID(Integer hostGroupID, TNSession session)
        throws SQLException
    {
        // A null host group ID yields an empty list, and so a null result, without querying; when
        // several rows share the ID, only the first in the returned order is kept.
        List<ConnectorHostGroup> found = hostGroupID == null ? new java.util.ArrayList<ConnectorHostGroup>()
            : doSelect(new Criteria().where(ConnectorHostGroup.HOSTGROUPID, hostGroupID), session);
        return found.isEmpty() ? null : found.get(0);
    }
}
