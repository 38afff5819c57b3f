/*
 * Loads a tenant's suspicious object list through persistence1 with an empty criteria. It returns
 * the first row found, or null when the table has none, and any further rows are ignored.
 */
package com.pelsavio.manager.core.ddan.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.SQLException;
import java.util.List;

public class SuspiciousObjectListPeer extends PersistentPeer {

    /**
     * The tenant's list, or null before the first download or clear.
     */
    public static SuspiciousObjectList retrieve(ITNSession session) throws SQLException {
        List<SuspiciousObjectList> lists = PersistentPeer.doSelect(SuspiciousObjectList.class, new Criteria(), session);
        return lists.isEmpty() ? null : lists.get(0);
    }
}
