package com.dranotix.commoncore.util;

import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listeners that a class keeps for everyone (for example plug-ins that follow a screen's
 * actions). A listener that fails is logged and the others still hear the event.
 */
public class StaticEventListenerList {
    private static final Log log = LogFactory.getLog(StaticEventListenerList.class);

    private final CopyOnWriteArrayList<StaticEventListener> listeners = new CopyOnWriteArrayList<>();

    public void add(StaticEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void remove(StaticEventListener listener) {
        listeners.remove(listener);
    }

    public void fire(StaticEvent event, UserContext context) {
        for (StaticEventListener l : listeners) {
            try {
                l.eventFired(event, context);
            } catch (RuntimeException e) {
                log.error("Static event listener failed", e);
            }
        }
    }
}
