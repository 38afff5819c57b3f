/*
 * Supplies Log Inspection data to the system information and diagnostics handling. The oldest
 * counter date is read as the minimum CountDate in the counterloginspection table. The counter
 * partition length comes from CounterLogInspection's schema table. A header resource describing
 * Log Inspection event pruning is added, keyed by the event type's name. The system information
 * callback adds no groups.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.loginspection.db.CounterLogInspection;
import com.pelsavio.ds.platform.api.SystemInformationManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractSystemInformationHandler;
import com.pelsavio.ds.platform.objects.diagnostics.SystemInformationGroup;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LogInspectionSystemInformationHandler extends AbstractSystemInformationHandler {

    private SystemInformationManager manager = null;
    
    public LogInspectionSystemInformationHandler(SystemInformationManager manager) {
    	this.manager = manager;
    }

    
	@Override
	public void systemInformationCallback(List<SystemInformationGroup> rootGroups, SystemInformationGroup extensionGroup,
			Context context) throws SQLException {
	}

	@Override
	public Date getOldestCounterDate(TNSession connection) throws SQLException {
        // Asks the persistence layer for the earliest CountDate value in counterloginspection.
        return PersistentPeer.getMinDate("counterloginspection", "CountDate", connection);
	}

	@Override
	public int getCounterPartitionDuration() {
		// The duration is in minutes, as given by the partition duration provider for the counter
		// table.
		return SchemaTable.getPartitionDurationProvider().getDurationMins(CounterLogInspection.getSchemaTableStatic());
	}


	@Override
	public void systemInformationOptimizationHeaderCallback(Map<String, Resource> headers, ITimeZoneAndLocaleProvider tz) {
		// The key is the LOGINSPECTION event type's string form, so the header sits beside those
		// of other event types in the same map.
		headers.put(EventType.LOGINSPECTION.toString(), 
					new Resource(	LogInspectionPluginConstants.NAMESPACE, "systemInformation.information.pruningLogInspectionEvent"));
	}

	
}
