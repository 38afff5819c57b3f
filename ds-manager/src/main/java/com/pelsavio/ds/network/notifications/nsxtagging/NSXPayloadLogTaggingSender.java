package com.pelsavio.ds.network.notifications.nsxtagging;

import com.dranotix.manager.core.db.NSXManager;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This sender need to know about an incoming PayloadLogJSONEvent event and take that information and
 * notify the NSXPayloadLogTaggingWorker that it exists.  The NSXPayloadLogTaggingWorker can be a bottleneck if a large number
 * of events come in at the same time and also if a single batch has a large number of events in it.  That's why this is in a 
 * different thread, so that it can slide in behind while also prevent a large number of events from being processed at once.
 */
public class NSXPayloadLogTaggingSender extends AbstractNotificationSender
{
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(NSXPayloadLogTaggingSender.class);
	
	/**
	 * Starts as true. If the count query in preProcess fails, the previous value is kept, so the
	 * first batch after a failure still reaches the worker.
	 */
	private boolean hasNSX = true;
	
	/**
	 * Telemetry always comes from the DSTelemetry singleton, not from a caller-supplied publisher.
	 */
	public NSXPayloadLogTaggingSender(ILimitedContext context) throws Exception
	{
		super(context, DSTelemetry.getInstance());
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void preProcess(int type, TNSession session) throws Exception
	{
		//Do this once per batch
		try
		{
			// Counts virtual peers that have an NSX manager assigned. One or more means NSX is
			// present for this batch.
			Criteria crit = new Criteria(new Where("NSXManagerID", Where.NOT_EQUAL, Types.INTEGER, NSXManager.NSX_ID_NONE));
			hasNSX = (VirtualPeer.doCount(crit, session) > 0);
		}
		catch(SQLException e)
		{
			log.error("Error in preProcessor.  Cannot determine if an NSX is present.", e);
		}

	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean runOnType(int t)
	{
		// payload log event type
		return (t == 4);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processList(List<? extends ITagableObject> eventList, TNSession session) throws Exception
	{
		// Skips the worker entirely when no NSX manager is assigned or the batch is empty.
		if (!hasNSX || eventList.isEmpty())
		{
			return;
		}

		for (ITagableObject event : eventList)
		{
			try
			{
				// Other event classes are logged at debug level and ignored. They do not stop the
				// loop.
				if (event instanceof PayloadLogJSONEvent)
				{
					PayloadLogJSONEvent payloadLog = (PayloadLogJSONEvent) event;
					//add it to a list of Payload events to process.  The Worker decides what to do with the event.
					//The worker merges all incoming payload events per tenant and host.
					NSXPayloadLogTaggingWorker.getInstance().addPayloadSeverity(session.getTenantInfo().getID(), payloadLog.getHostID(), payloadLog.isDetectionOnly(), payloadLog.getSeverity());
				}
				else
				{
					log.debug("Unhandled object type " + event.getClass().getName());
				}
			}
			catch (Exception e)
			{
				// The first failure abandons the rest of the batch. Severities already handed to
				// the worker stay queued and are still tagged.
				log.error("Error processing event of type " + event.getClass().getName() + ", skipping subsequent events ", e);
				break;
			}
		}
	}
}
