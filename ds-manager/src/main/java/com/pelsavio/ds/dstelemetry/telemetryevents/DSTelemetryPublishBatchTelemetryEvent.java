/*
 * Holds the measurements of one publish batch as a telemetry event with getters only: whether it
 * succeeded, its duration, and retry counts and durations for the ingest, register and refresh
 * steps. Values are gathered in the nested Builder. Its build() first runs the base build, which
 * stamps the date and checks the shared fields. It then copies the builder into a new event and
 * checks the batch fields. Only batchSuccess, batchDurationMilliseconds and ingestRetries are
 * required, so the register and refresh values may stay null.
 */
package com.pelsavio.ds.dstelemetry.telemetryevents;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;

public class DSTelemetryPublishBatchTelemetryEvent extends TelemetryEvent {
	private Boolean  batchSuccess;
	private Long     batchDurationMilliseconds;
	private Long     ingestRetries;
	private Long     registerRetries;
	private Long     refreshRetries;
	private Long     registerDurationMilliseconds;
	private Long     refreshDurationMilliseconds;

	/**
	 * Copies each builder field as it stands when build() runs; the superclass constructor takes
	 * the date, name, tenant and category.
	 */
	protected DSTelemetryPublishBatchTelemetryEvent(Builder builder) {
		super(builder);
		this.batchSuccess = builder.batchSuccess;
		this.batchDurationMilliseconds = builder.batchDurationMilliseconds;
		this.ingestRetries = builder.ingestRetries;
		this.registerRetries = builder.registerRetries;
		this.refreshRetries = builder.refreshRetries;
		this.registerDurationMilliseconds = builder.registerDurationMilliseconds;
		this.refreshDurationMilliseconds = builder.refreshDurationMilliseconds;
	}

	/**
	 * Each with-method stores its argument unchecked, null included, and returns this builder so
	 * calls can be chained.
	 */
	public static class Builder extends TelemetryEvent.Builder<Builder> {
		protected Boolean  batchSuccess;
		protected Long     batchDurationMilliseconds;
		protected Long     ingestRetries;
		protected Long     registerRetries;
		protected Long     refreshRetries;
		protected Long     registerDurationMilliseconds;
		protected Long     refreshDurationMilliseconds;

		public Builder withBatchSuccess( Boolean batchSuccess ){
			this.batchSuccess = batchSuccess;
			return getThis();
		}

		public Builder withBatchDurationMilliseconds( Long batchDurationMilliseconds ){
			this.batchDurationMilliseconds = batchDurationMilliseconds;
			return getThis();
		}

		public Builder withIngestRetries( Long ingestRetries ){
			this.ingestRetries = ingestRetries;
			return getThis();
		}

		public Builder withRegisterRetries( Long registerRetries ) {
			this.registerRetries = registerRetries;
			return getThis();
		}

		public Builder withRefreshRetries( Long refreshRetries ) {
			this.refreshRetries = refreshRetries;
			return getThis();
		}

		public Builder withRegisterDurationMilliseconds( Long registerDurationMilliseconds ) {
			this.registerDurationMilliseconds = registerDurationMilliseconds;
			return getThis();
		}

		public Builder withRefreshDurationMilliseconds( Long refreshDurationMilliseconds ) {
			this.refreshDurationMilliseconds = refreshDurationMilliseconds;
			return getThis();
		}

		@Override
		public DSTelemetryPublishBatchTelemetryEvent build() throws ValidationException {
			// super.build() sets the builder's date and validates a plain TelemetryEvent, so the
			// base checks on name and category run here; the validate() override below does not
			// reach them. Without this call the date would stay null.
			super.build();
			DSTelemetryPublishBatchTelemetryEvent event = new DSTelemetryPublishBatchTelemetryEvent(this);
			event.validate();
			return event;
		}

		@Override
		public Builder getThis() {
			return this;

		}
	}

	public Boolean getBatchSuccess(){
		return batchSuccess;
	}

	public Long getBatchDurationMilliseconds(){
		return batchDurationMilliseconds;
	}

	public Long getIngestRetries(){
		return ingestRetries;
	}

	public Long getRegisterRetries(){
		return registerRetries;
	}

	public Long getRefreshRetries(){
		return refreshRetries;
	}

	public Long getRegisterDurationMilliseconds() {
		return registerDurationMilliseconds;
	}

	public Long getRefreshDurationMilliseconds() {
		return refreshDurationMilliseconds;
	}

	@Override
	public void validate() throws ValidationException {
		if( batchSuccess == null ){
			throw new ValidationException( "batchSuccess must have valid Boolean value");
		}
		if( batchDurationMilliseconds == null || batchDurationMilliseconds < 0 ){
			throw new ValidationException( "batchDurationMilliseconds must have valid Long value");
		}
		if( ingestRetries == null || ingestRetries < 0 ){
			throw new ValidationException( "ingestRetries must have valid Long value");
		}
		return;
	}
}
