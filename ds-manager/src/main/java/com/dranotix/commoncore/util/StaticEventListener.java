package com.dranotix.commoncore.util;

import com.pelsavio.ds.platform.objects.mt.UserContext;

/**
 * Hears events fired on a static listener list, with the user whose action fired them.
 */
public interface StaticEventListener {
    void eventFired(StaticEvent event, UserContext context);
}
