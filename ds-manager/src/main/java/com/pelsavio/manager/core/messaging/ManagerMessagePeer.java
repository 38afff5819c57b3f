/*
 * Static helpers that pass ManagerMessage's class or table name to the generic persistence calls,
 * each run inside a transaction the caller opens and commits.
 */
package com.pelsavio.manager.core.messaging;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.List;

public class ManagerMessagePeer extends PersistentPeer {

    public static List<ManagerMessage> doSelect(Criteria criteria, IT0Session t0Session) throws SQLException {
        return PersistentPeer.doSelect(ManagerMessage.class, criteria, t0Session);
    }

    public static void doInsert(ManagerMessage message, IT0Session t0Session) throws SQLException {
        PersistentPeer.doInsert(message, t0Session);
    }

    /**
     * Deletes every row matching the Where; ManagerMessages passes a CreateTime cutoff.
     */
    public static void doDelete(Where where, IT0Session t0Session) throws SQLException {
        PersistentPeer.doDelete(ManagerMessage.TABLE_NAME, where, t0Session);
    }
}
