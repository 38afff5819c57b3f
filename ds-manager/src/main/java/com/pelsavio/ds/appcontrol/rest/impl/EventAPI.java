/*
 * REST endpoints for describing one AppControl event or listing several. The work is delegated to
 * the generic describe and list methods of BaseEventAPI. This class passes in the appcontrolevents
 * table, its column names, the APPCONTROL event type and lambdas that build the response objects.
 * The remaining methods supply the AppControl-specific steps: reading an event's ID, selecting
 * rows through AppControlEventPeer, filling the summary fields and converting a stored event into
 * the REST Event shape.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.appcontrol.db.AppControlEventPeer;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.appcontrol.rest.api.IEventAPI;
import com.pelsavio.ds.appcontrol.rest.object.DescribeEventResponse;
import com.pelsavio.ds.appcontrol.rest.object.Event;
import com.pelsavio.ds.appcontrol.rest.object.ListEventsResponse;
import com.pelsavio.ds.appcontrol.util.AppControlNameProvider;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.rest.impl.BaseEventAPI;

import java.sql.SQLException;
import java.util.List;

public class EventAPI extends BaseEventAPI<AppControlJSONEvent, Event, DescribeEventResponse, ListEventsResponse, Long> implements IEventAPI
{
    @Override
    public DescribeEventResponse describeEvent(final String sessionID, final Long eventID) throws Exception
    {
        // The arguments name the table, the ID column and the host column used to look up and
        // scope the event, and the lambda wraps the single converted event in the response.
        return describeEvent(sessionID, eventID, "appcontrolevents", "AppControlEventID", "HostID", EventType.APPCONTROL, evt -> new DescribeEventResponse().withEvent(evt));
    }
    
    @Override
    public ListEventsResponse listEvents(
        final String sessionID, 
        final Long eventID, 
        final String eventIDOp, 
        final Long eventTime, 
        final String eventTimeOp, 
        final Integer maxItems) throws Exception
    {
        // Listing adds the caller's ID and time filters and maximum count, with LogDate as the
        // time column. The lambda receives the converted events, the last event ID and a flag for
        // more results, and copies them into the response.
        return listEvents(sessionID, eventID, eventIDOp, eventTime, eventTimeOp, maxItems,
                "appcontrolevents", "AppControlEventID", "LogDate", "HostID", EventType.APPCONTROL,
                (evts, lastEventID, more) -> new ListEventsResponse().withEvents(evts).withLastEventID(lastEventID).withMoreEvents(more));
    }

    @Override
    protected Long getEventId(AppControlJSONEvent eventData)
    {
        // The ID is the same AppControlEventID value that convertEvent copies into the REST event.
        return eventData.getAppControlEventID();
    }
    
    protected List<AppControlJSONEvent> doSelect(Criteria criteria, TNSession session) throws SQLException
    {
        return AppControlEventPeer.doSelect(criteria, session);
    }

    protected void populateSummaryFields(List<AppControlJSONEvent> events, HostNameProvider hostNameProvider, TagSummaryProvider tagNameProvider, TNSession session) throws SQLException
    {
        // Besides the host and tag providers passed in, an AppControlNameProvider bound to the
        // same session is created for each call.
        AppControlEventPeer.populateSummaryFields(events, hostNameProvider, 
                new AppControlNameProvider(session),
                tagNameProvider, session);
    }
    
    @Override
    protected Event convertEvent(AppControlJSONEvent eventData)
    {
        // Hostname and tags come from the summary getters, which are the fields
        // populateSummaryFields is handed. Block reason and operation are mapped to the REST enums
        // through their integer values, using asInt and then forValue.
        return new Event()
                .withEventID(eventData.getAppControlEventID())
                .withSHA1(eventData.getSHA1())
                .withSHA256(eventData.getSHA256())
                .withMD5(eventData.getMD5())
                .withHostID(eventData.getHostID())
                .withHostName(eventData.getSummaryHostname())
                .withTags(eventData.getSummaryTags())
                .withRulesetID(eventData.getRulesetID())
                .withBlockReason(Event.BlockReason.forValue(eventData.getBlockReason().asInt()))
                .withFileName(eventData.getFilename())
                .withGroupID(eventData.getGroupId())
                .withGroupName(eventData.getGroup())
                .withAction(Event.Action.forValue(eventData.getOperation().asInt()))
                .withPath(eventData.getPath())
                .withProcessID(eventData.getProcessId())
                .withProcessName(eventData.getProcessName())
                .withUserID(eventData.getUserId())
                .withUserName(eventData.getUser())
                .withLogTime(eventData.getLogDate())
                .withRepeatCount(eventData.getRepeatCount())
                .withAggregationType(eventData.getAggregationType());
    }
}
