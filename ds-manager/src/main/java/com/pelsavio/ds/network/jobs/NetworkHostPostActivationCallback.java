/*
 * Runs after a host activation session. It takes the host's network extension and, when the
 * session reports a time at the agent, sets both the last packet-log fetch time and the last
 * payload-log fetch time to that time.
 */
package com.pelsavio.ds.network.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterSessionForActivation;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.platform.objects.IVoidCallback;

import java.sql.SQLException;
import java.util.Date;

public class NetworkHostPostActivationCallback implements IVoidCallback<HostUpdaterSessionForActivation.CallbackData, SQLException> {

	@Override
	public void performVoidCallback(HostUpdaterSessionForActivation.CallbackData callbackData) {
		
		Host host = callbackData.getHost();
		// The extension registered under the network namespace is cast to NetworkHost before the
		// setters below use it.
		NetworkHost networkHost = (NetworkHost) host.getExtension( NetworkPluginConstants.NAMESPACE );

		// set last fetch times for payload and packet
		Date timeAtAgent = callbackData.getSession().getTimeAtAgent();
		// Without an agent time, both existing fetch times are left unchanged.
		if ( timeAtAgent != null ) {
			networkHost.setLastPacketLogFetch( timeAtAgent );
			networkHost.setLastPayloadLogFetch( timeAtAgent );
		}
	}
}
