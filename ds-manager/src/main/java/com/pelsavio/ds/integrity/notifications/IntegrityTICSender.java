/*
 * Turns integrity events into outgoing log records for the notification sender framework. The
 * nested factory builds a sender bound to a limited context and telemetry publisher.
 * processEventList keeps only IntegrityJSONEvent items and loads every referenced host in one
 * query. It then builds one IntegrityTICLog per event from the event's summary fields, before and
 * after entity snapshots with their attributes, a mapped severity, and IP, GUID and agent version
 * taken from the host row. If the host query fails, the failure is logged and records are still
 * produced without host details.
 */
package com.pelsavio.ds.integrity.notifications;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.AbstractTicSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityEventAttribute;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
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

public class IntegrityTICSender extends AbstractTicSender {

	private final static long serialVersionUID = 1L;
	public final static Log log = LogFactory.getLog(IntegrityTICSender.class);

	/**
	 * Factory the notification framework calls to get a sender for a given context and telemetry
	 * publisher.
	 */
	public static class IntegrityTICSenderFactory extends AbstractNotificationSenderFactory {
		@Override
		public AbstractNotificationSender createSender(final ILimitedContext context, final IDSTelemetry telemetryPublisher) throws Exception {
			return new IntegrityTICSender(context, telemetryPublisher);
		}
	}

	/**
	 * Kept so processEventList can open its own database connection for the host lookup.
	 */
	private ILimitedContext context;

	public IntegrityTICSender(final ILimitedContext context, final IDSTelemetry telemetryPublisher) throws Exception {
		super(context, telemetryPublisher);
		this.context = context;
	}

	@Override
	public boolean runOnType(final int ticType) {
		// Only type 8 is accepted; every other value returns false.
		return ticType == 8;
	}

