package com.pelsavio.ds.dstelemetry;

import com.pelsavio.ds.dstelemetry.prism.ProxyConfiguration;

/**
 * Mutable settings bean with plain setters and chainable with* methods that return this. No value
 * is range-checked here, so zero or negative numbers pass through unchanged. Example: new
 * DSTelemetryConfiguration().withPublishBatchSize(50).withMaxNumberOfRetries(3) keeps every other
 * default.
 */
public class DSTelemetryConfiguration {
	/**
	 * Defaults apply to any field not set. The unit of each time value is part of its name:
	 * minutes or seconds.
	 */
	private int publishBatchSize = 100;
	/**
	 * By default the first publish run starts after 10 minutes and then repeats every 10 minutes.
	 */
	private int publishIntervalMinutes = 10;
	private int publishDelayMinutes = 10;
	private int maxNumberOfConsecutiveFailedPublished = 10;
	/**
	 * 7200 seconds is 2 hours before token expiry.
	 */
	private int secondsBeforeExpiryToRefresh = 7200;
	private int maxNumberOfRetries = 5;
	/**
	 * When true, the Prism endpoint is contacted at configuration time rather than on the first
	 * publish.
	 */
	private boolean prismConnectionValidation = true;
	/**
	 * Null by default, meaning no proxy is configured.
	 */
	private ProxyConfiguration proxy;
	/**
	 * Both status events are on by default, and each is sent only after a successful batch
	 * publish.
	 */
	private boolean publishServiceStatusTelemetryEvent = true;
	private boolean publishBatchTelemetryEvent = true;

	public boolean getPrismConnectionValidation() {
		return prismConnectionValidation;
	}

	public void setPrismConnectionValidation(boolean prismConnectionValidation) {
		this.prismConnectionValidation = prismConnectionValidation;
	}

	/**
	 * Set this property to directly test if the Prism configuration is correct
	 * and that it is possible to connect to the configured Prism endpoint. 
	 * If true, it will connect immediately.
	 *
	 * @param prismConnectionValidation
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withPrismConnectionValidation(boolean prismConnectionValidation) {
		// Same effect as setPrismConnectionValidation, but returns this so calls can be chained.
		this.prismConnectionValidation = prismConnectionValidation;
		return this;
	}

	public int getMaxNumberOfConsecutiveFailedPublished() {
		return maxNumberOfConsecutiveFailedPublished;
	}

	public void setMaxNumberOfConsecutiveFailedPublished(int maxNumberOfConsecutiveFailedPublished) {
		this.maxNumberOfConsecutiveFailedPublished = maxNumberOfConsecutiveFailedPublished;
	}

	/**
	 * 
	 * Maximum number of consecutive failed publish attempts DSTelemetry will
	 * accept before disabling itself. Default is 10.
	 * 
	 * @return DSTelemetryConfiguration
	 */

	public DSTelemetryConfiguration withMaxNumberOfConsecutiveFailedPublished(
			int maxNumberOfConsecutiveFailedPublished) {
		// The limit is not checked here; a value of zero or below is stored as given.
		this.maxNumberOfConsecutiveFailedPublished = maxNumberOfConsecutiveFailedPublished;
		return this;
	}

	public int getPublishBatchSize() {
		return publishBatchSize;
	}

	public void setPublishBatchSize(int publishBatchSize) {
		this.publishBatchSize = publishBatchSize;
	}

