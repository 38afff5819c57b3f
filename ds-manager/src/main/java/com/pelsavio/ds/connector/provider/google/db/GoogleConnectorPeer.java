/*
 * Static data-access helpers for GoogleConnector rows. Each one is a thin delegation to
 * PersistentPeer, passing the connector class, a fresh prototype or the googleconnectors table
 * name, running on the caller's ITNSession and propagating SQLException.
 */
package com.pelsavio.ds.connector.provider.google.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.List;

public class GoogleConnectorPeer extends PersistentPeer {
    
    public static GoogleConnector retrieveByPK(Integer primaryKeyID, ITNSession session) throws SQLException {
        // Takes an Integer key to match the INTEGER connector ID column, unlike the Long keys used
        // by the compute-instance peers.
        return (GoogleConnector) retrieveByPK(new GoogleConnector(), primaryKeyID, session);
    }
    
    public static void doInsert(GoogleConnector dbGoogleConnector, ITNSession session) throws SQLException {
    	PersistentPeer.doInsert(dbGoogleConnector, session);
    }
    
    public static List<GoogleConnector> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        return doSelect(GoogleConnector.class, criteria, session);
    }
    
    public static int doCount(Criteria criteria, ITNSession session) throws SQLException {
        return doCount(GoogleConnector.class, criteria, session);
    }
    
    public static void doUpdate(GoogleConnector dbGoogleConnector, ITNSession session) throws SQLException {
    	PersistentPeer.doUpdate(dbGoogleConnector, session);
    }
    
    public static void doDelete(Where where, ITNSession session) throws SQLException {
        // Deletes every googleconnectors row that matches the condition, so the condition alone
        // decides how many rows go.
        doDelete(GoogleConnector.TABLE_NAME, where, session);
    }
}
