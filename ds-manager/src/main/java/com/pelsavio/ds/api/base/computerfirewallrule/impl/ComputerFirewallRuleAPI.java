/*
 * Serves per-computer firewall rule calls: listing the rules assigned to a computer, describing
 * one, storing a host-level override for one, and deleting that override. Each public method
 * checks the computer ID against the HOST_UPDATE right and gets the assigned rule IDs from
 * ComputerFirewallAPI; any other rule ID is never read or written. Reads go through getWrapper,
 * which loads the base PacketFilter and passes it, the host's override and then the security
 * profile chain's overrides to a FirewallRuleWithOverrides; convert then flattens that wrapper
 * into a FirewallRule. Writes commit a transaction that also marks the host as needing an update,
 * then save the host and poke the host job scheduler. Each write ends by re-reading the rule, so
 * the response shows what was stored.
 */
package com.pelsavio.ds.api.base.computerfirewallrule.impl;

import com.dranotix.manager.core.command.HostSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.computer.impl.ComputerUtil;
import com.pelsavio.ds.api.base.computerfirewall.impl.ComputerFirewallAPI;
import com.pelsavio.ds.api.base.computerfirewallrule.contract.IComputerFirewallRuleAPI;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRule;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRuleWithOverrides;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state, so each call builds its own ComputerFirewallAPI, connections and
 * transactions.
 */
public class ComputerFirewallRuleAPI implements IComputerFirewallRuleAPI {
	static final Log log = LogFactory.getLog(ComputerFirewallRuleAPI.class);

	/**
	 * Returns every assigned rule. With overrides true, only rules that have overrides are
	 * returned, and each carries only the fields convert keeps in that mode. The count is also
	 * stored on the request as the response item count. If no rule IDs are assigned, the result is
	 * empty and the count is 0.
	 */
	@Override
	public FirewallRules listFirewallRulesOnComputer(HttpServletRequest request, Integer computerID, Boolean overrides)
			throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// A null overrides flag counts as false.
		boolean overridesOnly = (null != overrides && overrides) ? true : false;

