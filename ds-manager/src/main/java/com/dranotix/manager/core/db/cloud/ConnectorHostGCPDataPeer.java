/*
 * Static query helpers for the ConnectorHostGCPData table, each passing the entity class or the
 * table name to the shared PersistentPeer methods, plus one lookup of the rows that belong to a
 * connector host.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the Google Cloud data of connector computers.
 */
public class ConnectorHostGCPDataPeer extends PersistentPeer
{
    public static List<ConnectorHostGCPData> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ConnectorHostGCPData.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ConnectorHostGCPData.TABLE_NAME, where, session);
    }

    public static List<ConnectorHostGCPData> retrieveByConnectorHostID(Integer connectorHostID, TNSession session)
        throws SQLException
    {
        // Matches on the column name taken from CONNECTORHOSTID_COLUMN rather than a literal, and
        // can return several rows for one connector host.
        return doSelect(new Criteria().where(new Where(ConnectorHostGCPData.CONNECTORHOSTID_COLUMN.getName(), connectorHostID)), session);
    }
}
