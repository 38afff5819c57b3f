/*
 * Exposes one packet filter row as a lightweight view object over the PacketFilter schema table,
 * with only its ID and name as supported properties. For alert listings it returns the packet
 * filter icon. getAlertSummaryData marks a match and uses the name as the detail when a link ties
 * the alert to this filter.
 */
package com.pelsavio.ds.network.db.view;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;

import java.util.List;

public class LightPacketFilter extends PersistentViewObject  implements IAlertSummaryDetailProvider
{
	@Override
	public SchemaTable getSchemaTable() {
		return PacketFilter.getSchemaTableStatic();
	}
	
	public Integer getPacketFilterID() {
		return getPropertyAsInteger("PacketFilterID");
	}

	public String getName() {
		return getPropertyAsString("Name");
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * @see com.dranotix.persistence1.PersistentViewObject#getPropertiesSupported()
	 */
	@Override
	public String[] getPropertiesSupported() {
	    // Lists the two properties the getters read.
	    return new String[] { "PacketFilterID", 
                              "Name" };
	}
	
    /**
     * {@inheritDoc}
     *
     * @see com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider#getIcon()
     */
    public String getIcon() 
    {
        return PacketFilter.getIcon(false);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.pelsavio.ds.platform.objects.alerts.IAlertSummaryDetailProvider#getAlertSummaryData(com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert, java.util.List, com.dranotix.commoncore.resources.ResourceManager)
     */
    public AlertSummaryData getAlertSummaryData(IDatabaseAlert databaseAlert, final List<? extends IDatabaseAlertLink> links, ResourceManager rm)
    {
        AlertSummaryData returnData = new AlertSummaryData();
        
        // The first matching link wins, and it needs the same Alert2ID as the alert and a
        // linked-to ID equal to PacketFilterID. With no links or no match, the fresh
        // AlertSummaryData is returned as created.
        for (IDatabaseAlertLink link : links)
        {
            if (databaseAlert.getAlert2ID().equals(link.getAlert2ID()) && getPacketFilterID().equals(link.getLinkedToID()) )
            {
                returnData.isMatch = true;
                returnData.summaryDetailString = getName();
                break;
            }            
        }
        return returnData;
    }

	
	
}
