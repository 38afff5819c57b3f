/*
 * A factory that builds a NetworkEventNotificationSender from a syslog code, a session and a
 * telemetry publisher, passing all three to its constructor unchanged.
 */
package com.pelsavio.ds.network.notifications;

import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class NetworkEventNotificationSenderFactory extends EventNotificationSender.EventNotificationSenderFactory {
    @Override
    public EventNotificationSender createSender(String syslogCode, TNSession connection, IDSTelemetry telemetryPublisher) throws Exception {
        return new NetworkEventNotificationSender(syslogCode, connection, telemetryPublisher);
    }
}
