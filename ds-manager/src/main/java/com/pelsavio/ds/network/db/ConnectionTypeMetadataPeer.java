package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class ConnectionTypeMetadataPeer extends PersistentPeer {

	public static ConnectionTypeMetadata retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException  {
		return (ConnectionTypeMetadata)PersistentPeer.retrieveByPK(new ConnectionTypeMetadata(), primaryKeyID, session);
	}
	
	public static List<ConnectionTypeMetadata> doSelect(Criteria criteria, TNSession session) throws SQLException {
		return PersistentPeer.doSelect(ConnectionTypeMetadata.class, criteria, session);
	}
	
	public static int doCount(Criteria criteria, TNSession session) throws SQLException {
		return PersistentPeer.doCount(ConnectionTypeMetadata.class, criteria, session);
	}
	
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
		// The table name is a literal here. It has to be kept in step with the metadata table in
		// this update and in both deletes.
		PersistentPeer.doUpdate("connectiontypemetadatas", values, where, session);
	}
	
	public static void doDelete(Where where, TNSession session) throws SQLException {
		PersistentPeer.doDelete("connectiontypemetadatas", where, session);
	}
	
	public static void doDelete(TNSession session) throws SQLException {
		// No Where is given, so the delete gets no row filter.
		PersistentPeer.doDelete("connectiontypemetadatas", (Where)null, session);
	}
	
	public static void toXML(Collection<ConnectionTypeMetadata> items, XMLWriter writer, ITNSession session) throws Exception {
		PersistentPeer.toXML(ConnectionTypeMetadata.class, items, writer, session);
	}

	/**
	 *  This method retrieves a list of metadatas based on the connectionTypeID of the passed
	 *  in connection type.
	 *  
	 * @param connectionTypeID The id of the connection type for which we are looking for
	 * 						   metadata.
	 * @param session This is the TNSession that we use to determine the tenant ID for our DB queries. 
	 * @return A list of all connection type metadata for a certain connection type.
	 * @throws SQLException
	 */
	public static List<ConnectionTypeMetadata> doSelectWhereConnectionTypeID(Integer connectionTypeID, TNSession session) throws SQLException{
		// Null and non-positive IDs return null rather than an empty list, and no query runs.
		// Callers must check for null before iterating.
		if ((null == connectionTypeID) || 
			(0 >= connectionTypeID.intValue())){
			return null;
		}
		
		Criteria criteria = new Criteria().where("ConnectionTypeID", connectionTypeID);
		return doSelect(criteria, session);
	}

	
	
}
