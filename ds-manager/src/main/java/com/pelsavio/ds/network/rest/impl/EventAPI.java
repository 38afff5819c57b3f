/*
 * Serves payload log events over REST in two forms. describeEvent and listEvents hand the
 * payload-log table, column names and event type to BaseEventAPI, with lambdas that wrap the
 * results in response objects. getPayloadLogsInMCP builds a binary MCP message itself: it
 * authenticates the session, selects payloadlogs rows by ID and row limit, and fills their summary
 * fields. It then encodes each row as one blob of SLF fields, using the convert* helpers to turn
 * stored action, direction and protocol numbers into SLF codes. The response carries the highest
 * ID returned in a LastEventId header.
 */
package com.pelsavio.ds.network.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.core.util.IDFilter2;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.PayloadLogAttributes;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.network.rest.api.IEventAPI;
import com.pelsavio.ds.network.rest.object.DescribePayloadLogEventResponse;
import com.pelsavio.ds.network.rest.object.ListPayloadLogEventsResponse;
import com.pelsavio.ds.network.rest.object.PayloadLogEvent;
import com.pelsavio.ds.network.util.ConnectionTypeNameProvider;
import com.pelsavio.ds.network.util.DPINameProvider;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.impl.BaseEventAPI;
import com.pelsavio.manager.core.util.mcp.Message;
import com.pelsavio.manager.core.util.mcp.MessageSLF2;
import com.pelsavio.manager.core.util.mcp.MessageSLFID;
import com.pelsavio.manager.core.util.mcp.MessageUniqueID;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binds BaseEventAPI to payload logs: rows load as PayloadLogJSONEvent, convert to
 * PayloadLogEvent, and are keyed by Long IDs taken from getID().
 */
public class EventAPI extends BaseEventAPI<PayloadLogJSONEvent, PayloadLogEvent, DescribePayloadLogEventResponse, ListPayloadLogEventsResponse, Long> implements IEventAPI {

	protected static final Log log = LogFactory.getLog(EventAPI.class);
	/**
	 * Pushed as SLF_MsgType at the start of every blob that getPayloadLogsInMCP writes.
	 */
	private static final long SC_LOG_DPI_REQUEST = 1769;
	
	/**
	 * Matches case-insensitively, and any other text, "eq" included, falls back to EQUAL. A null
	 * operator would throw, so the only caller passes one only after checking it is non-null.
	 */
	protected Where.Operator  convertOperator(String operator) {
		if(operator.equalsIgnoreCase("gt")) {
			return Where.Operator.GREATER_THAN;
		}
		if(operator.equalsIgnoreCase("ge")){
			return Where.Operator.GREATER_THAN_OR_EQUAL_TO;
		}
		if(operator.equalsIgnoreCase("lt")) {
			return Where.Operator.LESS_THAN;
		}
		if(operator.equalsIgnoreCase("le")){
			return Where.Operator.LESS_THAN_OR_EQUAL_TO;
		}
		return Where.Operator.EQUAL;
	}

	/**
	 * guidMap is a per-request cache keyed by host ID, so each host is looked up at most once when
	 * a lookup succeeds. If zero or several visible hosts match, it returns "" without caching,
	 * and a later row for the same host queries again.
	 */
	protected String getClientGUID(Integer hostID, Map<Integer, String> guidMap, TNConnection connection) throws SQLException {
		if (guidMap.containsKey(hostID)) {
			return guidMap.get(hostID);
		}
		List<Host> hosts = HostPeer.doSelectNoHidden(new Criteria().where("HostID", hostID), connection);
		if (!hosts.isEmpty() && hosts.size() == 1) {
			String guid = hosts.get(0).getAgentGUID();
			guidMap.put(hostID, guid);
			return guid;
		}
		return "";
	}
	
