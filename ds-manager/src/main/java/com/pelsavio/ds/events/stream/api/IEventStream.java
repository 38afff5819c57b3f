package com.pelsavio.ds.events.stream.api;

import java.util.List;

/**
 * Publishes events in one of two modes: tracked under a batch id, or fire-and-forget.
 */
public interface IEventStream
{
	/**
	 * Publishes a set of events and keeps track of their results
	 * 
	 * @param uniqueIds list of UniqueID values corresponding to the set of events to publish.
	 * @return An identifier for the batch of events
	 * @throws StreamPublishException - Thrown if there was an external problem that prevented all events from publishing
	 */
	public int publishWithResults( List<String> uniqueIds ) throws StreamPublishException;
	
	/**
	 * Publishes a set of events without keeping track of their results
	 * 
	 * @param uniqueIds list of UniqueID values corresponding to the set of events to publish.
	 * @throws StreamPublishException - Thrown if there was an external problem that prevented all events from publishing
	 */
	public void publishWithoutResults( List<String> uniqueIds ) throws StreamPublishException;
	
	/**
	 * Retrieve the Results of publishing a batch
	 * 
	 * @param batchId the id of the batch of events to retrieve the results of
	 * @return the BatchPublishResults of the batch
	 */
	public BatchPublishResults getBatchResults( int batchId );
}
