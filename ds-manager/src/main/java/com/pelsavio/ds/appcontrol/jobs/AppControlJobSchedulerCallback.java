/*
 * Turns pending App Control requests into queued host jobs each time the host job scheduler
 * invokes this callback. performVoidCallback takes the scheduler and session from the callback
 * data and runs three passes in a fixed order: user-requested inventory builds, then hosts whose
 * trusted update state is 3 or 5, then hosts whose state is 4. Each pass reads request rows to
 * collect host IDs, then reloads those hosts through getCommonHostCriteria so the scheduler's own
 * eligibility filters apply. The hosts that remain go to queueHostJobs with that pass's
 * HostUpdaterJob action, and all three passes share one session and context.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queues host jobs for requested inventory builds and for trusted update
 * start and stop requests.
 */
public class AppControlJobSchedulerCallback implements IVoidCallback<HostJobScheduler.CallbackData, Exception> {

	protected static final Log log = LogFactory.getLog(AppControlJobSchedulerCallback.class);
	
	/**
	 * Builds the host query shared by all three passes. The host ID must be in the given list, and
	 * each scheduler filter is ANDed on: comms permitted, neutral or activated, not offline, and a
	 * virtual agent only when its VM is powered on. A requested host that fails any filter gets no
	 * job from this call.
	 */
	private static Criteria getCommonHostCriteria(List<Integer> hostIds)
    {
        Criteria critHostsRequiringInventoryBuild = new Criteria();
        // The ID list becomes an Integer array for the IN clause, so hostIds must not be null.
        critHostsRequiringInventoryBuild.where(Where.AND, new Where("HostID", Where.IN, Types.Type.INTEGER, hostIds.toArray(new Integer[hostIds.size()])));
        critHostsRequiringInventoryBuild.where(Where.AND, HostJobScheduler.getWhereDsmCommsPermitted());
        critHostsRequiringInventoryBuild.where(Where.AND, HostJobScheduler.getWhereNeutralOrActivated());
        critHostsRequiringInventoryBuild.where(Where.AND, HostJobScheduler.getWhereNotOffline());
        critHostsRequiringInventoryBuild.where(Where.AND, HostJobScheduler.getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
        // Lets HostJobScheduler add its own list of host properties to populate onto this
        // criteria.
        HostJobScheduler.addPropertiesToPopulateForHostSelectCriteria(critHostsRequiringInventoryBuild);

        return critHostsRequiringInventoryBuild;
    }
	
	@Override
	public void performVoidCallback(HostJobScheduler.CallbackData callbackData) throws SQLException {
		
		HostJobScheduler jobScheduler = callbackData.getJobScheduler();
        TNSession session = callbackData.getConnection();
        // The context is read from the session once and passed to every queueing call.
        final Context context = (Context)session.getContext();
        
        // queue build inventory jobs
        this.scheduleBuildInventoryJobs(jobScheduler, session, context);
        
        // queue start trusted update job
        this.scheduleStartTrustedUpdateJobs(jobScheduler, session, context);
        
        // queue stop trusted update job
        this.scheduleStopTrustedUpdateJobs(jobScheduler, session, context);
	}
	
	private void scheduleBuildInventoryJobs(HostJobScheduler jobScheduler, TNSession session, Context context) throws SQLException
	{
		// Only InventoryMetadata rows still in the REQUESTED_USER state count. A host appears once
		// per such row, so its ID can repeat in the IN list.
		List<InventoryMetadata> requests = InventoryMetadataPeer.doSelect(InventoryMetadata.STATE.eq(InventoryMetadata.State.REQUESTED_USER.getValue()), session);
		List<Integer> hostIds = requests.stream().map(h -> h.getHostID()).collect(Collectors.toList());
		
        List<Host> hosts = HostPeer.doSelectWithHidden(AppControlJobSchedulerCallback.getCommonHostCriteria(hostIds), session);
        
        if (log.isDebugEnabled()) 
        {
            log.debug("Loaded " + hosts.size() + " hosts to build inventory on");
        }
        // Action.valueOf looks up the enum constant by name and throws IllegalArgumentException
        // when none matches, so each action string here must match a HostUpdaterJob.Action
        // constant.
        jobScheduler.queueHostJobs(hosts, false, HostUpdaterJob.Action.valueOf("BUILD_INVENTORY"), context);
	}
	
	private void scheduleStartTrustedUpdateJobs(HostJobScheduler jobScheduler, TNSession session, Context context) throws SQLException
	{
		Criteria crit = new Criteria();
		// Selects rows whose trusted update state is 3 or 5, with the second condition joined by
		// OR. Only HostID is populated because nothing else is read from these rows.
		crit.where(AppControlHost.TRUSTED_UPDATE_STATE.eq(Integer.valueOf(3)));
		crit.where(Where.Connector.OR, AppControlHost.TRUSTED_UPDATE_STATE.eq(Integer.valueOf(5)));
		List<AppControlHost> requests = AppControlHostPeer.doSelect(crit.addPropertiesToPopulate(new String[]{"HostID"}), session);
		List<Integer> hostIds = requests.stream().map(h -> h.getHostID()).collect(Collectors.toList());
		
        List<Host> hosts = HostPeer.doSelectWithHidden(AppControlJobSchedulerCallback.getCommonHostCriteria(hostIds), session);
        
        if (log.isDebugEnabled()) 
        {
            log.debug("Loaded " + hosts.size() + " hosts to start trusted updates on");
        }
        jobScheduler.queueHostJobs(hosts, false, HostUpdaterJob.Action.valueOf("START_TRUSTED_UPDATES"), context);
	}
	
	private void scheduleStopTrustedUpdateJobs(HostJobScheduler jobScheduler, TNSession session, Context context) throws SQLException
	{
		// Same shape as the start pass, but for state 4, built from a single condition through
		// criteria().
		List<AppControlHost> requests = AppControlHostPeer.doSelect(AppControlHost.TRUSTED_UPDATE_STATE.eq(Integer.valueOf(4)).criteria().addPropertiesToPopulate(new String[]{"HostID"}), session);
		List<Integer> hostIds = requests.stream().map(h -> h.getHostID()).collect(Collectors.toList());
		
        List<Host> hosts = HostPeer.doSelectWithHidden(AppControlJobSchedulerCallback.getCommonHostCriteria(hostIds), session);
        
        if (log.isDebugEnabled()) 
        {
            log.debug("Loaded " + hosts.size() + " hosts to stop trusted updates on");
        }
        jobScheduler.queueHostJobs(hosts, false, HostUpdaterJob.Action.valueOf("STOP_TRUSTED_UPDATES"), context);
	}

}
