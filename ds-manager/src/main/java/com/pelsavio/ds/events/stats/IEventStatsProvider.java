/*
 * Lets a component be given the recorder it reports event statistics to.
 */
package com.pelsavio.ds.events.stats;

public interface IEventStatsProvider
{
	public void setEventStatsRecorder( IEventStatsRecorder mEventsStats );
}
