/*
 * Offers a static, typed select of LightRecommendationConnectionType objects that match a
 * Criteria, run within the caller's TNSession.
 */
package com.pelsavio.ds.network.db.view;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class LightRecommendationConnectionTypePeer extends PersistentPeer
{
	public static List<LightRecommendationConnectionType> doSelect(Criteria c, TNSession session) throws SQLException {
		// The class literal tells the inherited doSelect which type to select; the criteria,
		// session and any SQLException pass straight through.
		return doSelect(LightRecommendationConnectionType.class,
														c,
														session);
	} 
}
