/*
 * Supplies the history of an Application Control event. It asks the injected retriever for the
 * histories whose foreign key is the event id, under EventType.APPCONTROL and ordered by date. It
 * then wraps each one in an EventHistory.
 */
package com.pelsavio.ds.appcontrol.tagging;

import com.dranotix.manager.core.tagging.EventHistory;
import com.dranotix.manager.core.tagging.TNHistoryUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.history.IHistoryObject;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventRetrieval;

import java.util.List;
import java.util.stream.Collectors;

public class AppControlHistoryUtilities extends TNHistoryUtilities {
	private IEventRetrieval retriever;

	public AppControlHistoryUtilities(IEventRetrieval eventRetriever){
		this.retriever = eventRetriever;
	}

	@Override
	public List<IHistoryObject> getHistoryObjects(Number eventId, ITNSession session) throws Exception {

		// The stream keeps the retriever's date order in the list it returns; exceptions from the
		// retriever go to the caller.
		return this.retriever.getHistoriesByFkOrderedByDate(EventType.APPCONTROL, eventId, session).stream()
				.map(ep -> new EventHistory(ep))
				.collect(Collectors.toList());
	}
}
