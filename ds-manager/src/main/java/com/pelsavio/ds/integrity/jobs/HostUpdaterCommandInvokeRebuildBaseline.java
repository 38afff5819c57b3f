package com.pelsavio.ds.integrity.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.general.ErrorCode;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetStatusEvents;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegritySessionUtilities;
import com.pelsavio.ds.integrity.db.IntegrityActiveHostError;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

/**
 * Sends the rebuild-baseline request to the agent, then updates the host's rebuild baseline state
 * and saves the host.
 */
public class HostUpdaterCommandInvokeRebuildBaseline extends HostUpdaterCommand {
     
    private boolean performAdditinoalAgentChecks = false;

    /**
     * Initialize the call to invoke a rebuild of the integrity baseline
     * @param performAdditinoalAgentChecks if true, additional agent checks should be performed,
     *                                     false if normal agent checks are sufficient
     */
    public HostUpdaterCommandInvokeRebuildBaseline(boolean performAdditinoalAgentChecks) {
        this.performAdditinoalAgentChecks = performAdditinoalAgentChecks;
    }

    /* (non-Javadoc)
     * @see com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand#commandBody(com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob)
     */
    @Override
    protected void commandBody(HostUpdaterJob job) throws Exception {
        // The status-events command runs before shouldRun, so it runs even when the rebuild is
        // later skipped.
        if (performAdditinoalAgentChecks) {
            new HostUpdaterCommandGetStatusEvents().execute(job);
        }

        // When shouldRun returns false, nothing below runs, including the host save and the
        // active-error spooling.
        if (!shouldRun(job)) {
            return;
        }
        
        // call the protocol
        IntegritySessionUtilities.invokeRebuildBaseline(job.getSession());

        // manually mark this host as having the task spooled, and possibly change its state
        Host host = job.getHost();
        // The state changes only after the protocol call returns, so if that call throws, the
        // stored rebuild state is left as it was.
        IntegrityHost integrityHost = (IntegrityHost)host.getExtension(IntegrityPluginConstants.NAMESPACE);
        int initialState = integrityHost.getRebuildBaselineState();
        // Unlike the scan command, states 1 and 3 are handled differently here: 1 moves to the
        // post-enqueue state and 3 goes to 0. Any other state is kept.
        if (1 == initialState) {
            // this state should enqueue a new task
            integrityHost.setRebuildBaselineState(postEnqueueState(host));
        } else if (3 == initialState) {
            // this state is reset to none after enqueueing
            integrityHost.setRebuildBaselineState(0);
        }
        
        TNConnection con = null;
        // The connection is closed in finally, so it is released even if the save throws.
        try {
            con = job.context.beginConnection();
            host.save(con);
        }
        finally {
            job.context.close(con);
        }
        
        // Reached only after the request was sent and the host was saved.
        job.spoolActiveErrorsOnSuccess(com.pelsavio.ds.integrity.db.IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_REBUILD_BASELINE, 
                null, // no hint on target
                null); //no hint on parameters
    }
    
    /**
     * Determine the state that a host should be set to after enqueueing a rebuild
     */
    private int postEnqueueState(Host host) {
        // Virtual agents get 4 and all other hosts get 2.
        boolean virtual = host.isVirtualAgent();
        return virtual ? 4 : 2;
    }

    /* (non-Javadoc)
     * @see com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand#eventType()
     */
    @Override
    public ActiveHostErrorType eventType() {
        return IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_REBUILD_BASELINE;
    }

    /**
     * Determine whether this update should run.  This includes: agent version, host state,
     * virtual machine state.
     * @return true if the command should run, else false
     */
    private boolean shouldRun(HostUpdaterJob job) {
        Host host = job.getHost();
        IntegrityHost integrityHost = (IntegrityHost)host.getExtension(IntegrityPluginConstants.NAMESPACE);
        // Only the agent version is checked here, with no capability check. An older agent has its
        // rebuild state reset to 0, even when a rebuild was requested.
        if (!host.agentVersionAtLeast(IntegrityPluginConstants.agentVersionSupportingSystemIntegrity)) { 
            if (log.isDebugEnabled()) {
                log.debug("Agent is not of sufficient version to build integrity baseline, "+
                        "not attempting: " + host.getAgentReportedVersion());
            }
            integrityHost.setRebuildBaselineState(0);
            
            return false;
        } else if (!integrityHost.getRequiresRebuildBaseline()) {
            if (log.isDebugEnabled()) {
                log.debug("Not rebuilding baseline on host "+job.getHostname()+", because the the rebuild baseline state does not indicate "+
                        "that one has been requested.");
            }
            return false;
        } else if (host.isVirtualAgent()) {
            Host configurationHost = job.getConfigurationHost();
            // power state 1 is off, 3 is suspended
            if (configurationHost.getVirtualPowerState() == 1 ||
                    configurationHost.getVirtualPowerState() == 3) {
                if (log.isDebugEnabled()) {
                    log.debug("Not rebuilding baseline on host "+job.getHostname()+", because the the vm power state is " +
                            "off or suspended.");
                }
                return false;
            }
        } 
        return true;
    }

    /* (non-Javadoc)
     * @see com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand#flushErrorsOnError()
     */
    @Override
    protected boolean flushErrorsOnError(HostUpdaterJob job, ErrorCode error) {
        /* The error is agent offline, so no need to spool active error */
        if (HostUpdaterJob.isAgentOfflineError(job, error)) {
            return false;
        } else {
            return true;
        }
    }
}