		// Even this read needs the HOST_UPDATE right, because that is the right passed here.
		HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "FW",
				context);
		Host host = hostStatus.getHost();

		ComputerFirewallAPI computerFirewallAPI = new ComputerFirewallAPI();
		ModuleRuleIDs firewallRuleIDs = computerFirewallAPI.listFirewallRuleIDsOnComputer(request, computerID, false)
				.getAssignedRuleIDs();
		FirewallRules firewallRules = new FirewallRules();
		if (null != firewallRuleIDs) {
			List<FirewallRuleWithOverrides> wrapperList = new ArrayList<>();
			// One connection serves every getWrapper call. It is closed before conversion, so
			// convert must use only the objects already loaded, which it does because it takes no
			// session.
			try (TNConnection connection = context.beginConnection()) {
				// Stays empty in overrides-only mode, so getWrapper applies no profile overrides.
				List<Integer> chain = new ArrayList<>();
				if (!overridesOnly) {
					chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(),
							connection);
				}
				for (Integer ruleID : firewallRuleIDs) {
					wrapperList.add(getWrapper(computerID, chain, ruleID, overridesOnly, connection));
				}
			}

			// In overrides-only mode, a rule whose wrapper reports no overrides is dropped rather
			// than returned empty.
			for (FirewallRuleWithOverrides wrapper : wrapperList) {
				if (!overridesOnly || wrapper.hasOverrides()) {
					firewallRules.add(convert(wrapper, overridesOnly));
				}
			}
		}
		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", firewallRules.size());
		return firewallRules;
	}

	/**
	 * Passes true, so a rule that is not assigned to the computer raises NotFoundException instead
	 * of returning null.
	 */
	@Override
	public FirewallRule describeFirewallRuleOnComputer(HttpServletRequest request, Integer computerID,
			Integer firewallRuleID, Boolean overrides) throws Exception {
		return getFirewallRuleOnComputer(request, computerID, firewallRuleID, overrides, true);
	}

	/**
	 * Merges the request body into this host's override for the rule, saves or deletes that
	 * override, and returns the re-read rule. A null body is rejected before any lookup. If the
	 * rule is not assigned, nothing is written and the final read throws NotFoundException.
	 */
	@Override
	public FirewallRule modifyFirewallRuleOnComputer(HttpServletRequest request, Integer computerID,
			Integer firewallRuleID, FirewallRule requestFirewallRule, Boolean overrides) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		if (null == requestFirewallRule) {
			throw new BadRequestException();
		}

		HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "FW",
				context);
		Host host = hostStatus.getHost();

		ComputerFirewallAPI computerFirewallAPI = new ComputerFirewallAPI();
		ModuleRuleIDs firewallRuleIDs = computerFirewallAPI.listFirewallRuleIDsOnComputer(request, computerID, false)
				.getAssignedRuleIDs();

		if (null != firewallRuleIDs) {
			Integer ruleID = null;
			// The loop does not break early, but every match has the same value, so the result is
			// the same.
			for (Integer id : firewallRuleIDs) {
				if (id.equals(firewallRuleID)) {
					ruleID = id;
				}
			}

			if (null != ruleID) {
				PacketFilterOverride override = null;

				try (TNConnection connection = context.beginConnection()) {
					Criteria criteria = new Criteria();
					criteria.and(new Where("HostID", computerID));
					criteria.and(new Where("PacketFilterID", ruleID));
					List<PacketFilterOverride> ruleOverrides = PacketFilterOverridePeer.doSelect(criteria, connection);

					// Only the first matching row is used, so at most one override per host and
					// rule is expected.
					if (!ruleOverrides.isEmpty()) {
						override = ruleOverrides.get(0);
					}
				}

				// A new override is only created here, not saved. It is saved later only if it has
				// an effect.
				if (null == override) {
					override = new PacketFilterOverride();
					override.setHostID(computerID);
					override.setPacketFilterID(ruleID);
				}

				// Merges the request into the override before validation, because validateOverride
				// checks the merged override against the base rule.
				boolean updated = FirewallRuleWithOverrides.update(override, requestFirewallRule);

				// Validation runs on its own connection before any transaction starts. A failure
				// throws here and nothing is written, even if update reported a change.
				try (TNConnection connection = context.beginConnection()) {
					PacketFilter packetFilter = PacketFilterPeer.retrieveByPK(ruleID, connection);
					FirewallRuleWithOverrides.validateOverride(packetFilter, override);
					FirewallRuleWithOverrides.validateReadOnlyFields(packetFilter, requestFirewallRule);
				}

				if (updated) {
					boolean changed = false;
					try (TNTransaction transaction = context.beginTransaction()) {
						// An override that has an effect is validated and saved. An existing one
						// that no longer has an effect is deleted. A new one with no effect is
						// neither, so changed stays false and the host is left alone.
						if (override.hasEffect()) {
							override.validate();
							override.save(transaction);
							changed = true;
						} else if (!override.isNew()) {
							override.delete(transaction);
							changed = true;
						}

						if (changed) {
							host.auditUpdated(transaction);
							// Marking the host and auditing it happen in the same transaction as
							// the override change, so both commit together or neither does.
							HostPeer.requireUpdateOnHost(computerID, transaction);
							transaction.commit();
							// The host save and the scheduler poke run only after the commit, so
							// they see the stored override.
							new HostSaveCommand(host, context).execute();
							Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
						}
					}
				}
			}
		}

		// Re-reads the rule with not-found errors on, so an unassigned ID ends here with
		// NotFoundException.
		return getFirewallRuleOnComputer(request, computerID, firewallRuleID, overrides, true);
	}

	/**
	 * Deletes this host's override for the rule, if there is one, so the rule returns to its
	 * inherited values. Unlike modify, it passes false to the final read, so an ID that is not
	 * assigned gives null instead of an exception.
	 */
	@Override
	public FirewallRule resetFirewallRuleOnComputer(HttpServletRequest request, Integer computerID,
			Integer firewallRuleID, Boolean overrides) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "FW",
				context);
		Host host = hostStatus.getHost();

		ComputerFirewallAPI computerFirewallAPI = new ComputerFirewallAPI();
		ModuleRuleIDs firewallRuleIDs = computerFirewallAPI.listFirewallRuleIDsOnComputer(request, computerID, false)
				.getAssignedRuleIDs();

		if (null != firewallRuleIDs) {
			Integer ruleID = null;
			loop: for (Integer id : firewallRuleIDs) {
				if (id.equals(firewallRuleID)) {
					ruleID = id;
					break loop;
				}
			}

			if (null != ruleID) {
				PacketFilterOverride override = null;
				try (TNConnection connection = context.beginConnection()) {
					Criteria criteria = new Criteria();
					criteria.and(new Where("HostID", computerID));
					criteria.and(new Where("PacketFilterID", ruleID));
					List<PacketFilterOverride> ruleOverrides = PacketFilterOverridePeer.doSelect(criteria, connection);

					if (!ruleOverrides.isEmpty()) {
						override = ruleOverrides.get(0);
					}
				}

				// With no stored override, nothing is written and the host is neither marked nor
				// saved.
				if (null != override) {
					try (TNTransaction transaction = context.beginTransaction()) {
						override.delete(transaction);
						host.auditUpdated(transaction);
						HostPeer.requireUpdateOnHost(computerID, transaction);
						transaction.commit();
					}

					// Runs after the transaction block has closed, so the delete is already
					// committed.
					new HostSaveCommand(host, context).execute();
					Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
				}
			}
		}

		return getFirewallRuleOnComputer(request, computerID, firewallRuleID, overrides, false);
	}

	/**
	 * Builds and converts the one assigned rule that matches firewallRuleID. If that rule has no
	 * overrides in overrides-only mode, it returns an empty FirewallRule with no ID. For an
	 * unassigned ID it returns null, or, when throwNotFoundException is set, it throws one of two
	 * NotFoundException messages.
	 */
	private FirewallRule getFirewallRuleOnComputer(HttpServletRequest request, Integer computerID,
			Integer firewallRuleID, Boolean overrides, boolean throwNotFoundException) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		boolean overridesOnly = (null != overrides && overrides) ? true : false;

		HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "FW",
				context);
		Host host = hostStatus.getHost();

		ComputerFirewallAPI computerFirewallAPI = new ComputerFirewallAPI();
		ModuleRuleIDs firewallRuleIDs = computerFirewallAPI.listFirewallRuleIDsOnComputer(request, computerID, false)
				.getAssignedRuleIDs();

		FirewallRuleWithOverrides wrapper = null;

		if (null != firewallRuleIDs) {
			for (Integer ruleID : firewallRuleIDs) {
				if (ruleID.equals(firewallRuleID)) {
					try (TNConnection connection = context.beginConnection()) {
						List<Integer> chain = new ArrayList<>();
						if (!overridesOnly) {
							chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(),
									connection);
						}
						wrapper = getWrapper(computerID, chain, ruleID, overridesOnly, connection);
					}
				}
			}
		}

		if (null != wrapper) {
			// Here an empty FirewallRule stands for no overrides, in place of null.
			if (overridesOnly && !wrapper.hasOverrides()) {
				return new FirewallRule();
			} else {
				return convert(wrapper, overridesOnly);
			}
		} else if (throwNotFoundException) {
			// The rule counts as missing only when retrieveByPK throws. For example, if rule 7
			// exists but is not assigned to this computer, the lookup succeeds and
			// notAssignedToComputer is thrown.
			boolean ruleExists = true;
			try {
				try (TNConnection connection = context.beginConnection()) {
					PacketFilterPeer.retrieveByPK(firewallRuleID, connection);
				}
			} catch (Exception ex) {
				ruleExists = false;
			}

			if (!ruleExists) {
				throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.firewallRule.notFound",
						new Object[] { firewallRuleID }));
			} else {
				throw new NotFoundException(new Resource(APIPlugin.NAMESPACE,
						"error.firewallRule.notAssignedToComputer", new Object[] { firewallRuleID }));
			}
		} else {
			return null;
		}
	}

	/**
	 * Calls the wrapper in this order: setRule with the base rule, applyOverride with the host's
	 * override (matched on HostID and PacketFilterID), applyOverride with each chain profile's
	 * override in chain order (matched on SecurityProfileID and PacketFilterID), and finally
	 * applyRule unless overridesOnly. Only the first row of each query is applied. Changing this
	 * order can change the resulting values.
	 */
	private FirewallRuleWithOverrides getWrapper(Integer computerID, List<Integer> chain, Integer ruleID,
			boolean overridesOnly, TNSession session) throws Exception {
		PacketFilter rule = PacketFilterPeer.retrieveByPK(ruleID, session);

		FirewallRuleWithOverrides wrapper = new FirewallRuleWithOverrides();
		wrapper.setRule(rule);

		Criteria criteria = new Criteria();
		criteria.and(new Where("HostID", computerID));
		criteria.and(new Where("PacketFilterID", ruleID));
		List<PacketFilterOverride> overrideList = PacketFilterOverridePeer.doSelect(criteria, session);
		if (!overrideList.isEmpty()) {
			wrapper.applyOverride(overrideList.get(0));
		}

		for (Integer policyID : chain) {
			Criteria policyCriteria = new Criteria();
			policyCriteria.and(new Where("SecurityProfileID", policyID));
			policyCriteria.and(new Where("PacketFilterID", ruleID));
			List<PacketFilterOverride> policyOverrideList = PacketFilterOverridePeer.doSelect(policyCriteria, session);
			if (!policyOverrideList.isEmpty()) {
				wrapper.applyOverride(policyOverrideList.get(0));
			}
		}

		// In overrides-only mode the base rule's values are not applied, so the wrapper holds only
		// what the overrides set.
		if (!overridesOnly) {
			wrapper.applyRule(rule);
		}

		return wrapper;
	}

	/**
	 * Fields read straight from the PacketFilter (name, description, action, priority, direction,
	 * frame, protocol, MAC, TCP and ICMP) are null in overrides-only mode. IP, port, logging,
	 * alert, schedule and context values come from the wrapper, so they reflect overrides in both
	 * modes. The ID always comes from the base rule.
	 */
	private FirewallRule convert(FirewallRuleWithOverrides wrapper, boolean overridesOnly) {
		PacketFilter packetFilter = wrapper.getRule();

		String name = overridesOnly ? null : packetFilter.getName();
		String description = overridesOnly ? null : packetFilter.getDescription();
		FirewallRule.Action action = overridesOnly ? null
				: FirewallRule.Action.forValue(packetFilter.getFilterAction());
		FirewallRule.Priority priority = overridesOnly ? null
				: FirewallRule.Priority.forValue(packetFilter.getPriority());
		FirewallRule.Direction direction = overridesOnly ? null
				: FirewallRule.Direction.forValue(packetFilter.getPacketDirection());
		FirewallRule.FrameType frameType = overridesOnly ? null
				: FirewallRule.FrameType.forValue(packetFilter.getFrameType());
		Integer frameNumber = overridesOnly ? null : packetFilter.getFrame();
		Boolean frameNot = overridesOnly ? null : packetFilter.getFrameNot();
		FirewallRule.Protocol protocol = overridesOnly ? null
				: FirewallRule.Protocol.forValue(packetFilter.getProtocolType());
		Boolean protocolNot = overridesOnly ? null : packetFilter.getProtocolNot();

		// Each IP type fills only its own value fields and leaves the rest null. For example,
		// RANGE sets only from and to. Any other type leaves all of them null.
		FirewallRule.IPType sourceIPType = wrapper.getSourceIPType();
		String sourceIPValue = null;
		String sourceIPMask = null;
		String sourceIPRangeFrom = null;
		String sourceIPRangeTo = null;
		String[] sourceIPMultiple = null;
		Integer sourceIPListID = null;
		if (null != sourceIPType) {
			switch (sourceIPType) {
			case IP_LIST:
				sourceIPListID = wrapper.getSourceIPListID();
				break;
			case MASKED_IP:
				sourceIPValue = wrapper.getSourceIPValue();
				sourceIPMask = wrapper.getSourceIPMask();
				break;
			case MULTIPLE:
				sourceIPMultiple = wrapper.getSourceIPMultiple();
				break;
			case RANGE:
				sourceIPRangeFrom = wrapper.getSourceIPRangeFrom();
				sourceIPRangeTo = wrapper.getSourceIPRangeTo();
				break;
			case SINGLE:
				sourceIPValue = wrapper.getSourceIPValue();
				break;
			default:
			}
		}

		FirewallRule.MACType sourceMACType = null;
		String sourceMACValue = null;
		String[] sourceMACMultiple = null;
		Integer sourceMACListID = null;
		Boolean sourceMACNot = null;
		if (!overridesOnly) {
			sourceMACType = FirewallRule.MACType.forValue(packetFilter.getSourceMACType());
			if (null != sourceMACType) {
				switch (sourceMACType) {
				case MAC_LIST:
					sourceMACListID = packetFilter.getSourceMACListID();
					break;
				case MULTIPLE:
					// Splits on commas and trims the whitespace around each one, so "a, b ,c"
					// becomes three entries "a", "b" and "c".
					sourceMACMultiple = packetFilter.getSourceMACs().split("\\s*,\\s*");
					break;
				case SINGLE:
					sourceMACValue = packetFilter.getSourceMAC();
					break;
				default:
				}
			}
			sourceMACNot = packetFilter.getSourceMACNot();
		}

		// Only MULTIPLE and PORT_LIST carry values. Every other port type leaves both fields null.
		FirewallRule.PortType sourcePortType = wrapper.getSourcePortType();
		String[] sourcePortMultiple = null;
		Integer sourcePortListID = null;
		if (null != sourcePortType) {
			switch (sourcePortType) {
			case MULTIPLE:
				sourcePortMultiple = wrapper.getSourcePortMultiple();
				break;
			case PORT_LIST:
				sourcePortListID = wrapper.getSourcePortListID();
				break;
			default:
			}
		}

		FirewallRule.IPType destinationIPType = wrapper.getDestinationIPType();
		String destinationIPValue = null;
		String destinationIPMask = null;
		String destinationIPRangeFrom = null;
		String destinationIPRangeTo = null;
		String[] destinationIPMultiple = null;
		Integer destinationIPListID = null;
		if (null != destinationIPType) {
			switch (destinationIPType) {
			case IP_LIST:
				destinationIPListID = wrapper.getDestinationIPListID();
				break;
			case MASKED_IP:
				destinationIPValue = wrapper.getDestinationIPValue();
				destinationIPMask = wrapper.getDestinationIPMask();
				break;
			case MULTIPLE:
				destinationIPMultiple = wrapper.getDestinationIPMultiple();
				break;
			case RANGE:
				destinationIPRangeFrom = wrapper.getDestinationIPRangeFrom();
				destinationIPRangeTo = wrapper.getDestinationIPRangeTo();
				break;
			case SINGLE:
				destinationIPValue = wrapper.getDestinationIPValue();
				break;
			default:
			}
		}

		FirewallRule.MACType destinationMACType = null;
		String destinationMACValue = null;
		String[] destinationMACMultiple = null;
		Integer destinationMACListID = null;
		Boolean destinationMACNot = null;
		if (!overridesOnly) {
			destinationMACType = FirewallRule.MACType.forValue(packetFilter.getDestinationMACType());
			if (null != destinationMACType) {
				switch (destinationMACType) {
				case MAC_LIST:
					destinationMACListID = packetFilter.getDestinationMACListID();
					break;
				case MULTIPLE:
					destinationMACMultiple = packetFilter.getDestinationMACs().split("\\s*,\\s*");
					break;
				case SINGLE:
					destinationMACValue = packetFilter.getDestinationMAC();
					break;
				default:
				}
			}
			destinationMACNot = packetFilter.getDestinationMACNot();
		}

		FirewallRule.PortType destinationPortType = wrapper.getDestinationPortType();
		String[] destinationPortMultiple = null;
		Integer destinationPortListID = null;
		if (null != destinationPortType) {
			switch (destinationPortType) {
			case MULTIPLE:
				destinationPortMultiple = wrapper.getDestinationPortMultiple();
				break;
			case PORT_LIST:
				destinationPortListID = wrapper.getDestinationPortListID();
				break;
			default:
			}
		}

		// TCP and ICMP details are read only when anyFlags is set and false, and only for a
		// matching protocol type. The protocol number is read for the OTHER protocol whenever
		// anyFlags is not null, whatever its value.
		Boolean anyFlags = null;
		FirewallRule.TCPFlag[] tcpFlags = null;
		Boolean tcpNot = null;
		Integer icmpType = null;
		Integer icmpCode = null;
		Boolean icmpNot = null;
		Integer protocolNumber = null;
		if (!overridesOnly) {
			anyFlags = packetFilter.getAnyFlags();
			if (null != anyFlags) {
				if (!anyFlags) {
					if (packetFilter.getProtocolType() == PacketFilter.PROTOCOL_TYPE_TCP || packetFilter.getProtocolType() == PacketFilter.PROTOCOL_TYPE_TCP_UDP) { // tcp
						if (packetFilter.getTcpFlags() != 0) {
							List<FirewallRule.TCPFlag> tcpFlagsList = new ArrayList<>();
							for (FirewallRule.TCPFlag flag : FirewallRule.TCPFlag.values()) {
								// A flag is included when its value shares a bit with the stored
								// mask. For example, with a stored mask of 6, a flag whose value
								// is 2 is included and one whose value is 1 is not. Flags keep the
								// enum's declared order.
								if ((packetFilter.getTcpFlags() & flag.getValue()) != 0) {
									tcpFlagsList.add(flag);
								}
							}
							// If no flag matches, tcpFlags stays null instead of becoming an empty
							// array.
							if (!tcpFlagsList.isEmpty()) {
								tcpFlags = tcpFlagsList.toArray(new FirewallRule.TCPFlag[] {});
							}
						}
						tcpNot = packetFilter.getTcpNot();
					}
					if (packetFilter.getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMP) { // icmp
						icmpType = packetFilter.getIcmpType();
						icmpCode = packetFilter.getIcmpCode();
						icmpNot = packetFilter.getIcmpNot();
					}
				}
				if (packetFilter.getProtocolType() == PacketFilter.PROTOCOL_TYPE_OTHER) { // other
					protocolNumber = packetFilter.getProtocol();
				}
			}
		}

		// The NOT flags for IP and port, and the logging, alert, schedule and context values, come
		// from the wrapper. So unlike the base-rule fields above, they are filled in
		// overrides-only mode too.
		return new FirewallRule().withID(packetFilter.getPacketFilterID()).withName(name).withDescription(description)
				.withAction(action).withPriority(priority).withDirection(direction).withFrameType(frameType)
				.withFrameNumber(frameNumber).withFrameNot(frameNot).withProtocol(protocol)
				.withProtocolNumber(protocolNumber).withProtocolNot(protocolNot).withSourceIPType(sourceIPType)
				.withSourceIPValue(sourceIPValue).withSourceIPMask(sourceIPMask)
				.withSourceIPRangeFrom(sourceIPRangeFrom).withSourceIPRangeTo(sourceIPRangeTo)
				.withSourceIPMultiple(sourceIPMultiple).withSourceIPListID(sourceIPListID)
				.withSourceIPNot(wrapper.getSourceIPNot())

				.withSourceMACType(sourceMACType).withSourceMACValue(sourceMACValue)
				.withSourceMACMultiple(sourceMACMultiple).withSourceMACListID(sourceMACListID)
				.withSourceMACNot(sourceMACNot).withSourcePortType(sourcePortType)
				.withSourcePortListID(sourcePortListID).withSourcePortMultiple(sourcePortMultiple)
				.withSourcePortNot(wrapper.getSourcePortNot())

				.withDestinationIPType(destinationIPType).withDestinationIPValue(destinationIPValue)
				.withDestinationIPMask(destinationIPMask).withDestinationIPRangeFrom(destinationIPRangeFrom)
				.withDestinationIPRangeTo(destinationIPRangeTo).withDestinationIPMultiple(destinationIPMultiple)
				.withDestinationIPListID(destinationIPListID).withDestinationIPNot(wrapper.getDestinationIPNot())

				.withDestinationMACType(destinationMACType).withDestinationMACValue(destinationMACValue)
				.withDestinationMACMultiple(destinationMACMultiple).withDestinationMACListID(destinationMACListID)
				.withDestinationMACNot(destinationMACNot).withDestinationPortType(destinationPortType)
				.withDestinationPortListID(destinationPortListID).withDestinationPortMultiple(destinationPortMultiple)
				.withDestinationPortNot(wrapper.getDestinationPortNot())

				.withAnyFlags(anyFlags).withTCPFlags(tcpFlags).withTCPNot(tcpNot).withICMPType(icmpType)
				.withICMPCode(icmpCode).withICMPNot(icmpNot)

				.withLogDisabled(wrapper.getLoggingDisabled()).withIncludePacketData(wrapper.getIncludePacketData())
				.withAlertEnabled(wrapper.getAlertEnabled()).withScheduleID(wrapper.getScheduleID())
				.withContextID(wrapper.getContextID());
	}
}
