/*
 * Sends integrity events through AbstractSnsSender. It handles only action type 8 and labels each
 * event list with the INTEGRITY event type. The nested factory builds senders from a limited
 * context. When the factory class is first initialized, its static block registers INTEGRITY as an
 * SNS event type together with the localized "used with" resource.
 */
package com.pelsavio.ds.integrity.notifications;

import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.AbstractSnsSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

public class IntegritySnsSender extends AbstractSnsSender {
   
   private static final long serialVersionUID = 1L;
   
   public static class IntegritySnsSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory {
      static {
         // Register integrity events, with their "used with" label, as an SNS event type.
         AdvancedSettingPlugin.registerSnsEventType(
               IntegrityPluginConstants.NAMESPACE,
               new AdvancedSettingPlugin.SnsEventType(EventType.INTEGRITY.toString(), USED_WITH_INTEGRITY));
      }
      @Override
      public AbstractNotificationSender createSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
         return new IntegritySnsSender(context, telemetryPublisher);
      }      
   }
   
   /**
    * This resource key in the integrity namespace is read by the factory's static registration
    * block.
    */
   public static final Resource USED_WITH_INTEGRITY = new Resource(IntegrityPluginConstants.NAMESPACE, "eventProperties.usedWith.integrity");
   
   public IntegritySnsSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
      super(context, telemetryPublisher);
   }

   @Override
   public boolean runOnType(int actionType) {
      // Uses the same action type as the syslog integrity sender.
      return actionType == 8;
   }

   @Override
   public void processListImpl(List<? extends ITagableObject> eventList, TNSession conn) throws Exception {
      // Each list is handed to the shared SNS processing, tagged with the INTEGRITY type name.
      processEventList(eventList, EventType.INTEGRITY.toString(), conn);
   }
}
