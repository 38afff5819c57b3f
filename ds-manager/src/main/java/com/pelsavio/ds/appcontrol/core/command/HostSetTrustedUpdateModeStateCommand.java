/*
 * Changes the trusted update mode state for the requested hosts and for every host whose
 * ParentHostID is one of them, inside the caller's transaction. transactionBody loads those hosts
 * and drops any that are unsuitable. A host that is already started, when a start is requested,
 * moves to a separate reset group. Each group then gets one database update built by updateValues,
 * an audit event from getAuditEventType, and possibly a heartbeat. The mutable requestedState
 * field drives both helpers: it is switched to 5 for the reset group and restored afterwards, so
 * the helpers must only be called while it holds the intended value.
 */
package com.pelsavio.ds.appcontrol.core.command;

import com.dranotix.manager.core.command.HostActionCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets an agent's trusted update mode state. The state can be set to either stopped or started. A duration parameter
 * is stored with the started state.
 * If the stopped state is set the duration parameter is ignored.
 *
 */
public class HostSetTrustedUpdateModeStateCommand extends HostActionCommand {
    private static final Log log = LogFactory.getLog(HostSetTrustedUpdateModeStateCommand.class);

    /**
     * Not final: transactionBody switches it to 5 (reset duration) while writing the hosts that
     * are already started, and back afterwards.
     */
    private int requestedState;
    /**
     * The state a host settles in once the request completes (1 or 0); compared with the stored
     * state to detect hosts that need no change or only a duration reset.
     */
    private final int targetState;
    /**
     * Written to the database only when requestedState is 3 or 5; it may be null, in which case a
     * null duration is stored.
     */
    private final Integer duration;

    // Single host.
    public HostSetTrustedUpdateModeStateCommand(Integer hostId, boolean desiredState,
            Integer duration, ILimitedContext context) {
        super(hostId, context);
        // 3 = start requested, 4 = stop requested; 1 = started, 0 = stopped
        requestedState = desiredState ? 3 : 4;
        targetState = desiredState ? 1 : 0;
        this.duration = duration;
    }

    // Multiple hosts.
    public HostSetTrustedUpdateModeStateCommand(List<Integer> hostIds, boolean desiredState,
            Integer duration, ILimitedContext context) {
        super(hostIds, context);
        requestedState = desiredState ? 3 : 4;
        targetState = desiredState ? 1 : 0;
        this.duration = duration;
    }

