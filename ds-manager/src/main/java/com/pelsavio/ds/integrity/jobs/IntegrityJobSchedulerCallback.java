/*
 * On each scheduler callback, selects hosts whose integrity scan state or rebuild baseline state
 * is 1 or 3, then queues a scan job or a rebuild job for them. Each selection ANDs the state
 * condition with the scheduler's shared host filters: communication permitted, neutral or
 * activated, not offline, and not a virtual agent unless its VM is powered on. Scan jobs are
 * queued before rebuild jobs. A host that matches both lists is passed to both queueing calls.
 */
package com.pelsavio.ds.integrity.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityJobSchedulerCallback implements IVoidCallback<HostJobScheduler.CallbackData, Exception> {

	protected static final Log log = LogFactory.getLog(IntegrityJobSchedulerCallback.class);
	
	public IntegrityJobSchedulerCallback() {
	}
	
	
	/**
	 * @return Where for hosts whose integrity scan state is 3 or 1
	 */
    private static Where getWhereSystemIntegrityScanRequired() {
    	// An IN over the two values, so a host in state 3 or 1 matches, and any other value,
    	// including 0 and 2, does not.
    	Where whereSystemIntegrityScanRequired = new Where("integrityhosts", "IntegrityScanState", Where.IN, Types.INTEGER, new Integer[]{
    			new Integer(3),
    			new Integer(1)});
    	return whereSystemIntegrityScanRequired;
    }

    /**
     * @return Where for hosts whose rebuild baseline state is 3 or 1
     */
    private static Where getWhereRebuildBaselineRequired() {
    	Where whereRebuildBaselineRequired = new Where("integrityhosts", "RebuildBaselineState", Where.IN, Types.INTEGER, new Integer[]{
    			new Integer(3),
    			new Integer(1)});
    	return whereRebuildBaselineRequired;
    }
    
    /**
     * Get criteria to select hosts whose agents need a new scan.
     * 
     * Add properties to load by calling HostJobScheduler.addPropertiesToPopulateForHostSelectCriteria(crit);
     * 
     * @return criteria containing hosts whose agents need a new system integrity scan
     */
    private static Criteria getCritHostsRequiringIntegrityScan() {
        // Every condition is joined with AND, so a host must pass the state check and all four
        // scheduler filters.
        Criteria critHostsRequiringIntegrityScan = new Criteria();

        critHostsRequiringIntegrityScan.where(Where.AND, getWhereSystemIntegrityScanRequired());
        critHostsRequiringIntegrityScan.where(Where.AND, HostJobScheduler.getWhereDsmCommsPermitted());
        critHostsRequiringIntegrityScan.where(Where.AND, HostJobScheduler.getWhereNeutralOrActivated());
        critHostsRequiringIntegrityScan.where(Where.AND, HostJobScheduler.getWhereNotOffline());
        critHostsRequiringIntegrityScan.where(Where.AND, HostJobScheduler.getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
        HostJobScheduler.addPropertiesToPopulateForHostSelectCriteria(critHostsRequiringIntegrityScan);
        return critHostsRequiringIntegrityScan;
    }

    
    /**
     * Same filters as the scan criteria, but keyed on the rebuild baseline state.
     */
    private static Criteria getCritHostsRequiringRebuildBaseline() {
        Criteria critHostsRequiringRebuildBaseline = new Criteria();
        
        critHostsRequiringRebuildBaseline.where(Where.AND, getWhereRebuildBaselineRequired());
        critHostsRequiringRebuildBaseline.where(Where.AND, HostJobScheduler.getWhereDsmCommsPermitted());
        critHostsRequiringRebuildBaseline.where(Where.AND, HostJobScheduler.getWhereNeutralOrActivated());
        critHostsRequiringRebuildBaseline.where(Where.AND, HostJobScheduler.getWhereNotOffline());
        critHostsRequiringRebuildBaseline.where(Where.AND, HostJobScheduler.getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
        HostJobScheduler.addPropertiesToPopulateForHostSelectCriteria(critHostsRequiringRebuildBaseline);
        return critHostsRequiringRebuildBaseline;
    }

    
    @Override
    public void performVoidCallback(HostJobScheduler.CallbackData callbackData) throws SQLException {
    	HostJobScheduler jobScheduler = callbackData.getJobScheduler();
    	TNSession session = callbackData.getConnection();
    	// The context taken from the session is passed to both queueing calls.
    	Context context = (Context) session.getContext();
    	
		List<Host> hosts;
		
		// Queue all hosts that need to run integrity scanning
		hosts = HostPeer.doSelectWithHidden(getCritHostsRequiringIntegrityScan(), session);
		// The debug guard avoids building the message string when debug logging is off.
		if( log.isDebugEnabled() ) { log.debug("Loaded " + hosts.size() + " hosts to run integrity scan on"); }
		// valueOf throws IllegalArgumentException if SYSTEM_INTEGRITY_SCAN is not an Action
		// constant.
		jobScheduler.queueHostJobs(hosts, false, HostUpdaterJob.Action.valueOf("SYSTEM_INTEGRITY_SCAN"), context);
		// The list is cleared, and the variable is then reassigned to the rebuild query's result
		// before the second queueing.
		hosts.clear(); 
		
		// Queue all hosts that need to rebuild baseline
		hosts = HostPeer.doSelectWithHidden(getCritHostsRequiringRebuildBaseline(), session);
		if( log.isDebugEnabled() ) { log.debug("Loaded " + hosts.size() + " hosts to rebuild baseline"); }
		jobScheduler.queueHostJobs(hosts, false, HostUpdaterJob.Action.valueOf("SYSTEM_INTEGRITY_REBUILD_BASELINE"), context);
		hosts.clear();
	}
}
