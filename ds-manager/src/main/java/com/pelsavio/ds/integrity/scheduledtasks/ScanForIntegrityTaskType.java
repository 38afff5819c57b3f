/*
 * Runs an integrity scan-for-changes on the hosts a scheduled task targets. performTask opens a
 * connection and builds criteria from the task's host filter, ANDed with an activated-agent
 * condition. For TES scan type 1 or 2 it also adds an IN or NOT IN list of TES host IDs, then
 * selects the hosts and keeps only their IDs. The connection is closed before the scan command
 * runs, and the command gets the ID list and the context. A stopwatch brackets the whole run and
 * is stopped in the finally block, including the early return taken when type 1 finds no TES
 * hosts.
 */
package com.pelsavio.ds.integrity.scheduledtasks;

import com.netflix.servo.monitor.Stopwatch;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreTaskContext;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.command.HostIntegrityScanForChangeCommand;
import com.pelsavio.ds.integrity.util.tes.TESUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.tasks.AbstractScheduledTaskType;
import com.pelsavio.ds.platform.objects.tasks.TaskContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scheduled task type to scan hosts for Integrity changes.
 */
public class ScanForIntegrityTaskType extends AbstractScheduledTaskType
{
	
	private static final long serialVersionUID = 1L;

	/** Constant type for "Scan For Integrity Task" (#17). */
    public static final int TYPE = 17;

    protected static final Log log = LogFactory.getLog(ScanForIntegrityTaskType.class);


    /**
     * Constructor.
     */
    public ScanForIntegrityTaskType()
    {
        // With TYPE 17 the resource key becomes "all.scheduledTasks.type.17" in the integrity
        // namespace.
        super(new Resource(IntegrityPluginConstants.NAMESPACE, "all.scheduledTasks.type." + ScanForIntegrityTaskType.TYPE));
    }


    public void performTask(TaskContext taskContext, Context context) throws SQLException 
    {
        // Throws ClassCastException unless the caller passes a CoreTaskContext; its scheduledTask
        // supplies the stopwatch name, the host filter and the TES scan type.
        CoreTaskContext coreContext = (CoreTaskContext)taskContext;

        Stopwatch stopWatch = Stats.start(Stats.CounterType.SCHEDULED_TASK, coreContext.scheduledTask.getName());
        // Starts null so the finally block can call close whether or not beginConnection
        // succeeded.
        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();

            Criteria crit = new Criteria();

            // set targeted hosts
            crit.setWhere(CoreScheduledTaskType.getHostWhereClause(coreContext.scheduledTask, connection));

            // only select active hosts
            crit.where(Where.AND, Host.generateAgentActivatedWhere());

            List<LightHost> hosts = null;
            
            // TES scan type: 1 = TES hosts only, 2 = non-TES hosts only
            if (coreContext.scheduledTask.getTESScanType() != null)
            {
                // The getter may return null, which adds no TES condition; values other than 1 and
                // 2 add none either.
                int tesScanType = coreContext.scheduledTask.getTESScanType();

                if (tesScanType == 1)
                {
                    List<Integer> tesIDs = TESUtilities.getTESHostIDs(connection);

                    // Type 1 with no TES hosts returns before any select, scan or scheduler poke,
                    // and the finally block still closes the connection and stops the stopwatch.
                    if(tesIDs.size() <= 0) return; // no tes hosts. skip task

                    Where whereIsTES = new Where("hosts", "HostID",
                                                 Where.IN, Types.INTEGER, tesIDs.toArray());
                    crit.where(Where.AND, whereIsTES);
                }
                else if (tesScanType == 2)
                {
                    List<Integer> tesIDs = TESUtilities.getTESHostIDs(connection);

                    // An empty NOT IN list is skipped, so with no TES hosts type 2 scans every
                    // host the other conditions match.
                    if (tesIDs.size() > 0)
                    {
                        // no tes hosts means just don't add the where
                        Where whereIsNotTES = new Where("hosts", "HostID",
                                                        Where.NOT_IN, Types.INTEGER, tesIDs.toArray());
                        crit.where(Where.AND, whereIsNotTES);
                    }
                }
            }

            // get an array of HostIDs to perform Integrity scan on.
            hosts = LightHostPeer.doSelectWithHidden(crit, connection);
            
        	// The ID list may be empty, and the scan command is still built and executed with it.
        	List<Integer> hostIDs = new ArrayList<Integer>(hosts.size());
        	for(LightHost host : hosts)
        		hostIDs.add(host.getHostID());
            
            // Closed before the scan so the command does not run while this connection is held;
            // the null assignment means the finally block does not close the same connection a
            // second time.
            context.close(connection);
            connection = null;

            // execute the scan.
            HostIntegrityScanForChangeCommand cmd = new HostIntegrityScanForChangeCommand(hostIDs, HostIntegrityScanForChangeCommand.IMScanType.IM_SCHEDULED_SCAN, context);
            try
            {
                // SQLException is rethrown as is, so performTask throws only SQLException. Any
                // other exception is logged and swallowed, and the method goes on to poke the
                // scheduler.
                cmd.execute();
            }
            catch (SQLException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                // catch non-SQL exceptions also, in order to throw SQL exceptions only
                log.error("Exception caught executing scheduled IM scan command.", e);
            }

            // Wakes the host job scheduler for this tenant; this step is skipped when the command
            // throws SQLException.
            Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
        }

        finally
        {
            context.close(connection);
            stopWatch.stop();
        }
    }


    public int getType()
    {
        return TYPE;
    }


    public boolean isVisible(TNSession session)
    {
        // Visible only when the IM feature is visible for the session's context; canRun and both
        // isVisible overloads reduce to this check.
        return ManagerGlobals.isVisible(IntegrityPluginConstants.IM, session.getContext());
    }


    public boolean canRun(TNSession session)
    {
        return isVisible(session);
    }


    /**
     * Lets the task carry a host filter, which performTask turns into a where clause through
     * getHostWhereClause.
     */
    public boolean usesHostFilter()
    {
        return true;
    }


    public Resource getHostFilterDetailTitle(boolean isWizard)
    {
        Resource res;

        // The wizard step and the task properties tab use different resource keys for the same
        // host-filter title.
        if (isWizard)
        {
            res = new Resource(IntegrityPluginConstants.NAMESPACE, "scheduledTaskWizard.step2.scanForIntegrityHosts");
        }
        else
        {
            res = new Resource(IntegrityPluginConstants.NAMESPACE, "scheduledTaskProperties.tab.details.scanForIntegrityHosts");
        }

        return res;
    }


    /**
     * Enables the TES scan type that performTask reads to add an IN or NOT IN host condition.
     */
    public boolean usesTESScanType()
    {
        return true;
    }


	@Override
	public boolean isVisible(ScheduledTask scheduledTask, TNSession session) {
		// The given task is ignored, and visibility depends only on the session.
		return isVisible(session);
	}


	@Override
	public boolean isT0Only(ILimitedContext tenantInfo) {
		// Returns false for every tenant.
		return false;
	}

}
