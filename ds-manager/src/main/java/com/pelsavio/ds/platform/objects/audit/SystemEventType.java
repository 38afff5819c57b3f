package com.pelsavio.ds.platform.objects.audit;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A type of system event that a module records: its number (unique among all event types), name,
 * severity, title and description, and whether it audits a change of an object (created, updated,
 * deleted) of a class. Made with {@link SystemEventTypeBuilder}; modules register their types
 * (SystemEventManager) so that events can be looked up by number.
 */
public class SystemEventType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The change of an object that an event type audits, if any.
     */
    public enum AuditType {
        NONE, CREATED, UPDATED, DELETED
    }

    private static final Map<Integer, SystemEventType> byNumber = new ConcurrentHashMap<>();
    private static final Map<Integer, Namespace> namespaces = new ConcurrentHashMap<>();

    private final int number;
    private final String name;
    private final int severity;
    private final Resource title;
    private final Resource description;
    private final Resource helpLink;
    private final AuditType auditType;
    private final Class<?> auditClass;
    private final boolean eventOriginDefaultIsAgent;
    private final boolean recordEventByDefault;
    private final boolean notifyByDefault;

    private SystemEventType(SystemEventTypeBuilder b) {
        this.number = b.number;
        this.name = b.name;
        this.severity = b.severity;
        this.title = b.title;
        this.description = b.description;
        this.helpLink = b.helpLink;
        this.auditType = b.auditType;
        this.auditClass = b.auditClass;
        this.eventOriginDefaultIsAgent = b.eventOriginDefaultIsAgent;
        this.recordEventByDefault = !b.doNotRecordEventByDefault;
        this.notifyByDefault = !b.doNotNotifyByDefault;
    }

    /**
     * Builds an event type: the number, then the name, severity, title and the optional parts.
     */
    public static class SystemEventTypeBuilder {
        private final int number;
        private String name;
        private int severity;
        private Resource title;
        private Resource description;
        private Resource helpLink;
        private AuditType auditType = AuditType.NONE;
        private Class<?> auditClass;
        private boolean eventOriginDefaultIsAgent;
        private boolean doNotRecordEventByDefault;
        private boolean doNotNotifyByDefault;

        public SystemEventTypeBuilder(int number) {
            this.number = number;
        }

        public SystemEventTypeBuilder name(String name) {
            this.name = name;
            return this;
        }

        public SystemEventTypeBuilder severity(int severity) {
            this.severity = severity;
            return this;
        }

        public SystemEventTypeBuilder title(Resource title) {
            this.title = title;
            return this;
        }

        public SystemEventTypeBuilder description(Resource description) {
            this.description = description;
            return this;
        }

        /**
         * @param helpLink the link to the help on events of the type (shown beside the description)
         */
        public SystemEventTypeBuilder helpLink(Resource helpLink) {
            this.helpLink = helpLink;
            return this;
        }

        public SystemEventTypeBuilder auditType(AuditType auditType) {
            this.auditType = auditType;
            return this;
        }

        public SystemEventTypeBuilder auditClass(Class<?> auditClass) {
            this.auditClass = auditClass;
            return this;
        }

        /**
         * @param agent whether events of the type come from the agent unless told otherwise
         */
        public SystemEventTypeBuilder eventOriginDefaultIsAgent(boolean agent) {
            this.eventOriginDefaultIsAgent = agent;
            return this;
        }

        public SystemEventTypeBuilder doNotRecordEventByDefault(boolean doNotRecord) {
            this.doNotRecordEventByDefault = doNotRecord;
            return this;
        }

        public SystemEventTypeBuilder doNotNotifyByDefault(boolean doNotNotify) {
            this.doNotNotifyByDefault = doNotNotify;
            return this;
        }

        public SystemEventType build() {
            if (name == null || title == null) {
                throw new IllegalStateException("System event type " + number + " needs a name and a title");
            }
            return new SystemEventType(this);
        }
    }

    /**
     * @throws IllegalArgumentException when another type has the number
     */
    public static void registerType(Namespace namespace, SystemEventType type) {
        synchronized (byNumber) {
            SystemEventType existing = byNumber.get(type.number);
            if (existing != null && existing != type && !existing.name.equals(type.name)) {
                throw new IllegalArgumentException("System event number " + type.number + " is used by " + existing.name
                                + " and " + type.name);
            }
            byNumber.put(type.number, type);
            namespaces.put(type.number, namespace);
        }
    }

    public static void deregisterSystemType(Namespace namespace, SystemEventType type) {
        synchronized (byNumber) {
            if (namespace.equals(namespaces.get(type.number))) {
                byNumber.remove(type.number);
                namespaces.remove(type.number);
            }
        }
    }

    public static void deregisterAllSystemEvents(Namespace namespace) {
        synchronized (byNumber) {
            for (Integer n : new ArrayList<>(namespaces.keySet())) {
                if (namespace.equals(namespaces.get(n))) {
                    byNumber.remove(n);
                    namespaces.remove(n);
                }
            }
        }
    }

    /**
     * @return the registered type with the number, or null
     */
    public static SystemEventType getType(int number) {
        return byNumber.get(number);
    }

    /**
     * @return the registered types, by number
     */
    public static SystemEventType[] values() {
        List<SystemEventType> l = new ArrayList<>(byNumber.values());
        l.sort((a, b) -> Integer.compare(a.number, b.number));
        return l.toArray(new SystemEventType[0]);
    }

    public int getNumber() {
        return number;
    }

    /** The event's number as stored in the events' Number column (same as {@link #getNumber()}). */
    public int getEventID() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getSeverity() {
        return severity;
    }

    public Resource getTitleResource() {
        return title;
    }

    /**
     * @return the description, or null when the type has none
     */
    public Resource getDescriptionResource() {
        return description;
    }

    /**
     * @return the link to the help on events of the type, or null when the type has none
     */
    public Resource getHelpLinkResource() {
        return helpLink;
    }

    public AuditType getAuditType() {
        return auditType;
    }

    public Class<?> getAuditClass() {
        return auditClass;
    }

    public boolean isEventOriginDefaultIsAgent() {
        return eventOriginDefaultIsAgent;
    }

    public boolean isRecordEventByDefault() {
        return recordEventByDefault;
    }

    public boolean isNotifyByDefault() {
        return notifyByDefault;
    }

    @Override
    public String toString() {
        return name;
    }
}
