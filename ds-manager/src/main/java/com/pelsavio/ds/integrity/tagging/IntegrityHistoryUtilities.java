/*
 * Supplies an integrity event's history by asking the injected retriever for the integrity entries
 * keyed to that event id, in the retriever's date order, and wrapping each entry in an
 * EventHistory.
 */
package com.pelsavio.ds.integrity.tagging;

import com.dranotix.manager.core.tagging.EventHistory;
import com.dranotix.manager.core.tagging.TNHistoryUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.history.IHistoryObject;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventRetrieval;

import java.util.List;
import java.util.stream.Collectors;

public class IntegrityHistoryUtilities extends TNHistoryUtilities {

  private IEventRetrieval retriever;

  public IntegrityHistoryUtilities(IEventRetrieval eventRetriever) {
    retriever = eventRetriever;
  }
  
  @Override
  public List<IHistoryObject> getHistoryObjects (Number eventId, ITNSession session) throws Exception {
    // An empty result from the retriever yields an empty list.
    return retriever.getHistoriesByFkOrderedByDate(EventType.INTEGRITY, eventId, session)
      .stream().map(ep -> new EventHistory(ep)).collect(Collectors.toList());
  }
}
