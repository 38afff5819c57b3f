/*
 * Builds an NSXPayloadLogTaggingSender for the notification framework, one new sender per call,
 * bound to the given context; the sender gets its telemetry publisher from
 * DSTelemetry.getInstance() itself.
 */
package com.pelsavio.ds.network.notifications.nsxtagging;

import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class NSXPayloadLogTaggingSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory
{

	@Override
	public NSXPayloadLogTaggingSender createSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception
	{
		return new NSXPayloadLogTaggingSender(context);
	}
}
