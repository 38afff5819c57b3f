/*
 * Static wrappers that forward counting, selecting, batch inserting and updating to
 * PersistentPeer, passing the caller's session and lists through unchanged.
 */
package com.dranotix.persistence1;

import java.sql.SQLException;
import java.util.List;

/**
 * Public entry points that delegate to the corresponding PersistentPeer methods.
 */
public class PersistentPeerUtilities {
    public static <T extends PersistentReadableObject> int doCount(Class<T> cls, Criteria c, IDBSession dbSession) throws SQLException {
        // A new instance of the class is built through PersistentObjectFactory and handed to the
        // peer's count in place of a schema table, so the class must be one that factory can
        // instantiate.
        return PersistentPeer.doCount(new PersistentObjectFactory(cls).newInstance(), c, dbSession);
    }

    public static <T extends PersistentReadableObject> int doCount(SchemaTable st, Criteria c, IDBSession dbSession) throws SQLException {
        return PersistentPeer.doCount(st, c, dbSession);
    }

    public static final <T extends PersistentReadableObject> List<T> doSelect(Class<T> cls, Criteria c, IDBSession dbSession) throws SQLException {
        // Both boolean options of the peer's select are fixed to false here; callers that need
        // either one must call PersistentPeer directly.
        return PersistentPeer.doSelect(cls, c, false, false, dbSession);
    }

    public static final void doBatchInsert(List<? extends PersistentObject<?>> list, IDBSession dbSession) throws SQLException {
        PersistentPeer.doBatchInsert(list, dbSession);
    }

    public static final void doUpdate(List<? extends PersistentObject<?>> list, IDBSession dbSession) throws SQLException {
        PersistentPeer.doUpdate(list, dbSession);
    }
}
