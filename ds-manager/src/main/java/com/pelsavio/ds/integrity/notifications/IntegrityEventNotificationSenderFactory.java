/*
 * Builds an IntegrityEventNotificationSender for the notification framework. The syslog code it
 * receives is passed on as the sender's feature argument.
 */
package com.pelsavio.ds.integrity.notifications;

import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class IntegrityEventNotificationSenderFactory extends EventNotificationSender.EventNotificationSenderFactory {

   @Override
   public EventNotificationSender createSender(String syslogCode,
         TNSession conn, IDSTelemetry telemetryPublisher) throws Exception {
      return new IntegrityEventNotificationSender(syslogCode, conn, telemetryPublisher);
   }

}
