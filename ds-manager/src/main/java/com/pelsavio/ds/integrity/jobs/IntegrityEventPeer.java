/*
 * Lets the events migration select and update integrity events through the generic persistence
 * peer; a select on a table that does not exist returns an empty list instead of failing.
 */
package com.pelsavio.ds.integrity.jobs;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.events.entities.IntegrityEvent;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class IntegrityEventPeer extends PersistentPeer {
    @SuppressWarnings("unchecked")
    static public List<IntegrityEvent> doSelect(Criteria criteria,
            TNSession session) throws SQLException {
        // Starts empty so a swallowed missing-table error returns an empty list, which the
        // migration reads as all events done.
        List<IntegrityEvent> eventList = new ArrayList<>();
        try {
            eventList = PersistentPeer.doSelect(IntegrityEvent.class, criteria, session);
        } catch (SQLException e) {
            // Only the missing-table error is absorbed; other SQL failures propagate.
            if (!session.getPersistenceInstance().getDBInstance()
                    .isTableDoesNotExistException(e)) {
                throw e;
            }
        }
        return eventList;
    }

    @SuppressWarnings("unchecked")
    static public void doUpdate(List<? extends PersistentObject<?>> list, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(list, session);
    }
}
