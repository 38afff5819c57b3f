/*
 * Reports running totals for the service: processed success and failure counts, published event
 * and run counts split by success and failure, and a stream count. The nested Builder gathers the
 * seven values. Its build() first runs the base build to stamp the date and check name and
 * category. It then builds this event and requires every one of the seven counts to be non-null.
 * The fields are private and only read by getters after construction.
 */
package com.pelsavio.ds.dstelemetry.telemetryevents;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;

public class DSTelemetryServiceStatusTelemetryEvent extends TelemetryEvent {
	private Long processSuccessCount;
	private Long processFailedCount;
	private Long publishSuccessEventCount;
	private Long publishFailedEventCount;
	private Long publishSuccessRunCount;
	private Long publishFailedRunCount;
	private Long publishStreamCount;

	/**
	 * Takes the counts from the builder as they are when build() runs; the base fields come from
	 * the superclass constructor.
	 */
	protected DSTelemetryServiceStatusTelemetryEvent(Builder builder) {
		super(builder);
		this.processSuccessCount = builder.processSuccessCount;
		this.processFailedCount = builder.processFailedCount;
		this.publishSuccessEventCount = builder.publishSuccessEventCount;
		this.publishFailedEventCount = builder.publishFailedEventCount;
		this.publishSuccessRunCount = builder.publishSuccessRunCount;
		this.publishFailedRunCount = builder.publishFailedRunCount;
		this.publishStreamCount = builder.publishStreamCount;
	}

	/**
	 * Each with-method stores its argument without checks, so a missing count only shows up when
	 * build() validates.
	 */
	public static class Builder extends TelemetryEvent.Builder<Builder> {
		protected Long processSuccessCount;
		protected Long processFailedCount;
		protected Long publishSuccessEventCount;
		protected Long publishFailedEventCount;
		protected Long publishSuccessRunCount;
		protected Long publishFailedRunCount;
		protected  Long publishStreamCount;

		public Builder withProcessSuccessCount( Long processSuccessCount ){
			this.processSuccessCount = processSuccessCount;
			return getThis();
		}

		public Builder withProcessFailedCount( Long processFailedCount ){
			this.processFailedCount = processFailedCount;
			return getThis();
		}

		/**
		 * The parameter is named publishSuccessCount but fills publishSuccessEventCount; the
		 * failed-count setter below pairs its names the same way.
		 */
		public Builder withPublishSuccessEventCount( Long publishSuccessCount ) {
			this.publishSuccessEventCount = publishSuccessCount;
			return getThis();
		}

		public Builder withPublishFailedEventCount( Long publishFailedCount ) {
			this.publishFailedEventCount = publishFailedCount;
			return getThis();
		}

		public Builder withPublishSuccessRunCount( Long publishSuccessRunCount ){
			this.publishSuccessRunCount = publishSuccessRunCount;
			return getThis();
		}

		public Builder withPublishFailedRunCount( Long publishFailedRunCount ){
			this.publishFailedRunCount = publishFailedRunCount;
			return getThis();
		}

		public Builder withPublishStreamCount( Long publishStreamCount ) {
			this.publishStreamCount = publishStreamCount;
			return getThis();
		}

		@Override
		public DSTelemetryServiceStatusTelemetryEvent build() throws ValidationException {
			// Runs first so the date is set and the shared fields are checked, since this class's
			// validate() override does not reach the base checks.
			super.build();
			DSTelemetryServiceStatusTelemetryEvent event = new DSTelemetryServiceStatusTelemetryEvent(this);
			event.validate();
			return event;
		}

		@Override
		public Builder getThis() {
			return this;

		}
	}

	public Long getProcessSuccessCount(){
		return processSuccessCount;
	}

	public Long getProcessFailedCount(){
		return processFailedCount;
	}

	public Long getPublishSuccessEventCount() {
		return publishSuccessEventCount;
	}

	public Long getPublishFailedEventCount() {
		return publishFailedEventCount;
	}

	public Long getPublishSuccessRunCount(){
		return publishSuccessRunCount;
	}

	public Long getPublishFailedRunCount(){
		return publishFailedRunCount;
	}

	public Long getPublishStreamCount() {
		return publishStreamCount;
	}

	@Override
	public void validate() throws ValidationException {

		if( processSuccessCount == null ){
			throw new ValidationException( "ProcessSuccessCount must have valid Integer value");
		}
		if( processFailedCount == null ){
			throw new ValidationException( "ProcessFailedCount must have valid Integer value");
		}
		if( publishSuccessEventCount == null ) {
			throw new ValidationException( "PublishSuccessEventCount must have valid Integer value");
		}
		if( publishFailedEventCount == null ) {
			throw new ValidationException( "PublishFailedEventCount must have valid Integer value");
		}
		if( publishSuccessRunCount == null ){
			throw new ValidationException( "PublishSuccessRunCount must have valid Integer value");
		}
		if( publishFailedRunCount == null ){
			throw new ValidationException( "PublishFailedRunCount must have a valid Integer value");
		}
		if( publishStreamCount == null ){
			throw new ValidationException( "PublishStreamCount must have a valid Integer value");
		}

		return;
	}
}
