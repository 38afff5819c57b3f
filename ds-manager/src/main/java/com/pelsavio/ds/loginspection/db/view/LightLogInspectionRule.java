/*
 * Gives a light view of a log inspection rule row: only seven columns of the LogInspectionRule
 * schema table are loaded and exposed through typed getters. Recommendation and icon logic is
 * delegated to LogInspectionRule's static helpers, and alert summaries come from matching alert
 * links against this rule's ID.
 */
package com.pelsavio.ds.loginspection.db.view;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsMode;

import java.util.List;

public class LightLogInspectionRule extends PersistentViewObject implements IRecommendationsMode, IAlertSummaryDetailProvider
{
  public String[] getPropertiesSupported()
  {
    // The getters read properties by these exact names, so the strings here and in the getters
    // must match.
    return new String[] { "LogInspectionRuleID", "Identifier", "TBUID", "Name", "RecommendationsMode", "UserEdited", "RequiresConfiguration" };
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
   * Returns the same column as getLogInspectionRuleID, so the generic object ID is the rule ID.
   */
  public Integer getObjectID()
  {
    return getPropertyAsInteger("LogInspectionRuleID");
  }

  public String getIdentifier()
  {
    return getPropertyAsString("Identifier");
  }

  public String getName()
  {
    return getPropertyAsString("Name");
  }

  public int getRecommendationsMode()
  {
    // The Integer is unboxed to int here, so the column is expected to hold a value.
    return getPropertyAsInteger("RecommendationsMode");
  }

  public boolean getUserEdited()
  {
    return getPropertyAsBoolean("UserEdited");
  }

  public boolean getRequiresConfiguration()
  {
    return getPropertyAsBoolean("RequiresConfiguration");
  }

  public String getTBUID()
  {
    return getPropertyAsString("TBUID");
  }

  public String getFullName()
  {
    // Builds "Identifier - Name" when the identifier is non-empty, e.g. "1002" and "Foo" give
    // "1002 - Foo"; with an empty identifier only "Foo" is returned.
    String fullName = getName();
    if (getIdentifier().length() > 0)
    {
      fullName = getIdentifier() + " - " + fullName;
    }
    return fullName;
  }

  public final boolean isRecommendationsOff()
  {
    return LogInspectionRule.isRecommendationsOff(getRecommendationsMode());
  }

  public String getIcon()
  {
    return LogInspectionRule.getIcon(getRequiresConfiguration(), false, getUserEdited());
  }

  public AlertSummaryData getAlertSummaryData(IDatabaseAlert databaseAlert, List<? extends IDatabaseAlertLink> links, ResourceManager rm)
  {
    IAlertSummaryDetailProvider.AlertSummaryData returnData = new IAlertSummaryDetailProvider.AlertSummaryData();
    // Stops at the first link tied to both the same alert and this rule, marks the result as a
    // match and uses the full name as its detail; with no such link, or an empty list, the fresh
    // AlertSummaryData comes back as constructed.
    for (IDatabaseAlertLink link : links)
    {
      if ((databaseAlert.getAlert2ID().equals(link.getAlert2ID())) && (getLogInspectionRuleID().equals(link.getLinkedToID())))
      {
        returnData.isMatch = true;
        returnData.summaryDetailString = getFullName();
        break;
      }
    }
    return returnData;
  }
}