	/**
	 * Strips the detection-only bit and maps the rest, so 129 becomes 1 and then BLOCK. Codes 3
	 * and 5 both give REPLACE, and any code outside 1–6 gives UNKNOWN.
	 */
	protected short convertPayloadAction(int action) {
		// bit 0x80 only marks detection-only mode
		int pureAction = action & ~128;
		switch(pureAction){
		case 1:
			return (short)MessageSLF2.SLF_SCAN_ACTION_BLOCK.getCode();
		case 2:
			return (short)MessageSLF2.SLF_SCAN_ACTION_RESET_CONNECTION.getCode();
		case 3:
			return (short)MessageSLF2.SLF_SCAN_ACTION_REPLACE.getCode();
		case 4:
			return (short)MessageSLF2.SLF_SCAN_ACTION_DELETE.getCode();
		case 5:
			return (short)MessageSLF2.SLF_SCAN_ACTION_REPLACE.getCode();
		case 6:
			return (short)MessageSLF2.SLF_SCAN_ACTION_PASS.getCode();
		}
		
		return (short)MessageSLF2.SLF_SCAN_ACTION_UNKNOWN.getCode();
		
	}

	/**
	 * Reads only the 128 bit, so 129 gives 1 and 1 gives 0. It pairs with convertPayloadAction,
	 * which ignores that bit.
	 */
	protected short convertIsDetectionOnly(int action) {
		short isDetectionOnly = 0;
		if ((action & 128) == 128) {
			isDetectionOnly = 1;
		}
		return isDetectionOnly;
	}
	
	/**
	 * Stored direction 0 maps to incoming and 1 to outgoing, and every other value maps to
	 * UNKNOWN.
	 */
	protected short convertPayloadDirection(int direction) {
		switch(direction){
		case 0:
			return (short)MessageSLFID.SLF_DIRECTION_INCOMING.getCode();
		case 1:
			return (short)MessageSLFID.SLF_DIRECTION_OUTGOING.getCode();
		}
		return (short)MessageSLFID.SLF_DIRECTION_UNKNOWN.getCode();
	}

	/**
	 * Case labels are IP protocol numbers (6 TCP, 17 UDP, 1 ICMP, 58 ICMPv6, and so on), and any
	 * number not listed maps to RAW.
	 */
	protected short convertPayloadProtocol(int protocol) {
		switch(protocol){
		case 6:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_TCP.getCode();
		case 17:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_UDP.getCode();
		case 1:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_ICMP.getCode();
		case 2:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_IGMP.getCode();
		case 3:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_GGP.getCode();
		case 12:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_PUP.getCode();
		case 22:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_IDP.getCode();
		case 77:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_ND.getCode();
		case 58:
			return (short)MessageSLF2.SLF_NET_PROTOCOL_ICMPv6.getCode();
		}
		
		return (short)MessageSLF2.SLF_NET_PROTOCOL_RAW.getCode();
	}
	

