/*
 * Static data-access entry points for hostinterfaceconnectiontypes rows. Each forwards to the
 * inherited PersistentPeer operation with either the row class or the table name.
 * getConnectionTypeIDs builds on doSelect to list the connection types attached to whatever
 * interfaces a Where clause matches.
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

public class HostInterfaceConnectionTypePeer extends PersistentPeer {
    
    public static HostInterfaceConnectionType retrieveByPK(Integer hostInterfaceConnectionTypeID, TNSession session) throws SQLException {        
		return (HostInterfaceConnectionType)retrieveByPK(new HostInterfaceConnectionType(), hostInterfaceConnectionTypeID, session);
    }
    
    public static List<HostInterfaceConnectionType> doSelect(Criteria crit, TNSession session) throws SQLException {              
		return doSelect(HostInterfaceConnectionType.class, crit, session);
    }
        
    public static int doCount(Criteria crit, TNSession session) throws SQLException {
		return doCount(HostInterfaceConnectionType.class, crit, session);
    }
    
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        doUpdate(HostInterfaceConnectionType.TABLE_NAME, values, where, session);
    }
    
    public static void doDelete(Where where, TNSession session) throws SQLException {
        doDelete(HostInterfaceConnectionType.TABLE_NAME, where, session);
    }
    
    /**
     * Wraps the Where in a Criteria, selects the matching rows and keeps only each
     * ConnectionTypeID in row order. Duplicates are kept, and no matching rows gives an empty
     * list; for example, rows holding types 4, 4 and 9 yield [4, 4, 9].
     */
    public static List<Integer> getConnectionTypeIDs(Where where, TNSession session) throws SQLException {
        List<Integer> ret = new LinkedList<Integer>();
        Criteria crit = new Criteria(where);
        List<HostInterfaceConnectionType> recordset = HostInterfaceConnectionTypePeer.doSelect(crit, session);
        for (HostInterfaceConnectionType record : recordset) {
        	ret.add(record.getConnectionTypeID());
        }
        return ret;        
    }     
}
