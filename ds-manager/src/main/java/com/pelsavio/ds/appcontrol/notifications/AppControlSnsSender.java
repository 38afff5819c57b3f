/*
 * Sends AppControl events through the SNS sender base class, accepting only event type 256 and
 * labelling the batch as APPCONTROL. The nested factory registers the APPCONTROL SNS event type
 * with the advanced settings plugin and creates senders from a context.
 */
package com.pelsavio.ds.appcontrol.notifications;

import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.AbstractSnsSender;
import com.dranotix.manager.core.notifications.INotificationSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

public class AppControlSnsSender extends AbstractSnsSender {

	private static final long serialVersionUID = 1L;
	
	public static class AppControlSnsSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory {
		static{
			// Runs once, when the factory class is first initialized, so registration happens
			// before the first sender is created through this factory.
			AdvancedSettingPlugin.registerSnsEventType( AppControlPluginConstants.NAMESPACE, 
						new AdvancedSettingPlugin.SnsEventType(EventType.APPCONTROL.toString(),	USED_WITH_APP_CONTROL ));
		}
		
		@Override
		public INotificationSender createSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
			return new AppControlSnsSender(context, telemetryPublisher);
		}
	}
	
	/**
	 * The label resource that is registered with the APPCONTROL SNS event type.
	 */
	public static final Resource USED_WITH_APP_CONTROL = new Resource( AppControlPluginConstants.NAMESPACE, "eventProperties.usedWith.ac" );
	
	public AppControlSnsSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
		super(context, telemetryPublisher);
	}
	
	@Override
	public boolean runOnType(int type) {
		return type == 256;
	}

	@Override
	public void processListImpl(List<? extends ITagableObject> eventList, TNSession session) throws Exception {
		// Delegates to the base class with the APPCONTROL type name, so every event in this list
		// is published under that type.
		processEventList(eventList, EventType.APPCONTROL.toString(), session);
	}
}
