package com.dranotix.manager.core.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.IPurgeCallback;

import java.sql.SQLException;

/**
 * The usual purge callback of a table of persistent objects: candidates are counted over the
 * object's table, deletes are left as chosen, the objects' class names the data in logs, and no
 * extra condition limits which rows are purged. Subclasses override what differs.
 *
 * @param <T> the kind of session the purge runs in
 */
public abstract class AbstractPurgeCallback<T extends IDBSession> implements IPurgeCallback<T> {

    private final Class<?> objectClass;

    protected AbstractPurgeCallback(Class<?> objectClass) {
        this.objectClass = objectClass;
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }

    @Override
    public int doCount(Criteria criteria, T session) throws SQLException {
        return Counting.count(objectClass, criteria, session);
    }

    @Override
    public Where prePurgeAction(Where where, T session) throws SQLException {
        return where;
    }

    @Override
    public String getTypeName() {
        return objectClass.getSimpleName();
    }

    @Override
    public Where purgeSelectionWhere() {
        return null;
    }

    /**
     * Reaches the peer's count of a class.
     */
    private static final class Counting extends PersistentPeer {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        static int count(Class<?> objectClass, Criteria criteria, IDBSession session) throws SQLException {
            return doCount((Class<PersistentReadableObject>) (Class) objectClass, criteria, session);
        }
    }
}
