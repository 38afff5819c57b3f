/*
 * Runs after a GetAgentStatus command and turns the agent's log inspection status into an
 * engine-offline host error. A DB failure value of zero clears the LOGINSPECTION_ENGINE_OFFLINE
 * error through spoolActiveErrorsOnSuccess. Any other value raises it through
 * spoolActiveErrorsOnError, together with the failure event's description. When the status or the
 * job is missing, the callback only logs.
 */
package com.pelsavio.ds.loginspection.core.callback;

import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetStatusEvents;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionAgentStatusHelper;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionStatus;
import com.pelsavio.ds.loginspection.db.LogInspectionActiveHostError;
import com.pelsavio.ds.platform.objects.IVoidCallback;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Callback after command GetAgentStatus completed.
 * 
 * Purpose: parse and process LogInspectionStatus. Monitor log-inspection status.
 */
public class LogInspectionGetAgentStatusCallback implements IVoidCallback<HostUpdaterCommandGetStatusEvents.CallbackData, SQLException> {
    /**
     * Messages appear under the HostUpdaterJob logger category, not this class's.
     */
    private Log log = LogFactory.getLog(HostUpdaterJob.class);

	@Override
	public void performVoidCallback(HostUpdaterCommandGetStatusEvents.CallbackData callbackData) {
		AgentStatus agentStatus = callbackData.getAgentStatus();
		// A null result means the agent reported no log inspection status, so nothing is spooled.
		LogInspectionStatus logInspectionStatus = LogInspectionAgentStatusHelper.getLogInspectionStatus(agentStatus);

		if (logInspectionStatus != null) {
			
			HostUpdaterJob hostUpdaterJob = callbackData.getJob();
			
			if (hostUpdaterJob != null) {
				// Any non-zero DB failure value marks the engine as offline.
				switch(logInspectionStatus.getDbFailure()) {
				case 0:
					// For example, a DB failure value of 0 takes this branch and clears the
					// offline error.
					hostUpdaterJob.spoolActiveErrorsOnSuccess(LogInspectionActiveHostError.Type.LOGINSPECTION_ENGINE_OFFLINE, null, null);
					break;
				default:
					// For example, a DB failure value of 3 lands here and raises the offline
					// error, with the failure event's description resource as its text.
					hostUpdaterJob.spoolActiveErrorsOnError(LogInspectionActiveHostError.Type.LOGINSPECTION_ENGINE_OFFLINE, null, LogInspectionActiveHostError.Type.LOGINSPECTION_ENGINE_OFFLINE.getFailureEvent().getDescriptionResource(), null, null);
					break;
				}
			} else {
				log.warn("Corresponding HostUpdaterJob not exists.");
			}
		} else {
			log.debug("Not receiving logInspectionStatus");
		}
	}
}
