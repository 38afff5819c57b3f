/*
 * Static data-access entry points for countermatchnetworks rows. Each method forwards to the
 * inherited PersistentPeer operation, passing CounterMatchNetwork.class for typed reads and
 * counts, or the table name for sums, updates and deletes, so callers never handle the table name
 * themselves. Every call takes a TNSession and reports database errors as SQLException.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class CounterMatchNetworkPeer extends PersistentPeer {
    
    public static CounterMatchNetwork retrieveByPK(Integer counterMatchNetworkID, TNSession session) throws SQLException {        
		return (CounterMatchNetwork)retrieveByPK(new CounterMatchNetwork(), counterMatchNetworkID, session);
    }
    
    public static List<CounterMatchNetwork> doSelect(Criteria crit, TNSession session) throws SQLException {              
		return doSelect(CounterMatchNetwork.class, crit, session);
    }
        
    public static int doCount(Criteria crit, TNSession session) throws SQLException {
		return doCount(CounterMatchNetwork.class, crit, session);
    }
    
    public static long doSum(Criteria crit, String columnName, TNSession session) throws SQLException {
        return doSum(crit, CounterMatchNetwork.TABLE_NAME, columnName, session);
    }
    
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        doUpdate(CounterMatchNetwork.TABLE_NAME, values, where, session);
    }
    
    public static void doDelete(Where where, TNSession session) throws SQLException {
        doDelete(CounterMatchNetwork.TABLE_NAME, where, session);
    }
    
    public static void doBatchInsert(List<CounterMatchNetwork> objects, TNSession session) throws SQLException {
        // Qualified with PersistentPeer because this static method hides the inherited one of the
        // same name; an unqualified call would resolve to this method and recurse without end.
        PersistentPeer.doBatchInsert(objects, session);
    }
}
