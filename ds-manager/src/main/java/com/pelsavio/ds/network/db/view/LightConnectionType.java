/*
 * Exposes one connection type row as a lightweight view object over the ConnectionType schema
 * table, reading the five properties listed by getPropertiesSupported through typed getters. It
 * also serves alert listings. getIcon returns the connection type icon, and getAlertSummaryData
 * reports whether an alert links to this row, giving the row's name as the detail.
 */
package com.pelsavio.ds.network.db.view;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsMode;

import java.util.List;

public class LightConnectionType extends PersistentViewObject implements IRecommendationsMode, IAlertSummaryDetailProvider
{
	@Override
	public SchemaTable getSchemaTable() {
		return ConnectionType.getSchemaTableStatic();
	}
	/**
	 * Returns the same ConnectionTypeID property as getConnectionTypeID.
	 */
	public Integer getObjectID() {
		return getPropertyAsInteger("ConnectionTypeID");
	}
	
	public Integer getConnectionTypeID() {
		return getPropertyAsInteger("ConnectionTypeID");
	}
	
	public String getName() {
		return getPropertyAsString("Name");
	}
	/**
	 * Unboxes the Integer property into int, so the RecommendationsMode value must be non-null or
	 * a NullPointerException is thrown.
	 */
	public int getRecommendationsMode() {
		return getPropertyAsInteger("RecommendationsMode");
	}
	public boolean getUserEdited() {
		return getPropertyAsBoolean("UserEdited");
	}

	public String getTBUID() {
		return getPropertyAsString("TBUID");
	}

	@Override
	public String[] getPropertiesSupported() {
	    return new String[] { "ConnectionTypeID", "TBUID", 
                              "Name", "RecommendationsMode",
                              "UserEdited" };
	}
	
	/**
	 * The mapping from a mode value to "off" is left to ConnectionType.isRecommendationsOff.
	 */
	public final boolean isRecommendationsOff() {
		return ConnectionType.isRecommendationsOff(getRecommendationsMode());
	}
	
    /**
     * {@inheritDoc}
     *
     * @see com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider#getIcon()
     */
    public String getIcon()
    {
        return ConnectionType.getIcon(false);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider#getAlertSummaryData(com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert, java.util.List, com.dranotix.commoncore.resources.ResourceManager)
     */
    public AlertSummaryData getAlertSummaryData(IDatabaseAlert databaseAlert, final List<? extends IDatabaseAlertLink> links, ResourceManager rm)
    {
        AlertSummaryData returnData = new AlertSummaryData();
        
        // Stops at the first link whose Alert2ID equals the alert's and whose linked-to ID equals
        // this row's ID. Example: for alert 7 with links (7, 3) and (7, 5) on row 5, the second
        // link matches and the name becomes the detail. An empty list or no match returns the new
        // AlertSummaryData as created.
        for (IDatabaseAlertLink link : links)
        {
            if (databaseAlert.getAlert2ID().equals(link.getAlert2ID()) && getConnectionTypeID().equals(link.getLinkedToID()) )
            {
                returnData.isMatch = true;
                returnData.summaryDetailString = getName();
                break;
            }            
        }
        return returnData;
    }}
