/*
 * Telemetry event holding a consumer name and its queue size, made only through its Builder. The
 * Builder's build fixes the category to DSEVENTS, constructs the event and validates it before
 * returning it.
 */
package com.pelsavio.ds.events.stream.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import org.apache.commons.lang3.StringUtils;

public class ActionConsumerQueueSizeTelemetryEvent extends TelemetryEvent
{
	private final String consumerName;
	private final int consumerQueueSize;

	protected ActionConsumerQueueSizeTelemetryEvent( ActionConsumerQueueSizeTelemetryEvent.Builder builder )
	{
		super( builder );
		consumerName = builder.consumerName;
		consumerQueueSize = builder.consumerQueueSize;
	}
	
	public String getConsumerName()
	{
		return consumerName;
	}
	
	public int getConsumerQueueSize()
	{
		return consumerQueueSize;
	}

	@Override
	public void validate() throws ValidationException
	{
		// A name never set on the builder is null, which isBlank treats as blank, so build throws
		// here.
		if( StringUtils.isBlank( consumerName ) )
		{
			throw new ValidationException( "Can't have a blank consumer name.");
		}
		
		// The builder's default size is 0, so leaving the size unset passes this check.
		if( consumerQueueSize < 0 )
		{
			throw new ValidationException( "Can't have a negative queue size.");
		}
		super.validate();
	}

	public static class Builder extends TelemetryEvent.Builder<Builder>
	{
		private String consumerName;
		private int consumerQueueSize;
		
		@Override
		public Builder getThis()
		{
			return this;
		}
		
		public Builder withConsumerName( String consumerName )
		{
			this.consumerName = consumerName;
			return getThis();
		}
		
		public Builder withConsumerQueueSize( int consumerQueueSize )
		{
			this.consumerQueueSize = consumerQueueSize;
			return getThis();
		}
		
		/**
		 * Ignores the given category, so callers cannot change the one build sets.
		 */
		@Override
		@Deprecated
		public Builder withCategory( Object category )
		{
			return getThis();
		}

		@Override
		public ActionConsumerQueueSizeTelemetryEvent build() throws ValidationException
		{
			super.withCategory( "DSEVENTS" );
			// The base build runs first and its result is not used. The event is then made from
			// this builder.
			super.build();
			ActionConsumerQueueSizeTelemetryEvent event = new ActionConsumerQueueSizeTelemetryEvent( getThis() );
			event.validate();
			return event;
		}
	}
}