    @Override
    public void call(TNTransaction transaction) throws SQLException {
        // Runs the body directly on the caller's transaction, so the updates, audit events and
        // deferred heartbeats commit or roll back together with the caller's work.
        transactionBody(transaction);
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws SQLException {
        Integer[] hostIDArray = hostIDs.toArray(new Integer[hostIDs.size()]);
        Where whereHostID = new Where("HostID", Where.IN, Types.INTEGER, hostIDArray);
        // Matching on ParentHostID as well pulls in the virtual hosts under each requested host,
        // so they are filtered and updated along with it.
        Where whereParentID = new Where("ParentHostID", Where.IN, Types.INTEGER, hostIDArray);
        List<Host> hosts = HostPeer.doSelectWithHidden(whereHostID.or(whereParentID).criteria(), transaction);
        // Covers every loaded host, hidden ones included; used to find a virtual host's parent
        // without another query. Collectors.toMap throws IllegalStateException if two rows share a
        // HostID.
        Map<Integer, Host> nonVirtualHostIDtoHostMap = hosts.stream().collect(Collectors.toMap(Host::getHostID, host -> host));
        List<Host> resetHosts = new ArrayList<Host>();

        // An explicit iterator lets filtered hosts be removed in place; whatever is left in hosts,
        // plus the started hosts moved to resetHosts, is what gets updated, audited and sent a heartbeat below.
        Iterator<Host> iter = hosts.iterator();
        while (iter.hasNext()) {
            Host curHost = iter.next();

            // app control is needed to be enabled on the host level
            if (!curHost.getCapabilityMapCached(transaction).should(AppControlPluginConstants.AC)) {
                if (log.isDebugEnabled()) {
                    log.debug("Trusted update mode state change on host (" + curHost.getHostname()
                            + ") will be skipped since app control is not enabled");
                }
                iter.remove();
                continue;
            }
            // Only activated hosts with a certificate go through the state checks; all others are
            // removed in the else branch.
            if (curHost.isAgentActivated() && curHost.getCertificate() != null) {
                // for the features, if the current host is vm, we should use parent to check the states
                // as the the vm share the same states with the parent
                Host configHost = curHost.isVirtualAgent() ? nonVirtualHostIDtoHostMap.get(curHost.getParentHostID()) : curHost;
                if (configHost == null) {
                    // Reached when a virtual host's parent was not in the initial selection, so
                    // the parent is loaded on its own; it is not added to
                    // nonVirtualHostIDtoHostMap.
                    configHost = HostPeer.doSelectWithHidden(new Where("HostID", Where.IN, Types.INTEGER,
                            new Integer[] {curHost.getParentHostID()}).criteria(), transaction).get(0);
                }
                AppControlHost appControlHost = (AppControlHost) configHost
                        .getExtension(AppControlPluginConstants.NAMESPACE);
                // prevent no-op notifications - do not continue if app control is 'off'
                LinkedList<Integer> securityProfileChain = SecurityProfileChainUtils.
                        getProfileInheritanceChain(configHost.getSecurityProfileID(), transaction);
                LinkedList<SecurityProfile> securityProfilesInChain =
                        SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, transaction);
                List<AppControlSecurityProfile> appControlProfilesInChain =
                        AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfilesInChain);
                // A result of 2 is the case the log message calls turned off; no request is
                // recorded for such a host.
                if (2 == appControlHost.getEffectiveAppControlState(appControlProfilesInChain, context)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Trusted update mode state change on host (" + curHost.getHostname()
                                + ") will be skipped since the app control feature is turned off");
                    }
                    iter.remove();
                    continue;
                }
                int trustedUpdateStateInDb = appControlHost.getTrustedUpdateState();
                // The stored value already equals the pending request (3 or 4), so writing it
                // again would only repeat the audit event and the heartbeat.
                if (trustedUpdateStateInDb == requestedState) {
                    if (log.isDebugEnabled()) {
                        log.debug("Trusted update mode state change on host (" + curHost.getHostname()
                                + ") will be skipped since it is already requested.");
                    }
                    iter.remove();
                    continue;
                }
                // Trace: a start request (requestedState 3, targetState 1) with a stored 1 moves
                // the host to resetHosts. A stop request (4, 0) with a stored 0 drops the host.
                // Any other stored value leaves the host in hosts to be updated.
                if (trustedUpdateStateInDb == targetState) {
                    if (trustedUpdateStateInDb == 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("Trusted update mode state change on host (" + curHost.getHostname()
                                    + ") will be skipped since it is already in the desired state.");
                        }
                        iter.remove();
                        continue;
                    } else {
                        // already started: request a duration reset
                        resetHosts.add(curHost);
                        iter.remove();
                    }
                }
           } else {
                if (log.isDebugEnabled()) {
                    log.debug("Trusted update mode state change on host (" + curHost.getHostname()
                            + ") will be skipped since the host is not activated");
                }
                iter.remove();
            }
        }

        // Remembers the caller's start or stop value, because the loop below overwrites the field
        // for the reset group.
        int startOrStopState = requestedState;
        // Ordinary hosts are processed first, then resetHosts; each list gets its own update and
        // its own audit events.
        for (List<Host> group : Arrays.asList(hosts, resetHosts)) {
        // Uses a reference comparison to spot the reset list; the value set here is what
        // updateValues and getAuditEventType read.
        requestedState = group == resetHosts ? 5 : startOrStopState;
        // Empty groups are skipped, so no update runs with an empty IN list.
        if (group.size() > 0) {
            Values values = new Values();
            updateValues(values);
            List<Integer> hostIdOfScanRunnableHost = new ArrayList<Integer>();
            group.forEach(host -> hostIdOfScanRunnableHost.add(host.getHostID()));
            Where whereHostId = AppControlHost.HOSTID.in(hostIdOfScanRunnableHost.toArray(
                    new Integer[hostIdOfScanRunnableHost.size()]));
            // One update statement sets state and duration on the AppControlHost rows of every
            // host in the group.
            AppControlHostPeer.doUpdate(values, whereHostId, transaction);

            for (Host host : group) {
                Host hostForEvent = null;
                if (host.isVirtualAgent()) {
                    // The event for a virtual host is recorded against its parent; when the parent
                    // is missing from nonVirtualHostIDtoHostMap, hostForEvent stays null and no
                    // event is saved for that host.
                    hostForEvent = nonVirtualHostIDtoHostMap.get(host.getParentHostID());
                } else {
                    hostForEvent = host;
                }

                if (hostForEvent != null && getAuditEventType() != null) {
                    SystemEventPeer.saveEvent(getAuditEventType(), Host.class, hostForEvent.getHostID(),
                            hostForEvent.getName(), transaction);
                }

                if (host.canTriggerAgentInitiatedHeartbeat(transaction.getTenantInfo().getID())) {
                    // The heartbeat is not sent inline; it is handed to performWhenChangesVisible
                    // on the transaction.
                    transaction.performWhenChangesVisible(() -> host.triggerHeartbeat());
                }

            }
        }
        }
        // Puts the field back to 3 or 4 so that later reads do not see the reset value 5.
        requestedState = startOrStopState;
    }

    /**
     * Trace: requestedState 3 stores state 3 with the duration, 5 stores state 5 with the
     * duration, and 4 stores state 4 with a null duration, so stopping clears any stored duration.
     */
    protected void updateValues(Values values) {
        values.add(AppControlHost.TRUSTED_UPDATE_STATE, requestedState);
        if (requestedState == 3
                || requestedState == 5) {
            values.add(AppControlHost.TRUSTED_UPDATE_DURATION, duration);
        } else {
            values.add(AppControlHost.TRUSTED_UPDATE_DURATION, null);
        }
    }

    /**
     * Return the audit log event type depending on the requested trusted update mode state.
     */
    protected SystemEventType getAuditEventType() {
        // The default case covers 5, the reset group. It also covers any other value, so this
        // method never returns null.
        switch (requestedState) {
            case 3:
                return AppControlPluginConstants.TRUSTED_UPDATE_MODE_START_REQUESTED;
    
            case 4:
                return AppControlPluginConstants.TRUSTED_UPDATE_MODE_STOP_REQUESTED;

            default:
                return AppControlPluginConstants.TRUSTED_UPDATE_MODE_RESET_DURATION_REQUESTED;
        }
    }
}
