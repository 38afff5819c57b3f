/*
 * Publishes the counts gathered since the last run as telemetry, one event per key. run takes and
 * resets the helper's map. It then builds a telemetry event from each key's four fields and its
 * count, and passes the builder to the telemetry service.
 */
package com.pelsavio.ds.events.counter;

import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.telemetry.SystemEventCounterTelemetryEvent;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemEventCounterPublishRunnable implements Runnable {
	private static Logger log = LoggerFactory.getLogger(SystemEventCounterPublishRunnable.class);
	
	private final IDSTelemetry dsTelemetry;
	private final SystemEventCounterHelper systemEventCounterHelper;
	
	public SystemEventCounterPublishRunnable(IDSTelemetry dsTelemetry, SystemEventCounterHelper systemEventCounterHelper) {
		this.dsTelemetry = dsTelemetry;
		this.systemEventCounterHelper = systemEventCounterHelper;
	}
	
	@Override
	public void run() {
		// Taking and resetting happen in one locked call, so events counted while this run
		// publishes are kept for the next run.
		HashMap<SystemEventCounterKey, Integer> map = systemEventCounterHelper.getMapAndReset();
		if (log.isDebugEnabled()) {
			log.debug(String.format("Publish %d system event counters to prism", map.size()));
		}
		
		// An empty map publishes nothing, and only the debug line is written.
		map.forEach((k, v) -> {
			SystemEventCounterTelemetryEvent.Builder builder = new SystemEventCounterTelemetryEvent.Builder()
					.withEventNumber(k.getEventNumber())
					.withTenantGuid(k.getTenantGUID())
					.withAgentVersion(k.getHostAgentVersion())
					.withPlatform(k.getPlatform())
					.withCount(v)
					;
			
			dsTelemetry.publishTelemetryEvent(builder);
		});
	}
}
