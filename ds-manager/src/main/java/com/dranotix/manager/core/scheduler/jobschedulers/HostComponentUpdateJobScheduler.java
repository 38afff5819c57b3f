package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.Component;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostComponentPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayInfo;
import com.dranotix.manager.core.db.RelayInfoPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.RelayListUpdate;
import com.dranotix.manager.core.db.RelayListUpdatePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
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
import java.util.Date;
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

    /** The component update state of a relay group (RelayList, or the default group's setting): its relays are updating. */
    public static final int STATE_UPDATING = 1;
    /** A relay of the group failed its last component update. */
    public static final int STATE_FAILED = 2;
    /** The relays of the group updated their components. */
    public static final int STATE_UPDATED = 3;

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
     * Tells a relay to fetch the newest components from its update sources, and records how it went: the
     * latest component update success or failure of its relay information, a success as a system event on the
     * computer (and the components it then holds as the computer's), and for a relay the component update state
     * of its relay group, which a failed relay leaves failed until the group's next update.
     */
    public static class UpdateComponentsCommand extends HostUpdaterCommand {
        @Override
        protected void commandBody(HostUpdaterJob job) throws Exception {
            boolean updated = false;
            List<Component> components = null;
            try {
                components = job.getSession().sendRequest(new Request(COMMAND_UPDATE_COMPONENTS)).getComponents();
                updated = true;
            } finally {
                Host host = job.getHost();
                Date now = new Date();
                try (TNConnection connection = job.context.beginConnection()) {
                    for (RelayInfo relayInfo : RelayInfoPeer.doSelectAll(new Criteria(new Where(RelayInfo.HOSTID, host.getHostID())), connection)) {
                        if (updated) {
                            relayInfo.setLatestCuSuccessDate(now);
                        } else {
                            relayInfo.setLatestCuFailureDate(now);
                        }
                        relayInfo.save(connection);
                    }
                    if (updated) {
                        HostComponentPeer.saveHostComponents(host.getHostID(), components, connection);
                        SystemEventPeer.saveEvent(SystemEvent.Type.AGENT_COMPONENT_UPDATE_SUCCESS, Host.class, host.getHostID(), host.getHostname(), connection);
                        host.setComponentVersionStatusDate(now);
                    }
                    if (host.isRelayServer() && getComponentUpdateState(host.getRelayListID(), connection) != STATE_FAILED) {
                        setComponentUpdateState(host.getRelayListID(), updated ? STATE_UPDATED : STATE_FAILED, connection);
                    }
                }
            }
        }
    }

    static int getComponentUpdateState(Integer relayListID, TNSession session) throws SQLException {
        return relayListID == null ? Settings.loadSystemSetting(SystemSettingHidden.defaultRelayListUpdateState, session).getValueAsInt()
                : RelayListPeer.retrieveByPK(relayListID, session).getComponentUpdateState();
    }

    static void setComponentUpdateState(Integer relayListID, int state, TNSession session) throws SQLException {
        if (relayListID == null) {
            Settings.saveSystemSetting(SystemSettingHidden.defaultRelayListUpdateState, state, null, session);
        } else {
            RelayList relayList = RelayListPeer.retrieveByPK(relayListID, session);
            relayList.setComponentUpdateState(state);
            relayList.save(session);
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
                    setComponentUpdateState(update.getRelayListID(), STATE_UPDATING, connection);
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
