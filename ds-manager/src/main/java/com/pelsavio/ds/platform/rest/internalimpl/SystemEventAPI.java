/*
 * Serves system events over the internal REST API by plugging system-event details into the
 * generic BaseEventAPI. The two public calls pass the table name, ID and time columns, the SYSTEM
 * event type and a response-building lambda to the inherited overloads. The protected overrides
 * supply the event-specific steps: selecting SystemEvent rows through SystemEventPeer, filling
 * their summary fields, reading each row's ID as a Long and wrapping a row in a SystemEventEvent.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.rest.impl.BaseEventAPI;
import com.pelsavio.ds.platform.rest.internal.api.ISystemEventAPI;
import com.pelsavio.ds.platform.rest.internalobject.DescribeSystemEventResponse;
import com.pelsavio.ds.platform.rest.internalobject.ListSystemEventsResponse;
import com.pelsavio.ds.platform.rest.internalobject.SystemEventEvent;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemEventAPI extends BaseEventAPI<SystemEvent, SystemEventEvent, DescribeSystemEventResponse, ListSystemEventsResponse, Long> implements ISystemEventAPI {

	protected static final Log log = LogFactory.getLog(SystemEventAPI.class);

	public SystemEventAPI() {
	}

	@Override
	public DescribeSystemEventResponse describeEvent(String sessionID, Long eventID) throws Exception {
		// The lambda wraps the single converted event in the describe response; the table and key
		// column names must match the systemevents schema.
		return describeEvent(sessionID, eventID, "systemevents", "SystemEventID", null, EventType.SYSTEM, (e) -> new DescribeSystemEventResponse().withEvent(e));
	}

	@Override
	public ListSystemEventsResponse listEvents(String sessionID, Long nextEventID, String nextEventIDOp, Long endTime, String endTimeOp, Integer maxEvents) throws Exception {
		// Paging inputs pass through unchanged, with SystemEventID as the key column and Time as
		// the column for endTime and endTimeOp. The lambda builds the page from the events, the
		// last ID and the more-events flag.
		return listEvents(sessionID, nextEventID, nextEventIDOp, endTime, endTimeOp,	maxEvents,
				"systemevents", "SystemEventID", "Time", null, EventType.SYSTEM,
				(events, lastID, moreEvents) -> new ListSystemEventsResponse().withEvents(events).withLastEventID(lastID).withMoreEvents(moreEvents));
	}

	@Override
	protected List<SystemEvent> doSelect(Criteria criteria, TNSession session) throws SQLException {
		return SystemEventPeer.doSelect(criteria, session);
	}

	@Override
	protected void populateSummaryFields(List<SystemEvent> events, HostNameProvider hostNameProvider, TagSummaryProvider tagSummaryProvider, TNSession session) throws SQLException {
		// Administrators and manager nodes are loaded once per call and shared by every event in
		// the list, not queried per event.
		List<Administrator> admins = AdministratorPeer.doSelect(new Criteria(), session);
		AuditManagerNodeProvider managerNodeProvider = new AuditManagerNodeProvider();
		List<ManagerNode> managerNodes = null;

		// Manager nodes are read over a separate T0 connection from the session context, and
		// try-with-resources closes it before the per-event loop runs.
		try (T0Connection t0conn = session.getContext().beginT0Connection()) {
			managerNodes = ManagerNodePeer.doSelect(new Criteria(), t0conn);
		}

		for (SystemEvent e : events) {
			// A fresh AuditAdministratorProvider is made for each event, while the node provider
			// is shared across all of them.
			e.populateSummaryFields(admins, new AuditAdministratorProvider(), true, managerNodes, managerNodeProvider, tagSummaryProvider, true, session);
		}
	}

	@Override
	protected Long getEventId(SystemEvent event) {
		// Converts the row ID to Long to match the Long ID type argument given to BaseEventAPI.
		return event.getID().longValue();
	}

	@Override
	protected SystemEventEvent convertEvent(SystemEvent event) {
		return new SystemEventEvent(event);
	}
}
