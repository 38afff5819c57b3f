/*
 * Sets one event's tag set id within the caller's session, taking history parameters for that
 * change.
 */
package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.ITNSession;

import java.util.List;

public interface IEventUpdate {
    public void updateEventTag(EventType type, Number eventKey, Integer newTagSetID, List<HistoryObjectParameters> objParams, ITNSession tnSession) throws Exception;
}
