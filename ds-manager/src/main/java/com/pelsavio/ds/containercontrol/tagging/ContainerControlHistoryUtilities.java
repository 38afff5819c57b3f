/*
 * Supplies the history objects for an event. It asks the injected IEventRetrieval for
 * CONTAINERCONTROL histories whose foreign key is the given event ID, ordered by date, and wraps
 * each one in an EventHistory.
 */
package com.pelsavio.ds.containercontrol.tagging;

import com.dranotix.manager.core.tagging.EventHistory;
import com.dranotix.manager.core.tagging.TNHistoryUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.history.IHistoryObject;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventRetrieval;

import java.util.List;
import java.util.stream.Collectors;

public class ContainerControlHistoryUtilities extends TNHistoryUtilities {
	private IEventRetrieval retriever;

	public ContainerControlHistoryUtilities(IEventRetrieval eventRetriever) {
		retriever = eventRetriever;
	}

	@Override
	public List<IHistoryObject> getHistoryObjects(Number eventId, ITNSession session) throws Exception {
		// The raw List cast lets the collected List of EventHistory be returned as
		// List<IHistoryObject>. Any exception from the retriever propagates to the caller.
		return (List) retriever.getHistoriesByFkOrderedByDate(EventType.CONTAINERCONTROL, eventId, session).stream()
				.map(ep -> new EventHistory(ep)).collect(Collectors.toList());
	}

}
