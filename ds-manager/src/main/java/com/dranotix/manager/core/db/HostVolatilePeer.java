package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Static access to the hostvolatiles table (HostVolatile).
 */
public class HostVolatilePeer extends PersistentPeer
{
    public static List<HostVolatile> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostVolatile.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(HostVolatile.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostVolatile.TABLE_NAME, where, session);
    }

    /**
     * The computer's volatile values (when it last communicated, the IP address it used), null when it has none.
     */
    public static HostVolatile retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        List<HostVolatile> rows = doSelect(new Criteria(new Where(HostVolatile.HOSTID, hostID)), session);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Stores a computer's first volatile values under the computer's ID (the key the rows are read
     * by; an insert through the object would leave the key to the database).
     */
    public static void insert(HostVolatile hostVolatile, TNSession session)
        throws SQLException
    {
        try (PreparedStatement statement = session.getConnection().prepareStatement(
            "INSERT INTO hostvolatiles (HostID, LastAgentCommunication, LastIPUsed) VALUES (?, ?, ?)"))
        {
            statement.setInt(1, hostVolatile.getHostID().intValue());
            statement.setTimestamp(2, hostVolatile.getLastAgentCommunication() == null ? null
                : new Timestamp(hostVolatile.getLastAgentCommunication().getTime()));
            statement.setString(3, hostVolatile.getLastIPUsed() == null ? "" : hostVolatile.getLastIPUsed());
            statement.executeUpdate();
        }
        hostVolatile.setNew(false);
        hostVolatile.resetModified();
    }
}
