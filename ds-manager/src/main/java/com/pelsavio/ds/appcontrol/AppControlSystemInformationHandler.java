/*
 * Plugs app-control into system information reporting, where its only added entry is a header for
 * pruning app-control events. The information callback adds nothing, and getOldestCounterDate
 * returns null. The manager given to the constructor is kept in a field.
 */
package com.pelsavio.ds.appcontrol;

import com.pelsavio.ds.events.api.EventType;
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

public class AppControlSystemInformationHandler extends AbstractSystemInformationHandler  {

	private SystemInformationManager manager = null;
	public AppControlSystemInformationHandler(SystemInformationManager manager){
		this.manager = manager;
	}

	public void systemInformationCallback(List<SystemInformationGroup> rootGroups, SystemInformationGroup extensionGroup, Context ctx) throws SQLException {
	}

	public Date getOldestCounterDate(TNSession connection) throws SQLException {
		return null;
	}

	public void systemInformationOptimizationHeaderCallback(
			Map<String, Resource> headers, ITimeZoneAndLocaleProvider tz) {
		// The header is keyed by the APPCONTROL event type's string form, so any entry already
		// stored under that key is replaced.
		headers.put(EventType.APPCONTROL.toString(), new Resource(
				AppControlPluginConstants.NAMESPACE,
				"systemInformation.information.pruningAppControlEvent"));
	}

}
