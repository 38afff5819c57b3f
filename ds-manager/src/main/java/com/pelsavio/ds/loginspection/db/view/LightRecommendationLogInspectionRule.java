/*
 * Light view of a log inspection rule holding only its ID, TBUID, recommendations mode and
 * requires-configuration flag, read from the LogInspectionRule schema table by the names listed in
 * getPropertiesSupported.
 */
package com.pelsavio.ds.loginspection.db.view;

import com.dranotix.manager.core.db.IGlobalIdentifiedObject;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;

public class LightRecommendationLogInspectionRule extends PersistentViewObject
  implements IGlobalIdentifiedObject
{
  public String[] getPropertiesSupported()
  {
    return new String[] { "LogInspectionRuleID", "TBUID", "RecommendationsMode", "RequiresConfiguration" };
  }

  public SchemaTable getSchemaTable()
  {
    return LogInspectionRule.getSchemaTableStatic();
  }

  public Integer getLogInspectionRuleID()
  {
    return getPropertyAsInteger("LogInspectionRuleID");
  }

  /**
   * Returns the rule ID column, the same value as getLogInspectionRuleID.
   */
  public Integer getObjectID()
  {
    return getPropertyAsInteger("LogInspectionRuleID");
  }

  public String getTBUID()
  {
    return getPropertyAsString("TBUID");
  }

  public int getRecommendationsMode()
  {
    // Unboxes the Integer property to int, so the column is expected to hold a value.
    return getPropertyAsInteger("RecommendationsMode");
  }

  public boolean getRequiresConfiguration()
  {
    return getPropertyAsBoolean("RequiresConfiguration");
  }
}
