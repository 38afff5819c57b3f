package com.pelsavio.ds.network.tagging;

import com.dranotix.manager.core.tagging.EventHistory;
import com.dranotix.manager.core.tagging.TNHistoryUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.history.IHistoryObject;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventRetrieval;

import java.util.List;
import java.util.stream.Collectors;

/** Get the history objects associated with the network packet log objects */
public class PacketLogHistoryUtilities extends TNHistoryUtilities
{
	/**
	 * Every history lookup goes through this retriever, so it must be the network plugin's one.
	 */
	private IEventRetrieval retriever;
	
	/**
	 * This needs to be initialized with the network event retriever.
	 * @param retriever the event retriever for the network plugin
	 */
	public PacketLogHistoryUtilities(IEventRetrieval retriever)
	{
		this.retriever = retriever;
	}
	
	/**
	 * Get the history for a packetlog
	 * @param foreignPK the packetlog's PK
	 */
	@Override
	public List<IHistoryObject> getHistoryObjects(Number foreignPK, ITNSession connection) throws Exception
	{
		// Wraps each history row for the packet log key in an EventHistory, keeping the
		// retriever's date order. An empty result gives an empty list.
		return retriever.getHistoriesByFkOrderedByDate(EventType.PACKETLOG, foreignPK, connection).stream()
				.map(EventHistory::new)
				.collect(Collectors.toList());
	}

}
