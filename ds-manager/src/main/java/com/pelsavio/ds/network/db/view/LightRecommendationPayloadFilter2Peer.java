/*
 * Fetches LightRecommendationPayloadFilter2 rows matching a Criteria within a session by passing
 * the view class to the generic PersistentPeer select.
 */
package com.pelsavio.ds.network.db.view;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class LightRecommendationPayloadFilter2Peer extends PersistentPeer {
	
	/**
	 * The suppression covers treating the generic select result as a typed list.
	 */
	@SuppressWarnings("unchecked")
	public static List<LightRecommendationPayloadFilter2> doSelect(final Criteria criteria,
			final TNSession sess) throws SQLException{
		
		return doSelect(LightRecommendationPayloadFilter2.class, criteria, sess);
	}

}
