package com.pelsavio.ds.events.stream.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the success/failure of each event publish attempt in a batch.
 * 
 * Normal Usage:
 * 	If the batchResults object returns true for the .isComplete() call, it means the events have
 * 	completed the publish attempts. The status of each event in the batch can be queried using the getters.
 * 
 * 	isSuccess will return true if all events have been successfully sent and will return false otherwise
 * 
 * 	isComplete will return true if the events have been attempted to publish but will return false if they are pending
 * 	publish attempts.
 * 
 */
public class BatchPublishResults
{
	private static Logger log = LoggerFactory.getLogger( BatchPublishResults.class );
	private List<String> pendingEvents;
	private List<String> successfulEvents;
	private Map<String, Exception> failedEvents;
	
	/**
	 * Not callable from outside, and it leaves every field null.
	 */
	@SuppressWarnings( "unused" )
	private BatchPublishResults()
	{
		// default no arg constructor that can't be used.
	}
	
	public BatchPublishResults( List<String> uniqueIds )
	{
		// The ids are copied and duplicates are kept. Each copy needs its own record call before
		// the batch is complete.
		pendingEvents = new ArrayList<>( uniqueIds );
		successfulEvents = new ArrayList<>();
		failedEvents = new HashMap<String, Exception>();
	}
	
	public List<String> getPendingEvents()
	{
		// The view reflects later records. A view taken before failAllPendingEvents keeps showing
		// the old list.
		return Collections.unmodifiableList( pendingEvents );
	}
	
	public List<String> getSuccessfulEvents()
	{
		return Collections.unmodifiableList( successfulEvents );
	}
	
	public Map<String, Exception> getFailedEvents()
	{
		return Collections.unmodifiableMap( failedEvents );
	}
	
	/**
	 * @return true if all events have been published and their results (i.e. success
	 * or failure) have been recorded
	 */
	public boolean isComplete()
	{
		// A batch built from an empty id list is complete at once.
		return pendingEvents.isEmpty();
	}
	
	/**
	 * @return true if all events have been published successfully and their success has been recorded.
	 */
	public boolean isSuccess()
	{
		// Both checks are needed: a batch with nothing pending yet one failure is complete but not
		// successful.
		return failedEvents.isEmpty() && pendingEvents.isEmpty();
	}
	
	/**
	 * Records that an event has been successfully published
	 * @param uniqueId of the event that published successfully
	 */
	public void recordSuccess( String uniqueId )
	{
		// A repeat id only logs a warning. It is still accepted if a duplicate copy is still
		// pending.
		if( failedEvents.keySet().contains( uniqueId ) || successfulEvents.contains( uniqueId ) )
		{
			log.warn( "Event with UniqueID={} has already been recorded. This batch has duplicated events.", uniqueId );
		}
		
		// Any id that is not pending is rejected, including one already recorded that has no copy
		// left.
		if( ! pendingEvents.contains( uniqueId ) )
		{
			throw new IllegalStateException( String.format( "Tried to record result for unknown event with UniqueID=%s", uniqueId ) );
		}
		
		successfulEvents.add( uniqueId );
		// remove(Object) removes only the first matching copy of a duplicated id.
		pendingEvents.remove( uniqueId );
	}
	
	/**
	 * Records that an event failed to be published 
	 * @param uniqueId of the event that failed to publish
	 * @param e the error that caused the event to fail the publish
	 */
	public void recordFailure( String uniqueId, Exception e )
	{
		if( failedEvents.keySet().contains( uniqueId ) || successfulEvents.contains( uniqueId ) )
		{
			log.warn( "Event with UniqueID={} has already been recorded. This batch has duplicated events.", uniqueId );
		}
		
		if( ! pendingEvents.contains( uniqueId ) )
		{
			throw new IllegalStateException( String.format( "Tried to record result for unknown event with UniqueID=%s", uniqueId ) );
		}
		
		// put replaces any exception recorded earlier for the same id.
		failedEvents.put( uniqueId, e );
		pendingEvents.remove( uniqueId );
	}
	
	/**
	 * Records a failure for all pending events in the batch.
	 * @param e the error that caused the rest to not execute
	 */
	public void failAllPendingEvents( Exception e )
	{
		for( String id : pendingEvents )
		{
			// Duplicate pending ids collapse into a single map entry holding this exception.
			failedEvents.put(id, e);
		}
		
		// Replaces the list rather than clearing it, so earlier getPendingEvents views keep the
		// old ids.
		pendingEvents = new ArrayList<String>();
	}
}
