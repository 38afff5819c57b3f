/*
 * Static entry points that bind PersistentPeer to SecurityProfileConnectionType: primary key
 * lookup, select and count by Criteria, update and delete against TABLE_NAME, and XML export. It
 * also offers a helper that turns a Where into the list of connection type ids on the matching
 * bridge rows. Because update and delete pass only the table name, their column names must match
 * that class's constants.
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
import java.util.LinkedList;
import java.util.List;

/**
 * Provides access methods for securityprofileconnectiontypes table.
 */
public class SecurityProfileConnectionTypePeer extends PersistentPeer {

    public static SecurityProfileConnectionType retrieveByPK(Integer primaryKeyID, TNSession session)
            throws SQLException {
        return ((SecurityProfileConnectionType) PersistentPeer.retrieveByPK(new SecurityProfileConnectionType(), primaryKeyID,
                session));
    }

    public static List<SecurityProfileConnectionType> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return (PersistentPeer.doSelect(SecurityProfileConnectionType.class, criteria, session));
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return (PersistentPeer.doCount(SecurityProfileConnectionType.class, criteria, session));
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(SecurityProfileConnectionType.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(SecurityProfileConnectionType.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<SecurityProfileConnectionType> items,
            XMLWriter writer, ITNSession session) throws Exception {

        PersistentPeer.toXML(SecurityProfileConnectionType.class, items, writer, session);
    }

    /**
     * Selects every row matching where and collects each ConnectionTypeID in result order.
     * Duplicates are kept, and no match gives an empty list; for example, rows with ids 3, 5 and 3
     * give [3, 5, 3].
     */
    public static List<Integer> getConnectionTypeIds(Where where, TNSession session) throws SQLException {
        List<Integer> ret = new LinkedList<Integer>();
        Criteria crit = new Criteria(where);

        List<SecurityProfileConnectionType> recordset = SecurityProfileConnectionTypePeer.doSelect(crit, session);
        for (SecurityProfileConnectionType record : recordset) {
            ret.add(record.getConnectionTypeID());
        }

        return ret;
    }

}
