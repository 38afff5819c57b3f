/*
 * Wraps another IEventUpdate: every updateEventTag call increments an apiUpdate counter, passes
 * the call on to the wrapped sink when one is set, and then records the event type under "update"
 * through the inherited recordEventType.
 */
package com.pelsavio.ds.events.stats;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.dranotix.persistence1.ITNSession;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.HistoryObjectParameters;
import com.pelsavio.ds.events.api.IEventUpdate;

import java.util.List;

public class EventUpdateStats extends EventStatsMetricsRegistry implements IEventUpdate
{
	private IEventUpdate sink;

	/**
	 * Java runs this initializer after the superclass constructor returns, so it uses the
	 * metricRegistry that constructor left.
	 */
	private final Counter apiUpdate = metricRegistry.counter(mname( "apiUpdate" ));
	
	public EventUpdateStats( IEventUpdate sink, MetricRegistry mMetricRegistry )
	{
		super( mMetricRegistry );
		
		this.sink = sink;
	}

	@Override
	public void updateEventTag( EventType type, Number eventKey, Integer newTagSetId,
			List<HistoryObjectParameters> params, ITNSession session ) throws Exception
	{
		apiUpdate.inc();
		
		// The counter has already risen, even with no sink. The type is recorded only after the
		// sink call returns without throwing.
		if (sink != null)
		{
			sink.updateEventTag( type, eventKey, newTagSetId, params, session );
			
			recordEventType( "update", type.toString(), 1 );
		}
	}
	
}
