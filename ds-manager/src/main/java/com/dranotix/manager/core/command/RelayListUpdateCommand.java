package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.RelayListUpdate;
import com.dranotix.manager.core.db.RelayListUpdatePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.HostComponentUpdateJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Asks the relays to fetch the newest security components (MANAGE_UPDATE_COMPONENTS): an update
 * row for the relay group (null: the default group) is queued for the component update job
 * scheduler, which then has each relay of the group update. Without a group, and unless only the
 * default group is asked for, every relay group gets one. A group whose update is still queued
 * gets no second one, and a group without relays gets none.
 */
public class RelayListUpdateCommand extends TransactionalCommand {

    private final Integer relayListID;
    private final boolean onlyGivenGroup;

    public RelayListUpdateCommand(Integer relayListID, boolean onlyGivenGroup, ILimitedContext context) {
        super(context);
        this.relayListID = relayListID;
        this.onlyGivenGroup = onlyGivenGroup;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_UPDATE_COMPONENTS)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        Set<Integer> groups = new LinkedHashSet<Integer>();
        groups.add(relayListID);
        if (relayListID == null && !onlyGivenGroup) {
            for (RelayList relayList : RelayListPeer.doSelect(new Criteria(), transaction)) {
                groups.add(relayList.getRelayListID());
            }
        }
        Set<Integer> queued = new HashSet<Integer>();
        for (RelayListUpdate update : RelayListUpdatePeer.doSelect(new Criteria(), transaction)) {
            queued.add(update.getRelayListID());
        }
        Date now = new Date();
        for (Integer group : groups) {
            if (queued.contains(group) || HostComponentUpdateJobScheduler.getRelays(group, transaction).isEmpty()) {
                continue;
            }
            RelayListUpdate update = new RelayListUpdate();
            update.setRelayListID(group);
            update.setStarted(false);
            update.setCreated(now);
            update.save(transaction);
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.HOSTCOMPONENTUPDATE);
    }
}
