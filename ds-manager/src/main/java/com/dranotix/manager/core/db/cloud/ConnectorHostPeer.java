/*
 * Static queries of ConnectorHost rows, covering load by primary key, select, count, delete and a
 * lookup of the connector host of a host, each forwarding to PersistentPeer.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the connector computers.
 */
public class ConnectorHostPeer extends PersistentPeer
{
    public static ConnectorHost retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without a query.
        return primaryKeyID == null ? null : (ConnectorHost)PersistentPeer.retrieveByPK(new ConnectorHost(), primaryKeyID, session);
    }

    public static List<ConnectorHost> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ConnectorHost.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(ConnectorHost.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ConnectorHost.TABLE_NAME, where, session);
    }

    public static ConnectorHost retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        // A null host ID gives an empty list instead of a query, so the method returns null; when
        // the criteria match more than one row, the first of the returned list wins.
        List<ConnectorHost> found = hostID == null ? new java.util.ArrayList<ConnectorHost>() : doSelect(new Criteria().where(ConnectorHost.HOSTID, hostID), session);
        return found.isEmpty() ? null : found.get(0);
    }
}
