package com.dranotix.commoncore.images;

import com.dranotix.commoncore.util.SecurityUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pictures drawn for pages, kept until the browser fetches them from the image servlet by
 * the key that render gives. A picture is only given to the tenant it was drawn for, and is
 * forgotten after ten minutes.
 */
public class GraphCache {

    static final long LIFETIME_MILLIS = 10L * 60 * 1000;
    private static final int MAX_ENTRIES = 5000;

    private static class Entry {
        final Integer tenantID;
        final Graph graph;
        final long created = System.currentTimeMillis();

        Entry(Integer tenantID, Graph graph) {
            this.tenantID = tenantID;
            this.graph = graph;
        }
    }

    private static final Map<String, Entry> cache = new ConcurrentHashMap<>();

    private GraphCache() {
    }

    /**
     * Draws the picture and keeps it.
     *
     * @return the key that the image servlet serves it by (URL-safe, without dots)
     */
    public static String render(Graph graph, ILimitedContext context) throws Exception {
        graph.draw();
        purge();
        String key = graph.getKey() + "_" + Long.toHexString(SecurityUtilities.getSecureRandom().nextLong() & Long.MAX_VALUE);
        cache.put(key, new Entry(tenantOf(context), graph));
        return key;
    }

    public static boolean contains(String key, ILimitedContext context) {
        Entry e = cache.get(key);
        return e != null && fresh(e) && sameTenant(e, context);
    }

    /**
     * @return the picture, or null when there is none for this tenant under the key
     */
    public static Graph get(String key, ILimitedContext context) {
        Entry e = cache.get(key);
        if (e == null || !fresh(e) || !sameTenant(e, context)) {
            return null;
        }
        if (e.graph.removeFromCacheAfterRetrieve) {
            cache.remove(key);
        }
        return e.graph;
    }

    private static Integer tenantOf(ILimitedContext context) {
        return context == null || context.getTenantInfo() == null ? null : context.getTenantInfo().getID();
    }

    private static boolean sameTenant(Entry e, ILimitedContext context) {
        return java.util.Objects.equals(e.tenantID, tenantOf(context));
    }

    private static boolean fresh(Entry e) {
        return System.currentTimeMillis() - e.created < LIFETIME_MILLIS;
    }

    private static void purge() {
        for (Iterator<Entry> it = cache.values().iterator(); it.hasNext();) {
            if (!fresh(it.next())) {
                it.remove();
            }
        }
        if (cache.size() > MAX_ENTRIES) {
            long oldest = Long.MAX_VALUE;
            String oldestKey = null;
            for (Map.Entry<String, Entry> me : cache.entrySet()) {
                if (me.getValue().created < oldest) {
                    oldest = me.getValue().created;
                    oldestKey = me.getKey();
                }
            }
            if (oldestKey != null) {
                cache.remove(oldestKey);
            }
        }
    }
}
