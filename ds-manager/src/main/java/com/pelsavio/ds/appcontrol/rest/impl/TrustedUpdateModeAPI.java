/*
 * Serves the REST calls that switch trusted update mode on or off for a host and report its
 * current state. Both calls get the UserContext from AuthenticateHelper with AllowType.ANY. The
 * modify call checks the request and hands the change to HostSetTrustedUpdateModeStateCommand. The
 * describe call loads the host, limited to visible hosts when host view is restricted, and turns
 * the stored numeric state into a response enum.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.AppControlPluginResources;
import com.pelsavio.ds.appcontrol.core.command.HostSetTrustedUpdateModeStateCommand;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.rest.api.ITrustedUpdateModeAPI;
import com.pelsavio.ds.appcontrol.rest.object.DescribeTrustedUpdateModeResponse;
import com.pelsavio.ds.appcontrol.rest.object.ModifyTrustedUpdateModeRequest;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;

import java.util.List;

import javax.ws.rs.NotFoundException;

public class TrustedUpdateModeAPI implements ITrustedUpdateModeAPI {
	/**
	 * Enable or disable trusted update mode for specified host
	 */
	@Override
	public void modifyTrustedUpdateMode(String sessionId, Integer hostId, ModifyTrustedUpdateModeRequest request) throws Exception {
		// No permission constant is checked here; the context only carries the session's host-view
		// rules used below.
		UserContext context = AuthenticateHelper.getUserContext(sessionId, AllowType.ANY, true);
		
		Boolean enabled = request.getEnabled();
		// Enabled is required because a null could not say whether to turn the mode on or off.
		if (enabled == null) {
			throw new ValidationException(AppControlPluginResources.MUST_SPECIFY_ENABLED_VALUE);
		}
		
		Integer duration = request.getDuration();
		// Zero is allowed and a null duration is not an error; only a negative value is rejected.
		if (duration != null && duration < 0) {
			throw new ValidationException(AppControlPluginResources.MUST_SPECIFY_NON_NEGATIVE_DURATION);
		}
		
		// A missing duration becomes 0, so a request with enabled=true and no duration reaches the
		// command as (hostId, true, 0).
		new HostSetTrustedUpdateModeStateCommand(hostId, enabled, duration != null ? duration : Integer.valueOf(0), context).execute();
	}

	@Override
	public DescribeTrustedUpdateModeResponse describeTrustedUpdateMode(String sessionId, Integer hostId) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sessionId, AllowType.ANY, true);
		try (TNConnection connection = context.beginConnection()) {
			// Starts from the requested host ID alone; the visibility filter is only added in the
			// restricted case.
			Criteria criteria = new Criteria(new Where("HostID", hostId));
			// restricted host view: limit to the hosts this user may see
			if (Security.hostViewAllowed(context) == 1) {
				criteria.where(Where.AND, Security.getWhereForMyHosts("hosts", "HostID", context));
			}
			List<Host> hosts = HostPeer.doSelectNoHidden(criteria, connection);
			if (hosts.isEmpty()) {
				// A missing host and a host the caller cannot see give the same bare 404.
				throw new NotFoundException();
			}
			// Reads the Application Control extension of the host.
			AppControlHost appControlHost = (AppControlHost)hosts.get(0).getExtension(AppControlPluginConstants.NAMESPACE);
			
			DescribeTrustedUpdateModeResponse.State state;
			// Maps stored codes to states; code 2 has no case, so it and any other unlisted value,
			// such as 6, become UNKNOWN.
			switch (appControlHost.getTrustedUpdateState()) {
				case 0:
					state = DescribeTrustedUpdateModeResponse.State.OFF;
					break;
				case 1:
					state = DescribeTrustedUpdateModeResponse.State.ON;
					break;
				case 3:
					state = DescribeTrustedUpdateModeResponse.State.START_REQUESTED;
					break;
				case 4:
					state = DescribeTrustedUpdateModeResponse.State.STOP_REQUESTED;
					break;
				case 5:
					state = DescribeTrustedUpdateModeResponse.State.RESET_DURATION_REQUESTED;
					break;
				default:
					state = DescribeTrustedUpdateModeResponse.State.UNKNOWN;
			}
			
			DescribeTrustedUpdateModeResponse response = new DescribeTrustedUpdateModeResponse();
			// Start and end times are copied unchanged from the host extension.
			response.withState(state).withEndTime(appControlHost.getTrustedUpdateEndTime()).withStartTime(appControlHost.getTrustedUpdateStartTime());		
			return response;
		}
	}

}
