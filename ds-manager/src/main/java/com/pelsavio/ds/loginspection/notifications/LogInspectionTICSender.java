/*
 * Converts a batch of tagged events into log inspection TIC payloads. The nested factory builds a
 * new sender for each limited context it is given. runOnType accepts exactly one type.
 * processEventList keeps only LogInspectionJSONEvent instances and reads the host rows for all of
 * them over one secondary connection. It then copies each event's fields into a
 * LogInspectionTICLog and adds a severity band computed from the OSSEC level. getNamespace and
 * getTICLogType label the payloads with the log inspection plugin namespace and the LI log type.
 */
package com.pelsavio.ds.loginspection.notifications;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.AbstractTicSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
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

/**
 * Turns log inspection events into TIC logs. Each log carries the event's own fields plus the IP,
 * GUID and agent version of its host, looked up in one batched query.
 */
public class LogInspectionTICSender extends AbstractTicSender {

	private final static long serialVersionUID = 1L;
	/**
	 * Shared by all instances; in this class it is written to only when the host lookup fails.
	 */
	public final static Log log = LogFactory.getLog(LogInspectionTICSender.class);

	/**
	 * Builds one sender per limited context.
	 */
	public static class LogInspectionTICSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory {
		@Override
		public AbstractNotificationSender createSender(final ILimitedContext context, final IDSTelemetry telemetryPublisher) throws Exception {
			// Each call makes a new sender, so no two senders share instance state.
			return new LogInspectionTICSender(context, telemetryPublisher);
		}
	}

	/**
	 * Also passed to super; this class keeps its own reference so processEventList can open the
	 * host lookup connection through it.
	 */
	private ILimitedContext context;

	public LogInspectionTICSender(final ILimitedContext context, final IDSTelemetry telemetryPublisher) throws Exception {
		super(context, telemetryPublisher);
		this.context = context;
	}

	/**
	 * Log inspection events are tagable objects of type 16; every other type is declined.
	 */
	@Override
	public boolean runOnType(final int ticType) {
		// Exact match only; there is no range of accepted types.
		return ticType == 16;
	}

