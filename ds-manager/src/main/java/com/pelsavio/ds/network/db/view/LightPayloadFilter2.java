/*
 * Exposes one payload filter row as a lightweight view over the PayloadFilter2 schema table, with
 * nine supported properties read through typed getters. getFullName prefixes the name with the
 * identifier when one is set. That full name is what getAlertSummaryData reports for an alert
 * linked to this filter. getIcon and isRecommendationsOff delegate to static helpers on
 * PayloadFilter2.
 */
package com.pelsavio.ds.network.db.view;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsMode;

import java.util.List;

public class LightPayloadFilter2 extends PersistentViewObject implements IRecommendationsMode, IAlertSummaryDetailProvider
{
	@Override
	public SchemaTable getSchemaTable() {
		return PayloadFilter2.getSchemaTableStatic();
	}
	public Integer getPayloadFilter2ID() {
		return getPropertyAsInteger("PayloadFilter2ID");
	}
	/**
	 * Same value as getPayloadFilter2ID().
	 */
	public Integer getObjectID() {
		// Reads the same property as getPayloadFilter2ID, so both always return the same value.
		return getPropertyAsInteger("PayloadFilter2ID");
	}
	public String getIdentifier() {
		return getPropertyAsString("Identifier");
	}
	public String getName() {
		return getPropertyAsString("Name");
	}
	/**
	 * Unboxes the Integer property to int, so a null RecommendationsMode would throw a
	 * NullPointerException.
	 */
	public int getRecommendationsMode() {
		return getPropertyAsInteger("RecommendationsMode");
	}
	public boolean getUserEdited() {
		return getPropertyAsBoolean("UserEdited");
	}

	public Integer getConnectionTypeID() {
		return getPropertyAsInteger("ConnectionTypeID");
	}
	
	public boolean getRequiresConfiguration() {
		return getPropertyAsBoolean("RequiresConfiguration");
	}
	public String getTBUID() {
		return getPropertyAsString("TBUID");
	}
	public boolean getAssignByDefault(){
		return getPropertyAsBoolean("AssignByDefault");
	}
	
	@Override
	public String[] getPropertiesSupported() {
	    // Lists every property a getter reads, nine in all.
	    return new String[] { "PayloadFilter2ID",
                              "Identifier",
                              "TBUID",
                              "Name",
                              "RecommendationsMode",
                              "UserEdited",
                              "ConnectionTypeID",
                              "RequiresConfiguration",
                              "AssignByDefault" };
	}

	/**
	 * Identifier - Name, when there is an identifier
	 */
	public String getFullName() {

		String fullName = getName();
		// Example: identifier "ABC" and name "Web" give "ABC - Web", while an empty identifier
		// leaves just "Web".
		if (getIdentifier().length() > 0) {
			fullName = getIdentifier() + " - " + fullName;
		}
		return fullName; 
	}
	
	public final boolean isRecommendationsOff() {
		return PayloadFilter2.isRecommendationsOff(getRecommendationsMode());
	}
	
    /**
     * {@inheritDoc}
     *
     * @see com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider#getIcon()
     */
    public String getIcon()
    {
        // The icon choice uses requiresConfiguration and userEdited from this row, with the two
        // middle flags fixed to false.
        return PayloadFilter2.getIcon(getRequiresConfiguration(), false, false, getUserEdited());
    }


    /**
     * {@inheritDoc}
     *
     * @see com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider#getAlertSummaryData(com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert, java.util.List, com.dranotix.commoncore.resources.ResourceManager)
     */
    public AlertSummaryData getAlertSummaryData(IDatabaseAlert databaseAlert, final List<? extends IDatabaseAlertLink> links, ResourceManager rm)
    {
        AlertSummaryData returnData = new AlertSummaryData();
        
        // Same first-match rule as the other light views: equal Alert2ID and a linked-to ID equal
        // to PayloadFilter2ID. The detail is the full name, so an identifier shows in the summary.
        for (IDatabaseAlertLink link : links)
        {
            if (databaseAlert.getAlert2ID().equals(link.getAlert2ID()) && getPayloadFilter2ID().equals(link.getLinkedToID()) )
            {
                returnData.isMatch = true;
                returnData.summaryDetailString = getFullName();
                break;
            }            
        }
        return returnData;
    }
	
}
