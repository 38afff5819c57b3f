package com.dranotix.manager.core.util;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * The task type choices of the event-based task screens, valued as the scheduled task screens'
 * are ("namespace:type number", see ScheduledTaskUtilities).
 */
public class EventBasedTaskUtilities
{
    /** The options of the event-based task types visible in the session, the given one selected. */
    public static String getTypeSelectOptions(Namespace selectedNamespace, int selectedType, TNSession session)
    {
        return ScheduledTaskUtilities.getTypeSelectOptions(selectedNamespace, selectedType, false, session);
    }
}
