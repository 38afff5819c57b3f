package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.db.CounterTracker;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the event counters in step with tag changes. Plug-ins register, for each class of
 * taggable object, the counter tracker class that counts it; a CounterContext made for one tagging
 * run makes one tracker of each class, moves the counts of every object whose tag set changes, and
 * {@link #flush(TNSession) flushes} them at the end.
 */
public class CounterContext {

    private static final Log log = LogFactory.getLog(CounterContext.class);

    private static final class Registration {
        final Namespace namespace;
        final Class<? extends CounterTracker> trackerClass;

        Registration(Namespace namespace, Class<? extends CounterTracker> trackerClass) {
            this.namespace = namespace;
            this.trackerClass = trackerClass;
        }
    }

    private static final Map<Class<? extends ITagableObject>, Registration> registrations = new LinkedHashMap<Class<? extends ITagableObject>, Registration>();

    private final Map<Class<? extends CounterTracker>, CounterTracker> trackers = new LinkedHashMap<Class<? extends CounterTracker>, CounterTracker>();
    private final Map<Class<?>, Class<? extends CounterTracker>> resolved = new IdentityHashMap<Class<?>, Class<? extends CounterTracker>>();

    public static void registerCounterTracker(Namespace namespace, Class<? extends CounterTracker> counterTrackerClass,
            Class<? extends ITagableObject> objectClass) {
        synchronized (registrations) {
            registrations.put(objectClass, new Registration(namespace, counterTrackerClass));
        }
    }

    public static void deregisterAllCounterTrackers(Namespace namespace) {
        synchronized (registrations) {
            registrations.values().removeIf(r -> r.namespace.equals(namespace));
        }
    }

    /**
     * The tracker class registered for the object's class or its nearest registered superclass;
     * null when none.
     */
    static Class<? extends CounterTracker> getTrackerClass(Class<?> objectClass) {
        synchronized (registrations) {
            for (Class<?> c = objectClass; c != null; c = c.getSuperclass()) {
                Registration r = registrations.get(c);
                if (r != null) {
                    return r.trackerClass;
                }
            }
            return null;
        }
    }

    /**
     * The tracker of this context that counts the object; null when its class has none.
     */
    public CounterTracker getCounterTracker(ITagableObject object) {
        Class<? extends CounterTracker> trackerClass;
        if (resolved.containsKey(object.getClass())) {
            trackerClass = resolved.get(object.getClass());
        } else {
            trackerClass = getTrackerClass(object.getClass());
            resolved.put(object.getClass(), trackerClass);
        }
        if (trackerClass == null) {
            return null;
        }
        CounterTracker tracker = trackers.get(trackerClass);
        if (tracker == null) {
            try {
                tracker = trackerClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                log.error("Unable to make the counter tracker " + trackerClass.getName(), ex);
                resolved.put(object.getClass(), null);
                return null;
            }
            trackers.put(trackerClass, tracker);
        }
        return tracker;
    }

    /**
     * Moves the object's counts from its old tag set to its new one.
     */
    public void addToTaggableCounters(ITagableObject object, Integer tagSetIDWas, Integer tagSetIDIs, TNSession session) {
        if (tagSetIDWas == null ? tagSetIDIs == null : tagSetIDWas.equals(tagSetIDIs)) {
            return;
        }
        CounterTracker tracker = getCounterTracker(object);
        if (tracker != null) {
            tracker.addToTaggableCounters(object, tagSetIDWas, tagSetIDIs, session);
        }
    }

    public List<CounterTracker> getCounterTrackers() {
        return new ArrayList<CounterTracker>(trackers.values());
    }

    /**
     * Writes the counts the trackers hold.
     */
    public void flush(TNSession session) throws SQLException {
        for (CounterTracker tracker : trackers.values()) {
            tracker.flush(1000, session);
            tracker.saveCounterMatches(session);
        }
    }
}
