/*
 * Static data access wrapper for PacketError. It forwards primary key lookup, select, count, bulk
 * update, bulk delete and XML export to the generic PersistentPeer methods, passing the
 * PacketError class, an empty instance or the packeterrors table name as each method requires.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class PacketErrorPeer extends PersistentPeer {

    public static PacketError retrieveByPK(Integer packetErrorID, TNSession session)
            throws SQLException {

        // An empty PacketError serves as the template for the generic lookup, and the result is
        // cast back to PacketError.
        return (PacketError) PersistentPeer.retrieveByPK(new PacketError(), packetErrorID, session);
    }

    /**
     * Accepts any ITNSession, where doCount, doUpdate and doDelete need a TNSession.
     * PacketError.configureTable relies on this when it passes an ITNTransaction.
     */
    public static List<PacketError> doSelect(Criteria criteria, ITNSession session)
            throws SQLException {

        return PersistentPeer.doSelect(PacketError.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(PacketError.class, criteria, session);
    }

    /**
     * Update and delete work by table name on every row matching the Where clause, without loading
     * PacketError objects first.
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(PacketError.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(PacketError.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<PacketError> items, XMLWriter writer, ITNSession session)
            throws Exception {
        PersistentPeer.toXML(PacketError.class, items, writer, session);
    }
}
