package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayListUpdate;
import com.dranotix.manager.core.db.RelayListUpdatePeer;
import com.dranotix.manager.core.protocol.objects.Request;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Follows the component updates of the relays. Each row of relaylistupdates asks the relays of one relay
 * list to fetch the newest security components: this scheduler queues a component update job for each
 * relay of the list, and removes the row once none of them is left to run. A row left for longer than the
 * timeout is handed to the registered timeout handlers and removed.
 */
public class HostComponentUpdateJobScheduler extends HostJobScheduler {

    private static final long serialVersionUID = 1L;

    public static final String COMMAND_UPDATE_COMPONENTS = "UpdateComponents";

    public static final long TIMEOUT_MILLIS = 2 * 3600000L;

    /**
     * Told when the relays of a list did not finish their update within the timeout.
     */
    public interface ComponentUpdateTimeoutHandler {
        void handleTimeout(Integer relayListID, ILimitedContext context) throws Exception;
    }

    private static final ThingsByNamespace<ComponentUpdateTimeoutHandler> timeoutHandlers = new ThingsByNamespace<ComponentUpdateTimeoutHandler>();

    public static void registerTimeoutHandler(Namespace namespace, ComponentUpdateTimeoutHandler handler) {
        timeoutHandlers.addTo(namespace, handler);
    }

    public static void deregisterAllTimeoutHandlers(Namespace namespace) {
        timeoutHandlers.removeAllFrom(namespace);
    }

    /**
     * Tells a relay to fetch the newest components from its update sources.
     */
    public static class UpdateComponentsCommand extends HostUpdaterCommand {
        @Override
        protected void commandBody(HostUpdaterJob job) throws Exception {
            job.getSession().sendRequest(new Request(COMMAND_UPDATE_COMPONENTS));
        }
    }

    public static final HostUpdaterJob.Action COMPONENT_UPDATE = HostUpdaterJob.Action.registerAction(CoreNamespace.CNS, "COMPONENT_UPDATE",
            new Resource(CoreNamespace.CNS, "hostUpdater.action.COMPONENT_UPDATE"), UpdateComponentsCommand::new, HostUpdaterJob.CAN_QUEUE_TRUE);

    @Override
    public Type getType() {
        return Type.HOSTCOMPONENTUPDATE;
    }

    public static List<Host> getRelays(Integer relayListID, TNSession connection) throws SQLException {
        Criteria criteria = new Criteria(relayListID == null ? new Where(HOSTS, "RelayListID", Where.Operator.IS_NULL)
                : new Where(HOSTS, "RelayListID", Where.Operator.EQUAL, Types.INTEGER, relayListID));
        criteria.and(new Where(HOSTS, Host.AGENTTYPE, Where.Operator.EQUAL, Types.INTEGER, Integer.valueOf(Host.AGENTTYPE_RELAY)));
        criteria.and(getWhereNeutralOrActivated());
        addPropertiesToPopulateForHostSelectCriteria(criteria);
        return HostPeer.doSelectWithHidden(criteria, connection);
    }

    @Override
    protected void lookForJobsToSpool(Context context) throws Exception {
        long now = System.currentTimeMillis();
        try (TNConnection connection = context.beginConnection()) {
            for (RelayListUpdate update : RelayListUpdatePeer.doSelect(new Criteria(), connection)) {
                List<Host> relays = getRelays(update.getRelayListID(), connection);
                if (!update.getStarted()) {
                    queueHostJobs(relays, false, COMPONENT_UPDATE, context);
                    update.setStarted(true);
                    update.save(connection);
                    continue;
                }
                boolean done = true;
                for (Host relay : relays) {
                    if (ManagerJobs.getUncompletedJobsCount(ManagerJobs.Type.HOST_UPDATE, relay.getHostID(), context) > 0) {
                        done = false;
                        break;
                    }
                }
                boolean timedOut = update.getCreated() != null && now - update.getCreated().getTime() > TIMEOUT_MILLIS;
                if (!done && timedOut) {
                    for (ComponentUpdateTimeoutHandler handler : timeoutHandlers.getAll()) {
                        try {
                            handler.handleTimeout(update.getRelayListID(), context);
                        } catch (Exception ex) {
                            log.warn("Component update timeout handler failed", ex);
                        }
                    }
                }
                if (done || timedOut) {
                    update.delete(connection);
                }
            }
        }
    }
}
