package com.dranotix.commoncore.webclient.helpers;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The progress objects of the running tasks, by the id (guid) the page polls with. Entries that
 * nobody removed are dropped once they have not changed for a day.
 */
public final class ProgressPool {

    private static final long STALE_MILLIS = 24L * 60 * 60 * 1000;

    private static final Map<String, Progress> pool = new ConcurrentHashMap<String, Progress>();

    private ProgressPool() {
    }

    /** A new progress registered under the id (replacing any other one). */
    public static Progress getInstance(String guid) {
        return register(new Progress(guid, false));
    }

    /**
     * A new progress registered under the id, which the poll that sees it complete removes.
     */
    public static Progress getAutoDeregisterInstance(String guid) {
        return register(new Progress(guid, true));
    }

    private static Progress register(Progress progress) {
        removeStale();
        if (progress.getGuid() != null) {
            pool.put(progress.getGuid(), progress);
        }
        return progress;
    }

    /** The progress registered under the id, or null. */
    public static Progress getProgress(String guid) {
        return guid == null ? null : pool.get(guid);
    }

    public static void deregister(String guid) {
        if (guid != null) {
            pool.remove(guid);
        }
    }

    private static void removeStale() {
        long limit = System.currentTimeMillis() - STALE_MILLIS;
        for (Iterator<Progress> it = pool.values().iterator(); it.hasNext();) {
            if (it.next().getLastChange() < limit) {
                it.remove();
            }
        }
    }
}
