/*
 * Works out per-filter edit rights for payload filters. These cover turning on alerting on any
 * host, turning alerting off, disabling or enabling logging, and switching between detect-only and
 * prevent modes. The update permission is checked once. Each filter's alert flag, log-disabled
 * flag, mode value and depended-on flag then decide six booleans, stored in maps keyed by the
 * filter's ID and exposed by the getters.
 */
package com.pelsavio.ds.network.security;

import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.HashMap;
import java.util.List;

public class SpecialPayloadFilter2Rights {
	private HashMap<Integer, Boolean> alertOnAnyHostRights;
	private HashMap<Integer, Boolean> doNotAlertRights;
	private HashMap<Integer, Boolean> disableLoggingRights;
	private HashMap<Integer, Boolean> enableLoggingRights;
	private HashMap<Integer, Boolean> detectOnlyModeRights;
	private HashMap<Integer, Boolean> preventModeRights;
	
	/**
	 * Each list element is cast to PayloadFilter2, so an element of any other type ends
	 * construction with a ClassCastException. An empty list leaves every map empty, and a repeated
	 * ID keeps the last filter's values.
	 */
	public SpecialPayloadFilter2Rights(Context context, List<?> filtersToLoadRightsFor) throws Exception {
		alertOnAnyHostRights = new HashMap<Integer, Boolean>();
		doNotAlertRights = new HashMap<Integer, Boolean>();
		disableLoggingRights = new HashMap<Integer, Boolean>();
		enableLoggingRights = new HashMap<Integer, Boolean>();
		detectOnlyModeRights = new HashMap<Integer, Boolean>();
		preventModeRights = new HashMap<Integer, Boolean>();
		
		boolean canUpdate = Security.can(context, NetworkPluginConstants.PAYLOAD_FILTER_UPDATE);
		
		for (Object o : filtersToLoadRightsFor)
		{
			PayloadFilter2 filter = (PayloadFilter2)o;
			Integer id = filter.getPayloadFilter2ID();
			boolean alertAll = filter.getAlert();
			boolean alertNone = !filter.getAlert();
			
			boolean canSetAlertOnAnyHost = canUpdate 
												&& !alertAll 
												&& !filter.getDisableLog();
			boolean canSetDoNotAlert = canUpdate 
												&& !alertNone;
			boolean canSetDisableLogging = canUpdate 
												&& !filter.getDisableLog();
			boolean canSetEnableLogging = canUpdate 
												&& filter.getDisableLog();
			// Detect-only is offered only from mode 0 and only when getDependedOn() is false;
			// prevent is offered only from mode 1, so any other mode value gets neither. Example:
			// mode 0 and depended on, with permission, gives false for both.
			boolean canSetDetectOnlyMode = canUpdate 
											&& filter.getMode() == 0 && !filter.getDependedOn();
			boolean canSetPreventMode = canUpdate 
											&& filter.getMode() == 1;			

			alertOnAnyHostRights.put(id, canSetAlertOnAnyHost);
			doNotAlertRights.put(id, canSetDoNotAlert);
			disableLoggingRights.put(id, canSetDisableLogging);
			enableLoggingRights.put(id, canSetEnableLogging);
			detectOnlyModeRights.put(id, canSetDetectOnlyMode);
			preventModeRights.put(id, canSetPreventMode);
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
	public HashMap<Integer, Boolean> getDetectOnlyModeRights()
	{
		return detectOnlyModeRights;
	}
	public HashMap<Integer, Boolean> getPreventModeRights()
	{
		return preventModeRights;
	}
}
