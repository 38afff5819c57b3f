/*
 * Serves firewall rules through the API by translating between FirewallRule request and response
 * objects and PacketFilter database rows. The list, search and describe methods read rows through
 * PacketFilterPeer on a connection opened from the request's UserContext, and pass each row
 * through convert. Create and modify both go through save, which copies only the non-null request
 * fields onto a new or loaded PacketFilter, persists it with PacketFilterSaveCommand and converts
 * the result back. Delete runs PacketFilterDeleteCommand. Every entry point expects the
 * UserContext to be stored on the request as an attribute before it is called.
 */
package com.pelsavio.ds.api.base.firewallrule.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.firewallrule.contract.IFirewallRuleAPI;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRule;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.PacketFilterDeleteCommand;
import com.pelsavio.ds.network.core.command.PacketFilterSaveCommand;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

/**
 * Rules are keyed by Integer packet filter IDs. The superclass is given the PacketFilter schema
 * table, and getFilteredCriteria and filterPostProcess come from it and work against that table
 * and the search columns registered below.
 */
public class FirewallRuleAPI extends API<Integer> implements IFirewallRuleAPI {

	/**
	 * Registers each searchable field as a pair: the API field name and the database column it
	 * filters, typed as string, numeric, boolean or choice. Each choice column carries the value
	 * map of the API enum whose getValue() save writes to that column, so enum names can be
	 * matched against stored codes. Source and destination columns share the IPType, MACType and
	 * PortType enums, as save and convert do.
	 */
	public FirewallRuleAPI() {
		super(PacketFilter.getSchemaTableStatic());
		addStringSearchColumn("name", "Name");
		addStringSearchColumn("description", "Description");
		addChoiceSearchColumn("action", "FilterAction", APIEnum.getValueMap(FirewallRule.Action.class));
		addChoiceSearchColumn("priority", "Priority", APIEnum.getValueMap(FirewallRule.Priority.class));
		addChoiceSearchColumn("direction", "PacketDirection", APIEnum.getValueMap(FirewallRule.Direction.class));
		addChoiceSearchColumn("frameType", "FrameType", APIEnum.getValueMap(FirewallRule.FrameType.class));
		// frameNumber searches the same Frame column that save derives from the frame type, so a
		// rule created with only a frame type still matches on its derived number.
		addNumericSearchColumn("frameNumber", "Frame");
		addBooleanSearchColumn("frameNot", "FrameNot");
		addChoiceSearchColumn("protocol", "ProtocolType", APIEnum.getValueMap(FirewallRule.Protocol.class));
		addNumericSearchColumn("protocolNumber", "Protocol");
		addBooleanSearchColumn("protocolNot", "ProtocolNot");
		addChoiceSearchColumn("sourceIPType", "SourceIPType", APIEnum.getValueMap(FirewallRule.IPType.class));
		addStringSearchColumn("sourceIPValue", "SourceIP");
		addStringSearchColumn("sourceIPMask", "SourceIPMask");
		addStringSearchColumn("sourceIPRangeFrom", "SourceIPRangeFrom");
		addStringSearchColumn("sourceIPRangeTo", "SourceIPRangeTo");
		addStringSearchColumn("sourceIPMultiple", "SourceIPs");
		addNumericSearchColumn("sourceIPListID", "SourceIPListID");
		addBooleanSearchColumn("sourceIPNot", "SourceIPNot");
		addChoiceSearchColumn("sourceMACType", "SourceMACType", APIEnum.getValueMap(FirewallRule.MACType.class));
		addStringSearchColumn("sourceMACValue", "SourceMAC");
		addStringSearchColumn("sourceMACMultiple", "SourceMACs");
		addNumericSearchColumn("sourceMACListID", "SourceMACListID");
		addBooleanSearchColumn("sourceMACNot", "SourceMACNot");
		addChoiceSearchColumn("sourcePortType", "SourcePortType", APIEnum.getValueMap(FirewallRule.PortType.class));
		addStringSearchColumn("sourcePortMultiple", "SourcePorts");
		addNumericSearchColumn("sourcePortListID", "SourcePortListID");
		addBooleanSearchColumn("sourcePortNot", "SourcePortNot");
		addChoiceSearchColumn("destinationIPType", "DestinationIPType", APIEnum.getValueMap(FirewallRule.IPType.class));
		addStringSearchColumn("destinationIPValue", "DestinationIP");
		addStringSearchColumn("destinationIPMask", "DestinationIPMask");
		addStringSearchColumn("destinationIPRangeFrom", "DestinationIPRangeFrom");
		addStringSearchColumn("destinationIPRangeTo", "DestinationIPRangeTo");
		addStringSearchColumn("destinationIPMultiple", "DestinationIPs");
		addNumericSearchColumn("destinationIPListID", "DestinationIPListID");
		addBooleanSearchColumn("destinationIPNot", "DestinationIPNot");
		addChoiceSearchColumn("destinationMACType", "DestinationMACType", APIEnum.getValueMap(FirewallRule.MACType.class));
		addStringSearchColumn("destinationMACValue", "DestinationMAC");
		addStringSearchColumn("destinationMACMultiple", "DestinationMACs");
		addNumericSearchColumn("destinationMACListID", "DestinationMACListID");
		addBooleanSearchColumn("destinationMACNot", "DestinationMACNot");
		addChoiceSearchColumn("destinationPortType", "DestinationPortType", APIEnum.getValueMap(FirewallRule.PortType.class));
		addStringSearchColumn("destinationPortMultiple", "DestinationPorts");
		addNumericSearchColumn("destinationPortListID", "DestinationPortListID");
		addBooleanSearchColumn("destinationPortNot", "DestinationPortNot");
		// Only the anyFlags and TCPNot companions are searchable; the TCP flag bitmask has no
		// search column.
		addBooleanSearchColumn("anyFlags", "AnyFlags");
		addBooleanSearchColumn("TCPNot", "TcpNot");
		addNumericSearchColumn("ICMPType", "IcmpType");
		addNumericSearchColumn("ICMPCode", "IcmpCode");
		addBooleanSearchColumn("ICMPNot", "IcmpNot");
		addBooleanSearchColumn("logDisabled", "DisabledLog");
		addBooleanSearchColumn("includePacketData", "IncludePacketData");
		addBooleanSearchColumn("alertEnabled", "Alert");
		addNumericSearchColumn("scheduleID", "ScheduleID");
		addNumericSearchColumn("contextID", "RuleContextID");
	}

