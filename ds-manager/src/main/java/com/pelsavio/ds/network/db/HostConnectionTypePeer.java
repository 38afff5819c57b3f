/*
 * Static data-access entry points for hostconnectiontypes rows, each forwarding to the inherited
 * PersistentPeer operation with either the row class or the table name. getConnectionTypeIds
 * builds on doSelect to list the connection types matched by a Where clause.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class HostConnectionTypePeer extends PersistentPeer {
    
    public static HostConnectionType retrieveByPK(Integer hostConnectionTypeID, TNSession session) throws SQLException {        
		return (HostConnectionType)retrieveByPK(new HostConnectionType(), hostConnectionTypeID, session);
    }
    
    public static List<HostConnectionType> doSelect(Criteria crit, TNSession session) throws SQLException {              
		return doSelect(HostConnectionType.class, crit, session);
    }
        
    public static int doCount(Criteria crit, TNSession session) throws SQLException {
		return doCount(HostConnectionType.class, crit, session);
    }
    
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        doUpdate(HostConnectionType.TABLE_NAME, values, where, session);
    }
    
    public static void doDelete(Where where, TNSession session) throws SQLException {
        doDelete(HostConnectionType.TABLE_NAME, where, session);
    }
    
    /**
     * Wraps the Where in a Criteria, selects the matching rows and keeps only their
     * ConnectionTypeID in row order. Duplicates are kept, and no matching rows gives an empty
     * list; for example, two rows with types 3 and 7 yield [3, 7].
     */
    public static List<Integer> getConnectionTypeIds(Where where, TNSession session) throws SQLException {
        List<Integer> ret = new LinkedList<Integer>();
        Criteria crit = new Criteria(where);
        List<HostConnectionType> recordset = HostConnectionTypePeer.doSelect(crit, session);
        for (HostConnectionType record : recordset) {
            ret.add(record.getConnectionTypeID());
        }
        return ret;        
    }     
}
