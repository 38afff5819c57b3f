package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Fetches the status and events of one computer's agent at once, in the caller's thread
 * (HOST_UPDATE on the computer): its own events, then the modules' logs; a computer whose agent
 * can't be asked now is left alone.
 */
public class HostGetEventsNowSyncCommand extends Command {

    private final Integer hostID;

    public HostGetEventsNowSyncCommand(Integer hostID, ILimitedContext context) {
        super(context);
        this.hostID = hostID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        try (TNConnection connection = context.beginConnection()) {
            if (!HostPeer.retrieveByPK(hostID, connection).canGetEventsNow(context)) {
                return;
            }
        }
        for (HostUpdaterJob.Action action : new HostUpdaterJob.Action[] { HostUpdaterJob.Action.CHECK_STATUS, HostUpdaterJob.Action.GET_LOGS }) {
            HostUpdaterJob job = new HostUpdaterJob(hostID, action, context);
            job.run();
            if (job.isFailed()) {
                Throwable failure = job.getFailure();
                if (failure instanceof Exception) {
                    throw (Exception) failure;
                }
                throw new Exception("Unable to get the events of computer " + hostID, failure);
            }
        }
    }
}