	/**
	 * Unfiltered listing passes a null filter into the search path, so both share conversion and
	 * the request counters.
	 */
	@Override
	public FirewallRules listFirewallRules(HttpServletRequest httpRequest) throws Exception {
		return searchFirewallRules(httpRequest, null);
	}

	/**
	 * Selects the matching PacketFilter rows, runs the superclass post-processing on them and
	 * converts what remains. Two counters are left on the request: rows pulled from the database
	 * and items in the response, which can differ if post-processing removes rows.
	 */
	@Override
	public FirewallRules searchFirewallRules(HttpServletRequest httpRequest, SearchFilter searchFilter) throws Exception {
		// The UserContext must already be on the request under this attribute; each method here
		// reads it the same way and opens its connection from it.
		UserContext userContext = (UserContext) httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");

		// Retrieve database objects.
		List<PacketFilter> databaseList = new ArrayList<>();
		// Try-with-resources closes the connection once selection and post-processing finish, so
		// the conversion below runs after it is closed.
		try (TNConnection connection = userContext.beginConnection()) {
			Criteria criteria = getFilteredCriteria(searchFilter, userContext);
			databaseList.addAll(PacketFilterPeer.doSelect(criteria, connection));
			// Recorded before filterPostProcess, so it counts the raw database rows rather than
			// what the caller finally receives.
			httpRequest.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", databaseList.size());
			// Passed as a raw List so the generic superclass helper accepts it; whatever list it
			// leaves behind is what gets converted below.
			filterPostProcess(searchFilter, (List) databaseList);
		}

		// Convert database objects to response objects.
		FirewallRules responseList = new FirewallRules();
		for (PacketFilter object : databaseList) {
			responseList.add(convert(object));
		}

		// Counted after conversion; the loop adds exactly one response item per remaining row, so
		// this equals the post-processed row count.
		httpRequest.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());

