/*
 * Shared base for commands that flag hosts for an integrity action. transactionBody loads the
 * requested hosts together with any host whose parent is requested, then narrows that list. It
 * drops hosts lacking the integrity capability, hosts the subclass's shouldPerformScan rejects,
 * hosts not activated or without a certificate, and hosts whose effective integrity state is 2.
 * The survivors get the subclass's updateValues columns in one bulk update of their integrity host
 * rows. Then, per host, an audit event is saved when getAuditEventType is non-null, and an agent
 * heartbeat is queued when canTriggerHeartbeat and the host allow it.
 */
package com.pelsavio.ds.integrity.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.HostActionCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.ErrorCode;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityActiveHostError;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityHostPeer;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class HostIntegrityScanCommand extends HostActionCommand {
	protected final static Log log = LogFactory.getLog(HostIntegrityScanCommand.class);
	
	public HostIntegrityScanCommand(ILimitedContext context) {
		super(context);
	}

	public HostIntegrityScanCommand(Integer id, ILimitedContext context) {
		super(id, context);
	}

	public HostIntegrityScanCommand(List<Integer> ids, ILimitedContext context) {
		super(ids, context);
	}

	protected abstract boolean shouldPerformScan(Host curHost, Host parentHost) throws SQLException;

	@Override
	protected void transactionBody(TNTransaction transaction) throws SQLException, ValidationException {
		// hostIDs is inherited from HostActionCommand and holds the IDs the command was built
		// with.
		Integer[] hostIDArray = hostIDs.toArray(new Integer[] {});
		Where whereHostID = new Where("HostID", Where.IN, Types.INTEGER, hostIDArray);
		Where whereParentID = new Where("ParentHostID", Where.IN, Types.INTEGER, hostIDArray);
		// The OR of the two conditions selects, hidden hosts included, both the listed hosts and
		// their children; for IDs [5] this returns host 5 plus every host whose ParentHostID is 5.
		List<Host> hostsForIMScan = HostPeer.doSelectWithHidden(new Criteria().setWhere(new Where(whereHostID, Where.OR, whereParentID)), transaction);
		// Built from the full result before any filtering, so a virtual agent can still find its
		// parent here even if that parent is later dropped from the scan list.
		Map<Integer, Host> nonVirtualHostIDtoHostMap = new HashMap<>(hostsForIMScan.size());
		for (Host h : hostsForIMScan) {
			if (!h.isVirtualAgent())
				nonVirtualHostIDtoHostMap.put(h.getHostID(), h);
		}
		// An explicit iterator lets rejected hosts be removed in place; after the loop
		// hostsForIMScan holds only hosts the action applies to.
		Iterator<Host> iter = hostsForIMScan.iterator();
		while (iter.hasNext()) {
			Host curHost = iter.next();
			// skip hosts that doesn't have Integrity Scan Agent module
			if (!curHost.getCapabilityMapCached(transaction).should(IntegrityPluginConstants.IM)) {
				iter.remove();
				continue;
			}
			// A virtual agent is checked with its parent from the map (null if the parent was not
			// loaded); any other host is checked with a null parent.
			if (!shouldPerformScan(curHost, (curHost.isVirtualAgent() ? nonVirtualHostIDtoHostMap.get(curHost.getParentHostID()) : null))) {
				iter.remove();
				continue;
			}
			if (curHost.isAgentActivated() && curHost.getCertificate() != null) {
				// validate the host whether can perform integrity scan or not
				Host configHost = curHost.isVirtualAgent() ? nonVirtualHostIDtoHostMap.get(curHost.getParentHostID()) : curHost;
				IntegrityHost configIntegrityHost = (IntegrityHost) configHost.getExtension(IntegrityPluginConstants.NAMESPACE);
				@SuppressWarnings("unchecked")
				LinkedList<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(configHost.getSecurityProfileID(), transaction);
				LinkedList<SecurityProfile> securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, transaction);
				List<IntegritySecurityProfile> integrityProfilesInChain = IntegritySecurityProfile.getIntegritySecurityProfiles(securityProfilesInChain);
				// state 2: integrity feature turned off
				if (2 == configIntegrityHost.getEffectiveSystemIntegrityState(integrityProfilesInChain, curHost.getCapabilityMapCached(transaction), context)) {
					if(curHost.isAgentActivated() && curHost.getCertificate() != null) {
						// Records an active host error for the skipped scan-for-change on this
						// host, using the scheduled-scan-start-failed description.
						ActiveHostErrorUtilityObject aheUtilityObject = new ActiveHostErrorUtilityObject(curHost, transaction);
						aheUtilityObject.updateActiveHostErrorsOnErrorAndUpdateHost(
									IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_SCAN_FOR_CHANGE,
									ErrorCode.AGENT_CONFIGURATION_ERROR,
									new Resource(IntegrityPluginConstants.NAMESPACE,"all.systemEvents.descriptions.hostErrors.ScheduledIntegrityScanStartFailed"),
									false,
									""
									);

					}
					if (log.isDebugEnabled()) {
						log.debug("The integrity scan triggered on the host (" + curHost.getHostname()
								+ ") will be skipped due to the integrity feature is being turned off");
					}
					iter.remove();
				}
			} else {
				// agent not activated or without certificate: it can't run the scan
				iter.remove();
			}
		}

		// When every host was filtered out, no update, audit event or heartbeat happens.
		if (hostsForIMScan.size() > 0) {
			Values values = new Values();
			updateValues(values);
			List<Integer> hostIdOfScanRunnableHost = new ArrayList<>();
			for (Host h : hostsForIMScan) {
				hostIdOfScanRunnableHost.add(h.getHostID());
			}
			// A single update writes the subclass's columns to the integrity host rows of all
			// surviving hosts at once.
			IntegrityHostPeer.doUpdate(values, new Where("HostID", Where.IN, Types.INTEGER, hostIdOfScanRunnableHost.toArray()),
					transaction);

			for (Host h : hostsForIMScan) {
				// Events for a virtual agent are attributed to its parent; if the parent was not
				// among the loaded hosts, hostForEvent stays null and no event is saved for that
				// agent.
				Host hostForEvent = null;
				if (h.isVirtualAgent()) {
					hostForEvent = nonVirtualHostIDtoHostMap.get(h.getParentHostID());
				} else {
					hostForEvent = h;
				}
				if (hostForEvent != null && getAuditEventType() != null) {
					SystemEventPeer.saveEvent(getAuditEventType(), Host.class, hostForEvent.getHostID(), hostForEvent.getName(),
							transaction);
					if (log.isDebugEnabled())
						log.debug("HostIntegrityScanCommand - changed scan state of Host (" + hostForEvent.getName() + ").");
				}
				// The heartbeat needs both the command-level switch and the host's own check for
				// the current tenant.
				if (canTriggerHeartbeat() && h.canTriggerAgentInitiatedHeartbeat(transaction.getTenantInfo().getID())) {
					// Deferred until the transaction's changes are visible, so the heartbeat runs
					// only after the new state values can be read.
					transaction.performWhenChangesVisible(() -> h.triggerHeartbeat());
				}
			}
		}
	}

	/**
	 * Default hook that allows heartbeats; subclasses override it to suppress them.
	 */
	boolean canTriggerHeartbeat() {
		return true;
	}

}
