package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.EventNotificationSender;

/**
 * Notification related functions
 */
public class NotificationManager extends AbstractManager {

    NotificationManager(Platform platform) {
        super(platform);
    }

    /**
     * Register the factory for the specified feature which creates the appropriate
     * EventNotifier.
     * 
     * @param feature
     * @param factory
     */
    public void registerEventNotificationFactory(String feature,
            EventNotificationSender.EventNotificationSenderFactory factory) {
        // Stored under this platform's namespace together with the feature, so deregisterAll can
        // drop it by namespace alone.
        EventNotificationSender.registerEventNotificationFactory(platform.getNamespace(), feature, factory);
    }

    /**
     * Register the factory for the appropriate notification sender
     * 
     * @param factory
     */
    public void registerNotificationSenderFactory(AbstractNotificationSender.AbstractNotificationSenderFactory factory) {
        AbstractNotificationSender.registerNotificationSenderFactory(platform.getNamespace(), factory);
    }

    @Override
    public void deregisterAll() {
        // Both registries are cleared only for this namespace; factories registered by other
        // namespaces stay in place.
        EventNotificationSender.deregisterAllEventNotifiers(platform.getNamespace());
        AbstractNotificationSender.deregisterAllNotificationSenderFactories(platform.getNamespace());
    }

}