		return responseList;
	}

	/**
	 * Create starts from a fresh PacketFilter, so any field the request leaves null keeps the
	 * value the new object starts with.
	 */
	@Override
	public FirewallRule createFirewallRule(HttpServletRequest httpRequest, FirewallRule requestFirewallRule) throws Exception {
		UserContext userContext = (UserContext) httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");
		// A missing body is rejected before any database work is done.
		if (requestFirewallRule == null) {
			// This wasn't a valid request. (No Firewall Rule specified.)
			throw new BadRequestException();
		}

		// Create/save/convert the database/response objects.
		return save(new PacketFilter(), requestFirewallRule, userContext);
	}

	/**
	 * Loads one row by primary key and converts it; as in search, the connection is closed before
	 * conversion.
	 */
	@Override
	public FirewallRule describeFirewallRule(HttpServletRequest httpRequest, Integer firewallRuleID) throws Exception {
		UserContext userContext = (UserContext) httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");

		// Retrieve database object.
		PacketFilter databaseObject;
		try (TNConnection connection = userContext.beginConnection()) {
			databaseObject = PacketFilterPeer.retrieveByPK(firewallRuleID, connection);
		}

		// Convert and return.
		return convert(databaseObject);
	}

	/**
	 * A partial update: the stored row is loaded, and save overwrites only the fields the request
	 * sets, so omitted fields keep their stored values.
	 */
	@Override
	public FirewallRule modifyFirewallRule(HttpServletRequest httpRequest, Integer firewallRuleID, FirewallRule requestFirewallRule) throws Exception {
		UserContext userContext = (UserContext) httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");

		// Retrieve database object.
		PacketFilter databaseObject;
		// The lookup runs before the body check below, so a request with no body still performs
		// the read first.
		try (TNConnection connection = userContext.beginConnection()) {
			databaseObject = PacketFilterPeer.retrieveByPK(firewallRuleID, connection);
		}

		if (requestFirewallRule == null) {
			// This wasn't a valid request. (No Firewall Rule specified.)
			throw new BadRequestException();
		}

		// Update/save/convert the database/response objects.
		return save(databaseObject, requestFirewallRule, userContext);
	}

	/**
	 * Deleting a rule that does not exist is not an error: the not-found exception is swallowed
	 * and the call returns normally.
	 */
	@Override
	public void deleteFirewallRule(HttpServletRequest httpRequest, Integer firewallRuleID) throws Exception {
		UserContext userContext = (UserContext) httpRequest.getAttribute("com.pelsavio.ds.api.UserContext");
		// Only the presence of an ID is checked here; whether the rule exists is left to the
		// delete command.
		if (firewallRuleID == null) {
			// This wasn't a valid request. (No Firewall Rule specified.)
			throw new BadRequestException();
		}

		// Delete database object.
		try {
			new PacketFilterDeleteCommand(firewallRuleID, userContext).execute();
		} catch (ObjectNotFoundSQLException e) {
			// Ignore.
		} catch (Exception e) {
			// A database integrity constraint violation is turned into a ValidationException
			// carrying the error.packetFilterInUse resource from the network plugin namespace,
			// instead of the raw database error.
			if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.packetFilterInUse"));
			}
			// Any other failure propagates unchanged.
			throw e;
		}
	}

	/**
	 * Copies the request onto databaseObject field by field, skipping each null so an absent
	 * request field never clears a stored value. It then persists the object through
	 * PacketFilterSaveCommand and returns it converted. Enum fields are stored as their getValue()
	 * codes. Because the passed object is modified in place, callers hand it either a new or a
	 * freshly loaded PacketFilter.
	 */
	private FirewallRule save(PacketFilter databaseObject, FirewallRule firewallRule, UserContext userContext) throws Exception {
		// Convert/save the response/database objects.
		if (firewallRule.getName() != null) {
			databaseObject.setName(firewallRule.getName());
		}
		if (firewallRule.getDescription() != null) {
			databaseObject.setDescription(firewallRule.getDescription());
		}
		if (firewallRule.getAction() != null) {
			databaseObject.setFilterAction(firewallRule.getAction().getValue());
		}
		if (firewallRule.getPriority() != null) {
			databaseObject.setPriority(firewallRule.getPriority().getValue());
		}
		if (firewallRule.getDirection() != null) {
			databaseObject.setPacketDirection(firewallRule.getDirection().getValue());
		}
		// A frame type also fixes the frame number. The switch sets one fixed number for each
		// listed type and leaves the frame untouched for any other type.
		if (firewallRule.getFrameType() != null) {
			databaseObject.setFrameType(firewallRule.getFrameType().getValue());
			switch (firewallRule.getFrameType()) {
			case ANY:
				databaseObject.setFrame(0);
				break;

			case IP:
				databaseObject.setFrame(2048);
				break;

			case ARP:
				databaseObject.setFrame(2054);
				break;

			case REVARP:
				databaseObject.setFrame(32821);
				break;

			case IPV4:
				databaseObject.setFrame(4096);
				break;

			case IPV6:
				databaseObject.setFrame(34525);
				break;

			default:
				break;
			}

		}
		// Applied after the frame-type switch, so an explicit number wins: frameType IP with
		// frameNumber 5 stores frame 5, not 2048.
		if (firewallRule.getFrameNumber() != null) {
			databaseObject.setFrame(firewallRule.getFrameNumber());
		}
		if (firewallRule.isFrameNot() != null) {
			databaseObject.setFrameNot(firewallRule.isFrameNot());
		}
		// The protocol enum supplies both the stored type code and, through getNumber(), the
		// protocol number.
		if (firewallRule.getProtocol() != null) {
			databaseObject.setProtocolType(firewallRule.getProtocol().getValue());
			databaseObject.setProtocol(firewallRule.getProtocol().getNumber());
		}
		// Checks the type now on the object, which is either the one just set or the one already
		// stored. A modify that sends only protocolNumber therefore still applies to a rule
		// already of type OTHER, and for any other type the number is ignored.
		if (databaseObject.getProtocolType() == PacketFilter.PROTOCOL_TYPE_OTHER && firewallRule.getProtocolNumber() != null) {
			databaseObject.setProtocol(firewallRule.getProtocolNumber());
		}
		if (firewallRule.isProtocolNot() != null) {
			databaseObject.setProtocolNot(firewallRule.isProtocolNot());
		}
		if (firewallRule.getSourceIPType() != null) {
			databaseObject.setSourceIPType(firewallRule.getSourceIPType().getValue());
		}
		// The IP value, mask and range fields are copied whatever the IP type is; convert later
		// reads back only the ones that type uses.
		if (firewallRule.getSourceIPValue() != null) {
			databaseObject.setSourceIP(String.valueOf(firewallRule.getSourceIPValue()));
		}
		if (firewallRule.getSourceIPMask() != null) {
			databaseObject.setSourceIPMask(firewallRule.getSourceIPMask());
		}
		if (firewallRule.getSourceIPRangeFrom() != null) {
			databaseObject.setSourceIPRangeFrom(String.valueOf(firewallRule.getSourceIPRangeFrom()));
		}
		if (firewallRule.getSourceIPRangeTo() != null) {
			databaseObject.setSourceIPRangeTo(String.valueOf(firewallRule.getSourceIPRangeTo()));
		}
		// Null and empty entries are dropped before joining, so {"a", "", null, "b"} becomes "a,b"
		// and an empty array stores an empty string. convert splits the string back on commas.
		if (firewallRule.getSourceIPMultiple() != null) {
			databaseObject.setSourceIPs(
					Stream.of(firewallRule.getSourceIPMultiple())
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining(","))
					);
		}
		// 0 is how the API clears a reference: it is stored as null, while a null request value
		// leaves the current list ID alone. The same rule holds for every list ID below.
		if (firewallRule.getSourceIPListID() != null) {
			if (firewallRule.getSourceIPListID().intValue() == 0) {
				databaseObject.setSourceIPListID(null);
			} else {
				databaseObject.setSourceIPListID(firewallRule.getSourceIPListID());
			}
		}
		if (firewallRule.isSourceIPNot() != null) {
			databaseObject.setSourceIPNot(firewallRule.isSourceIPNot());
		}
		if (firewallRule.getSourceMACType() != null) {
			databaseObject.setSourceMACType(firewallRule.getSourceMACType().getValue());
		}
		if (firewallRule.getSourceMACValue() != null) {
			databaseObject.setSourceMAC(firewallRule.getSourceMACValue());
		}
		if (firewallRule.getSourceMACMultiple() != null) {
			databaseObject.setSourceMACs(
					Stream.of(firewallRule.getSourceMACMultiple())
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining(","))
					);
		}
		if (firewallRule.getSourceMACListID() != null) {
			if (firewallRule.getSourceMACListID().intValue() == 0) {
				databaseObject.setSourceMACListID(null);
			} else {
				databaseObject.setSourceMACListID(firewallRule.getSourceMACListID());
			}
		}
		if (firewallRule.isSourceMACNot() != null) {
			databaseObject.setSourceMACNot(firewallRule.isSourceMACNot());
		}
		if (firewallRule.getSourcePortType() != null) {
			databaseObject.setSourcePortType(firewallRule.getSourcePortType().getValue());
		}
		if (firewallRule.getSourcePortListID() != null) {
			if (firewallRule.getSourcePortListID().intValue() == 0) {
				databaseObject.setSourcePortListID(null);
			} else {
				databaseObject.setSourcePortListID(firewallRule.getSourcePortListID());
			}
		}
		if (firewallRule.getSourcePortMultiple() != null) {
			databaseObject.setSourcePorts(
					Stream.of(firewallRule.getSourcePortMultiple())
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining(","))
					);
		}
		if (firewallRule.isSourcePortNot() != null) {
			databaseObject.setSourcePortNot(firewallRule.isSourcePortNot());
		}
		if (firewallRule.getDestinationIPType() != null) {
			databaseObject.setDestinationIPType(firewallRule.getDestinationIPType().getValue());
		}
		if (firewallRule.getDestinationIPValue() != null) {
			databaseObject.setDestinationIP(String.valueOf(firewallRule.getDestinationIPValue()));
		}
		if (firewallRule.getDestinationIPMask() != null) {
			databaseObject.setDestinationIPMask(firewallRule.getDestinationIPMask());
		}
		if (firewallRule.getDestinationIPRangeFrom() != null) {
			databaseObject.setDestinationIPRangeFrom(String.valueOf(firewallRule.getDestinationIPRangeFrom()));
		}
		if (firewallRule.getDestinationIPRangeTo() != null) {
			databaseObject.setDestinationIPRangeTo(String.valueOf(firewallRule.getDestinationIPRangeTo()));
		}
		if (firewallRule.getDestinationIPMultiple() != null) {
			databaseObject.setDestinationIPs(
					Stream.of(firewallRule.getDestinationIPMultiple())
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining(","))
					);
		}
		if (firewallRule.getDestinationIPListID() != null) {
			if (firewallRule.getDestinationIPListID().intValue() == 0) {
				databaseObject.setDestinationIPListID(null);
			} else {
				databaseObject.setDestinationIPListID(firewallRule.getDestinationIPListID());
			}
		}
		if (firewallRule.isDestinationIPNot() != null) {
			databaseObject.setDestinationIPNot(firewallRule.isDestinationIPNot());
		}
		if (firewallRule.getDestinationMACType() != null) {
			databaseObject.setDestinationMACType(firewallRule.getDestinationMACType().getValue());
		}
		if (firewallRule.getDestinationMACValue() != null) {
			databaseObject.setDestinationMAC(firewallRule.getDestinationMACValue());
		}
		if (firewallRule.getDestinationMACMultiple() != null) {
			databaseObject.setDestinationMACs(
					Stream.of(firewallRule.getDestinationMACMultiple())
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining(","))
					);
		}
		if (firewallRule.getDestinationMACListID() != null) {
			if (firewallRule.getDestinationMACListID().intValue() == 0) {
				databaseObject.setDestinationMACListID(null);
			} else {
				databaseObject.setDestinationMACListID(firewallRule.getDestinationMACListID());
			}
		}
		if (firewallRule.isDestinationMACNot() != null) {
			databaseObject.setDestinationMACNot(firewallRule.isDestinationMACNot());
		}
		if (firewallRule.getDestinationPortType() != null) {
			databaseObject.setDestinationPortType(firewallRule.getDestinationPortType().getValue());
		}
		if (firewallRule.getDestinationPortListID() != null) {
			if (firewallRule.getDestinationPortListID().intValue() == 0) {
				databaseObject.setDestinationPortListID(null);
			} else {
				databaseObject.setDestinationPortListID(firewallRule.getDestinationPortListID());
			}
		}
		if (firewallRule.getDestinationPortMultiple() != null) {
			databaseObject.setDestinationPorts(
					Stream.of(firewallRule.getDestinationPortMultiple())
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining(","))
					);
		}
		if (firewallRule.isDestinationPortNot() != null) {
			databaseObject.setDestinationPortNot(firewallRule.isDestinationPortNot());
		}
		if (firewallRule.isAnyFlags() != null) {
			databaseObject.setAnyFlags(firewallRule.isAnyFlags());
		}
		// The flags are OR-ed into one bitmask that replaces the previous mask rather than merging
		// with it, and an empty array stores 0. Two flags with values 1 and 4 give 5, and convert
		// recovers them by testing each flag's bit.
		if (firewallRule.getTCPFlags() != null) {
			int tcpFlagsValue = 0;
			for (FirewallRule.TCPFlag tcpFlag : firewallRule.getTCPFlags()) {
				tcpFlagsValue |= tcpFlag.getValue();
			}
			databaseObject.setTcpFlags(tcpFlagsValue);
		}
		if (firewallRule.isTCPNot() != null) {
			databaseObject.setTcpNot(firewallRule.isTCPNot());
		}
		if (firewallRule.getICMPType() != null) {
			databaseObject.setIcmpType(firewallRule.getICMPType());
		}
		if (firewallRule.getICMPCode() != null) {
			databaseObject.setIcmpCode(firewallRule.getICMPCode());
		}
		if (firewallRule.isICMPNot() != null) {
			databaseObject.setIcmpNot(firewallRule.isICMPNot());
		}
		if (firewallRule.isLogDisabled() != null) {
			databaseObject.setDisabledLog(firewallRule.isLogDisabled());
		}
		if (firewallRule.isIncludePacketData() != null) {
			databaseObject.setIncludePacketData(firewallRule.isIncludePacketData());
		}
		if (firewallRule.isAlertEnabled() != null) {
			databaseObject.setAlert(firewallRule.isAlertEnabled());
		}
		// Schedule and context IDs follow the same rule, where 0 clears to null and a null value
		// is left alone.
		if (firewallRule.getScheduleID() != null) {
			if (firewallRule.getScheduleID().intValue() == 0) {
				databaseObject.setScheduleID(null);
			} else {
				databaseObject.setScheduleID(firewallRule.getScheduleID());
			}
		}
		if (firewallRule.getContextID() != null) {
			if (firewallRule.getContextID().intValue() == 0) {
				databaseObject.setRuleContextID(null);
			} else {
				databaseObject.setRuleContextID(firewallRule.getContextID());
			}
		}
		// Authorization is enforced inside the save command; its AuthorizationException is mapped
		// to the API's Forbidden error, and other exceptions propagate as thrown.
		try {
			new PacketFilterSaveCommand(databaseObject, userContext).execute();
		} catch (AuthorizationException e) {
			throw new ForbiddenException();
		}
		// Converting the saved object returns the rule as persisted, including the fields this
		// request did not send.
		return convert(databaseObject);
	}

	/**
	 * Builds the response from a PacketFilter and exposes only the fields that fit each stored
	 * type. For each IP, MAC and port selector, the type decides which value fields are filled,
	 * and the rest stay null. Values stored under an inactive type, which save may still have
	 * written, are therefore never returned.
	 */
	private FirewallRule convert(PacketFilter databaseObject) {
		FirewallRule.IPType sourceIPType = FirewallRule.IPType.forValue(databaseObject.getSourceIPType());
		String sourceIPValue = null;
		String sourceIPMask = null;
		String sourceIPRangeFrom = null;
		String sourceIPRangeTo = null;
		String[] sourceIPMultiple = null;
		Integer sourceIPListID = null;
		// forValue maps the stored code back to the enum, and the switch fills only the variables
		// that type uses.
		switch (sourceIPType) {
			case IP_LIST:
				sourceIPListID = databaseObject.getSourceIPListID();
				break;
			case MASKED_IP:
				sourceIPValue = databaseObject.getSourceIP();
				sourceIPMask = databaseObject.getSourceIPMask();
				break;
			case MULTIPLE:
				// Splitting on commas with optional surrounding whitespace reverses save's join:
				// "a, b ,c" yields {"a", "b", "c"}.
				sourceIPMultiple = databaseObject.getSourceIPs().split("\\s*,\\s*");
				break;
			case RANGE:
				sourceIPRangeFrom = databaseObject.getSourceIPRangeFrom();
				sourceIPRangeTo = databaseObject.getSourceIPRangeTo();
				break;
			case SINGLE:
				sourceIPValue = databaseObject.getSourceIP();
				break;
			default:
				break;
		}
		FirewallRule.MACType sourceMACType = FirewallRule.MACType.forValue(databaseObject.getSourceMACType());
		String sourceMACValue = null;
		String[] sourceMACMultiple = null;
		Integer sourceMACListID = null;
		switch (sourceMACType) {
			case MAC_LIST:
				sourceMACListID = databaseObject.getSourceMACListID();
				break;
			case MULTIPLE:
				sourceMACMultiple = databaseObject.getSourceMACs().split("\\s*,\\s*");
				break;
			case SINGLE:
				sourceMACValue = databaseObject.getSourceMAC();
				break;
			default:
				break;
		}
		FirewallRule.PortType sourcePortType = FirewallRule.PortType.forValue(databaseObject.getSourcePortType());
		String[] sourcePortMultiple = null;
		Integer sourcePortListID = null;
		// Ports have only the list and multiple forms here; every other port type returns no port
		// values.
		switch (sourcePortType) {
			case MULTIPLE:
				sourcePortMultiple = databaseObject.getSourcePorts().split("\\s*,\\s*");
				break;
			case PORT_LIST:
				sourcePortListID = databaseObject.getSourcePortListID();
				break;
			default:
				break;
		}
		// The destination selectors repeat the source logic case for case.
		FirewallRule.IPType destinationIPType = FirewallRule.IPType.forValue(databaseObject.getDestinationIPType());
		String destinationIPValue = null;
		String destinationIPMask = null;
		String destinationIPRangeFrom = null;
		String destinationIPRangeTo = null;
		String[] destinationIPMultiple = null;
		Integer destinationIPListID = null;
		switch (destinationIPType) {
			case IP_LIST:
				destinationIPListID = databaseObject.getDestinationIPListID();
				break;
			case MASKED_IP:
				destinationIPValue = databaseObject.getDestinationIP();
				destinationIPMask = databaseObject.getDestinationIPMask();
				break;
			case MULTIPLE:
				destinationIPMultiple = databaseObject.getDestinationIPs().split("\\s*,\\s*");
				break;
			case RANGE:
				destinationIPRangeFrom = databaseObject.getDestinationIPRangeFrom();
				destinationIPRangeTo = databaseObject.getDestinationIPRangeTo();
				break;
			case SINGLE:
				destinationIPValue = databaseObject.getDestinationIP();
				break;
			default:
				break;
		}
		FirewallRule.MACType destinationMACType = FirewallRule.MACType.forValue(databaseObject.getDestinationMACType());
		String destinationMACValue = null;
		String[] destinationMACMultiple = null;
		Integer destinationMACListID = null;
		switch (destinationMACType) {
			case MAC_LIST:
				destinationMACListID = databaseObject.getDestinationMACListID();
				break;
			case MULTIPLE:
				destinationMACMultiple = databaseObject.getDestinationMACs().split("\\s*,\\s*");
				break;
			case SINGLE:
				destinationMACValue = databaseObject.getDestinationMAC();
				break;
			default:
				break;
		}
		FirewallRule.PortType destinationPortType = FirewallRule.PortType.forValue(databaseObject.getDestinationPortType());
		String[] destinationPortMultiple = null;
		Integer destinationPortListID = null;
		switch (destinationPortType) {
			case MULTIPLE:
				destinationPortMultiple = databaseObject.getDestinationPorts().split("\\s*,\\s*");
				break;
			case PORT_LIST:
				destinationPortListID = databaseObject.getDestinationPortListID();
				break;
			default:
				break;
		}
		Boolean anyFlags = databaseObject.getAnyFlags();
		FirewallRule.TCPFlag[] tcpFlags = null;
		Boolean tcpNot = null;
		Integer icmpType = null;
		Integer icmpCode = null;
		Boolean icmpNot = null;
		// TCP and ICMP details are reported only when anyFlags is false, and then only for a
		// matching protocol type; otherwise they stay null even if stored.
		if (!anyFlags) {
			if (databaseObject.getProtocolType() == PacketFilter.PROTOCOL_TYPE_TCP || databaseObject.getProtocolType() == PacketFilter.PROTOCOL_TYPE_TCP_UDP) {
				// A zero mask yields no flag array at all rather than an empty one. Otherwise each
				// flag whose bit is set is collected, so mask 5 with flags of value 1 and 4
				// returns both.
				if (databaseObject.getTcpFlags() != 0) {
					List<FirewallRule.TCPFlag> tcpFlagsList = new ArrayList<>();
					for (FirewallRule.TCPFlag flag : FirewallRule.TCPFlag.values()) {
						if ((databaseObject.getTcpFlags() & flag.getValue()) != 0) {
							tcpFlagsList.add(flag);
						}
					}
					// Bits that match no known flag are dropped; if none match, the field stays
					// null.
					if (!tcpFlagsList.isEmpty()) {
						tcpFlags = tcpFlagsList.toArray(new FirewallRule.TCPFlag[0]);
					}
				}
				// tcpNot is returned for TCP and TCP_UDP rules even when no flags are set.
				tcpNot = databaseObject.getTcpNot();
			}
			if (databaseObject.getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMP) {
				icmpType = databaseObject.getIcmpType();
				icmpCode = databaseObject.getIcmpCode();
				icmpNot = databaseObject.getIcmpNot();
			}
		}

		Integer protocolNumber = null;
		// Mirrors save: the protocol number is returned only for type OTHER, the one case where
		// save accepts a separate number.
		if (databaseObject.getProtocolType() == PacketFilter.PROTOCOL_TYPE_OTHER) {
			protocolNumber = databaseObject.getProtocol();
		}

		// The frame number, name, flags, schedule and context are passed through as stored,
		// whatever the types are; a schedule or context cleared with 0 in save comes back as null.
		return new FirewallRule()
				.withID(databaseObject.getPacketFilterID())
				.withName(databaseObject.getName())
				.withDescription(databaseObject.getDescription())
				.withAction(FirewallRule.Action.forValue(databaseObject.getFilterAction()))
				.withPriority(FirewallRule.Priority.forValue(databaseObject.getPriority()))
				.withDirection(FirewallRule.Direction.forValue(databaseObject.getPacketDirection()))
				.withFrameType(FirewallRule.FrameType.forValue(databaseObject.getFrameType()))
				.withFrameNumber(databaseObject.getFrame())
				.withFrameNot(databaseObject.getFrameNot())
				.withProtocol(FirewallRule.Protocol.forValue(databaseObject.getProtocolType()))
				.withProtocolNumber(protocolNumber)
				.withProtocolNot(databaseObject.getProtocolNot())
				.withSourceIPType(sourceIPType)
				.withSourceIPValue(sourceIPValue)
				.withSourceIPMask(sourceIPMask)
				.withSourceIPRangeFrom(sourceIPRangeFrom)
				.withSourceIPRangeTo(sourceIPRangeTo)
				.withSourceIPMultiple(sourceIPMultiple)
				.withSourceIPListID(sourceIPListID)
				.withSourceIPNot(databaseObject.getSourceIPNot())
				.withSourceMACType(sourceMACType)
				.withSourceMACValue(sourceMACValue)
				.withSourceMACMultiple(sourceMACMultiple)
				.withSourceMACListID(sourceMACListID)
				.withSourceMACNot(databaseObject.getSourceMACNot())
				.withSourcePortType(sourcePortType)
				.withSourcePortListID(sourcePortListID)
				.withSourcePortMultiple(sourcePortMultiple)
				.withSourcePortNot(databaseObject.getSourcePortNot())
				.withDestinationIPType(destinationIPType)
				.withDestinationIPValue(destinationIPValue)
				.withDestinationIPMask(destinationIPMask)
				.withDestinationIPRangeFrom(destinationIPRangeFrom)
				.withDestinationIPRangeTo(destinationIPRangeTo)
				.withDestinationIPMultiple(destinationIPMultiple)
				.withDestinationIPListID(destinationIPListID)
				.withDestinationIPNot(databaseObject.getDestinationIPNot())
				.withDestinationMACType(destinationMACType)
				.withDestinationMACValue(destinationMACValue)
				.withDestinationMACMultiple(destinationMACMultiple)
				.withDestinationMACListID(destinationMACListID)
				.withDestinationMACNot(databaseObject.getDestinationMACNot())
				.withDestinationPortType(destinationPortType)
				.withDestinationPortListID(destinationPortListID)
				.withDestinationPortMultiple(destinationPortMultiple)
				.withDestinationPortNot(databaseObject.getDestinationPortNot())
				.withAnyFlags(anyFlags)
				.withTCPFlags(tcpFlags)
				.withTCPNot(tcpNot)
				.withICMPType(icmpType)
				.withICMPCode(icmpCode)
				.withICMPNot(icmpNot)
				.withLogDisabled(databaseObject.getDisabledLog())
				.withIncludePacketData(databaseObject.getIncludePacketData())
				.withAlertEnabled(databaseObject.getAlert())
				.withScheduleID(databaseObject.getScheduleID())
				.withContextID(databaseObject.getRuleContextID())
				;
	}
	
}
