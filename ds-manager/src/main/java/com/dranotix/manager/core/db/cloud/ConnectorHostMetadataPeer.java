/*
 * Static queries of ConnectorHostMetadata rows, forwarding to PersistentPeer with the entity class
 * or the table name, plus a lookup of every label and tag of one host.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the labels and tags of connector computers.
 */
public class ConnectorHostMetadataPeer extends PersistentPeer
{
    public static List<ConnectorHostMetadata> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ConnectorHostMetadata.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ConnectorHostMetadata.TABLE_NAME, where, session);
    }

    public static List<ConnectorHostMetadata> retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        // Filters on HostID rather than ConnectorHostID, by the column's name, and may return
        // several rows.
        return doSelect(new Criteria().where(new Where(ConnectorHostMetadata.HOSTID_COLUMN.getName(), hostID)), session);
    }
}