	/**
	 * Returns an empty list when no element is an IntegrityJSONEvent. Otherwise it returns exactly
	 * one IntegrityTICLog per integrity event, in input order; all other elements are dropped.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<? extends TICLog> processEventList(List<? extends ITagableObject> events, final TNSession session) throws Exception {
		// Only integrity events pass the filter, so the list cast is safe
		List<IntegrityJSONEvent> imEvents = (List<IntegrityJSONEvent>) (List<?>) events.stream().filter((imEvent) -> imEvent instanceof IntegrityJSONEvent)
				.collect(Collectors.toList());

		if (CollectionUtils.isEmpty(imEvents)) {
			return Collections.EMPTY_LIST;
		}
		List<IntegrityTICLog> messages = new ArrayList<>();

		// The set removes duplicate IDs, so three events from host 5 and one from host 9 give a
		// single IN query with two values.
		Set<Integer> hostIDs = imEvents.stream().map(imEvent -> imEvent.getHostID()).collect(Collectors.toSet());
		Criteria hostsCriteria = new Criteria(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()));

		// Only these four columns are requested, which are the only Host values read below: the ID
		// for the map key, and IP, GUID and agent version for the record.
		hostsCriteria.addPropertyToPopulate("HostID");
		hostsCriteria.addPropertyToPopulate("LastIPUsed");
		hostsCriteria.addPropertyToPopulate("HostGUID");
		hostsCriteria.addPropertyToPopulate("AgentReportedVersion");

		Map<Integer, Host> hostMapping = new HashMap<>();

		// Try-with-resources closes the secondary connection even when the select throws.
		try (TNConnection connection = this.context.beginConnection(Context.suggestSecondaryConnectionName())) {

			List<Host> hosts = HostPeer.doSelectNoHiddenNoExtensions(hostsCriteria, connection);
			if (CollectionUtils.isNotEmpty(hosts)) {
				// Keyed by HostID so each event finds its host with a single map lookup; with no
				// rows the map stays empty.
				hostMapping = hosts.stream().collect(Collectors.toMap(host -> host.getHostID(), host -> host));
			}

		} catch (SQLException e) {
			log.error("Could not fetch host information for HostIDs : " + hostIDs.toString());
		}

		for (IntegrityJSONEvent event : imEvents) {
			IntegrityTICLog ticLog = new IntegrityTICLog();
			ticLog.setIntegrityEventID(event.getIntegrityEventID());
			ticLog.setChange(event.getSummaryChange());
			ticLog.setDescription(event.getSummaryDescription());
			ticLog.setHostID(event.getHostID());
			ticLog.setHostName(event.getSummaryHostname());
			ticLog.setIntegrityRuleID(event.getIntegrityRuleID());

			// A snapshot is built only when the event has that entity. Both snapshots take the
			// event-level type. convertAttributes turns a null or empty array into an empty one,
			// so a present entity never holds a null attribute array.
			if (event.getIsEntity() != null) {
				IntegrityTICLogEntity isEntity = new IntegrityTICLogEntity();
				isEntity.setKey(event.getIsKey());
				isEntity.setType(event.getType());
				isEntity.setAttributes(convertAttributes(event.getSummaryIsAttributes()).toArray(new IntegrityTicLogAttribute[0]));
				ticLog.setIsEntity(isEntity);
			}

			if (event.getWasEntity() != null) {
				IntegrityTICLogEntity wasEntity = new IntegrityTICLogEntity();
				wasEntity.setKey(event.getWasKey());
				wasEntity.setType(event.getType());
				wasEntity.setAttributes(convertAttributes(event.getSummaryWasAttributes()).toArray(new IntegrityTicLogAttribute[0]));
				ticLog.setWasEntity(wasEntity);
			}
			ticLog.setKey(event.getKey());
			ticLog.setLogTime(event.getLogDate());
			ticLog.setProcess(event.getSummaryProcess());
			ticLog.setRank(event.getRank());
			ticLog.setReason(event.getSummaryReason());
			// A null or unrecognised numeric severity leaves the record's severity null.
			ticLog.setSeverity(IntegrityTICSender.convertToTICLogRuleSeverity(event.getSeverity()));
			ticLog.setType(event.getSummaryType());
			ticLog.setUser(event.getSummaryUser());
			ticLog.setTags(event.getSummaryTags());
			ticLog.setHostName(event.getSummaryHostname());
			// When the event's host is not in the map, the IP, GUID and agent version fields stay
			// unset.
			Host host = hostMapping.get(event.getHostID());
			if (host != null) {
				ticLog.setHostIP(host.getLastIPUsed());
				ticLog.setHostGuid(host.getHostGUID());
				// The version reported on the event wins; the host's cached version is used only
				// when the event carries none.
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
		return IntegrityPluginConstants.NAMESPACE;
	}

	@Override
	public TICLogType getTICLogType() {
		return TICLogType.IM;
	}

	/**
	 * Copies the name, value and friendly value of each attribute, in order. Null or empty input
	 * returns an empty list, never null.
	 */
	private List<IntegrityTicLogAttribute> convertAttributes(IntegrityEventAttribute[] attributes) {
		List<IntegrityTicLogAttribute> ticAttributes = new ArrayList<>();
		if (attributes != null && attributes.length > 0) {
			for (IntegrityEventAttribute attribute : attributes) {
				IntegrityTicLogAttribute ticAttribute = new IntegrityTicLogAttribute(attribute.getName(), attribute.getValue(), attribute.getFriendlyValue());
				ticAttributes.add(ticAttribute);
			}
		}
		return ticAttributes;
	}

	/**
	 * Maps codes 1 to 4 onto LOW, MEDIUM, HIGH and CRITICAL; for example 3 gives HIGH. Null, 0, 5
	 * or any other value returns null.
	 */
	public static IntegrityTICLogRuleSeverity convertToTICLogRuleSeverity(final Integer imRuleSeverity) {
		if (imRuleSeverity == null) {
			return null;
		}
		IntegrityTICLogRuleSeverity returnValue = null;
		switch (imRuleSeverity) {
			case 1:
				returnValue = IntegrityTICLogRuleSeverity.LOW;
				break;
			case 2:
				returnValue = IntegrityTICLogRuleSeverity.MEDIUM;
				break;
			case 3:
				returnValue = IntegrityTICLogRuleSeverity.HIGH;
				break;
			case 4:
				returnValue = IntegrityTICLogRuleSeverity.CRITICAL;
				break;
			default:
				break;
		}
		return returnValue;
	}

