/*
 * Works out, for each packet filter in a collection, whether the current user may switch it to
 * alert on any host, stop alerting, disable logging or enable logging. The constructor does all
 * the work up front. It checks the update permission once for the context and combines it with
 * each filter's alert flag, log-disabled flag and action code. It stores the four results in
 * separate maps keyed by filter ID, and the getters hand back those maps, so the rights reflect
 * the filters' state at construction time.
 */
package com.pelsavio.ds.network.security;

import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.Collection;
import java.util.HashMap;

public class SpecialPacketFilterRights {
	private HashMap<Integer, Boolean> alertOnAnyHostRights;
	private HashMap<Integer, Boolean> doNotAlertRights;
	private HashMap<Integer, Boolean> disableLoggingRights;
	private HashMap<Integer, Boolean> enableLoggingRights;

	/**
	 * An empty collection leaves all four maps empty, so a lookup for any ID returns null rather
	 * than false. If two filters share an ID, the later filter's values overwrite the earlier
	 * ones.
	 */
	public SpecialPacketFilterRights(Context context, Collection<PacketFilter> filtersToLoadRightsFor) throws Exception {
		alertOnAnyHostRights = new HashMap<Integer, Boolean>();
		doNotAlertRights = new HashMap<Integer, Boolean>();
		disableLoggingRights = new HashMap<Integer, Boolean>();
		enableLoggingRights = new HashMap<Integer, Boolean>();
		
		// The permission gates every right: without it all four values are false whatever the
		// filter's state.
		boolean canUpdate = Security.can(context, NetworkPluginConstants.PACKET_FILTER_UPDATE);
		for (PacketFilter filter : filtersToLoadRightsFor)
		{
			Integer id = filter.getPacketFilterID();
			boolean alertAll = filter.getAlert();
			boolean alertNone = !filter.getAlert();
			
			// Example: with permission, alert false, logging not disabled and action code 2, this
			// is true; it turns false once logging is disabled or alerting is already on.
			boolean canSetAlertOnAnyHost = canUpdate 
												&& !alertAll 
												&& !filter.getDisabledLog();
            // The alert flag can't be changed for filters with these actions
            if (filter.getFilterAction() == 4) {
                canSetAlertOnAnyHost = false;
            }
            if (filter.getFilterAction() == 1) {
                canSetAlertOnAnyHost = false;
            }
            if (filter.getFilterAction() == 3) {
                canSetAlertOnAnyHost = false;
            }
			
			// Because alertNone is just the negation of the alert flag, this reduces to permission
			// plus alert being on, so a filter is never offered both alert rights at once.
			boolean canSetDoNotAlert = canUpdate 
												&& !alertNone;
            // The alert flag can't be changed for filters with these actions
            if (filter.getFilterAction() == 4) {
                canSetDoNotAlert = false;
            }
            if (filter.getFilterAction() == 1) {
                canSetDoNotAlert = false;
            }
            if (filter.getFilterAction() == 3) {
                canSetDoNotAlert = false;
            }
			
			boolean canSetDisableLogging = canUpdate 
												&& !filter.getDisabledLog();
            // The log state can't be changed for filters with these actions
            if (filter.getFilterAction() == 4) {
                canSetDisableLogging = false;
            }
            if (filter.getFilterAction() == 1) {
                canSetDisableLogging = false;
            }
            if (filter.getFilterAction() == 3) {
                canSetDisableLogging = false;
            }
            // Action code 0 blocks only the two logging rights; the alert rights above are decided
            // by the flags alone for that code.
            if (filter.getFilterAction() == 0) {
                canSetDisableLogging = false;
            }
			
			boolean canSetEnableLogging = canUpdate 
												&& filter.getDisabledLog();
            // The log state can't be changed for filters with these actions
            if (filter.getFilterAction() == 4) {
                canSetEnableLogging = false;
            }
            if (filter.getFilterAction() == 1) {
                canSetEnableLogging = false;
            }
            if (filter.getFilterAction() == 3) {
                canSetEnableLogging = false;
            }
            if (filter.getFilterAction() == 0) {
                canSetEnableLogging = false;
            }

			// Worked example for action 2, alert on, logging disabled, with permission:
			// alertOnAnyHost false, doNotAlert true, disableLogging false, enableLogging true.
			alertOnAnyHostRights.put(id, canSetAlertOnAnyHost);
			doNotAlertRights.put(id, canSetDoNotAlert);
			disableLoggingRights.put(id, canSetDisableLogging);
			enableLoggingRights.put(id, canSetEnableLogging);
		}		
	}

	public HashMap<Integer, Boolean> getAlertOnAnyHostRights()
	{
		return alertOnAnyHostRights;
	}
	public HashMap<Integer, Boolean> getDoNotAlertRights()
	{
		return doNotAlertRights;
	}
	public HashMap<Integer, Boolean> getDisableLoggingRights()
	{
		return disableLoggingRights;
	}
	public HashMap<Integer, Boolean> getEnableLoggingRights()
	{
		return enableLoggingRights;
	}
}
