/*
 * Fetches the history records of one log inspection event through the injected IEventRetrieval,
 * ordered by date as the retriever returns them. It wraps each record in an EventHistory so
 * callers receive IHistoryObject instances.
 */
package com.pelsavio.ds.loginspection.tagging;

import com.dranotix.manager.core.tagging.EventHistory;
import com.dranotix.manager.core.tagging.TNHistoryUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.history.IHistoryObject;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventRetrieval;

import java.util.List;
import java.util.stream.Collectors;

public class LogInspectionHistoryUtilities extends TNHistoryUtilities {

    private IEventRetrieval retriever;

    public LogInspectionHistoryUtilities(final IEventRetrieval eventRetrieval) {
        this.retriever = eventRetrieval;
    }

    public List<IHistoryObject> getHistoryObjects(Number logInspectionEventID, ITNSession dbCon) throws Exception {
        // The raw List cast turns the collected EventHistory list into List<IHistoryObject>. An
        // empty retrieval result yields an empty list.
        return (List) retriever
                .getHistoriesByFkOrderedByDate(EventType.LOGINSPECTION, logInspectionEventID, dbCon)
                .stream()
                .map(ep -> new EventHistory(ep))
                .collect(Collectors.toList());
    }

}
