/*
 * Forwards packet-log and payload-log events through the SNS sender base class. The nested factory
 * registers both event types under the network namespace once, when the factory class is
 * initialized, and creates a new sender on each call. For each batch, processListImpl sorts the
 * events by class into a payload list and a packet list. It then passes the payload events to
 * PayloadLogPeer.addPayloadLogData and hands each list, with its event-type name, to
 * processEventList.
 */
package com.pelsavio.ds.network.notifications;

import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.AbstractSnsSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkSnsSender extends AbstractSnsSender
{
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(NetworkSnsSender.class);


	public static class NetworkSnsSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory
	{
		static
		{
			// Runs once when the factory class is loaded, so each event type is registered a
			// single time however many senders the factory builds.
			AdvancedSettingPlugin.registerSnsEventType(NetworkPluginConstants.NAMESPACE, new AdvancedSettingPlugin.SnsEventType(EventType.PACKETLOG.toString(), PacketLogJSONEvent.USED_WITH_FIREWALL));
			AdvancedSettingPlugin.registerSnsEventType(NetworkPluginConstants.NAMESPACE, new AdvancedSettingPlugin.SnsEventType(EventType.PAYLOADLOG.toString(), PayloadLogJSONEvent.USED_WITH_IPS));
		}

		@Override
		public AbstractNotificationSender createSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception
		{
			return new NetworkSnsSender(context, telemetryPublisher);
		}
	}

	public NetworkSnsSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception
	{
		super(context, telemetryPublisher);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean runOnType(int type)
	{
		// payload log (4) and packet log (2) event types
		return (type == 4) || (type == 2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processListImpl(List<? extends ITagableObject> eventList, TNSession session) throws Exception
	{
		List<PayloadLogJSONEvent> payloadlogs = new ArrayList<PayloadLogJSONEvent>();
		List<PacketLogJSONEvent> packetlogs = new ArrayList<PacketLogJSONEvent>();

		for (ITagableObject event : eventList)
		{
			if (event instanceof PayloadLogJSONEvent)
			{
				payloadlogs.add((PayloadLogJSONEvent) event);
			}
			else if (event instanceof PacketLogJSONEvent)
			{
				packetlogs.add((PacketLogJSONEvent) event);
			}
			else
			{
				// Events of any other class are logged and left out of both lists, so they are
				// never forwarded.
				log.error("Event of type " + event.getClass().getName() + " was expected to be a PacketLogJSONEvent or a PayloadLogJSONEvent.");
			}
		}

		// Called before processEventList so that whatever PayloadLogPeer adds to the payload
		// events is in place when they are forwarded.
		PayloadLogPeer.addPayloadLogData(payloadlogs, session);

		// Payload logs go out before packet logs, and each list is sent under its own event-type
		// name.
		processEventList(payloadlogs, EventType.PAYLOADLOG.toString(), session);
		processEventList(packetlogs, EventType.PACKETLOG.toString(), session);
	}

}
