package com.pelsavio.ds.platform.objects.ui;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dranotix.persistence1.IReadablePropertiesMap;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * Opens the target of a system event: for the event's target type, loads the target object and
 * gives the script that opens its screen. Viewers are registered per target type, which is the
 * event's target type name (by default the simple name of the target's class).
 *
 * @param <T> the target's class
 */
public abstract class AbstractSystemEventViewer<T extends IReadablePropertiesMap> {

    private static final class Registration {
        final Namespace namespace;
        final AbstractSystemEventViewer<?> viewer;

        Registration(Namespace namespace, AbstractSystemEventViewer<?> viewer) {
            this.namespace = namespace;
            this.viewer = viewer;
        }
    }

    private static final Map<String, Registration> viewers = new ConcurrentHashMap<String, Registration>();

    /**
     * Registers the viewer for the target type name; a later registration for the same name
     * replaces it.
     */
    public static void registerViewer(Namespace namespace, String targetTypeName,
            AbstractSystemEventViewer<? extends IReadablePropertiesMap> viewer) {
        if (targetTypeName == null || viewer == null) {
            throw new IllegalArgumentException("target type and viewer are required");
        }
        viewers.put(targetTypeName, new Registration(namespace, viewer));
    }

    /**
     * Registers the viewer for the target class (its simple name is the target type).
     */
    public static void registerViewer(Namespace namespace, Class<?> targetClass,
            AbstractSystemEventViewer<? extends IReadablePropertiesMap> viewer) {
        registerViewer(namespace, targetClass.getSimpleName(), viewer);
    }

    public static void deregisterAllViewers(Namespace namespace) {
        viewers.values().removeIf(r -> r.namespace == null ? namespace == null : r.namespace.equals(namespace));
    }

    /**
     * @return the viewer registered for the target type, or null
     */
    @SuppressWarnings("unchecked")
    public static <V extends IReadablePropertiesMap> AbstractSystemEventViewer<V> getViewer(String targetTypeName) {
        if (targetTypeName == null) {
            return null;
        }
        Registration r = viewers.get(targetTypeName);
        return r == null ? null : (AbstractSystemEventViewer<V>) r.viewer;
    }

    /**
     * Loads the target.
     *
     * @throws SQLException also (as ObjectNotFoundSQLException) when it no longer exists
     */
    public abstract T getStoredObject(Long targetID, TNSession session) throws SQLException;

    /**
     * Whether the user may open the target.
     *
     * @throws IllegalStateException when the user must not see the target
     */
    public abstract boolean canView(Long targetID, T persistentObject, TNSession session) throws IllegalStateException;

    /**
     * @return the JavaScript that opens the target's screen
     */
    public abstract String getViewLink(Long targetID, T persistentObject, TNSession session);
}