	@Override
	public Response getPayloadLogsInMCP(Long logId, String logIdOp,
			Integer maxItems, Integer header, String sID) throws Exception {
		log.debug("Query PayloadLog db:" + logId + "&" + logIdOp + "&" + maxItems + "&" + header);
		// Authenticates the session ID before any database work. The returned context owns the
		// connection that the finally block closes.
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		TNConnection connection = null;
		try {
			// An explicit maxItems overrides the administrator's MAX_DATABASE_ROWS setting. A
			// value of zero or less leaves the criteria without a row limit.
			int maxRows;
			if(maxItems != null) {
				maxRows = maxItems;
			} else {
				maxRows = Security.getAdministratorSettingAsInt(context, PlatformSettingsKeys.MAX_DATABASE_ROWS);
			}

			connection = context.beginConnection();

			Criteria crit = new Criteria();
			if (maxRows > 0) {
				crit.setMaxRows(maxRows);
			}
			// The ID filter applies only when both the ID and its operator are given. For example,
			// logId 100 with "gt" selects rows whose PayloadLogID is greater than 100.
			if (logId != null && logIdOp != null) {
				new IDFilter2(logId, convertOperator(logIdOp)).appendToCriteria(crit,
						"payloadlogs", "PayloadLogID");
			}

			crit.orderBy("PayloadLogID", PayloadLogAttributes
					.getType("PayloadLogID"), true);
			
			List<PayloadLogJSONEvent> list = PayloadLogPeer.doSelect(crit, connection);
			
			if (maxRows > 0 && crit.getTotal() > maxRows) {
				list.subList(0, maxRows);
			}
			// Summary fields such as connection type name and reason must be filled before
			// encoding, because the blobs read getSummaryConnectionTypeName and getSummaryReason.
			PayloadLogPeer.populateSummaryFields(list, 
					new HostNameProvider(connection), 
					new DPINameProvider(connection),
					new ConnectionTypeNameProvider(connection),
					new TagSummaryProvider(), 
					connection);

			Message message = new Message();
			Calendar c = Calendar.getInstance();
			// Calendar offsets are in milliseconds and are negated into minutes, so a zone at
			// UTC+2 gives 7200000 ms and then -120. They are computed once and pushed unchanged
			// into every blob.
			short timeZoneInMins = (short) (-(c.get(Calendar.ZONE_OFFSET)) / 60000);
			short daylightSavingInMins = (short) (-(c.get(Calendar.DST_OFFSET)) / 60000);
			String productGUID = Message.convertGUIDtoTUID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.dsmGUID));
			// Any non-null header value, whatever it is, adds the AC_LOG header with the manager's
			// GUID. A null value sends blobs only.
			if (header != null) {
				message.pushHeader(Message.ActionType.AC_LOG, productGUID, "5.0");
			}
			String hostname = ManagerGlobals.getManagerHostname();
			Map<Integer, String> guidMap = new HashMap<Integer, String>();
			// The two formatters share one pattern and differ only in time zone: local uses the
			// JVM default, and the other is pinned to UTC. They are created per request rather
			// than shared.
			SimpleDateFormat localFormatLogDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat utcFormatLogDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			utcFormatLogDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			// This tracks the highest ID sent. If the list is empty, or no row exceeds it, the
			// header echoes the requested logId, or 0 when none was given. For rows 101–105 after
			// logId 100, it ends at 105.
			long lastLogId = (logId != null) ? logId : 0;

