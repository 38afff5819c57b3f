/*
 * Counts host-targeted system events and publishes the counts as telemetry. add parses each JSON
 * event and adds one to the shared helper under a key of event number, tenant GUID, agent version
 * and platform. The publish runnable drains that helper and sends one telemetry event per key. It
 * runs either on the schedule set by schedulePublishJob or at once through publishNow.
 */
package com.pelsavio.ds.events.counter;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IEventCounter;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCounter implements IEventCounter {
	private static Logger log  = LoggerFactory.getLogger(EventCounter.class);
	private static final String TARGET_TYPE_HOST = "Host";
	
	private final SystemEventCounterHelper systemEventCounterHelper;
	private final SystemEventCounterPublishRunnable systemEventCounterPublishRunnable;
	private ScheduledExecutorService publishExecutor;
	
	public EventCounter(IDSTelemetry dsTelemetry, SystemEventCounterHelper systemEventCounterHelper) {
		this.systemEventCounterHelper = systemEventCounterHelper;
		this.systemEventCounterPublishRunnable = new SystemEventCounterPublishRunnable(dsTelemetry, systemEventCounterHelper);
	}
	
	/**
	 * Calling this again replaces the schedule. The old executor is shut down with interrupts
	 * before a new one starts, and synchronized keeps concurrent callers from racing on
	 * publishExecutor.
	 */
	public synchronized void schedulePublishJob(Integer publishIntervalInSeconds) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("Schedule publish job with interval %d seconds", publishIntervalInSeconds));
		}
		if (publishExecutor != null) {
			publishExecutor.shutdownNow();
		}
		ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		});
		// The first run comes one full interval after scheduling. An interval of zero or less
		// makes scheduleAtFixedRate throw, and a null interval fails on unboxing.
		ex.scheduleAtFixedRate(systemEventCounterPublishRunnable, publishIntervalInSeconds, publishIntervalInSeconds, TimeUnit.SECONDS);
		publishExecutor = ex;
	}
	
	
	/**
	 * Runs on the caller's thread and drains the same helper, so counts published here are not
	 * sent again by the next scheduled run.
	 */
	public void publishNow() {
		systemEventCounterPublishRunnable.run();
	}

	
	/**
	 * Counts the host-targeted system events in a list of JSON(String) events.
	 * 
	 */
	@Override 
	public void add(List<String> jsonEvents) {
		if (jsonEvents == null) {
			return;
		}
		
		jsonEvents.stream().forEach(jsonEvent -> {
			try {
				EventEnvelope ee = new EventEnvelope(jsonEvent);
				// Events other than system events are skipped, and parse failures go to the catch
				// below.
				if (!EventType.SYSTEM.toString().equals(ee.getEventType())) {
					return;
				}
				
				JsonNode jn = ee.getEvent();
				// only count events whose TargetType is Host
				if (jn != null && jn.has("Number") && jn.has("TargetType") && TARGET_TYPE_HOST.equals(jn.get("TargetType").asText())) {
					if (log.isDebugEnabled()) {
						log.debug(String.format("Add jsonEvent to counter: %s", jsonEvent));
					}
					
					// A missing GUID, agent version or OS field becomes a null key part. Events
					// with equal key parts share one count.
					systemEventCounterHelper.addCount(new SystemEventCounterKey(jn.get("Number").asInt(),
							jn.has("TenantGUID") ? jn.get("TenantGUID").asText() : null, // guid might not be present
									jn.has("HostAgentVersion") ? jn.get("HostAgentVersion").asText() : null, // agent version might not be present
											jn.has("HostOSShort") ? jn.get("HostOSShort").asText() : null),// platform might not be present
					1);
				}
			} catch (Exception e) {
				// A bad event is logged and skipped, and the rest of the list is still counted.
				log.warn(String.format("Error to add jsonEvent to counter: %s", jsonEvent), e);
			}
		});
	}
}
