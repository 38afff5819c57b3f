/*
 * Polls the stream and producer-library settings every 5 seconds and turns changes into actions on
 * KinesisProducerStore. The constructor seeds the settings cache and remembers the three numeric
 * producer settings. Each later poll refreshes the cache unconditionally and compares the three
 * numbers with the remembered ones. On any difference it dispatches KINESIS_SETTING_CHANGE and
 * then stores the new values. Any exception from reading settings becomes a
 * KINESIS_SETTINGS_MONITOR_ERROR action instead of escaping, so the loop keeps running until its
 * thread is interrupted.
 */
package com.pelsavio.ds.events.stream;

import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.events.api.ISettingsProvider;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisSettingsMonitor implements Runnable {

	private static Logger log = LoggerFactory.getLogger(KinesisSettingsMonitor.class);
	private KinesisProducerStore store;
	private ISettingsProvider sp;
	private IContext t0Context;
	private KinesisSettingsCache settingsCache;
	
	private static long pollingInterval = 5000;
	/**
	 * These -1 markers stay in place if the constructor's reads fail, so the first successful poll
	 * sees a difference and dispatches a change action.
	 */
	private long kplRateLimit = -1;
	private long kplRecordMaxBufferedTime = -1;
	private long kplRecordTtl = -1;
	
	public KinesisSettingsMonitor(KinesisProducerStore store, ISettingsProvider sp, IContext t0Context, KinesisSettingsCache settingsCache) {
		this.store = store;
		this.sp = sp;
		this.t0Context = t0Context;
		this.settingsCache = settingsCache;
		try {
			updateKinesisSettingsCache(sp, t0Context, settingsCache);
			// Because the values are seeded here, the first poll dispatches a change only if a
			// value moved since construction.
			updateLocalSettings(
				sp.getLongSetting("settings.configuration.eventStreamKplRateLimit", 150, t0Context),
				sp.getLongSetting("settings.configuration.eventStreamKplRecordMaxBufferedTime", 100, t0Context),
				sp.getLongSetting("settings.configuration.eventStreamKplRecordTtl", 30000, t0Context)
			);
		} catch(Exception e) {
			sendErrorAction(e);
		}
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			// .getXSetting code must live in try/catch block within monitorSettings(), otherwise the thread will be killed when an exception is thrown
			monitorSettings();
			try {
				Thread.sleep(pollingInterval);
			} catch (InterruptedException e) {
				// Restoring the interrupt flag makes the while condition false, so the loop ends
				// after the sleep is cut short.
				Thread.currentThread().interrupt();
			}
		}
	}

	protected void monitorSettings() {
		try {
			log.debug("Checking kinesis settings...");
			long currentKplRateLimit = sp.getLongSetting("settings.configuration.eventStreamKplRateLimit", 150, t0Context);
			long currentKplRecordMaxBufferedTime = sp.getLongSetting("settings.configuration.eventStreamKplRecordMaxBufferedTime", 100, t0Context);
			long currentKplRecordTtl = sp.getLongSetting("settings.configuration.eventStreamKplRecordTtl", 30000, t0Context);
			updateKinesisSettingsCache(sp, t0Context, settingsCache);
			// The region is not part of the comparison, so a region change on its own dispatches
			// no action. It is read only to go with a change in one of the three numbers.
			if(currentKplRateLimit != kplRateLimit || currentKplRecordMaxBufferedTime != kplRecordMaxBufferedTime || currentKplRecordTtl != kplRecordTtl) {
				String streamRegion = sp.getSetting("settings.configuration.eventsStreamRegion", t0Context);
				sendSettingsChangedAction(currentKplRateLimit, currentKplRecordMaxBufferedTime, currentKplRecordTtl, streamRegion);
				// The values are stored after the dispatch. If the dispatch throws, the old values
				// remain and the next poll sees the same difference and tries again.
				updateLocalSettings(currentKplRateLimit, currentKplRecordMaxBufferedTime, currentKplRecordTtl);
			}
		} catch(Exception e) {
			sendErrorAction(e);
		}
	}

	private void sendErrorAction(Exception error) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Error", error);
		store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.KINESIS_SETTINGS_MONITOR_ERROR, params));
	}

	private void sendSettingsChangedAction(long currentKplRateLimit, long currentKplRecordMaxBufferedTime,
			long currentKplRecordTtl, String streamRegion) {
		Map<String, Object> params = new HashMap<String, Object>();
		// These keys match the ones the telemetry publisher reads back. The values are boxed as
		// Long, which its (long) casts expect.
		params.put("settings.configuration.eventStreamKplRateLimit", currentKplRateLimit);
		params.put("settings.configuration.eventStreamKplRecordMaxBufferedTime", currentKplRecordMaxBufferedTime);
		params.put("settings.configuration.eventStreamKplRecordTtl", currentKplRecordTtl);
		params.put("settings.configuration.eventsStreamRegion", streamRegion);
		store.dispatchAction(new KinesisProducerAction(KinesisProducerAction.Type.KINESIS_SETTING_CHANGE, params));
	}

	private void updateLocalSettings(long currentKplRateLimit, long currentKplRecordMaxBufferedTime,
			long currentKplRecordTtl) {
		this.kplRateLimit = currentKplRateLimit;
		this.kplRecordMaxBufferedTime = currentKplRecordMaxBufferedTime;
		this.kplRecordTtl = currentKplRecordTtl;
	}

	private void updateKinesisSettingsCache(ISettingsProvider sp, IContext t0Context,
			KinesisSettingsCache settingsCache) {
		settingsCache.setEventsStreamName(sp.getSetting("settings.configuration.eventsStreamName", t0Context));
		settingsCache.setEventsStreamRegion(sp.getSetting("settings.configuration.eventsStreamRegion", t0Context));
		settingsCache.setSendEventsToStream(sp.getBooleanSetting("settings.configuration.sendEventsToStream", false, t0Context));
	}
}
