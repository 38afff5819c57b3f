package com.dranotix.persistence1;

import java.sql.SQLException;

/**
 * Represents a persistent object that is saved and deleted through a T0
 * session.
 */
public abstract class T0PersistentObject extends PersistentObject<IT0Session> {

    public T0PersistentObject() {

    }

    /**
     * Returns 1 after an insert, otherwise the row count reported by doUpdate; isNew picks the
     * path.
     */
    @Override
    public int save(IT0Session session) throws SQLException {
        int record = 0;

        if (this.isNew()) {
            PersistentPeer.doInsert(this, session);
            record = 1;
        } else {
            record = PersistentPeer.doUpdate(this, session);
        }
        return record;
    }

    @Override
    public void delete(IT0Session session) throws SQLException {
        PersistentPeer.doDelete(this, session);

    }

    /**
     * Empty hook for subclasses that need per-transaction table setup.
     */
    public void configureTable(IT0Transaction session) throws SQLException {
    }
}
