/*
 * Serves integrity events through the generic BaseEventAPI list and describe flows by supplying
 * integrity-specific names, a database select, summary population and a row-to-REST conversion.
 * listEvents and describeEvent store the caller's extendedDesc flag in a field before delegating.
 * populateSummaryFields and convertEvent read that field, so the flag set by the current call
 * decides whether extended summaries and before/after entity attributes are produced. doSelect
 * loads IntegrityJSONEvent rows through IntegrityEventPeer. getEventId exposes each row's
 * IntegrityEventID as the Long id type.
 */
package com.pelsavio.ds.integrity.rest.impl;

import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.db.IntegrityEventAttribute;
import com.pelsavio.ds.integrity.db.IntegrityEventPeer;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.integrity.rest.api.IEventAPI;
import com.pelsavio.ds.integrity.rest.object.Attribute;
import com.pelsavio.ds.integrity.rest.object.DescribeEventResponse;
import com.pelsavio.ds.integrity.rest.object.Entity;
import com.pelsavio.ds.integrity.rest.object.Event;
import com.pelsavio.ds.integrity.rest.object.ListEventsResponse;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.rest.impl.BaseEventAPI;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventAPI extends
        BaseEventAPI<IntegrityJSONEvent, Event, DescribeEventResponse, ListEventsResponse, Long> implements IEventAPI {
    protected static final Log log = LogFactory.getLog(EventAPI.class);

    /**
     * Holds the extendedDesc flag from the most recent listEvents or describeEvent call. It is
     * instance state rather than a parameter because the overridden hooks that read it have fixed
     * signatures.
     */
    private boolean isExtendedDesc = false;

    @Override
    public ListEventsResponse listEvents(String sessionID, Long eventId, String eventIdOperation, Long logTime,
            String logTimeOperation, Integer maxEvents, boolean extendedDesc) throws Exception {
        // Assigned before delegating so that populateSummaryFields and convertEvent see this
        // request's flag.
        isExtendedDesc = extendedDesc;
        // Passes the integrityevents name and the IntegrityEventID, LogDate and HostID names with
        // EventType.INTEGRITY. The lambda wraps the event list, last event ID and more-events flag
        // it receives into a ListEventsResponse.
        return listEvents(sessionID, eventId, eventIdOperation, logTime, logTimeOperation,
                maxEvents, "integrityevents", "IntegrityEventID", "LogDate", "HostID", EventType.INTEGRITY,
                (l, id, more) -> {
                    return new ListEventsResponse().withEvents(l).withLastEventID(id).withMoreEvents(more);
                });
    }

    @Override
    public DescribeEventResponse describeEvent(String sessionID, Long eventId, boolean extendedDesc) throws Exception {
        isExtendedDesc = extendedDesc;
        // Uses the same names as listEvents except the LogDate time name, and wraps the single
        // converted event in a DescribeEventResponse.
        return describeEvent(sessionID, eventId, "integrityevents", "IntegrityEventID", "HostID",
                EventType.INTEGRITY, (e) -> {
                    return new DescribeEventResponse().withEvent(e);
                });
    }

    protected List<IntegrityJSONEvent> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return IntegrityEventPeer.doSelect(criteria, session);
    }

    protected void populateSummaryFields(List<IntegrityJSONEvent> list, HostNameProvider hostNameProvider,
            TagSummaryProvider tagSummaryProvider, TNSession session) throws SQLException {
        // Forwards the session locale, a monitoring-name provider built from the session, and the
        // extended-description flag, so the summary fields on each row are filled before
        // conversion.
        IntegrityEventPeer.populateSummaryFields(list, session.getLocale(), hostNameProvider,
                new IntegrityMonitoringNameProvider(session), tagSummaryProvider, isExtendedDesc, session);
    }

    @Override
    protected Long getEventId(IntegrityJSONEvent event) {
        return event.getIntegrityEventID();
    }

    @Override
    protected Event convertEvent(IntegrityJSONEvent eventFromDb) {
        Event retEvent = new Event();
        retEvent.setEventID(eventFromDb.getIntegrityEventID());
        retEvent.setChange(eventFromDb.getSummaryChange());
        retEvent.setDescription(eventFromDb.getSummaryDescription());
        retEvent.setHostID(eventFromDb.getHostID());
        retEvent.setHostName(eventFromDb.getSummaryHostname());
        retEvent.setIntegrityRuleID(eventFromDb.getIntegrityRuleID());
        retEvent.setKey(eventFromDb.getKey());
        // The is and was entities are built only when the row has that entity and extended output
        // was requested; otherwise the Event leaves them unset. Both entities take the row's own
        // type.
        if (eventFromDb.getIsEntity() != null && isExtendedDesc) {
            Entity isEntity = populateEntityAttributes(eventFromDb.getSummaryIsAttributes());
            isEntity.setKey(eventFromDb.getIsKey());
            isEntity.setType(eventFromDb.getType());
            retEvent.setIsEntity(isEntity);
        }
        if (eventFromDb.getWasEntity() != null && isExtendedDesc) {
            Entity wasEntity = populateEntityAttributes(eventFromDb.getSummaryWasAttributes());
            wasEntity.setKey(eventFromDb.getWasKey());
            wasEntity.setType(eventFromDb.getType());
            retEvent.setWasEntity(wasEntity);
        }

        retEvent.setProcess(eventFromDb.getSummaryProcess());
        retEvent.setRank(eventFromDb.getRank());
        retEvent.setReason(eventFromDb.getSummaryReason());
        // The raw stored severity is mapped to the REST enum through forValue, not copied as a
        // number.
        retEvent.setSeverity(Event.IntegrityRuleSeverity.forValue(eventFromDb.getSeverity()));
        retEvent.setType(eventFromDb.getSummaryType());
        retEvent.setUser(eventFromDb.getSummaryUser());
        retEvent.setTags(eventFromDb.getSummaryTags());
        retEvent.setLogTime(eventFromDb.getLogDate());
        return retEvent;
    }

    /**
     * A null attribute array yields an Entity whose attribute list is never set, which differs
     * from an empty list. Otherwise attributes keep their array order.
     */
    protected Entity populateEntityAttributes(IntegrityEventAttribute[] eventAttributes) {
        Entity entity = new Entity();
        List<Attribute> attributeList = new ArrayList<Attribute>();
        if (eventAttributes != null) {
            for (IntegrityEventAttribute attFromEvent : eventAttributes) {
                attributeList.add(convertAttribute(attFromEvent));
            }
            entity.setAttribute(attributeList);
        }
        return entity;
    }

    /**
     * Copies name, value and friendly value one to one. Each array element must be non-null, since
     * its getters are called directly.
     */
    protected Attribute convertAttribute(IntegrityEventAttribute attributeFromDb) {
        Attribute att = new Attribute();
        att.setName(attributeFromDb.getName());
        att.setValue(attributeFromDb.getValue());
        att.setFriendlyValue(attributeFromDb.getFriendlyValue());
        return att;
    }
}