	/**
	 * Other events are dropped. The result holds one log per remaining event, in input order.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<? extends TICLog> processEventList(List<? extends ITagableObject> events, final TNSession session) throws Exception {
		// After the filter every element is a LogInspectionJSONEvent, which is why the unchecked
		// cast through List<?> is used. The filter collects into a new list, so events itself is
		// left unchanged.
		List<LogInspectionJSONEvent> liEvents = (List<LogInspectionJSONEvent>) (List<?>) events.stream().filter((liEvent) -> liEvent instanceof LogInspectionJSONEvent)
				.collect(Collectors.toList());

		// A batch that is empty, or that holds no log inspection events, returns here before any
		// database connection is opened. The raw EMPTY_LIST is the other reason for the unchecked
		// suppression.
		if (CollectionUtils.isEmpty(liEvents)) {
			return Collections.EMPTY_LIST;
		}
		List<LogInspectionTICLog> messages = new ArrayList<>();

		// Each host is queried once however many events it has.
		Set<Integer> hostIDs = liEvents.stream().map(liEvent -> liEvent.getHostID()).collect(Collectors.toSet());
		// One IN clause over the distinct host IDs; for example, events from hosts 7, 7 and 9
		// query IN over 7 and 9.
		Criteria hostsCriteria = new Criteria(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()));
		// HostID is populated so that the returned rows can be keyed back to the events below.
		hostsCriteria.addPropertyToPopulate("HostID");
		hostsCriteria.addPropertyToPopulate("LastIPUsed");
		hostsCriteria.addPropertyToPopulate("HostGUID");
		hostsCriteria.addPropertyToPopulate("AgentReportedVersion");

		// Stays empty when the query returns nothing or throws SQLException, so every event still
		// produces a log, only without host fields.
		Map<Integer, Host> hostMapping = new HashMap<>();
		// Opened only after the empty check, and closed by try-with-resources before the copy loop
		// starts, so no connection is held while logs are built.
		try (TNConnection connection = this.context.beginConnection(Context.suggestSecondaryConnectionName())) {
			List<Host> hosts = HostPeer.doSelectNoHiddenNoExtensions(hostsCriteria, connection);
			if (CollectionUtils.isNotEmpty(hosts)) {
				// Keyed by host ID for the per-event lookup. Collectors.toMap throws
				// IllegalStateException if two rows share a host ID.
				hostMapping = hosts.stream().collect(Collectors.toMap(host -> host.getHostID(), host -> host));
			}
		} catch (SQLException e) {
			// The logs are still sent, without the host's IP, GUID or agent version.
			log.error("Could not fetch host information for HostIDs : " + hostIDs.toString());
		}

		// One log per event, even when several events share a host; the logs follow the order of
		// the filtered events.
		for (LogInspectionJSONEvent event : liEvents) {
			LogInspectionTICLog ticLog = new LogInspectionTICLog();
			ticLog.setHostID(event.getHostID());
			// setHostName takes the summary host name. It is distinct from setHostname below,
			// which takes the OSSEC host name.
			ticLog.setHostName(event.getSummaryHostname());
			ticLog.setLogInspectionEventID(event.getLogInspectionEventID());
			ticLog.setLogInspectionRuleID(event.getLogInspectionRuleID());
			ticLog.setLogTime(event.getLogDate());
			ticLog.setRank(event.getRank());
			ticLog.setRuleMatched(event.getSummaryRuleMatched());
			ticLog.setOssecRuleID(event.getOSSECRuleID());
			ticLog.setOssecLevel(event.getOSSECLevel());
			ticLog.setGroups(event.getOSSECGroups());
			ticLog.setHostname(event.getOSSECHostname());
			ticLog.setProgramName(event.getOSSECProgramName());
			ticLog.setLog(event.getOSSECLog());
			ticLog.setLocation(event.getOSSECLocation());
			ticLog.setSourceIP(event.getOSSECSourceIP());
			ticLog.setSourcePort(event.getOSSECSourcePort());
			ticLog.setDestinationIP(event.getOSSECDestinationIP());
			ticLog.setDestinationPort(event.getOSSECDestinationPort());
			ticLog.setProtocol(event.getOSSECProtocol());
			ticLog.setAction(event.getOSSECAction());
			ticLog.setSourceUser(event.getOSSECSourceUser());
			ticLog.setDestinationUser(event.getOSSECDestinationUser());
			ticLog.setOssecID(event.getOSSECID());
			ticLog.setStatus(event.getOSSECStatus());
			ticLog.setCommand(event.getOSSECCommand());
			ticLog.setUrl(event.getOSSECURL());
			ticLog.setData(event.getOSSECData());
			ticLog.setSystemName(event.getOSSECSystemName());
			ticLog.setFullLog(event.getOSSECFullLog());
			ticLog.setDescription(event.getOSSECDescription());
			ticLog.setTags(event.getSummaryTags());
			// Computed from the same OSSEC level copied above. A null or out-of-range level leaves
			// severity null while ossecLevel keeps the raw value.
			ticLog.setSeverity(convertToTICLogRuleSeverity(event.getOSSECLevel()));
			// An event whose host is not in the map leaves host IP, GUID and agent version unset.
			// That happens when the row was not returned or the lookup failed.
			Host host = hostMapping.get(event.getHostID());
			if (host != null) {
				ticLog.setHostIP(host.getLastIPUsed());
				ticLog.setHostGuid(host.getHostGUID());
				// The version reported on the event wins; the host's cached version fills the gap.
				if (event.getHostAgentVersion() == null) {
					ticLog.setHostAgentVersion(host.getAgentVersionCached().toString());
				} else {
					ticLog.setHostAgentVersion(event.getHostAgentVersion());
				}
			}
			messages.add(ticLog);
		}
		return messages;
	}

	@Override
	public Namespace getNamespace() {
		// Together with getTICLogType, this labels every payload from this sender as log
		// inspection.
		return LogInspectionPluginConstants.NAMESPACE;
	}

	@Override
	public TICLogType getTICLogType() {
		return TICLogType.LI;
	}

	/**
	 * The severity band of an OSSEC level, as LogInspectionJSONEvent defines them: LOW from 0,
	 * MEDIUM from 4, HIGH from 8 and CRITICAL from 12 up to 15. Null or a level outside 0 to 15
	 * gives null.
	 */
	public static LogInspectionTICLogRuleSeverity convertToTICLogRuleSeverity(final Integer ossecLevel) {
		// The range check runs first, so the descending thresholds below only ever see valid
		// levels, and a null never reaches a comparison that would unbox it.
		if (ossecLevel == null || ossecLevel < LogInspectionJSONEvent.OSSEC_LEVEL_MINIMUM || ossecLevel > LogInspectionJSONEvent.OSSEC_LEVEL_MAXIMUM) {
			return null;
		}
		// Thresholds are tested from highest to lowest, and the first match wins. For example, a
		// level at or above OSSEC_LEVEL_HIGH but below OSSEC_LEVEL_CRITICAL fails this test and
		// returns HIGH at the next one.
		if (ossecLevel >= LogInspectionJSONEvent.OSSEC_LEVEL_CRITICAL) {
			return LogInspectionTICLogRuleSeverity.CRITICAL;
		}
		if (ossecLevel >= LogInspectionJSONEvent.OSSEC_LEVEL_HIGH) {
			return LogInspectionTICLogRuleSeverity.HIGH;
		}
		if (ossecLevel >= LogInspectionJSONEvent.OSSEC_LEVEL_MEDIUM) {
			return LogInspectionTICLogRuleSeverity.MEDIUM;
		}
		// Reached by any valid level below OSSEC_LEVEL_MEDIUM, including OSSEC_LEVEL_MINIMUM
		// itself.
		return LogInspectionTICLogRuleSeverity.LOW;
	}

	/**
	 * Declared from most to least severe, so the ordinal runs opposite to severity: CRITICAL is 0
	 * and LOW is 3.
	 */
	public static enum LogInspectionTICLogRuleSeverity {
		CRITICAL,
		HIGH,
		MEDIUM,
		LOW;
	}

