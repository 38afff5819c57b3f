/*
 * After a host is activated, its earlier baselines are marked superseded and both integrity states
 * on its extension are reset to 0.
 */
package com.pelsavio.ds.integrity.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterSessionForActivation;
import com.pelsavio.ds.integrity.HostBaseline;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.platform.objects.IVoidCallback;

import java.sql.SQLException;

public class IntegrityHostPostActivationCallback implements IVoidCallback<HostUpdaterSessionForActivation.CallbackData, SQLException> {

	public IntegrityHostPostActivationCallback() {
	}
		
	@Override
	public void performVoidCallback(HostUpdaterSessionForActivation.CallbackData callbackData) throws SQLException {

		Host host = callbackData.getHost();
    	IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);

    	// Mark old baselines as superseded
    	HostBaseline.supersedOldBaseline(host, callbackData.getConnection());

    	// Clean up old scan state as well.
		integrityHost.setIntegrityScanState           (0);
		// With both states at 0, the host matches neither the scheduler's state 1/3 queries nor
		// the offboard helper's state 2 query.
		integrityHost.setRebuildBaselineState  	      (0);
	}

}
