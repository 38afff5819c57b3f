/*
 * Typed static wrappers over the generic PersistentPeer operations, each supplying a ConnectorLock
 * prototype, the ConnectorLock class or its table name. Callers pass an open session through
 * unchanged, and any SQLException propagates.
 */
package com.pelsavio.ds.connector.common.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.List;

public class ConnectorLockPeer extends PersistentPeer {
	
	public static ConnectorLock retrieveByPK(Long primaryKeyID, IT0Session session)
			throws SQLException {
		// Passes a fresh ConnectorLock as the template to fill and casts the result back.
		return (ConnectorLock) PersistentPeer.retrieveByPK(new ConnectorLock(), primaryKeyID,
				session);
	}

	public static void doInsert(ConnectorLock connectorLock, IT0Session session) throws SQLException {
		PersistentPeer.doInsert(connectorLock, session);
	}

	public static List<ConnectorLock> doSelect(Criteria criteria, IT0Session session) throws SQLException {
		return PersistentPeer.doSelect(ConnectorLock.class, criteria, session);
	}

	public static int doCount(Criteria criteria, IT0Session session) throws SQLException {
		return PersistentPeer.doCount(ConnectorLock.class, criteria, session);
	}

	public static void doUpdate(ConnectorLock connectorLock, IT0Session session) throws SQLException {
		PersistentPeer.doUpdate(connectorLock, session);
	}

	/**
	 * Deletes whatever rows the Where clause matches in the lock table, by table name rather than
	 * by a loaded object.
	 */
	public static void doDelete(Where where, IT0Session session) throws SQLException {
		PersistentPeer.doDelete(ConnectorLock.TABLE_NAME, where, session);
	}

}