			for (PayloadLogJSONEvent aPayload : list) {
				Long currentLogId = aPayload.getPayloadLogID();
				if (currentLogId > lastLogId) {
					lastLogId = currentLogId;
				}
				message.beginBlob();
				message.push(MessageUniqueID.SLF_MsgType.getCode(),(int) SC_LOG_DPI_REQUEST, false);
				message.push(MessageUniqueID.SLF_ProductGUID.getCode(),productGUID);
				message.push(MessageUniqueID.SLF_ProductID.getCode(),ProductInfo.getInstance().getSLFProductID(), true);
				message.push(MessageUniqueID.SLF_LogVersion.getCode(), (short)1, false);
				message.push(MessageUniqueID.SLF_LogMinorVersion.getCode(), (short)0, false);
				message.push(MessageUniqueID.SLF_ComputerName.getCode(), hostname);
				String localLogDate = localFormatLogDate.format(aPayload.getLogDate());
				// The end date falls back to the start date when the event did not repeat or has
				// no end date. This means the aggregate end fields below are never formatted from
				// null.
				String localEndLogDate = localFormatLogDate.format((aPayload.getRepeatCount() == 1 || aPayload.getEndLogDate() == null) ? aPayload.getLogDate() : aPayload.getEndLogDate());
				String utcLogDate = utcFormatLogDate.format(aPayload.getLogDate());
				String utcEndLogDate = utcFormatLogDate.format((aPayload.getRepeatCount() == 1 || aPayload.getEndLogDate() == null) ? aPayload.getLogDate() : aPayload.getEndLogDate());
				message.push(MessageUniqueID.SLF_LogGenUTCDatetime.getCode(), utcLogDate);
				message.push(MessageUniqueID.SLF_LogGenLocalDatetime.getCode(), localLogDate);
				
				message.push(MessageUniqueID.SLF_TimeZoneInMins.getCode(), timeZoneInMins, true);
				message.push(MessageUniqueID.SLF_DaylightSavingInMins.getCode(), daylightSavingInMins, true);
				
				String clientGUID = getClientGUID(aPayload.getHostID(), guidMap, connection);
				// Only a non-empty GUID is converted to TUID form, so a host with no match sends
				// an empty client GUID.
				clientGUID = (clientGUID.length() > 0) ? Message.convertGUIDtoTUID(clientGUID) : "";
				message.push(MessageUniqueID.SLF_ClientGUID.getCode(), clientGUID);
				message.push(MessageUniqueID.SLF_SourceIP.getCode(), aPayload.getSourceIP());
				message.push(MessageUniqueID.SLF_SourceMAC.getCode(), aPayload.getSourceMAC());
				message.push(MessageUniqueID.SLF_SourcePort.getCode(), (short)aPayload.getSourcePort(), false);
				message.push(MessageUniqueID.SLF_DestinationIP.getCode(), aPayload.getDestinationIP());
				message.push(MessageUniqueID.SLF_DestinationMAC.getCode(), aPayload.getDestinationMAC());
				message.push(MessageUniqueID.SLF_DestinationPort.getCode(), (short)aPayload.getDestinationPort(), false);
				// direction 1 is outgoing traffic
				if (aPayload.getDirection() == 1) {
					message.push(MessageUniqueID.SLF_InterestedIP.getCode(), aPayload.getSourceIP());
				} else {
					message.push(MessageUniqueID.SLF_InterestedIP.getCode(), aPayload.getDestinationIP());
				}
				// The interested MAC field carries the interface string of the log row rather than
				// a source or destination MAC.
				message.push(MessageUniqueID.SLF_InterestedMAC.getCode(), aPayload.getInterface());
				if (aPayload.getDirection() == 1) {
					message.push(MessageUniqueID.SLF_PeerIP.getCode(), aPayload.getDestinationIP());
				} else {
					message.push(MessageUniqueID.SLF_PeerIP.getCode(), aPayload.getSourceIP());
				}
				message.push(MessageUniqueID.SLF_IsDetectionOnly.getCode(), convertIsDetectionOnly(aPayload.getAction()),true);
				message.push(MessageUniqueID.SLF_Action.getCode(), convertPayloadAction(aPayload.getAction()), true);
				message.push(MessageUniqueID.SLF_Direction.getCode(), convertPayloadDirection(aPayload.getDirection()), true);
				message.push(MessageUniqueID.SLF_Rank.getCode(), aPayload.getRank().intValue(), false);
				// Severity defaults to 1 when the row has none.
				int severity = 1;
				if(aPayload.getSeverity() != null){
					message.push(MessageUniqueID.SLF_SeverityCode.getCode(), aPayload.getSeverity().intValue(), false);
				}else{
					message.push(MessageUniqueID.SLF_SeverityCode.getCode(), severity, false);
				}
				
				message.push(MessageUniqueID.SLF_AssetValue.getCode(), aPayload.getHostAssetValue().intValue(), false);
				// The filter severity is the rank divided by the host asset value using integer
				// division, so rank 50 with asset value 2 sends 25. Remainders are dropped.
				message.push(MessageUniqueID.SLF_FilterSeverityValue.getCode(), (aPayload.getRank().intValue()/aPayload.getHostAssetValue().intValue()), false);
				message.push(MessageUniqueID.SLF_Protocol.getCode(), convertPayloadProtocol(aPayload.getProtocol()), false);
				message.push(MessageUniqueID.SLF_ConnectionTypeID.getCode(), (aPayload.getConnectionTypeID()!=null)?aPayload.getConnectionTypeID().intValue():0, false);
				message.push(MessageUniqueID.SLF_ConnectionType.getCode(), aPayload.getSummaryConnectionTypeName());
				int ruleID = 0;
				// The rule ID stays 0 unless the row names a positive filter ID. In that case the
				// filter is loaded for this row and its non-empty identifier text is parsed as an
				// integer.
				Integer payloadFilterID = aPayload.getPayloadFilterID();
				if (payloadFilterID != null && payloadFilterID > 0) {
					PayloadFilter2 payloadFilter = PayloadFilter2Peer.retrieveByPK(payloadFilterID, connection);
					if(!payloadFilter.getIdentifier().equals("")){
						ruleID = Integer.valueOf(payloadFilter.getIdentifier());
					}
				}
				message.push(MessageUniqueID.SLF_RuleID.getCode(), ruleID, false);
				message.push(MessageUniqueID.SLF_RuleContent.getCode(), aPayload.getSummaryReason());
				message.push(MessageUniqueID.SLF_FilterStatus.getCode(), "");
				message.push(MessageUniqueID.SLF_Note.getCode(), aPayload.getNoteString());				
				message.push(MessageUniqueID.SLF_Is_CCCA_Detection.getCode(), 0, true);
				// A single occurrence reports its start time as the aggregate end. A repeated one
				// reports its end time, which itself falls back to the start when the end is
				// missing.
				if(aPayload.getRepeatCount() == 1) {
					message.push(MessageUniqueID.SLF_AggreEndUTCDatetime.getCode(), utcLogDate);
					message.push(MessageUniqueID.SLF_AggreEndLocalDatetime.getCode(), localLogDate);
				} else {
					message.push(MessageUniqueID.SLF_AggreEndUTCDatetime.getCode(), utcEndLogDate);
					message.push(MessageUniqueID.SLF_AggreEndLocalDatetime.getCode(), localEndLogDate);
				}
				message.push(MessageUniqueID.SLF_AggreCount.getCode(), aPayload.getRepeatCount(), false);
				message.endBlob();
			}
			// The body is the raw MCP bytes. LastEventId lets the caller resume with logId set to
			// this value and operator "gt".
			return Response.ok(message.getContent(), MediaType.APPLICATION_OCTET_STREAM).header("LastEventId", lastLogId).build();
		} catch (NullPointerException ex) {
			log.error("Failed to encode MCP for DPI Events.", ex);
			throw new com.pelsavio.ds.platform.rest.BadRequestException("An DPI event contains null data.");
		} catch (Exception ex) {
			log.warn("Failed to get DPI events (MCP).", ex);
			throw ex;
		} finally {
			// This closes through the context even when beginConnection was never reached and the
			// connection is still null.
			if (context != null) {
				context.close(connection);
			}
		}
	}


	/**
	 * Delegates to the base lookup with the payload-log table, ID column and host column. The
	 * lambda wraps the converted event in the describe response.
	 */
	@Override
	public DescribePayloadLogEventResponse describeEvent(String sessionID,
			Long eventId) throws Exception {
		return describeEvent(sessionID, eventId, "payloadlogs", "PayloadLogID", "HostID", EventType.PAYLOADLOG, (event) -> new DescribePayloadLogEventResponse().withEvent(event));
	}

	/**
	 * Delegates to the base listing with LogDate as the time column for eventTime filters. The
	 * lambda copies the converted events, last event ID and more-events flag into the list
	 * response.
	 */
	@Override
	public ListPayloadLogEventsResponse listEvents(String sessionID,
			Long eventId, String eventIdOp, Long eventTime, String eventTimeOp,
			Integer maxItems) throws Exception {
		return listEvents(sessionID, eventId, eventIdOp, eventTime, eventTimeOp, maxItems, "payloadlogs", "PayloadLogID", "LogDate", "HostID", EventType.PAYLOADLOG, (events, lastEventId, moreEvents) -> new ListPayloadLogEventsResponse().withEvents(events).withLastEventID(lastEventId).withMoreEvents(moreEvents));
	}

	/**
	 * Loads the payload log rows matching the criteria through PayloadLogPeer on the given
	 * session.
	 */
	protected List<PayloadLogJSONEvent> doSelect(Criteria criteria,
			TNSession session) throws SQLException {
		return PayloadLogPeer.doSelect(criteria, session);
	}
	
	/**
	 * Attaches the payload log data to the whole list first, then fills each event's summary
	 * fields. Name lookups use the DPI and connection-type providers, and text comes from the
	 * network plugin's resources in the session's default locale.
	 */
	protected void populateSummaryFields(List<PayloadLogJSONEvent> list, HostNameProvider hostNameProvider,
			TagSummaryProvider tagSummaryProvider, TNSession session) throws SQLException {
		DPINameProvider nameProvider = new DPINameProvider(session);
		ConnectionTypeNameProvider ctnProvider = new ConnectionTypeNameProvider(session);
		ResourceManager rm = ResourceManager.getInstance(session.getDefaultLocale(), NetworkPluginConstants.NAMESPACE);
		PayloadLogPeer.addPayloadLogData(list, session);
		for (PayloadLogJSONEvent pl : list) {
			pl.populateSummaryFields(rm, hostNameProvider, nameProvider, ctnProvider, tagSummaryProvider, session);
		}
	}

	@Override
	protected Long getEventId(PayloadLogJSONEvent event) {
		// The event's generic ID widened to long is the key used for ordering and paging.
		return event.getID().longValue();
	}

	/**
	 * Copies each display field from the summary or raw getters. Numeric fields become strings
	 * through String.valueOf, and the packet data is exposed as hex text.
	 */
	@Override
	protected PayloadLogEvent convertEvent(PayloadLogJSONEvent jsonEvent) {
		PayloadLogEvent event = new PayloadLogEvent();
		event.id = jsonEvent.getPayloadLogID(); 
		event.logTime = jsonEvent.getLogDate();
		event.driverTime = String.valueOf(jsonEvent.getDriverTime());
		event.hostname = jsonEvent.getSummaryHostname();
		event.reason = jsonEvent.getSummaryReason();
		event.tags = jsonEvent.getSummaryTags();
		event.connectionTypeName = jsonEvent.getSummaryConnectionTypeName();
		event.action = jsonEvent.getSummaryAction();
		event.rank = jsonEvent.getSummaryRank();
		event.direction = jsonEvent.getSummaryDirection();
		event.flow = jsonEvent.getSummaryFlow();
		event.interfaceString = jsonEvent.getInterface();
		event.protocol = jsonEvent.getSummaryProtocol();
		event.flags = jsonEvent.getFlags();
		event.sourceIP = jsonEvent.getSummarySourceIP();
		event.sourceMAC = jsonEvent.getSourceMAC();
		event.sourcePort = jsonEvent.getSummarySourcePort();
		event.destinationIP = jsonEvent.getSummaryDestinationIP();
		event.destinationMAC = jsonEvent.getDestinationMAC();
		event.destinationPort = jsonEvent.getSummaryDestinationPort();
		event.ipDatagramLength = Integer.valueOf(jsonEvent.getIPDatagramLength()).toString();
		event.noteString = jsonEvent.getNoteString();		
		event.repeatCount = String.valueOf(jsonEvent.getRepeatCount());
		event.endLogDate = jsonEvent.getSummaryEndLogDate();
		event.positionInBuffer = String.valueOf(jsonEvent.getPositionInBuffer());
		event.positionInStream = String.valueOf(jsonEvent .getPositionInStream());
		event.dataFlags = String.valueOf(jsonEvent.getDataFlags());
		// A missing data index becomes an empty string rather than the text "null" that
		// String.valueOf would give.
		event.dataIndex = jsonEvent.getDataIndex() == null ? "" : String.valueOf(jsonEvent.getDataIndex());
		event.hex = jsonEvent.getAgentLogDataAsHex();
		event.origin = jsonEvent.getSummaryOrigin();
		event.forwardedSrcString = jsonEvent.getForwardedSrcString();
		return event;
	}
}