	/**
	 * Payload for one log inspection event. Every field may be null when the event lacks it.
	 */
	public static class LogInspectionTICLog extends TICLog {
		private static final long serialVersionUID = 1L;

		/**
		 * processEventList fills each field one to one from the event. The host ID, host name, IP,
		 * GUID and agent version go through setters this class inherits from TICLog.
		 */
		private Long logInspectionEventID;
		private Integer logInspectionRuleID;
		private Date logTime;
		private Integer rank;
		private String ruleMatched;
		private Integer ossecRuleID;
		private Integer ossecLevel;
		/**
		 * The only field not copied straight from an event getter; it is computed from ossecLevel
		 * by convertToTICLogRuleSeverity.
		 */
		private LogInspectionTICLogRuleSeverity severity;
		private String groups;
		/**
		 * OSSEC host name, kept apart from the summary host name stored through the inherited
		 * setHostName.
		 */
		private String hostname;
		private String programName;
		private String log;
		private String location;
		private String sourceIP;
		/**
		 * Ports are held as strings, exactly as the event's getters return them, with no parsing
		 * or range check.
		 */
		private String sourcePort;
		private String destinationIP;
		private String destinationPort;
		private String protocol;
		private String action;
		private String sourceUser;
		private String destinationUser;
		private String ossecID;
		private String status;
		private String command;
		private String url;
		private String data;
		private String systemName;
		private String fullLog;
		private String description;
		/**
		 * Taken from the event's summary tags, not from an OSSEC field.
		 */
		private String tags;

		public Long getLogInspectionEventID() {
			return logInspectionEventID;
		}

		public void setLogInspectionEventID(Long logInspectionEventID) {
			this.logInspectionEventID = logInspectionEventID;
		}

		public Integer getLogInspectionRuleID() {
			return logInspectionRuleID;
		}

		public void setLogInspectionRuleID(Integer logInspectionRuleID) {
			this.logInspectionRuleID = logInspectionRuleID;
		}

		public Date getLogTime() {
			return logTime;
		}

		public void setLogTime(Date logTime) {
			this.logTime = logTime;
		}

		public Integer getRank() {
			return rank;
		}

		public void setRank(Integer rank) {
			this.rank = rank;
		}

		public String getRuleMatched() {
			return ruleMatched;
		}

		public void setRuleMatched(String ruleMatched) {
			this.ruleMatched = ruleMatched;
		}

		public Integer getOssecRuleID() {
			return ossecRuleID;
		}

		public void setOssecRuleID(Integer ossecRuleID) {
			this.ossecRuleID = ossecRuleID;
		}

		public Integer getOssecLevel() {
			return ossecLevel;
		}

		public void setOssecLevel(Integer ossecLevel) {
			this.ossecLevel = ossecLevel;
		}

		public LogInspectionTICLogRuleSeverity getSeverity() {
			return severity;
		}

		/**
		 * processEventList sets this only from convertToTICLogRuleSeverity, so it matches
		 * ossecLevel there. Setting either field on its own elsewhere lets the two disagree.
		 */
		public void setSeverity(LogInspectionTICLogRuleSeverity severity) {
			this.severity = severity;
		}

		public String getGroups() {
			return groups;
		}

		public void setGroups(String groups) {
			this.groups = groups;
		}

		public String getHostname() {
			return hostname;
		}

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public String getProgramName() {
			return programName;
		}

		public void setProgramName(String programName) {
			this.programName = programName;
		}

		public String getLog() {
			return log;
		}

		public void setLog(String log) {
			this.log = log;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public String getSourceIP() {
			return sourceIP;
		}

		public void setSourceIP(String sourceIP) {
			this.sourceIP = sourceIP;
		}

		public String getSourcePort() {
			return sourcePort;
		}

		public void setSourcePort(String sourcePort) {
			this.sourcePort = sourcePort;
		}

		public String getDestinationIP() {
			return destinationIP;
		}

		public void setDestinationIP(String destinationIP) {
			this.destinationIP = destinationIP;
		}

		public String getDestinationPort() {
			return destinationPort;
		}

		public void setDestinationPort(String destinationPort) {
			this.destinationPort = destinationPort;
		}

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getSourceUser() {
			return sourceUser;
		}

		public void setSourceUser(String sourceUser) {
			this.sourceUser = sourceUser;
		}

		public String getDestinationUser() {
			return destinationUser;
		}

		public void setDestinationUser(String destinationUser) {
			this.destinationUser = destinationUser;
		}

		public String getOssecID() {
			return ossecID;
		}

		public void setOssecID(String ossecID) {
			this.ossecID = ossecID;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getCommand() {
			return command;
		}

		public void setCommand(String command) {
			this.command = command;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getSystemName() {
			return systemName;
		}

		public void setSystemName(String systemName) {
			this.systemName = systemName;
		}

		public String getFullLog() {
			return fullLog;
		}

		public void setFullLog(String fullLog) {
			this.fullLog = fullLog;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getTags() {
			return tags;
		}

		/**
		 * Like every setter here, it stores the value as given; null is accepted and means the
		 * event lacked the field.
		 */
		public void setTags(String tags) {
			this.tags = tags;
		}
	}
}
