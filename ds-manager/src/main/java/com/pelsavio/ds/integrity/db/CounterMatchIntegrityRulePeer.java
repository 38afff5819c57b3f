/*
 * Static data-access calls for the counter-match table, each forwarding to PersistentPeer with
 * CounterMatchIntegrityRule's class, its table name or a new instance. Unlike the counter peers,
 * it offers lookup by primary key but has no purge, lock or sum.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class CounterMatchIntegrityRulePeer extends PersistentPeer {
	/**
	 * The new, empty instance tells PersistentPeer which table and type to load, and the result is
	 * cast back to that type.
	 */
	public static CounterMatchIntegrityRule retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
		return (CounterMatchIntegrityRule) PersistentPeer.retrieveByPK(new CounterMatchIntegrityRule(), primaryKeyID, session);
	}

	public static List<CounterMatchIntegrityRule> doSelect(Criteria criteria, TNSession session) throws SQLException {
    	return PersistentPeer.doSelect(CounterMatchIntegrityRule.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(CounterMatchIntegrityRule.class, criteria, session);
    }

    /**
     * Update and delete pass TABLE_NAME, so the where clause is applied to the counter-match
     * table.
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(CounterMatchIntegrityRule.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(CounterMatchIntegrityRule.TABLE_NAME, where, session);
    }

    public static void doBatchInsert(List<CounterMatchIntegrityRule> toInsert, TNSession session) throws SQLException {
        PersistentPeer.doBatchInsert(toInsert, session);
    }
}