	/**
	 * Declared from most to least severe, so ordinal order runs opposite to the numeric codes:
	 * CRITICAL has ordinal 0 but code 4.
	 */
	public static enum IntegrityTICLogRuleSeverity {
		CRITICAL,
		HIGH,
		MEDIUM,
		LOW;
	}

	/**
	 * Integrity-specific record body filled by processEventList. The host ID, name, IP, GUID,
	 * agent version and tags setters used there are not declared in this class, so they come from
	 * TICLog.
	 */
	public static class IntegrityTICLog extends TICLog {
		private Long integrityEventID;
		private Integer integrityRuleID;
		private String change;
		private String description;
		/**
		 * Null when the source event had no is-entity; wasEntity follows the same rule.
		 */
		private IntegrityTICLogEntity isEntity;
		private String key;
		private Date logTime;
		private String process;
		private Integer rank;
		private String reason;
		private IntegrityTICLogRuleSeverity severity;
		private String tags;
		private String type;
		private String user;
		private IntegrityTICLogEntity wasEntity;

		public Long getIntegrityEventID() {
			return integrityEventID;
		}

		public void setIntegrityEventID(Long integrityEventID) {
			this.integrityEventID = integrityEventID;
		}

		public Integer getIntegrityRuleID() {
			return integrityRuleID;
		}

		public void setIntegrityRuleID(Integer integrityRuleID) {
			this.integrityRuleID = integrityRuleID;
		}

		public String getChange() {
			return change;
		}

		public void setChange(String change) {
			this.change = change;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public IntegrityTICLogEntity getIsEntity() {
			return isEntity;
		}

		public void setIsEntity(IntegrityTICLogEntity isEntity) {
			this.isEntity = isEntity;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public Date getLogTime() {
			return logTime;
		}

		public void setLogTime(Date logTime) {
			this.logTime = logTime;
		}

		public String getProcess() {
			return process;
		}

		public void setProcess(String process) {
			this.process = process;
		}

		public Integer getRank() {
			return rank;
		}

		public void setRank(Integer rank) {
			this.rank = rank;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public IntegrityTICLogRuleSeverity getSeverity() {
			return severity;
		}

		public void setSeverity(IntegrityTICLogRuleSeverity severity) {
			this.severity = severity;
		}

		public String getTags() {
			return tags;
		}

		public void setTags(String tags) {
			this.tags = tags;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public IntegrityTICLogEntity getWasEntity() {
			return wasEntity;
		}

		public void setWasEntity(IntegrityTICLogEntity wasEntity) {
			this.wasEntity = wasEntity;
		}
	}

	/**
	 * Snapshot of one entity: its key, the event's type and its attributes. The array is stored as
	 * given, without a copy.
	 */
	public static class IntegrityTICLogEntity {

		private String key;
		private String type;
		private IntegrityTicLogAttribute[] attributes;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public IntegrityTicLogAttribute[] getAttributes() {
			return attributes;
		}

		public void setAttributes(IntegrityTicLogAttribute[] attributes) {
			this.attributes = attributes;
		}
	}

	/**
	 * Holds an attribute's raw value alongside its friendly value; processEventList creates these
	 * only through the constructor.
	 */
	public static class IntegrityTicLogAttribute {

		private String friendlyValue;
		private String name;
		private String value;

		public IntegrityTicLogAttribute(String name, String value, String friendlyValue) {
			this.name = name;
			this.value = value;
			this.friendlyValue = friendlyValue;
		}

		public String getFriendlyValue() {
			return friendlyValue;
		}

		public void setFriendlyValue(String friendlyValue) {
			this.friendlyValue = friendlyValue;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

}
