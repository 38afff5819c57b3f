package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.db.IHistorySummaryObject;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.history.IHistoryObject;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

/**
 * The tag history of the objects of one kind, as the event viewers show it.
 */
public interface ITNHistoryUtilities {

    /**
     * The history rows of an object, oldest first.
     */
    List<IHistoryObject> getHistoryObjects(Number objectID, ITNSession session) throws Exception;

    /**
     * The history of an object ready to show: who changed which tags when, with what comment.
     */
    List<IHistorySummaryObject> getPopulatedHistory(ITagableObject object, TNSession session) throws Exception;
}
