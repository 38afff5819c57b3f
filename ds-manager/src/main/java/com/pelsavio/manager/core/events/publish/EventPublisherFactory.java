package com.pelsavio.manager.core.events.publish;

import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.EventsComponentFactory;

/**
 * Gives the publisher that events go through: the event store configured for the manager (see
 * {@link EventsComponentFactory}).
 */
public final class EventPublisherFactory {

    private EventPublisherFactory() {
    }

    /**
     * @throws Exception when the event store cannot be set up
     */
    public static IJsonEventPublisher getPublisherBySettings(TNSession session) throws Exception {
        return new EventStoragePublisher(EventsComponentFactory.getEventStorage());
    }
}
