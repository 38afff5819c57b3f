/*
 * Gives static lookup, select, count, update and delete access to SSL credential rows, each a
 * direct pass-through to the inherited persistence peer, keyed by the SSLCredential class or its
 * TABLE_NAME constant.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class SSLCredentialPeer extends PersistentPeer {

	public static SSLCredential retrieveByPK(Integer primaryKeyID, TNSession session)
			throws SQLException {
		// A blank SSLCredential serves as the template the inherited lookup fills, which is why
		// the result can be cast to that type.
		return (SSLCredential) PersistentPeer.retrieveByPK(new SSLCredential(),
				primaryKeyID, session);

	} // End retrieveByPK(Integer primaryKeyID, TNSession session)

	public static List<SSLCredential> doSelect(Criteria criteria, TNSession session)
			throws SQLException {
		return PersistentPeer.doSelect(SSLCredential.class, criteria, session);
	}

	public static int doCount(Criteria criteria, TNSession session)
			throws SQLException {
		return PersistentPeer.doCount(SSLCredential.class, criteria, session);
	} // doCount(Criteria, TNSession)

	public static void doUpdate(Values values, Where where, TNSession session)
			throws SQLException {
		// Update and delete take the table name rather than the class, and use the shared constant
		// so they stay matched to the schema.
		PersistentPeer.doUpdate(SSLCredential.TABLE_NAME, values, where, session);
	}

	public static void doDelete(Where where, TNSession session)
			throws SQLException {
		PersistentPeer.doDelete(SSLCredential.TABLE_NAME, where, session);
	}


}//SSLCredentialPeer
