/*
 * Clears the pending agent upgrade on the listed computers: the base command selects the hosts of
 * the list that the context may see, keeps those whose upgrade can be cancelled, and writes the
 * two upgrade columns on all of them in one update.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Cancels the pending agent software upgrade of the computers (HOST_UPDATE on each).
 */
public class HostCancelAgentUpgradeCommand extends HostActionCommand {

    public HostCancelAgentUpgradeCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostCancelAgentUpgradeCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canCancelUpgrade();
    }

    @Override
    protected void updateValues(Values values) {
        // The upgrade flag and the upgrade state code reset together in that single statement, not
        // one host at a time.
        values.add(Host.REQUIRESUPGRADE, Types.BOOLEAN, Boolean.FALSE);
        values.add(Host.UPGRADESTATECODE, Types.INTEGER, Integer.valueOf(0));
    }
}
