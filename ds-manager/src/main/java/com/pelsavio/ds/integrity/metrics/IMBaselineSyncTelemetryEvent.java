/*
 * Describes one integrity-monitoring baseline sync step for telemetry: which operation ran,
 * whether it succeeded, an optional reason, and the agent version, platform and host it concerns.
 * Events are built only through the nested Builder. Its build() stamps the category and event
 * name, runs the parent build, constructs the event from the builder's fields and then validates
 * it. Validation rejects an event without an operation type or outcome, so both must be set on the
 * builder before build().
 */
package com.pelsavio.ds.integrity.metrics;

import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

public class IMBaselineSyncTelemetryEvent extends TelemetryEvent {

	/**
	 * Protected so instances come from Builder.build(); the parent constructor takes the shared
	 * builder state and this copies the event-specific fields.
	 */
	protected IMBaselineSyncTelemetryEvent(Builder builder) {
		super(builder);
		this.agentVersion = builder.agentVersion;
		this.platform = builder.platform;
		this.hostId = builder.hostId;
		this.operationType = builder.operationType;
		this.outcome = builder.outcome;
		this.reason = builder.reason;
	}

	public static final String EVENT_NAME = "IMBaselineSyncTelemetryEvent";

	private final String agentVersion;
	private final String platform;
	private final String hostId;
	private final OperationType operationType;
	private final Outcome outcome;
	private final String reason;

	public enum OperationType {
		LOCK_FOR_ADD_ENTITIES,
		LOCK_FOR_DELETE_ENTITIES,
		ADD_ENTITIES, DELETE_ENTITIES, DELETE_NOT_MONITORED_ENTITIES
	}

	public enum Outcome {
		SUCCESS, ERROR
	}

	public static class Builder extends TelemetryEvent.Builder<Builder> {
		protected String agentVersion;
		protected String platform;
		protected String hostId;
		protected OperationType operationType;
		protected Outcome outcome;
		protected String reason;

		public Builder withAgentVersion(final String agentVersion) {
			this.agentVersion = agentVersion;
			return getThis();
		}

		public Builder withPlatform(final String platform) {
			this.platform = platform;
			return getThis();
		}

		public Builder withHostId(final Integer hostId) {
			// The numeric host id is stored as its decimal text; a null argument becomes the text
			// "null", not null.
			this.hostId = String.valueOf(hostId);
			return getThis();
		}

		public Builder withOperationType(final OperationType operationType) {
			this.operationType = operationType;
			return getThis();
		}

		public Builder withOutcome(final Outcome outcome) {
			this.outcome = outcome;
			return getThis();
		}

		public Builder withReason(final String reason) {
			this.reason = reason;
			return getThis();
		}

		/**
		 * Returns the builder typed as this subclass, so chained calls to inherited setters keep
		 * returning Builder.
		 */
		@Override
		public Builder getThis() {
			return this;
		}

		@Override
		public IMBaselineSyncTelemetryEvent build() throws ValidationException {
			// Category and name are fixed here before super.build(), overwriting any value a
			// caller set on the builder.
			withCategory(DSTelemetryUtils.Category.INTEGRITY_MONITORING);
			withName(IMBaselineSyncTelemetryEvent.EVENT_NAME);

			super.build();
			final IMBaselineSyncTelemetryEvent imBaselineSyncTelemetryEvent = new IMBaselineSyncTelemetryEvent(this);

			imBaselineSyncTelemetryEvent.validate();
			return imBaselineSyncTelemetryEvent;
		}
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public String getPlatform() {
		return platform;
	}

	public String getHostId() {
		return hostId;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public Outcome getOutcome() {
		return outcome;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * Only operation type and outcome are required; reason, agent version, platform and host id
	 * may stay null. The first missing field found, operation type before outcome, determines the
	 * exception message.
	 */
	public void validate() throws ValidationException {
		if (operationType == null) {
			throw new ValidationException("IMBaselineSyncTelemetryEvent must have a 'operationType'");
		}

		if (outcome == null) {
			throw new ValidationException("IMBaselineSyncTelemetryEvent must have a 'outcome'");
		}

	}
}
