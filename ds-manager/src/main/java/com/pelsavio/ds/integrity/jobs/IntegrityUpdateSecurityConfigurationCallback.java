/*
 * Hooks the security configuration update so that it refreshes the host's baseline state from the
 * agent status, reusing the static update in IntegrityGetStatusEventCallback.
 */
package com.pelsavio.ds.integrity.jobs;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandUpdateSecurityConfiguration;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.hosts.IHost;

public class IntegrityUpdateSecurityConfigurationCallback extends HostUpdaterCommandUpdateSecurityConfiguration.Callback {

	public IntegrityUpdateSecurityConfigurationCallback() {
		super();
	}
	
	public boolean checkAgentStatus(IHost host) {
		// Uses the live version check, while performVoidCallback uses the cached one.
		return host.agentVersionAtLeast(IntegrityPluginConstants.agentVersionSupportingImScanStatus);
	}

	@Override
	public void performVoidCallback(HostUpdaterCommandUpdateSecurityConfiguration.CallbackData callbackData) {
		// Update the baseline status from the agent status if the agent reports ImScanStatus.
		if( callbackData.getHost().agentVersionAtLeastCached(IntegrityPluginConstants.agentVersionSupportingImScanStatus)) {
			// Any SQLException is logged inside that method and not rethrown, which fits this
			// override declaring no checked exception.
			IntegrityGetStatusEventCallback.updateBaselineStatusFromImScanStatus(callbackData.getHost(), callbackData.getAgentStatus(), callbackData.getConnection());
		}
	}
}
