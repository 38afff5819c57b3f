/*
 * Telemetry event holding two long settings and three BigDecimal averages, made through its
 * Builder. build sets a fixed name and the DSEVENTS category and runs the base build. It then
 * constructs the event, which rounds the averages to three decimal places, and validates that no
 * value is negative. The builder's own withName and withCategory ignore their arguments, so
 * callers cannot change those two values.
 */
package com.pelsavio.ds.events.stream.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EventsKplTelemetryEvent  extends TelemetryEvent
{
	private final long kplRecordMaxBufferedTime; 
	private final long kplRecordTtl; 

	private final BigDecimal eventAttemptAverage5s;
	private final BigDecimal eventQueuedTimeAverage5s;
	private final BigDecimal percentQueuedTimeAverage5s;
	
	protected EventsKplTelemetryEvent( EventsKplTelemetryEvent.Builder builder )
	{
		super( builder );
		kplRecordMaxBufferedTime = builder.kplRecordMaxBufferedTime;
		kplRecordTtl = builder.kplRecordTtl;

		// Rounding is HALF_UP at scale 3, so 1.2345 becomes 1.235 and 2 becomes 2.000. It happens
		// before validate, so an input of -0.0004 rounds to 0.000 and passes.
		eventAttemptAverage5s = builder.eventAttemptAverage.setScale( 3, RoundingMode.HALF_UP );
		eventQueuedTimeAverage5s = builder.eventQueuedTimeAverage.setScale( 3, RoundingMode.HALF_UP );
		percentQueuedTimeAverage5s = builder.percentQueuedTimeAverage.setScale( 3, RoundingMode.HALF_UP );
	}
	
	public long getKplRecordMaxBufferedTime()
	{
		return kplRecordMaxBufferedTime;
	}

	public long getKplRecordTtl()
	{
		return kplRecordTtl;
	}

	public BigDecimal getEventAttemptAverage5s()
	{
		return eventAttemptAverage5s;
	}

	public BigDecimal getEventQueuedTimeAverage5s()
	{
		return eventQueuedTimeAverage5s;
	}

	public BigDecimal getPercentQueuedTimeAverage5s()
	{
		return percentQueuedTimeAverage5s;
	}

	@Override
	public void validate() throws ValidationException
	{
		// compareTo ignores scale, so 0.000 counts as equal to zero and is accepted. Only values
		// strictly below zero fail.
		if( 
			kplRecordMaxBufferedTime < 0 ||
			kplRecordTtl < 0 || 
			eventAttemptAverage5s.compareTo( BigDecimal.valueOf( 0 ) ) < 0 ||
			eventQueuedTimeAverage5s.compareTo( BigDecimal.valueOf( 0 ) ) < 0 ||
			percentQueuedTimeAverage5s.compareTo( BigDecimal.valueOf( 0 ) ) < 0 
			
		)
		{
			throw new ValidationException( "Invalid values specified. Can't have a NaN or a negative value." );
		}
		
		super.validate();
	}

	public static class Builder extends TelemetryEvent.Builder<Builder>
	{
		private long kplRecordMaxBufferedTime = 0;
		private long kplRecordTtl = 0;
		/**
		 * The zero defaults mean fields left unset still pass validation.
		 */
		private BigDecimal eventAttemptAverage = BigDecimal.valueOf( 0 );
		private BigDecimal eventQueuedTimeAverage = BigDecimal.valueOf( 0 );
		private BigDecimal percentQueuedTimeAverage = BigDecimal.valueOf( 0 );
		
		@Override
		public Builder getThis()
		{
			return this;
		}
		
		public Builder withKplRecordMaxBufferedTime( long kplRecordMaxBufferedTime )
		{
			this.kplRecordMaxBufferedTime = kplRecordMaxBufferedTime;
			return getThis();
		}
		
		public Builder withKplRecordTtl( long kplRecordTtl )
		{
			this.kplRecordTtl = kplRecordTtl;
			return getThis();
		}
		
		public Builder withEventAttemptAverage( BigDecimal eventAttemptAverage )
		{
			this.eventAttemptAverage = eventAttemptAverage;
			return getThis();
		}
		
		public Builder withEventQueuedTimeAverage( BigDecimal eventQueuedTimeAverage )
		{
			this.eventQueuedTimeAverage = eventQueuedTimeAverage;
			return getThis();
		}
		
		public Builder withPercentQueuedTimeAverage( BigDecimal percentQueuedTimeAverage )
		{
			this.percentQueuedTimeAverage = percentQueuedTimeAverage;
			return getThis();
		}
		
		/**
		 * Ignores the given name, because build always supplies its own.
		 */
		@Override
		@Deprecated
		public Builder withName( String name )
		{
			return getThis();
		}
		
		/**
		 * Likewise ignores the category in favour of the one build sets.
		 */
		@Override
		@Deprecated
		public Builder withCategory( Object category )
		{
			return getThis();
		}

		@Override
		public EventsKplTelemetryEvent build() throws ValidationException
		{
			// Calls the superclass setters directly, because this class's overrides discard their
			// arguments.
			super.withName( "DsEventsKplQueuedTimeAndAttempts" );
			super.withCategory( "DSEVENTS" );
			// The base build's result is not used; the event is constructed from this builder
			// afterwards.
			super.build();
			EventsKplTelemetryEvent event = new EventsKplTelemetryEvent( getThis() );
			event.validate();
			return event;
		}
	}
}
