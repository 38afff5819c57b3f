/*
 * Keeps the stream name, region and send-enabled flag in volatile fields. Values written by
 * KinesisSettingsMonitor on its polling thread are then visible to KinesisStreamProducer when it
 * reads them while publishing.
 */
package com.pelsavio.ds.events.stream;

public class KinesisSettingsCache implements IStreamSettingsCache {

	/**
	 * Stays false until the monitor first writes it.
	 */
	private volatile boolean sendEventsToStream;
	private volatile String eventsStreamName;
	private volatile String eventsStreamRegion;
	
	public void setSendEventsToStream(boolean sendEventsToStream) {
		this.sendEventsToStream = sendEventsToStream;
	}
	
	@Override
	public boolean getSendEventsToStream() {
		return sendEventsToStream;
	}
	
	public void setEventsStreamName(String eventsStreamName) {
		this.eventsStreamName = eventsStreamName;
	}
	
	public String getEventsStreamName() {
		return eventsStreamName;
	}
	
	public void setEventsStreamRegion(String eventsStreamRegion) {
		this.eventsStreamRegion = eventsStreamRegion;
	}
	
	public String getEventsStreamRegion() {
		return eventsStreamRegion;
	}
}
