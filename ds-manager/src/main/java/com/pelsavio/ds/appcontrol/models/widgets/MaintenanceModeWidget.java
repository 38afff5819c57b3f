/*
 * Lists the hosts whose trusted update state is 1 or 4 (states treated as maintenance mode active)
 * for a dashboard widget, with each host's id, hostname and formatted start and end times. onLoad
 * queries the app control host rows joined to their Host rows and turns each row into a record of
 * ready-to-show strings. The indexed getters read that list, so onLoad must run before any of them
 * is called.
 */
package com.pelsavio.ds.appcontrol.models.widgets;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.webclient.screens.widgets.BaseWidget;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.SchemaColumn;
import com.pelsavio.ds.appcontrol.AppControlPluginResources;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaintenanceModeWidget extends BaseWidget  {

	/**
	 * Holds already-formatted strings, so the page's getters only read fields and do no further
	 * conversion.
	 */
	private class autoAuthorizeHost {
		public final String hostId;
		public final String hostName;
		public final String autoAuthorizeStartTime;
		public final String autoAuthorizeEndTime;
		
		public autoAuthorizeHost(String hostId,String hostName,String autoAuthorizeStartTime,String autoAuthorizeEndTime) {
			this.hostId = hostId;
			this.hostName = hostName;
			this.autoAuthorizeStartTime= autoAuthorizeStartTime;
			this.autoAuthorizeEndTime = autoAuthorizeEndTime;
		}
	}
	
	/**
	 * Stays null until onLoad runs, and each load replaces it with a new list.
	 */
	private List<autoAuthorizeHost> autoAuthorizeHosts;

	@Override
	protected void onLoad() throws Exception {
		autoAuthorizeHosts = new ArrayList<autoAuthorizeHost>();
		// The inner join supplies the hostname and drops any app control row that has no matching
		// Host row.
		Criteria crit = new Criteria().join(Joins.INNER,
										    Host.class,
										    new SchemaColumn[]{Host.getSchemaTableStatic().get( "Hostname" )});
		crit.addPropertiesToPopulate(new SchemaColumn[]{AppControlHost.HOSTID, AppControlHost.TRUSTED_UPDATE_END_TIME, AppControlHost.TRUSTED_UPDATE_START_TIME});
		// trusted update states in which maintenance mode is active
		crit.where(AppControlHost.TRUSTED_UPDATE_STATE.in(new Integer[]{Integer.valueOf(1), Integer.valueOf(4)}));
		List<AppControlHost> maintenanceModeActiveHosts = AppControlHostPeer.doSelect(crit, getConnection());
		for (AppControlHost appControlHost : maintenanceModeActiveHosts) {
			// Reads back the Host row attached by the join, which is why the hostname column was
			// requested above.
			Host host = (Host)appControlHost.getProperty("hosts");
			autoAuthorizeHosts.add(new autoAuthorizeHost(appControlHost.getHostID().toString(),host.getHostname(),getTrustedUpdateModeTimeString(appControlHost.getTrustedUpdateStartTime(),context)
					, getTrustedUpdateModeTimeString(appControlHost.getTrustedUpdateEndTime(),context)));
		}
	}

	/**
	 * A null time gives an empty string and 0 gives the localized "indefinitely" text. Any other
	 * value is taken as epoch milliseconds and formatted for the context, so 0 never reaches the
	 * date path.
	 */
	private String getTrustedUpdateModeTimeString(Long time, ILimitedContext ctx) {
		if(time == null)
			return "";
		if(time == 0) {
			return AppControlPluginResources.TRUSTED_UPDATE_STATE_WIDGET_END_TIME_INDEFINITELY.getString(ctx);
		}
		Date endTimeInstant = new Date(time);
	    return DateUtilities.getDatetime(ctx, endTimeInstant);
 	}

	public int getHostCount()
	{
		return autoAuthorizeHosts.size();
	}
	
	public String getTitleString() {
		return rm.getString( "all.widget.maintenanceMode.title");
	}
	
	/**
	 * The index must lie in 0 to getHostCount()-1, because List.get throws
	 * IndexOutOfBoundsException outside that range; the same holds for the other indexed getters.
	 */
	public String getHostId(int i)
	{
		return autoAuthorizeHosts.get(i).hostId;
	}
	
	public String getHostName(int i)
	{
		return autoAuthorizeHosts.get(i).hostName;
	}
	
	public String getAuthorizeEndTime(int i)
	{
		return autoAuthorizeHosts.get(i).autoAuthorizeEndTime;
	}

	public String getAuthorizeStartTime(int i)
	{
		return autoAuthorizeHosts.get(i).autoAuthorizeStartTime;
	}
}
