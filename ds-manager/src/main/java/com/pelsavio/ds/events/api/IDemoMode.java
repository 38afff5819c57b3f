/*
 * Removes events of one type for the listed host ids within the caller's session.
 */
package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.ITNSession;

import java.util.List;

public interface IDemoMode {
	public void cleanUpEventsForHosts(EventType eventType, List<Integer> hostIds, ITNSession session) throws Exception;
}
