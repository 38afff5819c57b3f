/*
 * Fetches LightRecommendationIntegrityRule view objects matching a criteria through the session,
 * by delegating to the inherited class-based doSelect.
 */
package com.pelsavio.ds.integrity.db.view;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class LightRecommendationIntegrityRulePeer extends PersistentPeer
{
    public static List<LightRecommendationIntegrityRule> doSelect(Criteria criteria, TNSession session) throws SQLException
    {
        return doSelect(LightRecommendationIntegrityRule.class, criteria, session);
    }
}
