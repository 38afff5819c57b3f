package com.dranotix.manager.core.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Names of objects by ID for lists of events: the object's current name while it exists, else the
 * name it had when last audited, else "unknown". Names are looked up once per provider, so a
 * provider serves one request.
 *
 * @param <T> the type of the IDs
 */
public abstract class NameProvider<T> {

    protected static final Log log = LogFactory.getLog(NameProvider.class);

    private final TNSession session;

    /** Names of existing objects, and null for IDs known not to exist. */
    private final Map<T, String> current = new HashMap<>();

    /** Names from the audit history of objects that no longer exist. */
    private final Map<T, String> audited = new HashMap<>();

    protected NameProvider(TNSession session) {
        this.session = session;
    }

    protected TNSession getSession() {
        return session;
    }

    /**
     * The name of the existing object, or null when there is none.
     */
    protected abstract String getNameFromCache(T id) throws SQLException;

    /**
     * The name the object had in its last audit record, or null.
     */
    protected abstract String getNameFromAudit(T id) throws SQLException;

    protected String getUnknown(Locale locale) {
        return ResourceManager.getInstance(locale, CoreNamespace.CNS.getResourceBundleKey()).getString("all.unknown");
    }

    /**
     * Remembers the name of an existing object read elsewhere.
     */
    protected void putName(T id, String name) {
        current.put(id, name);
    }

    private String currentName(T id) {
        if (current.containsKey(id)) {
            return current.get(id);
        }
        String name = null;
        try {
            name = getNameFromCache(id);
        } catch (SQLException e) {
            log.warn("Unable to read the name of " + id, e);
        }
        current.put(id, name);
        return name;
    }

    /**
     * Whether the object exists now.
     */
    public boolean doesExist(T id) {
        return id != null && currentName(id) != null;
    }

    public String getName(T id, Locale locale) {
        return getName(id, locale, null);
    }

    /**
     * The current name; for an object that no longer exists, the name recorded with the event
     * (fallbackName) when there is one, else its last audited name, else "unknown".
     */
    public String getName(T id, Locale locale, String fallbackName) {
        if (id == null) {
            return fallbackName != null && !fallbackName.isEmpty() ? fallbackName : getUnknown(locale);
        }
        String name = currentName(id);
        if (name != null) {
            return name;
        }
        if (fallbackName != null && !fallbackName.isEmpty()) {
            return fallbackName;
        }
        if (!audited.containsKey(id)) {
            String auditName = null;
            try {
                auditName = getNameFromAudit(id);
            } catch (SQLException e) {
                log.warn("Unable to read the audited name of " + id, e);
            }
            audited.put(id, auditName);
        }
        String auditName = audited.get(id);
        return auditName != null ? auditName : getUnknown(locale);
    }
}
