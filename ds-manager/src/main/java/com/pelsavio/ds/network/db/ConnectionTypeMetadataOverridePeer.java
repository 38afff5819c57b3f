package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.RuleOverrideUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Typed front to PersistentPeer for the connection type metadata override table. Each method only
 * fixes the class or table name and narrows the return type.
 */
public class ConnectionTypeMetadataOverridePeer extends PersistentPeer {
	public static ConnectionTypeMetadataOverride retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException  {
		return (ConnectionTypeMetadataOverride)PersistentPeer.retrieveByPK(new ConnectionTypeMetadataOverride(), primaryKeyID, session);
	}
	
	public static List<ConnectionTypeMetadataOverride> doSelect(Criteria criteria, TNSession session) throws SQLException {
		return PersistentPeer.doSelect(ConnectionTypeMetadataOverride.class, criteria, session);
	}
	
	public static int doCount(Criteria criteria, TNSession session) throws SQLException {
		return PersistentPeer.doCount(ConnectionTypeMetadataOverride.class, criteria, session);
	}
	
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
		// Update and delete use the TABLE_NAME constant, so they follow any change made to it
		// there.
		PersistentPeer.doUpdate(ConnectionTypeMetadataOverride.TABLE_NAME, values, where, session);
	}
	
	public static void doDelete(Where where, TNSession session) throws SQLException {
		PersistentPeer.doDelete(ConnectionTypeMetadataOverride.TABLE_NAME, where, session);
	}
	
	public static void toXML(Collection<ConnectionTypeMetadataOverride> items, XMLWriter writer, ITNSession session) throws Exception {
		PersistentPeer.toXML(ConnectionTypeMetadataOverride.class, items, writer, session);
	}
	
	/**
	 * This method gets the metadata overrides for a connection type for a host and it's security profiles.
	 * 
	 * @param hostID The id of the host for which overrides are being retrieved.  Note that null is a legitimate
	 * 				 value here.
	 * @param securityProfileChain A linked list of integers which are the security profile chain for this host.
	 * @param connectionTypeID The id of the connection type for which overrides are being retrieved.
	 * @param session This is the TNSession that we use to determine the tenant ID for our DB queries.
	 * @return A list of matching metadata overrides for this connection type.
	 * @throws SQLException
	 */
	public static List<ConnectionTypeMetadataOverride> getConnectionTypeMetadataOverridesFor(Integer hostID, LinkedList<Integer> securityProfileChain, 
			Integer connectionTypeID, TNSession session) throws SQLException {
		// A null hostID and the chain are passed to the shared helper unchanged. This method adds
		// no checks of its own.
		return RuleOverrideUtils.getRuleMetadataOverridesFor(hostID, securityProfileChain, connectionTypeID, 
				new ConnectionTypeMetadataOverride(), new ConnectionTypeMetadata(), session);
	}
	
	/**
	 * This convenience method applies the connection type metadata overrides found in the connectionTypeOverrides collection to the specified
	 * connection type metadata in the same way that using the method below to do so on a collection would.  Note that we make no
	 * attempt to check whether the specified metadata actually matches any of the overrides specified in
	 * the collection connectionTypeOverrides.
	 * 
	 * @param connectionTypeMetadata The connection type metadata to which we are applying the overrides.
	 * @param connectionTypeOverrides The connection type overrides we are checking against and applying.
	 * @param securityProfileChain A linked list of security profile ids that have been sorted chronologically +
	 * 							   placed at the front of the list.  For example, the first item in this list will be
	 * 							   a base security profile, the second item a security profile based on the first,
	 * 							   and so on down to the final id, which will be a security profile based on
	 * 							   the security profile id directly before it.  This is mainly used so we can
	 * 							   quickly find security profile overrides, since we can look in this list instead
	 * 							   of having to query the DB for parent-child relationships.
	 */
	public static void apply(ConnectionTypeMetadata connectionTypeMetadata,
			Collection<ConnectionTypeMetadataOverride> connectionTypeOverrides,
			LinkedList<Integer> securityProfileChain){
		
		// Only the reference is wrapped, so any changes made by the collection version land on the
		// caller's connectionTypeMetadata object. The temporary list is then dropped.
		Collection<ConnectionTypeMetadata> connectionTypeMetadatas = new ArrayList<ConnectionTypeMetadata>();
		connectionTypeMetadatas.add(connectionTypeMetadata);
		apply(connectionTypeMetadatas, connectionTypeOverrides, securityProfileChain);
	}
	
	/**
	 * This convenience method applies the connection type metadata overrides found in the override
	 * collection to the specified connection type metadatas. Note that we make no attempt to check
	 * whether the specified metadatas actually match any of the overrides specified in
	 * the collection connectionTypeMetadataOverrides.  This method assumes the caller already has done that work.
	 * @param connectionTypeMetadatas - The connection type metadatas you would like to override.
	 * @param connectionTypeMetadataOverrides - The collection of overrides specified on either the groups/computer(s) that the connection types belong to, must have the same parent for this to apply.
	 * @param profileChain - The chain or hieracy of profiles (say base -> child profile -> grand child profile (not including groupsOrHost)).
	 */
	public static void apply(Collection<ConnectionTypeMetadata> connectionTypeMetadatas, Collection<ConnectionTypeMetadataOverride> connectionTypeMetadataOverrides,
			LinkedList<Integer> profileChain) {
		// profileChain must run from base profile to most derived profile, as described above. The
		// helper reads the ordering from this list and does not look up parent links.
		RuleOverrideUtils.apply(connectionTypeMetadatas, connectionTypeMetadataOverrides, false, profileChain);
	}
}
