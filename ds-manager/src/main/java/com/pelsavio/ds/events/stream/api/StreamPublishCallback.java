package com.pelsavio.ds.events.stream.api;

/**
 * Callback run once all the events in a batch have been either published or failed.
 */
public interface StreamPublishCallback
{
	/**
	 * Executes the callback with the results of all published events
	 * @param batchId The Id of the batch. Provided as convenience for implementors.
	 * @param results the recorded success/failure of each event in the batch
	 * @throws Exception thrown by callback
	 */
	public void runCallback( int batchId, BatchPublishResults results ) throws Exception;
}
