/*
 * Ends the active warnings and errors of each listed computer the context may see: every current
 * error of such a host gets the current time as its end time and is saved, no host columns are
 * written, and alerts are poked after the commit.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.ActiveHostErrorPeer;
import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.Date;
import java.util.List;

/**
 * Clears the warnings and errors of the computers (HOST_UPDATE on each): their active errors end now.
 */
public class HostClearWarningsErrorsCommand extends HostActionCommand {

    public HostClearWarningsErrorsCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostClearWarningsErrorsCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        // One timestamp is taken per host, so all errors of that host share the same end time.
        Date now = new Date();
        for (ActiveHostError error : ActiveHostErrorPeer.getCurrentActiveHostErrors(host.getHostID(), transaction)) {
            error.setEndTime(now);
            error.save(transaction);
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // Alerts are poked before the base class pokes the host scheduler.
        Alerts.poke(context);
        super.postTransactionBody();
    }
}
