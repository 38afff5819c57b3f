/*
 * Sets the detection engine state back to idle on each listed computer the context may see and
 * whose recommendation scan can be cancelled; the base command writes that one column for all of
 * them in a single update and then pokes the host scheduler.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Cancels the requested or running recommendation scans of the computers (HOST_UPDATE on each).
 */
public class HostCancelRecommendationScanCommand extends HostActionCommand {

    public HostCancelRecommendationScanCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostCancelRecommendationScanCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canCancelRecommendations(context);
    }

    @Override
    protected void updateValues(Values values) {
        // No stored recommendation results are deleted here, unlike in the clear recommendations
        // command.
        values.add(Host.DETECTIONENGINESTATE, Types.INTEGER, Integer.valueOf(Host.DETECTION_ENGINE_IDLE));
    }
}
