/*
 * Turns payload log events into DPI notification records. processEventList keeps only
 * PayloadLogJSONEvent entries, looks up their hosts in one query on a secondary connection, adds
 * payload log data through the session, and then copies the event fields plus the host IP, GUID
 * and agent version into one DPITICLog per event. A nested factory creates senders, and the nested
 * record class and origin enum carry the output.
 */
package com.pelsavio.ds.network.notifications;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.AbstractTicSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DPITICSender extends AbstractTicSender {

	private static final long serialVersionUID = 1L;
	public static final Log log = LogFactory.getLog(DPITICSender.class);
	/**
	 * Kept apart from what the superclass receives so that processEventList can open its own
	 * connection.
	 */
	private ILimitedContext context;
	/**
	 * A factory that builds this sender from a context and a telemetry publisher.
	 */
	public static class DPITICSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory {
	    @Override
	    public AbstractNotificationSender createSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
	        return new DPITICSender(context, telemetryPublisher);
	    }

	}
	
	/**
	 * Passes both arguments to the base sender and keeps the context for host lookups.
	 */
	public DPITICSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
		super(context, telemetryPublisher);
		this.context = context;
	}


	/**
	 * Accepts only the type value 4; any other value returns false.
	 */
	public boolean runOnType(int type) {
		return type == 4;
	}

	/**
	 * Events of other types are dropped silently, and the payload events keep their order in the
	 * result. Host details are optional: a missing or unfetched host leaves the host fields unset
	 * instead of failing the batch.
	 */
	protected List<? extends TICLog> processEventList(List<? extends ITagableObject> _events, TNSession session) throws Exception {
		List<PayloadLogJSONEvent> payloadLogs = _events.stream()
                .filter(event -> event instanceof PayloadLogJSONEvent)
                .map(event -> (PayloadLogJSONEvent) event)
                .collect(Collectors.toList());
        // Returning early avoids running a host query with an empty IN list when there are no
        // payload events.
        if (CollectionUtils.isEmpty(payloadLogs)) {
            return Collections.emptyList();
        }
		List<DPITICLog> messages = new ArrayList<>();

		// A set, so a host shared by many events is queried only once.
		Set<Integer> hostIDs = payloadLogs.stream()
                .map(event -> event.getHostID())
                .collect(Collectors.toSet());

		Criteria hostsCriteria = new Criteria(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()));
		// Only these columns are populated on the fetched hosts; the loop reads LastIPUsed and
		// HostGUID from them.
		hostsCriteria.addPropertyToPopulate("HostID");
		hostsCriteria.addPropertyToPopulate("LastIPUsed");
		hostsCriteria.addPropertyToPopulate("HostGUID");
		hostsCriteria.addPropertyToPopulate("AgentReportedVersion");

		// Starts empty, so the lookups below return null when the query fails or finds nothing.
		Map<Integer, Host> hostMapping = new HashMap<>();

		// The connection closes as soon as the host query finishes; payload data is added later
		// through the session instead.
		try(TNConnection connection = context.beginConnection(Context.suggestSecondaryConnectionName())) {
			List<Host> hosts	= HostPeer.doSelectNoHiddenNoExtensions(hostsCriteria, connection);
			if(CollectionUtils.isNotEmpty(hosts)) {
				// Maps each host ID to its host so every event can look up its host directly.
				hostMapping = hosts.stream().collect(Collectors.toMap(host -> host.getHostID(), host -> host)); 
			}
		} catch (SQLException e) {
				log.error("Could not fetch host information for HostIDs : " + hostIDs.toString(), e);
		}

		// Called on the event list before the copy loop, so anything it sets on the events is seen
		// by the getters below.
		PayloadLogPeer.addPayloadLogData(payloadLogs, session);
		for (PayloadLogJSONEvent event : payloadLogs) {
			DPITICLog ticLog = new DPITICLog();
			ticLog.setDPIEventID(event.getPayloadLogID());
			ticLog.setDPIRuleID(event.getPayloadFilterID());
			ticLog.setDataFlags(event.getDataFlags());
			ticLog.setDataIndex(event.getDataIndex());
			ticLog.setDriverTime(event.getDriverTime());
			ticLog.setHostID(event.getHostID());
			ticLog.setPacketSize(event.getIPDatagramLength());
			ticLog.setRank(event.getRank());
			ticLog.setRepeatCount(event.getRepeatCount());
			ticLog.setStatus(event.getStatus());
			ticLog.setAction(event.getSummaryAction());
			ticLog.setDestinationIP(event.getDestinationIP());
			ticLog.setDestinationMAC(event.getDestinationMAC());
			ticLog.setDestinationPort(event.getSummaryDestinationPort());
			ticLog.setDirection(event.getSummaryDirection());
			ticLog.setFlags(event.getFlags());
			ticLog.setFlow(event.getSummaryFlow());
			ticLog.setHostName(event.getSummaryHostname());
			ticLog.setIface(event.getInterface());
			ticLog.setNote(event.getNoteString());
			ticLog.setProtocol(event.getSummaryProtocol());
			ticLog.setReason(event.getSummaryReason());
			ticLog.setSourceIP(event.getSourceIP());
			ticLog.setSourceMAC(event.getSourceMAC());
			ticLog.setSourcePort(event.getSummarySourcePort());
			ticLog.setTags(event.getSummaryTags());
			// Origin codes -1 to 3 map to enum values; any other code gives a null origin.
			ticLog.setEventOrigin(getEventOrigin(event.getOrigin()));
			// The agent log data is stored in the record as hex text.
			ticLog.setData(event.getAgentLogDataAsHex());
			ticLog.setEndTime(event.getEndLogDate());
			ticLog.setStartTime(event.getLogDate());

			// Events whose host was not found keep the host IP, GUID and agent version unset.
			Host host = hostMapping.get(event.getHostID());
			if (host != null) {
				ticLog.setHostIP(host.getLastIPUsed());
				ticLog.setHostGuid(host.getHostGUID());
                // An agent version on the event takes precedence; the host's cached version is
                // used only when the event has none.
                if (event.getHostAgentVersion() == null) {  //if not provided in the event use host value
                    ticLog.setHostAgentVersion(host.getAgentVersionCached().toString());
                } else {
                    ticLog.setHostAgentVersion(event.getHostAgentVersion());
                }
			}
			messages.add(ticLog);
		}

		return messages;
	}

	 /**
	  * Maps the origin codes -1, 0, 1, 2 and 3 to UNKNOWN, AGENT, GUESTAGENT, APPLIANCEAGENT and
	  * MANAGER; for example, 2 gives APPLIANCEAGENT and 7 gives null.
	  */
	 private static DPITICLogEventOrigin getEventOrigin(int origin){
	        DPITICLogEventOrigin returnValue = null;
	        if (origin == -1)
	            returnValue = DPITICLogEventOrigin.UNKNOWN;
	        else if (origin == 0)
	            returnValue = DPITICLogEventOrigin.AGENT;
	        else if (origin == 1)
	            returnValue = DPITICLogEventOrigin.GUESTAGENT;
	        else if (origin == 2)
	            returnValue = DPITICLogEventOrigin.APPLIANCEAGENT;
	        else if (origin == 3)
	            returnValue = DPITICLogEventOrigin.MANAGER;
	        // A null here means the origin code was outside the range -1 to 3.
	        return returnValue;
	    }

	@Override
	public Namespace getNamespace() {
	    // Ties this sender to the network plugin namespace.
	    return NetworkPluginConstants.NAMESPACE;
	}

	@Override
	public com.dranotix.manager.core.notifications.AbstractTicSender.TICLogType getTICLogType() {
	    // Marks records from this sender as the DPI log type.
	    return TICLogType.DPI;
	}

	/**
	 * A plain record of one payload event: identifiers, counters, summary strings, and start and
	 * end times, filled only through setters in processEventList. The host ID, name, IP, GUID and
	 * agent version setters come from TICLog.
	 */
	public static class DPITICLog extends TICLog {
		/**
		 * Holds the payload log ID of the source event.
		 */
		private Long DPIEventID;
		/**
		 * Holds the payload filter ID of the source event.
		 */
		private Integer DPIRuleID;
		private Integer dataFlags;
		private Integer dataIndex;
		private Long driverTime;
		/**
		 * Filled from the event's IP datagram length.
		 */
		private Integer packetSize;
		private Integer rank;
		private Integer repeatCount;
		private Integer status;
		/**
		 * Set from the event's summary action text.
		 */
		private String action;
		private String destinationIP;
		private String destinationMAC;
		/**
		 * Ports are kept as strings, taken from the event's summary port fields.
		 */
		private String destinationPort;
		private String direction;
		private String flags;
		private String flow;
		private String iface;
		private String note;
		private String protocol;
		private String reason;
		private String sourceIP;
		private String sourceMAC;
		private String sourcePort;
		private String tags;
		/**
		 * Null when the event's origin code had no mapping.
		 */
		private DPITICLogEventOrigin eventOrigin;
		/**
		 * Hex text of the event's agent log data.
		 */
		private String data;
		/**
		 * Set from the event's end log date, while startTime holds its log date.
		 */
		private Date endTime;
		private Date startTime;

		public Long getDPIEventID() {
			return DPIEventID;
		}
		public void setDPIEventID(Long dPIEventID) {
			DPIEventID = dPIEventID;
		}
		public Integer getDPIRuleID() {
			return DPIRuleID;
		}
		public void setDPIRuleID(Integer dPIRuleID) {
			DPIRuleID = dPIRuleID;
		}
		public Integer getDataFlags() {
			return dataFlags;
		}
		public void setDataFlags(Integer dataFlags) {
			this.dataFlags = dataFlags;
		}
		public Integer getDataIndex() {
			return dataIndex;
		}
		public void setDataIndex(Integer dataIndex) {
			this.dataIndex = dataIndex;
		}
		public Long getDriverTime() {
			return driverTime;
		}
		public void setDriverTime(Long driverTime) {
			this.driverTime = driverTime;
		}
		public Integer getPacketSize() {
			return packetSize;
		}
		public void setPacketSize(Integer packetSize) {
			this.packetSize = packetSize;
		}
		public Integer getRank() {
			return rank;
		}
		public void setRank(Integer rank) {
			this.rank = rank;
		}
		public Integer getRepeatCount() {
			return repeatCount;
		}
		public void setRepeatCount(Integer repeatCount) {
			this.repeatCount = repeatCount;
		}
		public Integer getStatus() {
			return status;
		}
		public void setStatus(Integer status) {
			this.status = status;
		}
		public String getAction() {
			return action;
		}
		public void setAction(String action) {
			this.action = action;
		}
		public String getDestinationIP() {
			return destinationIP;
		}
		public void setDestinationIP(String destinationIP) {
			this.destinationIP = destinationIP;
		}
		public String getDestinationMAC() {
			return destinationMAC;
		}
		public void setDestinationMAC(String destinationMAC) {
			this.destinationMAC = destinationMAC;
		}
		public String getDestinationPort() {
			return destinationPort;
		}
		public void setDestinationPort(String destinationPort) {
			this.destinationPort = destinationPort;
		}
		public String getDirection() {
			return direction;
		}
		public void setDirection(String direction) {
			this.direction = direction;
		}
		public String getFlags() {
			return flags;
		}
		public void setFlags(String flags) {
			this.flags = flags;
		}
		public String getFlow() {
			return flow;
		}
		public void setFlow(String flow) {
			this.flow = flow;
		}
		public String getIface() {
			return iface;
		}
		public void setIface(String iface) {
			this.iface = iface;
		}
		public String getNote() {
			return note;
		}
		public void setNote(String note) {
			this.note = note;
		}
		public String getProtocol() {
			return protocol;
		}
		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}
		public String getReason() {
			return reason;
		}
		public void setReason(String reason) {
			this.reason = reason;
		}
		public String getSourceIP() {
			return sourceIP;
		}
		public void setSourceIP(String sourceIP) {
			this.sourceIP = sourceIP;
		}
		public String getSourceMAC() {
			return sourceMAC;
		}
		public void setSourceMAC(String sourceMAC) {
			this.sourceMAC = sourceMAC;
		}
		public String getSourcePort() {
			return sourcePort;
		}
		public void setSourcePort(String sourcePort) {
			this.sourcePort = sourcePort;
		}
		public String getTags() {
			return tags;
		}
		public void setTags(String tags) {
			this.tags = tags;
		}
		public DPITICLogEventOrigin getEventOrigin() {
			return eventOrigin;
		}
		public void setEventOrigin(DPITICLogEventOrigin eventOrigin) {
			this.eventOrigin = eventOrigin;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
		public Date getEndTime() {
			return endTime;
		}
		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}
		public Date getStartTime() {
			return startTime;
		}
		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}

	}

	/**
	 * The order matches the origin codes -1 to 3 in getEventOrigin, but the mapping there is
	 * explicit and does not rely on ordinal values.
	 */
	public enum DPITICLogEventOrigin { UNKNOWN, AGENT, GUESTAGENT, APPLIANCEAGENT, MANAGER }

}
