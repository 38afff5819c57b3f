/*
 * Switches an agent's trusted update mode on or off, as chosen at construction, and records the
 * result on the host's AppControlHost extension. The agent is told first, with the duration stored
 * on the host, and the new state (1 for on, 0 for off) is saved only after that call returns.
 * Status events are then fetched and a host poke alert is raised.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetStatusEvents;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlSessionUtilities;
import com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

public class HostUpdaterCommandSetTrustedUpdateMode extends HostUpdaterCommand {

    private boolean enabled;

    public HostUpdaterCommandSetTrustedUpdateMode(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void commandBody(HostUpdaterJob job) throws Exception {
        Host host = job.getHost();
        AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
        // A host without the AC capability is skipped with no agent call, database write or status
        // refresh.
        if (!shouldSetTrustedUpdateMode(host, job)) return;

        try (TNConnection tnConnection = job.context.beginConnection()) {
            AppControlSessionUtilities.setTrustedUpdateMode(job.getSession(), enabled, appControlHost.getTrustedUpdateDuration());

            appControlHost.setTrustedUpdateState(enabled ? 1 : 0);
            // If the agent call throws, this save is never reached and the stored state keeps its
            // old value.
            appControlHost.save(tnConnection);
        }
        new HostUpdaterCommandGetStatusEvents().execute(job);
        job.alertPokeForHostsRequired();
    }

    @Override
    public ActiveHostErrorType eventType() {
        // The failure event type follows the requested direction: start failed when enabling, stop
        // failed when disabling.
        return enabled ?
                AppControlActiveHostErrorTypes.APP_CONTROL_TRUSTED_UPDATE_MODE_START_FAILED :
                AppControlActiveHostErrorTypes.APP_CONTROL_TRUSTED_UPDATE_MODE_STOP_FAILED;
    }

    private boolean shouldSetTrustedUpdateMode(Host host, HostUpdaterJob job) {
        if (!host.getCapabilityMapCached(job.context).should(AppControlPluginConstants.AC)) {
            if (log.isDebugEnabled()) {
                log.debug("Agent does not have App Control capability; will not set trusted update mode for " + host.getName());
            }
            return false;
        }
        return true;
    }
}
