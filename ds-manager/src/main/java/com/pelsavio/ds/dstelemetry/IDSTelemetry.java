package com.pelsavio.ds.dstelemetry;

import com.pelsavio.ds.dstelemetry.exception.DSTelemetryException;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.DSTelemetryServiceStatusTelemetryEvent;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/*
 * Core DSTelemetry Interface
 * 
 */

public interface IDSTelemetry {
	/**
	 * Helps callers decide whether or not we are enabled (without having to use logger)
	 * 
	 * @return true if DSTelemetry is enabled
	 */
	public boolean isEnabled();

	/**
	 * Used to disable DSTelemetry, useful when the failover limit is reached or
	 * on any serious error
	 * 
	 */
	public void disable();

	/**
	 * Publish the telemetry object to the proper destination.
	 * 
	 * @param telemetryEventBuilder the builder of the TelemetryEvent to publish denoting 
	 * some action that has been taken during the execution of the program.
	 * @return boolean indicating success of the operation if it is able 
	 * to be verified.  If it is not able to be verified, operation is assumed to be successful.
	 */
	public boolean publishTelemetryEvent(TelemetryEvent.Builder<?> telemetryEventBuilder);

	/**
	 * Publish right away instead of waiting for publish batch job.
	 * in most cases in success call will need to call this method; 
	 * However if caller remove the shutdown hook or the application does not 
	 * exit through shutdown hook; this method should be call in 
	 * periodically(every 10 minutes per batch) so will be safe
	 */
	public void publishNow();

	/**
	 * Used to get the current status of the DSTelemetry service class itself. Should
	 * be continuously be updated and could be published in order for some other interface to
	 * know the state of the DSTelemetry service. 
	 * 
	 * @return DSTelemetryServiceStatusTelemetryEvent containing all the metadata needed to convey the status
	 * of the DSTelemetry service.
	 * 
	 * @throws ValidationException if we have bad data
	 * 
	 */
	public DSTelemetryServiceStatusTelemetryEvent getDSTelemetryServiceStatusTelemetryEvent()
			throws ValidationException, DSTelemetryException;
}