	/**
	 * The number of TelemetryEvents to read and publish from DSTelemetry
	 * internal publish queue in a single publish run. Default is 100.
	 * 
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withPublishBatchSize(int publishBatchSize) {
		// This is the upper bound of events taken from the internal queue per run, not a minimum.
		this.publishBatchSize = publishBatchSize;
		return this;
	}

	public int getPublishIntervalMinutes() {
		return publishIntervalMinutes;
	}

	public void setPublishIntervalMinutes(int publishIntervalMinutes) {
		this.publishIntervalMinutes = publishIntervalMinutes;
	}

	/**
	 * How often DSTelemetry should attempt to run a TelemetryEvent publishing
	 * job. Default is 10 minutes.
	 * 
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withPublishIntervalMinutes(int publishIntervalMinutes) {
		this.publishIntervalMinutes = publishIntervalMinutes;
		return this;
	}

	public int getPublishDelayMinutes() {
		return publishDelayMinutes;
	}

	public void setPublishDelayMinutes(int publishDelayMinutes) {
		this.publishDelayMinutes = publishDelayMinutes;
	}

	/**
	 * The delay before DSTelemetry should attempt to run a TelemetryEvent
	 * publishing job. Default is 10 minutes.
	 * 
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withPublishDelayMinutes(int publishDelayMinutes) {
		this.publishDelayMinutes = publishDelayMinutes;
		return this;
	}

	public int getSecondsBeforeExpiryToRefresh() {
		return secondsBeforeExpiryToRefresh;
	}

	public void setSecondsBeforeExpiryToRefresh(int secondsBeforeExpiryToRefresh) {
		this.secondsBeforeExpiryToRefresh = secondsBeforeExpiryToRefresh;
	}

	/**
	 * The duration before authentication token expiry at which DSTelemetry
	 * should attempt to refresh its access to Prism. Default is 2 hours.
	 *
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withSecondsBeforeExpiryToRefresh(int secondsBeforeExpiryToRefresh) {
		this.secondsBeforeExpiryToRefresh = secondsBeforeExpiryToRefresh;
		return this;
	}

	public int getMaxNumberOfRetries() {
		return maxNumberOfRetries;
	}

	public void setMaxNumberOfRetries(int maxNumberOfRetries) {
		this.maxNumberOfRetries = maxNumberOfRetries;
	}

	/**
	 * The maximum number of retries DSTelemetry will make if an error that can
	 * be retried is returned from any request it makes to Prism. Default is 5.
	 * 
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withMaxNumberOfRetries(int maxNumberOfRetries) {
		this.maxNumberOfRetries = maxNumberOfRetries;
		return this;
	}

	public ProxyConfiguration getProxy() {
		return proxy;
	}

	public void setProxy(ProxyConfiguration proxy) {
		this.proxy = proxy;
	}

	/**
	 * Proxy configuration for Prism connection of DSTelemetry
	 * 
	 * @param proxy
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withProxy(ProxyConfiguration proxy) {
		// Passing null clears a previously set proxy.
		this.proxy = proxy;
		return this;
	}

	public boolean getPublishServiceStatusTelemetryEvent() {
		return publishServiceStatusTelemetryEvent;
	}

	public void setPublishServiceStatusTelemetryEvent(boolean publishServiceStatusTelemetryEvent) {
		this.publishServiceStatusTelemetryEvent = publishServiceStatusTelemetryEvent;
	}

	/**
	 * Set this property to control whether or not the DSTelemetry service
	 * status event should be published. It will be published every successful
	 * batch publish.
	 * 
	 * @param publishServiceStatusTelemetryEvent
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withPublishServiceStatusTelemetryEvent(boolean publishServiceStatusTelemetryEvent) {
		this.publishServiceStatusTelemetryEvent = publishServiceStatusTelemetryEvent;
		return this;
	}

	public boolean getPublishBatchTelemetryEvent() {
		return publishBatchTelemetryEvent;
	}

	public void setPublishBatchTelemetryEvent(boolean publishBatchTelemetryEvent) {
		this.publishBatchTelemetryEvent = publishBatchTelemetryEvent;
	}

	/**
	 * Set this property to control whether or not the DSTelemetry batch publish
	 * job status event should be published. It will be published every
	 * successful batch publish.
	 * 
	 * @param publishBatchTelemetryEvent
	 * @return DSTelemetryConfiguration
	 */
	public DSTelemetryConfiguration withPublishBatchTelemetryEvent(boolean publishBatchTelemetryEvent) {
		this.publishBatchTelemetryEvent = publishBatchTelemetryEvent;
		return this;
	}
}
