/*
 * Loads LightRecommendationLogInspectionRule views for the given criteria and session by passing
 * the class to the generic PersistentPeer.doSelect; an SQLException from the query propagates to
 * the caller.
 */
package com.pelsavio.ds.loginspection.db.view;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class LightRecommendationLogInspectionRulePeer extends PersistentPeer
{
  public static List<LightRecommendationLogInspectionRule> doSelect(Criteria criteria, TNSession session)
    throws SQLException
  {
    List<LightRecommendationLogInspectionRule> list = PersistentPeer.doSelect(LightRecommendationLogInspectionRule.class, criteria, session);
    return list;
  }
}
