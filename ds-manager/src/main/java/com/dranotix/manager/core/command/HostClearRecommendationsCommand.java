/*
 * Clears stored recommendations: for the listed, visible hosts that allow it, the detection engine
 * state is set to idle in one update, then each host's stored recommendation rows are deleted and
 * its last detection run time is blanked.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostRecoStorePeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.List;

/**
 * Clears the recommendations of the computers (HOST_UPDATE on each): their stored recommendation
 * results are removed and the scan state returns to idle.
 */
public class HostClearRecommendationsCommand extends HostActionCommand {

    public HostClearRecommendationsCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostClearRecommendationsCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canClearRecommendations(context);
    }

    @Override
    protected void updateValues(Values values) {
        values.add(Host.DETECTIONENGINESTATE, Types.INTEGER, Integer.valueOf(Host.DETECTION_ENGINE_IDLE));
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        // Removes every stored recommendation row of this host, matched on its ID alone.
        HostRecoStorePeer.doDelete(new Where("HostID", host.getHostID()), transaction);
        // The cleared run time is saved through the host object itself, in a separate step from
        // the bulk column update.
        host.setLastDetectionEngineExecution(null);
        host.save(transaction);
    }
}
