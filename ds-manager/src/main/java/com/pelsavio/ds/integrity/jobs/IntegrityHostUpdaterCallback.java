/*
 * During a host status check, runs an integrity scan and then a baseline rebuild on the job's
 * host. Each runs when its integrity extension flags it as required and the scheduler permits that
 * action.
 */
package com.pelsavio.ds.integrity.jobs;

import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandCheckStatus;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.platform.objects.IVoidCallback;

public class IntegrityHostUpdaterCallback implements IVoidCallback<HostUpdaterCommandCheckStatus.CallbackData, Exception> {

    @Override
    public void performVoidCallback(HostUpdaterCommandCheckStatus.CallbackData callbackData) throws Exception {
    	HostUpdaterJob job     = callbackData.getJob();
        IntegrityHost integrityHost = (IntegrityHost) job.getHost().getExtension(IntegrityPluginConstants.NAMESPACE);
        
        // Actions are looked up by name with Enum.valueOf, which throws IllegalArgumentException
        // if the constant is absent. The two checks are independent, so both commands can run in
        // one pass, scan first.
        if( integrityHost.getRequiresIntegrityScan() && HostJobScheduler.isOkToPerformAction(job, job.getHost(), false, HostUpdaterJob.Action.valueOf("SYSTEM_INTEGRITY_SCAN"), callbackData.getJob().context ) ) {
        	new HostUpdaterCommandInvokeIntegrityScan(false).execute(job);
        }
    	        
        if( integrityHost.getRequiresRebuildBaseline() && HostJobScheduler.isOkToPerformAction(job, job.getHost(), false, HostUpdaterJob.Action.valueOf("SYSTEM_INTEGRITY_REBUILD_BASELINE"), callbackData.getJob().context) ) {
        	new HostUpdaterCommandInvokeRebuildBaseline(false).execute(job);
        }   	
    }
}
