/*
 * Offers a static, typed select of LightConnectionType objects that match a Criteria, run within
 * the caller's TNSession.
 */
package com.pelsavio.ds.network.db.view;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class LightConnectionTypePeer extends PersistentPeer
{
	public static List<LightConnectionType> doSelect(Criteria c, TNSession session) throws SQLException {
		// The class literal tells the inherited doSelect which type to select, and any
		// SQLException reaches the caller.
		return doSelect(LightConnectionType.class,
														c,
														session);
	} 
}
