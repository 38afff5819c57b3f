/*
 * Static data-access helpers for ToDeleteKnownGoodHash rows. Selects, counts and key lookups go
 * through PersistentPeer with the class, so they return typed objects; updates and deletes go
 * through TABLE_NAME with a Where clause.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class ToDeleteKnownGoodHashPeer extends PersistentPeer {
    public static ToDeleteKnownGoodHash retrieveByPK(Integer primaryKeyID, TNSession tnSession) throws SQLException {

        // The fresh instance serves as the template that the base peer fills, and the result is
        // cast back to the concrete type.
        return (ToDeleteKnownGoodHash)PersistentPeer.retrieveByPK(new ToDeleteKnownGoodHash(), primaryKeyID, tnSession);

    }

    public static List<ToDeleteKnownGoodHash> doSelect(Criteria criteria, TNSession tnSession) throws SQLException {

        return PersistentPeer.doSelect(ToDeleteKnownGoodHash.class, criteria, tnSession);

    }

    public static int doCount(Criteria criteria, TNSession tnSession) throws SQLException {

        return PersistentPeer.doCount(ToDeleteKnownGoodHash.class, criteria, tnSession);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        // Updates use the table name and a Where, so they affect matching rows without loading
        // them.
        PersistentPeer.doUpdate(ToDeleteKnownGoodHash.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        // The delete covers every row matched by the Where.
        PersistentPeer.doDelete(ToDeleteKnownGoodHash.TABLE_NAME, where, session);
    }
}
