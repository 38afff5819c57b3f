package com.dranotix.manager.core.notifications;

import com.pelsavio.manager.core.events.JSONEvent;

/**
 * An event that can be published to an Amazon SNS topic.
 */
public interface ISnsEvent {

    /**
     * The fields of the event as published.
     */
    JSONEvent getJsonEventForSns();

    /**
     * The path of the event's icon.
     */
    String getIcon();
}
