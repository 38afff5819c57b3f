/*
 * Deletes stored events of one event type for a list of hosts. It resolves the storage class from
 * the type's string form and leaves the delete to the events peer.
 */
package com.pelsavio.ds.events.db;

import com.dranotix.persistence1.ITNSession;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IDemoMode;
import com.pelsavio.ds.events.peer.EventsPeer;

import java.sql.SQLException;
import java.util.List;

public class DemoModeDB implements IDemoMode {

	@Override
	public void cleanUpEventsForHosts(EventType eventType, List<Integer> hostIds, ITNSession session) throws SQLException {
		// An empty list returns without touching the session.
		if (hostIds.isEmpty()) {
			return;
		}
		// Checked before any delete, so one bad id such as 0 in [5, 0] rejects the whole list.
		if (hostIds.stream().anyMatch(id -> id < 1))
			throw new IllegalArgumentException("Host ID must be positive");
		EventsPeer.instance().deleteEventsForHosts(EventStorageDB.classLookup(eventType.toString()), hostIds, session);	
	}

}
