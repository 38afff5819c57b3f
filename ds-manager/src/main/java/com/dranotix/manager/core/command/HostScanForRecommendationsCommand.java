package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Asks for a recommendation scan of the computers (HOST_UPDATE on each): the scan is marked requested
 * and a recommendation scan job is queued for each.
 */
public class HostScanForRecommendationsCommand extends HostActionCommand {

    public HostScanForRecommendationsCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostScanForRecommendationsCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canMakeRecommendations(context);
    }

    @Override
    protected void updateValues(Values values) {
        values.add(Host.DETECTIONENGINESTATE, Types.INTEGER, Integer.valueOf(Host.DETECTION_ENGINE_REQUESTED));
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.DETECTION_ENGINE_AND_UPDATE, false);
        super.postTransactionBody();
    }
}
