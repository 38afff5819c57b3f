/*
 * Telemetry event reporting how an AWS Marketplace deployment was made: whether the manager was
 * ever deployed by CloudFormation, how the node was deployed, and its operating system. Instances
 * are created through Builder.build, which sets category and name, constructs the event and
 * validates it before returning.
 */
package com.pelsavio.ds.awsmarketplace.telemetry;

import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

public class AWSMarketplaceDeploymentTelemetryEvent extends TelemetryEvent {
	private static final String EVENT_NAME = "AWSMarketplaceDeploymentTelemetryEvent";
	
	/**
	 * Copies the three builder values; checking them is left to validate.
	 */
	protected AWSMarketplaceDeploymentTelemetryEvent(Builder builder) {
		super(builder);
		isDSMOnceDeployedByCloudformation = builder.isDSMOnceDeployedByCloudformation;
		nodeDeployedBy = builder.nodeDeployedBy;
		operatingSystem = builder.operatingSystem;
	}
	
	public  enum DEPLOYMENTTYPE {
		CLOUD_FORMATION, AMI
	}
	
	private Boolean isDSMOnceDeployedByCloudformation;
	private DEPLOYMENTTYPE nodeDeployedBy;
	private String operatingSystem;
	
	public Boolean getIsDSMOnceDeployedByCloudformation() {
		return isDSMOnceDeployedByCloudformation;
	}
	public DEPLOYMENTTYPE getNodeDeployedBy() {
		return nodeDeployedBy;
	}
	public String getOperatingSystem() {
		return operatingSystem;
	}
	
	@Override
	public void validate() throws ValidationException {
		// Checks stop at the first null field, e.g. a missing node type gives
		// "AWSMarketplaceDeploymentTelemetryEvent must have a valid nodeDeployedBy"; the base
		// checks run only after all three pass.
		String message = EVENT_NAME + " must have a valid %s";
		
		if(isDSMOnceDeployedByCloudformation == null) {
			throw new ValidationException(String.format(message, "isDSMOnceDeployedByCloudformation"));
		}
		if(nodeDeployedBy == null) {
			throw new ValidationException(String.format(message, "nodeDeployedBy"));
		}
		if(operatingSystem == null) {
			throw new ValidationException(String.format(message, "operatingSystem"));
		}
		super.validate();
	}

	public static class Builder extends TelemetryEvent.Builder<Builder> {
		
		Boolean isDSMOnceDeployedByCloudformation;
		DEPLOYMENTTYPE nodeDeployedBy;
		String operatingSystem;
		
		@Override
		public Builder getThis() {
			return this;
		}
		
		/**
		 * The with-methods accept null, which then fails validation in build.
		 */
		public Builder withIsDSMOnceDeployedByCloudformation(Boolean isDSMOnceDeployedByCF) {
			isDSMOnceDeployedByCloudformation = isDSMOnceDeployedByCF;
			return this;
		}
		public Builder withNodeDeployedBy(DEPLOYMENTTYPE nodeDeployedType) {
			nodeDeployedBy = nodeDeployedType;
			return this;
		}
		public Builder withOperatingSystem(String os) {
			operatingSystem = os;
			return this;
		}

		@Override
		public AWSMarketplaceDeploymentTelemetryEvent build() throws ValidationException {
			// Category and name are applied here, after any with-calls made by the caller.
			withCategory(DSTelemetryUtils.Category.AWS_MARKETPLACE);
			withName(EVENT_NAME);
			super.build();
			// The event returned is the one constructed here; the result of super.build() is not
			// used.
			AWSMarketplaceDeploymentTelemetryEvent event = new AWSMarketplaceDeploymentTelemetryEvent(this);
			event.validate();
			return event;
		}
	}
}
