/*
 * Supplies the history entries of one payload log record. The constructor stores an event
 * retriever, and getHistoryObjects asks it for PAYLOADLOG histories with the given foreign key. It
 * wraps each entry in an EventHistory and keeps the date order the retriever returns.
 */
package com.pelsavio.ds.network.tagging;

import com.dranotix.manager.core.tagging.EventHistory;
import com.dranotix.manager.core.tagging.TNHistoryUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.history.IHistoryObject;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventRetrieval;

import java.util.List;
import java.util.stream.Collectors;

/** Get the history objects associated with the network payload log objects */
public class PayloadLogHistoryUtilities extends TNHistoryUtilities
{
	private IEventRetrieval retriever;
	
	public PayloadLogHistoryUtilities(IEventRetrieval retriever)
	{
		this.retriever = retriever;
	}
	
	@Override
	public List<IHistoryObject> getHistoryObjects(Number foreignPK, ITNSession connection) throws Exception
	{
		return retriever.getHistoriesByFkOrderedByDate(EventType.PAYLOADLOG, foreignPK, connection).stream()
				.map(EventHistory::new)
				.collect(Collectors.toList());
	}
}
