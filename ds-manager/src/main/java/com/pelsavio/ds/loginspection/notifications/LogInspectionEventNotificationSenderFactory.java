/*
 * Factory that builds a LogInspectionEventNotificationSender, passing the syslog code, session and
 * telemetry publisher straight to its constructor.
 */
package com.pelsavio.ds.loginspection.notifications;

import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class LogInspectionEventNotificationSenderFactory extends EventNotificationSender.EventNotificationSenderFactory {

    @Override
    public EventNotificationSender createSender(String syslogCode, TNSession connection, IDSTelemetry telemetryPublisher)
            throws Exception {
        return new LogInspectionEventNotificationSender(syslogCode, connection, telemetryPublisher);
    }
}
