/*
 * Authorizes, validates and saves one or more packet filters within one transaction.
 * transactionBody runs every check before anything is written: it checks existing overrides
 * against each stored filter's frame and protocol, then runs each filter's own validate and checks
 * name uniqueness. It then confirms that every referenced IP, MAC and port list, schedule and rule
 * context exists, by comparing a count query with the number of distinct IDs. After saving, each
 * filter is audited, hosts using any updated filter are flagged, and postTransactionBody pokes the
 * host scheduler. The isNew flag is fixed at construction and decides both the right required in
 * authorize and whether the scheduler is poked.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PacketFilterSaveCommand extends TransactionalCommand implements ISaveCommand {
	protected static final Log log = LogFactory.getLog(PacketFilterSaveCommand.class);

	/**
	 * Slot indexes into the boolean[] values built by getPacketFilterSettingsMap: slot 0 holds
	 * whether the filter's frame allows IP addresses, and slot 1 holds whether its protocol uses
	 * ports.
	 */
	static final int CAN_SET_IPS = 0;
	static final int CAN_SET_PORTS = 1;
	/**
	 * Decided once in the constructor and never recomputed, so it reflects the state of the filter
	 * before the save, not after it.
	 */
	private boolean isNew = false;
	private List<PacketFilter> packetFilters = null;

	public PacketFilterSaveCommand(PacketFilter packetFilter, ILimitedContext context) {
		super(context);
		this.packetFilters = Collections.singletonList(packetFilter);
		this.isNew = packetFilter.isNew();
	}

	/**
	 * A batch is always treated as an update, whatever the list contains: authorize demands the
	 * update right and the scheduler is poked, even if some filters are new.
	 */
	public PacketFilterSaveCommand(List<PacketFilter> packetFilters, ILimitedContext context) {
		super(context);
		this.packetFilters = packetFilters;
		this.isNew = false;
	}

	@Override
	@Deprecated
	public PacketFilter getSaved() {
		if (log.isDebugEnabled() && packetFilters.size() > 1) {
			log.debug(packetFilters.size() + " filters saved but return first one");
		}
		return packetFilters.get(0);
	}

	public List<PacketFilter> getSavedItems() {
		return packetFilters;
	}

	public boolean isNew() {
		return isNew;
	}

	/**
	 * Chooses the create right for a new single filter and the update right otherwise; failing the
	 * check stops the command before transactionBody runs.
	 */
	protected void authorize() throws AuthorizationException {
		Rights right = (this.isNew() ?
							   NetworkPluginConstants.PACKET_FILTER_CREATE : NetworkPluginConstants.PACKET_FILTER_UPDATE);
		if (!this.can(right)) {
			throw new AuthorizationException();
		}
	}

	/**
	 * Every validation runs before savePacketFilters, so a failing check throws before this method
	 * writes any filter. Audit and host notification follow the save so they act on the stored
	 * filters.
	 */
	protected void transactionBody(TNTransaction transaction) throws SQLException, Exception {
		try {
			validatePacketOverridesForPacketFilters(packetFilters, transaction);

			valdatePacketFilters(packetFilters);

			validatePacketFiltersNameUniqueness(packetFilters, transaction);

			validatePacketFiltersSourceIPLists(packetFilters, transaction);

			validatePacketFiltersSourceMACList(packetFilters, transaction);

			validatePacketFilterSourcePortList(packetFilters, transaction);

			validatePacketFilterDestinationIPList(packetFilters, transaction);

			validatePacketFilterDestinationMACList(packetFilters, transaction);

			validatePacketFilterDestinationPortList(packetFilters, transaction);

			validatePacketFilterSchedule(packetFilters, transaction);

			validatePacketFilterRuleContext(packetFilters, transaction);

			savePacketFilters(packetFilters, transaction);

			auditRules(packetFilters, transaction);

			nodifyAllHostsUsingThosePacketFilters(packetFilters, transaction);

		} catch (Exception e) {
			if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
				if (log.isDebugEnabled()) {
					List<String> packetNames = packetFilters.stream().map(PacketFilter::getName).collect(Collectors.toList());
					log.debug("Cannot save packet filter due to constraint violation.  Packet filter name: " + String.join(", ", packetNames), e);
				}
			} else {

				if (!(e instanceof ValidationException)) {
					log.error("Unable to save: ", e);
				}
			}
			throw e;
		}
	}

	/**
	 * Picks the create or update audit entry per filter from that filter's own isNew, not from the
	 * command-wide flag.
	 */
	private void auditRules(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException {
		for (PacketFilter packetFilter: packetFilters) {
			if (packetFilter.isNew()) {
				packetFilter.auditCreated(transaction);
			} else {
				packetFilter.auditUpdated(transaction);
			}
		}
	}

	private void savePacketFilters(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException {
		for (PacketFilter packetFilter: packetFilters) {
			packetFilter.save(transaction);
		}
	}

	/**
	 * Runs each filter's own validate in list order and stops at the first filter that throws
	 * ValidationException.
	 */
	private void valdatePacketFilters(List<PacketFilter> packetFilters) throws ValidationException {
		for (PacketFilter packetFilter: packetFilters) {
			packetFilter.validate();
		}
	}

	/**
	 * Only filters that are not new are collected, so a batch made up only of new filters returns
	 * early without calling the peer. The set also removes repeated IDs before they are passed as
	 * an array.
	 */
	private void nodifyAllHostsUsingThosePacketFilters(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException {
		Set<Integer> updatedPacketFilterIds = packetFilters.stream()
												  .filter(packetFilter -> !packetFilter.isNew())
												  .map(PacketFilter::getPacketFilterID)
												  .collect(Collectors.toSet());

		if (updatedPacketFilterIds.isEmpty()) return;

		NetworkHostPeer.requireUpdateOnAllHostsUsingPacketFilter(updatedPacketFilterIds.toArray(new Integer[0]), transaction);
	}

	/**
	 * Null rule context IDs are skipped, and the rest are deduplicated so the count can be
	 * compared directly. For example, IDs 4, 4 and 7 give the set {4, 7}, so the query must count
	 * 2; if only 4 exists the count is 1 and the save is rejected.
	 */
	private void validatePacketFilterRuleContext(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> ruleContextIds = packetFilters.stream()
										  .filter(packetFilter -> (packetFilter.getRuleContextID() != null))
										  .map(PacketFilter::getRuleContextID)
										  .collect(Collectors.toSet());
		if (ruleContextIds.isEmpty()) return;

		Criteria criteria = new Criteria().where("RuleContextID", Where.IN, Types.Type.INTEGER, ruleContextIds.toArray());
		int ruleContextCount = RuleContextPeer.doCount(criteria, transaction);

		if (ruleContextIds.size() != ruleContextCount) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidRuleContextID"));
		}
	}

	/**
	 * Works like the rule context check: null schedule IDs are ignored, and the number of distinct
	 * IDs must equal the number of schedules found.
	 */
	private void validatePacketFilterSchedule(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> scheduleIds = packetFilters.stream()
									   .filter(packetFilter -> (packetFilter.getScheduleID() != null))
									   .map(PacketFilter::getScheduleID)
									   .collect(Collectors.toSet());
		if (scheduleIds.isEmpty()) return;

		Criteria criteria = new Criteria().where("ScheduleID", Where.IN, Types.Type.INTEGER, scheduleIds.toArray());
		int scheduleCount = SchedulePeer.doCount(criteria, transaction);

		if (scheduleIds.size() != scheduleCount) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidScheduleID"));
		}
	}

	/**
	 * Only filters whose destination MAC type equals 3 and that have a list ID are checked. A list
	 * ID carried alongside any other type value is not verified.
	 */
	private void validatePacketFilterDestinationMACList(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> destinationMacListIds = packetFilters.stream()
												 .filter(packetFilter -> (packetFilter.getDestinationMACType() == 3 && packetFilter.getDestinationMACListID() != null))
												 .map(PacketFilter::getDestinationMACListID)
												 .collect(Collectors.toSet());
		if (destinationMacListIds.isEmpty()) return;

		Criteria criteria = new Criteria().where("MACListID", Where.IN, Types.INTEGER, destinationMacListIds.toArray());
		int macListCount = MACListPeer.doCount(criteria, transaction);

		if (destinationMacListIds.size() != macListCount) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationMACListID"));
		}
	}

	/**
	 * Same pattern for destination IP lists: only type 3 with a non-null ID is checked, and a
	 * mismatch between the distinct ID count and the rows found rejects the save.
	 */
	private void validatePacketFilterDestinationIPList(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> destinationIPListIds = packetFilters.stream()
												.filter(packetFilter -> (packetFilter.getDestinationIPType() == 3 && packetFilter.getDestinationIPListID() != null))
												.map(PacketFilter::getDestinationIPListID)
												.collect(Collectors.toSet());

		if (destinationIPListIds.isEmpty()) return;

		Criteria criteria = new Criteria().where("IPListID", Where.IN, Types.INTEGER, destinationIPListIds.toArray());
		int ipListCount = IPListPeer.doCount(criteria, transaction);

		if (ipListCount != destinationIPListIds.size()) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationIPListID"));
		}
	}

	/**
	 * Checks source port list IDs, for type 3 only, against PortListPeer. The same table is
	 * queried again separately for destination ports.
	 */
	private void validatePacketFilterSourcePortList(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> sourcePortListIds = packetFilters.stream()
											 .filter(packetFilter -> (packetFilter.getSourcePortType() == 3 && packetFilter.getSourcePortListID() != null))
											 .map(PacketFilter::getSourcePortListID)
											 .collect(Collectors.toSet());
		if (sourcePortListIds.isEmpty()) return;

		Criteria criteria = new Criteria().where("PortListID", Where.IN, Types.INTEGER, sourcePortListIds.toArray());
		int portListCount = PortListPeer.doCount(criteria, transaction);

		if (portListCount != sourcePortListIds.size()) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourcePortListID"));
		}
	}

	/**
	 * Destination port lists are checked apart from source port lists, so each gets its own error
	 * resource even though both count rows in PortListPeer.
	 */
	private void validatePacketFilterDestinationPortList(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> destinationPortListIds = packetFilters.stream()
												  .filter(packetFilter -> (packetFilter.getDestinationPortType() == 3 && packetFilter.getDestinationPortListID() != null))
												  .map(PacketFilter::getDestinationPortListID)
												  .collect(Collectors.toSet());
		if (destinationPortListIds.isEmpty()) return;

		Criteria criteria = new Criteria().where("PortListID", Where.IN, Types.INTEGER, destinationPortListIds.toArray());
		int portListCount = PortListPeer.doCount(criteria, transaction);

		if (portListCount != destinationPortListIds.size()) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationPortListID"));
		}
	}

	/**
	 * Source MAC list IDs are checked only when the source MAC type is 3. The distinct IDs must
	 * all exist in MACListPeer.
	 */
	private void validatePacketFiltersSourceMACList(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> sourceMacListIds = packetFilters.stream()
											.filter(packetFilter -> (packetFilter.getSourceMACType() == 3 && packetFilter.getSourceMACListID() != null))
											.map(PacketFilter::getSourceMACListID)
											.collect(Collectors.toSet());
		if (sourceMacListIds.isEmpty()) return;

		Criteria criteria = new Criteria().where("MACListID", Where.IN, Types.INTEGER, sourceMacListIds.toArray());
		int macListCount = MACListPeer.doCount(criteria, transaction);

		if (macListCount != sourceMacListIds.size()) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceMACListID"));
		}
	}

	/**
	 * Source IP list IDs are checked only when the source IP type is 3. Each distinct ID must
	 * match an existing row.
	 */
	private void validatePacketFiltersSourceIPLists(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> ipListIds = packetFilters.stream()
									 .filter(packetFilter -> (packetFilter.getSourceIPType() == 3 && packetFilter.getSourceIPListID() != null))
									 .map(PacketFilter::getSourceIPListID)
									 .collect(Collectors.toSet());
		if (ipListIds.isEmpty()) return;

		Criteria criteria = new Criteria().where("IPListID", Where.IN, Types.INTEGER, ipListIds.toArray());
		int ipListCounts = IPListPeer.doCount(criteria, transaction);

		if (ipListCounts != ipListIds.size()) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIPListID"));
		}
	}

	/**
	 * Rejects duplicate names within the batch first: for example, three filters with two named
	 * "A" give a name set of size 2, which is not equal to 3. It then counts stored filters that
	 * carry any of these names but whose ID is outside the batch, so a filter that keeps its own
	 * name does not clash with itself.
	 */
	private void validatePacketFiltersNameUniqueness(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		Set<Integer> packetFilterIds = packetFilters.stream().map(PacketFilter::getPacketFilterID).collect(Collectors.toSet());
		Set<String> packetFilterNames = packetFilters.stream().map(PacketFilter::getName).collect(Collectors.toSet());

		if (packetFilters.size() != packetFilterNames.size()) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterNameInUse"));
		}

		Criteria crit = new Criteria().where("Name", Where.IN, Types.VARCHAR, packetFilterNames.toArray());
		crit.where(Where.AND, new Where("PacketFilterID", Where.NOT_IN, Types.INTEGER, packetFilterIds.toArray()));
		int count = PacketFilterPeer.doCount(crit, transaction);

		if (count != 0) {
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterNameInUse"));
		}
	}

	/**
	 * Prevents a save from leaving overrides that the filter's new frame or protocol no longer
	 * supports. Only stored filters are considered, and the IP check is done before the port check
	 * for each override.
	 */
	private void validatePacketOverridesForPacketFilters(List<PacketFilter> packetFilters, TNTransaction transaction) throws SQLException, ValidationException {
		HashMap<Integer, boolean[]> packetFilterSettingMap = getPacketFilterSettingsMap(packetFilters);

		// Filters that allow both IPs and ports cannot conflict with any override, so only those
		// with at least one false flag are looked up.
		Set<Integer> checkNeededPacketFilterOverrideIds = packetFilterSettingMap.keySet().stream()
															  .filter(packetFilterId -> (!packetFilterSettingMap.get(packetFilterId)[CAN_SET_IPS] || !packetFilterSettingMap.get(packetFilterId)[CAN_SET_PORTS]))
															  .collect(Collectors.toSet());

		List<PacketFilterOverride> packetFilterOverrides = PacketFilterOverridePeer.doSelect(
			new Criteria().where("PacketFilterID", Where.IN, Types.INTEGER, checkNeededPacketFilterOverrideIds.toArray()),
			transaction);

		for (PacketFilterOverride packetFilterOverried: packetFilterOverrides) {
			Integer packetFilterID = packetFilterOverried.getPacketFilterID();

			// An override of either the source or the destination IP conflicts when the filter's
			// frame no longer allows IPs.
			if (!packetFilterSettingMap.get(packetFilterID)[CAN_SET_IPS]
					&& (packetFilterOverried.getOverrideSourceIP() || packetFilterOverried.getOverrideDestinationIP())) {
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidOverridesExistIPs"));
			}

			// An override of either the source or the destination port conflicts when the filter's
			// protocol no longer uses ports.
			if (!packetFilterSettingMap.get(packetFilterID)[CAN_SET_PORTS]
					&& (packetFilterOverried.getOverrideSourcePort()
							   || packetFilterOverried.getOverrideDestinationPort())) {
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidOverridesExistPorts"));
			}
		}
	}

	/**
	 * Builds a map from filter ID to its IP and port flags. Filters with a null or non-positive ID
	 * are left out, so their overrides are never checked, and a repeated ID keeps the flags of the
	 * later filter.
	 */
	private HashMap<Integer, boolean[]> getPacketFilterSettingsMap(List<PacketFilter> packetFilters) {
		HashMap<Integer, boolean[]> packetFilterSettingMap = new HashMap<>();

		packetFilters.forEach(packetFilter -> {
			if (packetFilter.getPacketFilterID() != null && packetFilter.getPacketFilterID() > 0) {
				boolean canSetIPs = PacketFilter.isFrameIP(packetFilter.getFrame(), packetFilter.getFrameNot());
				boolean canSetPorts = PacketFilter.isProtocolUsingPorts(packetFilter.getProtocol(), packetFilter.getProtocolNot());
				packetFilterSettingMap.put(packetFilter.getPacketFilterID(), new boolean[]{canSetIPs, canSetPorts});
			}
		});

		return packetFilterSettingMap;
	}

	protected void postTransactionBody() throws Exception {
		// Relies on the constructor-time flag, so a batch built from a list always reaches the
		// poke.
		if (!this.isNew()) {
			// only poke the host scheduler if this is not a new packet filter
			this.pokeScheduler(JobScheduler.Type.HOST);
		}
	}
}
