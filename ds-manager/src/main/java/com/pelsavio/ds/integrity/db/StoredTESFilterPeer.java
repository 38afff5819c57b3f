/*
 * Static data-access helpers for StoredTESFilter rows. Each method passes the StoredTESFilter
 * class or its TABLE_NAME constant to the generic PersistentPeer, so selects return typed objects
 * while updates and deletes act on the table directly through a Where clause.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class StoredTESFilterPeer extends PersistentPeer {

	public static StoredTESFilter retrieveByPK(Integer primaryKeyID, TNSession tnSession) throws SQLException {

		// A fresh StoredTESFilter acts as the template that the base peer fills; the result is
		// cast to the concrete type.
		return (StoredTESFilter)PersistentPeer.retrieveByPK(new StoredTESFilter(), primaryKeyID, tnSession);
		
	}
	
	public static List<StoredTESFilter> doSelect(Criteria criteria, TNSession tnSession) throws SQLException {

	    return PersistentPeer.doSelect(StoredTESFilter.class, criteria, tnSession);
	    
	}


	public static int doCount(Criteria criteria, TNSession tnSession) throws SQLException {

	    return PersistentPeer.doCount(StoredTESFilter.class, criteria, tnSession);
	}
	
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
	    // Updates go by table name, so they change rows directly and do not load or touch
	    // StoredTESFilter objects.
	    PersistentPeer.doUpdate(StoredTESFilter.TABLE_NAME, values, where, session);
	}
	
    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(StoredTESFilter.TABLE_NAME, where, session);
    }
	
	
}
