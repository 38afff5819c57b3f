/*
 * Event storage that prints incoming events and history objects to a PrintStream instead of
 * keeping them. It can also feed per-event counts to a stats recorder supplied through
 * setEventStatsRecorder. Schema, tenant, database and maintenance operations do nothing or return
 * false. getSpaceUsage throws UnsupportedOperationException, and the property and pruning lookups
 * return null, so callers must allow for null from them.
 */
package com.pelsavio.ds.events.store.console;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.UsageInfo;
import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.HistoryObjectParameters;
import com.pelsavio.ds.events.api.IEventStorage;
import com.pelsavio.ds.events.api.PruningInformation;
import com.pelsavio.ds.events.stats.IEventStatsProvider;
import com.pelsavio.ds.events.stats.IEventStatsRecorder;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStorageConsole implements IEventStorage, IEventStatsProvider
{
	private static Logger log = LoggerFactory.getLogger( EventStorageConsole.class );
	
	/**
	 * May be null; store then only logs and counts, but createHistoryObject writes to it without
	 * checking.
	 */
	private PrintStream out;
	/**
	 * Stays null until setEventStatsRecorder is called, and store skips counting while it is null.
	 */
	private IEventStatsRecorder eventStats;
	
	public EventStorageConsole( PrintStream out )
	{
		super();
		this.out = out;
	}
	
	@Override
	public void store( List<EventEnvelope> events ) throws Exception
	{
		log.debug( "Received {} events", events.size() );
		
		if (out != null)
		{
			// The printed line is whatever each envelope's toString produces.
			events.forEach(evt -> out.println( evt ));
		}
		
		if (eventStats != null)
		{
			// Each event is reported with a count of 1. A batch of three events of type A for
			// tenant 5 therefore makes three recordEventType calls and three recordTenantCount
			// calls, and any summing is left to the recorder.
			events.forEach( evt -> {
				eventStats.recordEventType(evt.getEventType(), 1);
				eventStats.recordTenantCount(evt.getTenantID(), 1);
			});
		}
	}

	@Override
	public void createHistoryObject( EventType type, Number eventKey, 
			HistoryObjectParameters params, ITNSession session ) throws Exception
	{
		out.println( "New " + type.toString() + " history for event " + eventKey + ": " + 
				params.toString() );
	}

	/**
	 * Replaces any earlier recorder. Passing null turns counting off for later store calls.
	 */
	@Override
	public void setEventStatsRecorder( IEventStatsRecorder mEventsStats )
	{
		eventStats = mEventsStats;
	}

	@Override
	public void startup( List<IContext> contexts ) throws Exception
	{
		// NO-OP
	}

	@Override
	public void startupForUnitTests( IContext innerCon, boolean minimally ) throws Exception
	{
		// NO-OP
	}

	@Override
	public void shutdownForUnitTests( IContext innerCon, boolean minimally ) throws Exception
	{
		// NO-OP		
	}

	@Override
	public void storeDump( IContext innerCon, int days, XMLWriter xmlWriter )
	{
		// NO-OP
	}

	@Override
	public void resetStore( IContext inner, String targetTenantName )
	{
		// NO-OP		
	}

	
	/**
	 * Always reports false and runs nothing.
	 */
	@Override
	public boolean runSchemaManager( SchemaManager.SchemaManagerParameters parms, IContext context ) throws Exception
	{
		// NO-OP		
		return false;
	}

	@Override
	public void maintainStore( IContext con, Map<String, String> dbPrefixes, BooleanSupplier cb, 
			Consumer<Throwable> errorCb )
	{
		// NO-OP
	}

	/**
	 * Space usage is not supported here, so any caller asking for it gets an exception.
	 */
	@Override
	public UsageInfo getSpaceUsage( IContext con ) throws Exception
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean notifyChange( IContext con, String changeId, String... params ) throws Exception
	{
		return false;
	}
	
	/**
	 * Returns null rather than an empty map, so callers must check for null.
	 */
	@Override
	public Map<String, Map<String, String>> getEventStorageProperties( IContext con,
			String... changeSets ) throws Exception
	{
		return null;
	}
	
	@Override 
	public void newTenant( IContext con ) throws Exception
	{
		// NO-OP
	}
	
	@Override
	public void createEventsDb( IContext con, String newEventsDbName ) throws Exception
	{
		// NO-OP
	}
	
	@Override
	public void createEventsDbWithServer( IContext con, String newEventsDbName, Integer storageServerID ) throws Exception
	{
		// NO-OP
	}

	@Override
	public void deleteStore( ITenantInfo tenantInfo, String prefix ) throws Exception
	{
		// NO-OP
	}

	/**
	 * Returns null, the same as getEventStorageProperties.
	 */
	@Override
	public Map<String, PruningInformation> getPruningInfo( IContext con ) throws Exception
	{
		// NO-OP
		return null;
	}

	@Override
	public void updateSequenceValues( Integer tenantId, Map<EventType, Number> updates ) throws Exception
	{
		// NO-OP
	}
}
