/*
 * Supplies the syslog forwarding factory hook, building an AppControlEventNotificationSender and
 * passing the syslog code as its feature argument, together with the session and the telemetry
 * publisher.
 */
package com.pelsavio.ds.appcontrol.notifications;

import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class AppControlEventNotificationSenderFactory extends EventNotificationSender.EventNotificationSenderFactory {

	@Override
	public EventNotificationSender createSender(String syslogCode, TNSession connection, IDSTelemetry telemetryPublisher) throws Exception {
		return new AppControlEventNotificationSender(syslogCode, connection, telemetryPublisher);
	}
}
