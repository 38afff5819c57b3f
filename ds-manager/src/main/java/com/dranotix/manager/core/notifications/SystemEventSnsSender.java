/*
 * Plugs system events into the shared SNS sending path. The nested factory makes a new sender for
 * each context, runOnType accepts only the system event type, and processListImpl hands the whole
 * list to the inherited processEventList tagged as system events.
 */
package com.dranotix.manager.core.notifications;

import com.dranotix.manager.core.tagging.TaggingStatics;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

/**
 * Publishes system events to SNS.
 */
public class SystemEventSnsSender extends AbstractSnsSender {

    private static final long serialVersionUID = 1L;

    public static class SystemEventSnsSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory {
        @Override
        public INotificationSender createSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
            return new SystemEventSnsSender(context, telemetryPublisher);
        }
    }

    public SystemEventSnsSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
        super(context, telemetryPublisher);
    }

    @Override
    public boolean runOnType(int type) {
        return type == TaggingStatics.TYPE_SYSTEM_EVENT;
    }

    @Override
    public void processListImpl(List<? extends ITagableObject> events, TNSession session) throws Exception {
        // Unlike the syslog sender, no filtering by class happens here; the event type constant
        // tells processEventList what the list holds.
        processEventList(events, TaggingStatics.EVENT_TYPE_SYSTEM_EVENT, session);
    }
}
