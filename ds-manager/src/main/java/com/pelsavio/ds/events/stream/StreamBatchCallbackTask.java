/*
 * Background poller that scans a shared map from batch id to BatchPublishResults about every 5 ms.
 * For each batch whose pending list is empty it runs the callback, then removes that entry;
 * callback exceptions are logged and sent to telemetry. The task only removes entries and never
 * adds them. It runs until its thread is interrupted.
 */
package com.pelsavio.ds.events.stream;

import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.IntegerTelemetryEvent;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.events.stream.api.BatchPublishResults;
import com.pelsavio.ds.events.stream.api.StreamPublishCallback;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamBatchCallbackTask implements Runnable
{
	private static final String callBackFailedTelemetryName = "EventStream_CallbackFailed";
	private static Logger log = LoggerFactory.getLogger( StreamBatchCallbackTask.class );

	private Map<Integer, BatchPublishResults> batchMap;
	private StreamPublishCallback batchCallback;
	private IDSTelemetry dsTelemetry;
	
	public StreamBatchCallbackTask( Map<Integer, BatchPublishResults> aBatchMap, 
			StreamPublishCallback aCallback, IDSTelemetry dsTelemetry )
	{
		batchMap = aBatchMap;
		batchCallback = aCallback;
		this.dsTelemetry = dsTelemetry;
	}

	@Override
	public void run() 
	{
		
		while( ! Thread.currentThread().isInterrupted() )
		{
			runCallbackOnCompleteBatches();

			try 
			{
				Thread.sleep( 5 );
			}
			catch (InterruptedException e) 
			{
				// Sets the interrupt flag again because sleep cleared it, so the loop condition
				// sees it and run returns.
				Thread.currentThread().interrupt();
			}
		}
		
	}
	
	void runCallbackOnCompleteBatches()
	{
		Iterator<Map.Entry<Integer, BatchPublishResults>> iterator = batchMap.entrySet().iterator();
		while( iterator.hasNext() )
		{
			Map.Entry<Integer, BatchPublishResults> entry = iterator.next();
			
			if( entry.getValue().isComplete() )
			{
				try
				{
					batchCallback.runCallback( entry.getKey(), entry.getValue() );
				}
				catch( Exception e )
				{
					handleCallBackFailed( entry.getKey(), e );
				}
				finally
				{
					// The entry is removed whether or not the callback threw, so a completed
					// batch's callback is not run again on the next pass.
					iterator.remove();
				}
			}
		}
	}
	
	void handleCallBackFailed( int batchId, Exception e )
	{
		log.warn( "Encountered exception while running callback for batchId={}", batchId, e );
		// Sends the batch id as an integer telemetry value under the DSEVENTS category with the
		// fixed failure name.
		dsTelemetry.publishTelemetryEvent(
			new IntegerTelemetryEvent.Builder()
				.withCategory( "DSEVENTS")
				.withName( callBackFailedTelemetryName)
				.withValue(batchId) );
	}

}
