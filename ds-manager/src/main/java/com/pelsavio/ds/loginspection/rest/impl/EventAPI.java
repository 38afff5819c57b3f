/*
 * Serves Log Inspection events through the REST layer by passing table, column and event-type
 * details into the generic describe and list flows inherited from BaseEventAPI. Each public method
 * supplies a lambda that wraps the results into this plugin's response objects. The protected
 * methods supply the per-type pieces. doSelect loads rows through LogInspectionEventPeer, and
 * populateSummaryFields fills summary values on the loaded rows. getEventId reads each row's key,
 * and convertEvent maps a database row onto the REST Event object.
 */
package com.pelsavio.ds.loginspection.rest.impl;

import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.loginspection.rest.api.IEventAPI;
import com.pelsavio.ds.loginspection.rest.object.DescribeEventResponse;
import com.pelsavio.ds.loginspection.rest.object.Event;
import com.pelsavio.ds.loginspection.rest.object.ListEventsResponse;
import com.pelsavio.ds.loginspection.util.LogInspectionNameProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.rest.impl.BaseEventAPI;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The type arguments fix the database row type, the REST event, the describe and list responses,
 * and Long as the event ID type the base flows work with.
 */
public class EventAPI extends BaseEventAPI<LogInspectionJSONEvent, Event, DescribeEventResponse, ListEventsResponse, Long> implements IEventAPI{

	protected static final Log log = LogFactory.getLog(EventAPI.class);
	
	@Override
	public DescribeEventResponse describeEvent(String sessionId, Long eventId)
			throws Exception {
		// Binds the describe flow to the loginspectionevents table, keyed by LogInspectionEventID
		// with HostID as the host column. The lambda wraps the single event in a
		// DescribeEventResponse.
		return describeEvent(sessionId, eventId, "loginspectionevents",
				"LogInspectionEventID", "HostID", EventType.LOGINSPECTION, 
				event -> new DescribeEventResponse().withEvent(event));
	}

	@Override
	public ListEventsResponse listEvents(String sessionId, Long eventId, String eventIdOp,
			Long eventTime, String eventTimeOp, Integer maxItems) throws Exception {
		// Uses the same table and key column as describeEvent and passes LogDate as the time
		// column, next to the ID and time filters with their operators and the maxItems cap. The
		// lambda packs the events, the last event ID and the more-events flag into one response.
		return listEvents(sessionId,eventId,eventIdOp,eventTime,eventTimeOp,maxItems,
				"loginspectionevents", "LogInspectionEventID",
				"LogDate", "HostID", EventType.LOGINSPECTION, 
				(events, lastEventID, moreEvents) -> new ListEventsResponse().withEvents(events).withLastEventID(lastEventID).withMoreEvents(moreEvents));
	}

	protected List<LogInspectionJSONEvent> doSelect(Criteria crit, TNSession session)
			throws SQLException {
		return LogInspectionEventPeer.doSelect(crit, session);
	}

	protected void populateSummaryFields(List<LogInspectionJSONEvent> events,
			HostNameProvider nameProvider, TagSummaryProvider tagSummaryProvider, 
			TNSession session) throws SQLException {
		// Adds a LogInspectionNameProvider bound to the same session, so the peer receives a Log
		// Inspection name lookup alongside the caller's host name and tag providers.
		LogInspectionEventPeer.populateSummaryFields(events, nameProvider, new LogInspectionNameProvider(session), tagSummaryProvider, session);
	}

	@Override
	protected Long getEventId(LogInspectionJSONEvent eventFromDb) {
		// Returns the same LogInspectionEventID that convertEvent writes into eventID, so keys and
		// returned IDs agree.
		return eventFromDb.getLogInspectionEventID();
	}

	@Override
	protected Event convertEvent(LogInspectionJSONEvent eventFromDb) {
		// The copy draws on two kinds of getter. The Summary* getters supply host name, reason,
		// severity and tags, which are the values populateSummaryFields is given the events to
		// fill. The OSSEC* getters supply the parsed log fields, and LogDate becomes logTime.
		Event retEvent = new Event();
		retEvent.setEventID(eventFromDb.getLogInspectionEventID());
		retEvent.setHostID(eventFromDb.getHostID());
		retEvent.setHostName(eventFromDb.getSummaryHostname());
		retEvent.setLogTime(eventFromDb.getLogDate());		
		retEvent.setRank(eventFromDb.getRank());
		retEvent.setReason(eventFromDb.getSummaryReason());
		retEvent.setDescription(eventFromDb.getOSSECDescription());
		retEvent.setLogInspectionRuleID(eventFromDb.getLogInspectionRuleID());
		// ruleID receives the OSSEC rule ID, which is kept apart from the logInspectionRuleID set
		// just above.
		retEvent.setRuleID(eventFromDb.getOSSECRuleID());
		retEvent.setSeverity(eventFromDb.getSummarySeverity());
		retEvent.setGroups(eventFromDb.getOSSECGroups());
		retEvent.setSourceHostName(eventFromDb.getOSSECHostname());
		retEvent.setProgramName(eventFromDb.getOSSECProgramName());
		retEvent.setMessage(eventFromDb.getOSSECLog());
		retEvent.setLocation(eventFromDb.getOSSECLocation());
		retEvent.setSourceIP(eventFromDb.getOSSECSourceIP());
		retEvent.setSourcePort(eventFromDb.getOSSECSourcePort());
		retEvent.setDestinationIP(eventFromDb.getOSSECDestinationIP());
		retEvent.setDestinationPort(eventFromDb.getOSSECDestinationPort());
		retEvent.setProtocol(eventFromDb.getOSSECProtocol());
		retEvent.setAction(eventFromDb.getOSSECAction());
		retEvent.setSourceUser(eventFromDb.getOSSECSourceUser());
		retEvent.setDestinationUser(eventFromDb.getOSSECDestinationUser());
		// sourceID comes from the OSSEC ID field, not from the event's own LogInspectionEventID.
		retEvent.setSourceID(eventFromDb.getOSSECID());
		retEvent.setStatus(eventFromDb.getOSSECStatus());
		retEvent.setCommand(eventFromDb.getOSSECCommand());
		retEvent.setUrl(eventFromDb.getOSSECURL());
		retEvent.setData(eventFromDb.getOSSECData());
		retEvent.setSystemName(eventFromDb.getOSSECSystemName());
		// fullEvent carries the complete OSSEC log, while message above carries the OSSEC log
		// field.
		retEvent.setFullEvent(eventFromDb.getOSSECFullLog());
		retEvent.setTags(eventFromDb.getSummaryTags());
		
		return retEvent;
	}
}
