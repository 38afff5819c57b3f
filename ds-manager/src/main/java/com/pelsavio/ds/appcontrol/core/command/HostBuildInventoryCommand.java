/*
 * Requests software inventory builds on a set of hosts. transactionBody selects the given hosts
 * and their child hosts that the context may see, then filters out hosts that lack the AC
 * capability, are not activated or have no certificate, have app control off in their effective
 * profile chain, or already have a build pending or running. For each remaining host it writes the
 * building state from updateValues, saves a REQUESTED_USER metadata row, records the
 * getAuditEventType event and queues a heartbeat where allowed. Subclasses can override
 * updateValues and getAuditEventType; getInventoryMetadatas exposes the rows saved.
 */
package com.pelsavio.ds.appcontrol.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.HostActionCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostBuildInventoryCommand extends HostActionCommand {
	/**
	 * Stays empty until a run saves metadata, and remains empty when no host qualifies.
	 */
	private List<InventoryMetadata> inventoryMetadatas = Collections.emptyList();
	private String name;
	private String description;
	/**
	 * Copied onto every metadata row, so the flag applies to all hosts in one call.
	 */
	private boolean createRuleset = false;

	public HostBuildInventoryCommand(Integer hostID, ILimitedContext context) {
		this(hostID, null, null, false, context);
	}

	public HostBuildInventoryCommand(List<Integer> hostIDs, ILimitedContext context) {
		this(hostIDs, null, null, false, context);
	}

	public HostBuildInventoryCommand(Integer hostID, String name, String description, ILimitedContext context) {
		this(hostID, name, description, false, context);
	}

	public HostBuildInventoryCommand(List<Integer> hostIDs, String name, String description, ILimitedContext context) {
		this(hostIDs, name, description, false, context);
	}

	public HostBuildInventoryCommand(Integer hostID, String name, String description, boolean createRuleset, ILimitedContext context) {
		super(hostID, context);
		this.name = name;
		this.description = description;
		this.createRuleset = createRuleset;
	}

	public HostBuildInventoryCommand(List<Integer> hostIDs, String name, String description, boolean createRuleset, ILimitedContext context) {
		super(hostIDs, context);
		this.name = name;
		this.description = description;
		this.createRuleset = createRuleset;
	}

	@Override
	protected void authorize() throws AuthorizationException {
		// Callers without the inventory-create permission are rejected before any transaction
		// work.
		if (!can(AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_CREATE)) {
			throw new AuthorizationException();
		}
	}

	@Override
	protected void transactionBody(TNTransaction tx) throws SQLException, ValidationException {
		Integer[] hostIDArray = hostIDs.toArray(new Integer[hostIDs.size()]);
		Where whereHostID = new Where("HostID", Where.IN, Types.INTEGER, hostIDArray);
		// Matching on ParentHostID pulls in virtual agents that run under the requested hosts.
		Where whereParentID = new Where("ParentHostID", Where.IN, Types.INTEGER, hostIDArray);
		List<Host> hostsForInventoryBuild = HostPeer.doSelectWithHidden(whereHostID.or(whereParentID).and(Security.getWhereForMyHosts("hosts", "HostID", context)).criteria(), tx);

		// The map is built before filtering, so it still holds parent hosts that are removed
		// later; virtual agents can still reach their parent's configuration.
		Map<Integer, Host> nonVirtualHostIDtoHostMap = hostsForInventoryBuild.stream().collect(Collectors.toMap((host) -> host.getHostID(), (host) -> host));
		Iterator<Host> iter = hostsForInventoryBuild.iterator();
		while (iter.hasNext()) {
			Host curHost = iter.next();
			if(!curHost.getCapabilityMapCached(tx).should(AppControlPluginConstants.AC)) {
				iter.remove();
			} else if(!curHost.isAgentActivated() || null == curHost.getCertificate()) {
				iter.remove();
			} else {
				// Virtual agents are judged by their parent host's extension and security profile
				// chain.
				Host configHost = curHost.isVirtualAgent() ? nonVirtualHostIDtoHostMap.get(curHost.getParentHostID()) : curHost;
				if (configHost == null) {
					// The parent was not part of the selection, so it is loaded directly; get(0)
					// throws if no such host exists.
					configHost = HostPeer.doSelectWithHidden(new Where("HostID", Where.IN, Types.INTEGER,
							new Integer[] {curHost.getParentHostID()}).criteria(), tx).get(0);
				}
				AppControlHost appControlHost = (AppControlHost) configHost.getExtension(AppControlPluginConstants.NAMESPACE);
				LinkedList<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(configHost.getSecurityProfileID(), tx);
				LinkedList<SecurityProfile> securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, tx);
				List<AppControlSecurityProfile> appControlProfilesInChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfilesInChain);
				// If application control feature is turned off in security profile
				if (2 == appControlHost.getEffectiveAppControlState(appControlProfilesInChain, context)) {
					if (log.isDebugEnabled()) {
						log.debug("Inventory build on host (" + curHost.getHostname() + ") will be skipped since the app control feature is turned off");
					}
					iter.remove();
				} else if (appControlHost.getInventoryBuildingState() != 0) { // Skip an inventory build it has been requested or it is running
					if (log.isDebugEnabled()) {
						log.debug("Inventory build on host (" + curHost.getHostname() + ") will be skipped since it already has a build inventory in progress or has been already been requested.");
					}
					iter.remove();
				} else { // Check to see if an inventory build had already been previously requested and skip it
					// This database check also catches requests recorded in metadata while the
					// host's building state reads 0.
					Where where = InventoryMetadata.HOSTID.eq(appControlHost.getHostID()).and(InventoryMetadata.STATE.in(new Integer[] { InventoryMetadata.State.BUILDING.getValue(), InventoryMetadata.State.REQUESTED_USER.getValue() }));
					if (InventoryMetadataPeer.doCount(where, tx) > 0) {
						if (log.isDebugEnabled()) {
							log.debug("Inventory build on host (" + curHost.getHostname() + ") will be skipped since it already has a build inventory in progress or has been already been requested.");
						}
						iter.remove();
					}
				}
			}
		}

		if (hostsForInventoryBuild.size() > 0) {
			Values values = new Values();
			// The values are applied to all remaining hosts in one update.
			updateValues(values);
			List<Integer> hostIdOfScanRunnableHost = new ArrayList<Integer>();
			hostsForInventoryBuild.forEach(host -> hostIdOfScanRunnableHost.add(host.getHostID()));
			Where whereHostId = AppControlHost.HOSTID.in(hostIdOfScanRunnableHost.toArray(new Integer[hostIdOfScanRunnableHost.size()]));
			AppControlHostPeer.doUpdate(values, whereHostId, tx);

			List<InventoryMetadata> metadatas = new ArrayList<>(hostsForInventoryBuild.size());
			for (Host h : hostsForInventoryBuild) {
				InventoryMetadata metadata = createInventoryMetadata(h);
				// Validation runs before each save; a ValidationException ends the transaction
				// body with no further rows saved.
				metadata.validate();
				metadata.save(tx);
				metadatas.add(metadata);
			}
			/*
			 * If the host is a virtual machine, then the parent non-virtual
			 * machine is used for the audit event.
			 */
			for (Host host : hostsForInventoryBuild) {
				Host hostForEvent = null;
				if (host.isVirtualAgent()) {
					// Uses only the map, so a virtual agent whose parent was not in the original
					// selection gets no audit event.
					hostForEvent = nonVirtualHostIDtoHostMap.get(host.getParentHostID());
				} else {
					hostForEvent = host;
				}
				if (hostForEvent != null && getAuditEventType() != null) {
					SystemEventPeer.saveEvent(getAuditEventType(), Host.class, hostForEvent.getHostID(), hostForEvent.getName(), tx);
				}
				if (host.canTriggerAgentInitiatedHeartbeat(tx.getTenantInfo().getID())) {
					// The heartbeat is deferred until the saved changes are visible, so the agent
					// sees the new request.
					tx.performWhenChangesVisible(() -> host.triggerHeartbeat());
				}
			}
			// Assigned only after every row is saved, so callers never see a partial list.
			inventoryMetadatas = metadatas;
		}
	}

	/**
	 * The display name falls back to the hostname when no name was given. A null description is
	 * replaced with an empty string stored in the field itself, so later hosts in the same run
	 * reuse it.
	 */
	private InventoryMetadata createInventoryMetadata(Host host) {
		InventoryMetadata inventoryMetadata = new InventoryMetadata();
		String displayName = name;
		if (displayName == null)
			displayName = host.getHostname();
		if (description == null)
			description = "";

		inventoryMetadata.setDisplayName(displayName);
		inventoryMetadata.setDescription(description);
		inventoryMetadata.setStartDate(new Date());
		inventoryMetadata.setAdministratorID(super.context.getUserInfo().getID());
		inventoryMetadata.setHostID(host.getHostID());
		inventoryMetadata.setState(InventoryMetadata.State.REQUESTED_USER);
		inventoryMetadata.setCreateRuleset(createRuleset);
		return inventoryMetadata;
	}

	/**
	 * Subclasses can override this to write a different building state to the selected hosts.
	 */
	protected void updateValues(Values values) {
		values.add(AppControlHost.INVENTORYBUILDINGSTATE, Integer.valueOf(1));
	}

	protected SystemEventType getAuditEventType() {
		return AppControlPluginConstants.INVENTORY_BUILD_REQUESTED;
	}

	private static final Log log = LogFactory.getLog(HostBuildInventoryCommand.class);

	public List<InventoryMetadata> getInventoryMetadatas() {
		return inventoryMetadatas;
	}
}
