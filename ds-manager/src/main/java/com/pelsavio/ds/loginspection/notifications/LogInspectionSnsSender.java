/*
 * Sends log inspection events through the shared processEventList of AbstractSnsSender, labelled
 * with the LOGINSPECTION event type name. A nested factory creates the sender and, when its class
 * is initialized, registers that event type name with AdvancedSettingPlugin together with a
 * resource key in the log inspection namespace.
 */
package com.pelsavio.ds.loginspection.notifications;

import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.AbstractSnsSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

public class LogInspectionSnsSender extends AbstractSnsSender
{
    private static final long serialVersionUID = 1L;

    /**
     * Resource key paired with the event type name in the registration below.
     */
    private static final Resource USED_WITH_LOGINSPECTION = new Resource(LogInspectionPluginConstants.NAMESPACE,
                    "eventProperties.usedWith.loginspection");

    public static class LogInspectionSnsSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory
    {
        /**
         * Runs once when the factory class is initialized, which happens before this factory can
         * create any sender, and independently of when LogInspectionSnsSender itself is loaded.
         */
        static
        {
            AdvancedSettingPlugin.registerSnsEventType(LogInspectionPluginConstants.NAMESPACE,
                            new AdvancedSettingPlugin.SnsEventType(EventType.LOGINSPECTION.toString(),
                                            LogInspectionSnsSender.USED_WITH_LOGINSPECTION));
        }

        @Override
        public AbstractNotificationSender createSender(final ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception
        {
            return new LogInspectionSnsSender(context, telemetryPublisher);
        }
    }

    public LogInspectionSnsSender(final ILimitedContext connection, IDSTelemetry telemetryPublisher) throws Exception
    {
        super(connection, telemetryPublisher);
    }

    @Override
    public boolean runOnType(int type)
    {
        return type == 16;
    }

    /**
     * Hands the whole list to processEventList without filtering it here, using the LOGINSPECTION
     * name as the event type label.
     */
    @Override
    public void processListImpl(final List<? extends ITagableObject> eventList, TNSession session) throws Exception
    {
        processEventList(eventList, EventType.LOGINSPECTION.toString(), session);
    }
}
