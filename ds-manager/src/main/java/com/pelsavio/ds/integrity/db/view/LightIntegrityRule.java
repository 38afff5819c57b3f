/*
 * Exposes selected integrity-rule columns as typed getters over the table schema that
 * IntegrityRule supplies. The derived members build on those getters: getFullName joins identifier
 * and name, isRecommendationsOff and getIcon hand raw flags to static IntegrityRule helpers, and
 * getAlertSummaryData uses the rule ID and full name.
 */
package com.pelsavio.ds.integrity.db.view;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsMode;

import java.util.List;

public class LightIntegrityRule extends PersistentViewObject implements IRecommendationsMode, IAlertSummaryDetailProvider
{
    @Override
    public SchemaTable getSchemaTable()
    {
        return IntegrityRule.getSchemaTableStatic();
    }

    public Integer getIntegrityRuleID()
    {
        return getPropertyAsInteger("IntegrityRuleID");
    }

    /**
     * Reads the same IntegrityRuleID column as getIntegrityRuleID, so object ID and rule ID always
     * agree.
     */
    public Integer getObjectID()
    {
        return getPropertyAsInteger("IntegrityRuleID");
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
    
    /**
     * Names exactly the seven columns that this class's getters read.
     */
    public String[] getPropertiesSupported()
    {
        return new String[]
                {
                    "IntegrityRuleID", "Identifier", "Name", "TBUID", 
                    "RecommendationsMode", "UserEdited", "RequiresConfiguration"
                };
    }


    public String getFullName()
    {
        String fullName = getName();
        // A non-empty identifier is prefixed with a dash separator, e.g. identifier "1002" and
        // name "Check" give "1002 - Check"; an empty identifier leaves the name alone.
        if (getIdentifier().length() > 0)
            fullName = getIdentifier() + " - " + fullName; 
        
        return fullName;
    }

    public final boolean isRecommendationsOff()
    {
        return IntegrityRule.isRecommendationsOff(getRecommendationsMode());
    }

    public String getIcon()
    {
        // The middle argument is fixed at false; only the requires-configuration and user-edited
        // flags vary per rule.
        return IntegrityRule.getIcon(getRequiresConfiguration(), false, getUserEdited());
    }

    public AlertSummaryData getAlertSummaryData(IDatabaseAlert databaseAlert, List<? extends IDatabaseAlertLink> links, ResourceManager rm)
    {
        AlertSummaryData returnData = new AlertSummaryData();
        for (IDatabaseAlertLink link: links)
        {
            // A link matches only when it carries the alert's Alert2ID and points at this rule's
            // ID; the first match ends the scan, and with no match or an empty list the data is
            // returned as constructed.
            if (databaseAlert.getAlert2ID().equals(link.getAlert2ID()) && getIntegrityRuleID().equals(link.getLinkedToID()))
            {
                returnData.isMatch = true;
                returnData.summaryDetailString = getFullName();
                break;
            }
        }
        return returnData;
    }
}
