/*
 * Takes event counts by event type, by tenant, and per connection and API group. Each call passes
 * the count to record.
 */
package com.pelsavio.ds.events.stats;

public interface IEventStatsRecorder
{
	public void recordEventType( String type, long count );
	
	public void recordTenantCount( Integer multiKey, long count );
	
	public void recordApiCountPerDB(String connectionId, String apiGroupName, int totalNumberOfEventsProcessed);

}
