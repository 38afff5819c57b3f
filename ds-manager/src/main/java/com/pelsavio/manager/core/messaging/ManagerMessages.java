package com.pelsavio.manager.core.messaging;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.extensions.ExtensionManager;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Messages between the manager nodes that share a database: a node tells the others (and, for a
 * broadcast, itself) that something changed, such as settings or a plug-in's state. Messages are
 * kept in the primary tenant's database; every node reads the new ones with
 * {@link #processNewMessages()} and hands each to the processor of its type.
 */
public final class ManagerMessages {
    private static final Log log = LogFactory.getLog(ManagerMessages.class);

    /**
     * Messages are kept this long, so that every node has read them.
     */
    static final long MESSAGE_RETENTION_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * What a node does with a message of one type; tenantContext is the system context of the
     * tenant the message concerns (the primary tenant's when it names none).
     */
    @FunctionalInterface
    public interface MessageProcessor {
        void processMessage(Message message, Context tenantContext) throws Exception;
    }

    /**
     * One received message: its type, the tenant it concerns, its parameters and the node that
     * sent it.
     */
    public static final class Message {
        private final Type type;
        private final Integer tenantID;
        private final Integer integerParameter;
        private final String flags;
        private final Integer createrID;

        Message(Type type, Integer tenantID, Integer integerParameter, String flags, Integer createrID) {
            this.type = type;
            this.tenantID = tenantID;
            this.integerParameter = integerParameter;
            this.flags = flags;
            this.createrID = createrID;
        }

        public Type getType() {
            return type;
        }

        public Integer getTenantID() {
            return tenantID;
        }

        public Integer getIntegerParameter() {
            return integerParameter;
        }

        /**
         * The text parameter.
         */
        public String getFlags() {
            return flags;
        }

        /**
         * The manager node that sent the message.
         */
        public Integer getCreaterID() {
            return createrID;
        }
    }

    /**
     * A kind of message, known by the number stored with it. The core types are built in; plug-ins
     * register theirs with {@link #registerType}.
     */
    public static final class Type {
        private static final Map<Integer, Type> typesByDatabaseType = new ConcurrentHashMap<>();

        public static final Type NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE = core("NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE", 1);
        public static final Type NOTIFY_SETTINGS_CHANGED = core("NOTIFY_SETTINGS_CHANGED", 2);
        public static final Type RELOAD_TRUST_MANAGER_CERTIFICATES = core("RELOAD_TRUST_MANAGER_CERTIFICATES", 3);
        public static final Type RESTART_CLOUD_THREAD = core("RESTART_CLOUD_THREAD", 4);
        public static final Type RESTART_VIRTUAL_THREAD = core("RESTART_VIRTUAL_THREAD", 5);
        public static final Type NOTIFY_TENANTS_FEATURES_CHANGED = core("NOTIFY_TENANTS_FEATURES_CHANGED", 6);
        public static final Type PLUGIN_START = core("PLUGIN_START", 7, ExtensionManager.Action.START);
        public static final Type PLUGIN_STOP = core("PLUGIN_STOP", 8, ExtensionManager.Action.STOP);
        public static final Type PLUGIN_UNINSTALL = core("PLUGIN_UNINSTALL", 9, ExtensionManager.Action.UNINSTALL);
        public static final Type CANCEL_JOB = core("CANCEL_JOB", 10);

        private final Namespace namespace;
        private final String name;
        private final int databaseType;
        private volatile MessageProcessor messageProcessor;
        private volatile boolean processedBySender;

        private Type(Namespace namespace, String name, int databaseType, MessageProcessor messageProcessor) {
            this.namespace = namespace;
            this.name = name;
            this.databaseType = databaseType;
            this.messageProcessor = messageProcessor;
        }

        private static Type core(String name, int databaseType) {
            Type type = new Type(null, name, databaseType, null);
            typesByDatabaseType.put(databaseType, type);
            return type;
        }

        /**
         * A plug-in type: the receiving node repeats what the sending node did to the plug-in whose
         * ID is the string parameter.
         */
        private static Type core(String name, int databaseType, ExtensionManager.Action action) {
            Type type = core(name, databaseType);
            type.messageProcessor = (message, tenantContext) -> ExtensionManager.handleFromOtherNode("plugin", action, message.getFlags());
            return type;
        }

        /**
         * @throws IllegalArgumentException when another type has the database type
         */
        public static Type registerType(Namespace namespace, String name, int databaseType, MessageProcessor messageProcessor)
                throws IllegalArgumentException {
            Type type = new Type(namespace, name, databaseType, messageProcessor);
            Type existing = typesByDatabaseType.putIfAbsent(databaseType, type);
            if (existing != null) {
                throw new IllegalArgumentException("Manager message type " + databaseType + " is already registered as " + existing.name);
            }
            return type;
        }

        public static void deregisterTypes(Namespace namespace) {
            typesByDatabaseType.values().removeIf(type -> type.namespace != null && type.namespace.equals(namespace));
        }

        /**
         * The type stored as the number, or null when no type is registered for it.
         */
        public static Type getManagerMessageType(int databaseType) {
            return typesByDatabaseType.get(databaseType);
        }

        public String getName() {
            return name;
        }

        public int getDatabaseType() {
            return databaseType;
        }

        /**
         * Sets what this node does with messages of a core type.
         */
        public void setMessageProcessor(MessageProcessor messageProcessor) {
            this.messageProcessor = messageProcessor;
        }

        /**
         * Sets what every node, the sending one included, does with messages of a core type.
         */
        public void setMessageProcessorOfEveryNode(MessageProcessor messageProcessor) {
            this.messageProcessor = messageProcessor;
            this.processedBySender = true;
        }

        MessageProcessor getMessageProcessor() {
            return messageProcessor;
        }

        @Override
        public String toString() {
            return name + "(" + databaseType + ")";
        }
    }

    /**
     * ID of the last message this node has read; null until the first read, which starts after the
     * messages already there.
     */
    private static Long lastProcessedMessageID = null;

    private ManagerMessages() {
    }

    /**
     * Leaves a message for the other nodes. A null type (a plug-in type that is not registered)
     * is skipped. Failures are logged, as the change itself has been made.
     */
    public static void createManagerMessage(Type type, Integer integerParameter, String stringParameter, ILimitedContext context) {
        if (type == null) {
            log.warn("Manager message of an unregistered type not sent");
            return;
        }
        ManagerMessage message = new ManagerMessage();
        message.setType(type.getDatabaseType());
        message.setTenantID(context != null && context.getTenantInfo() != null ? context.getTenantInfo().getID() : null);
        message.setSourceManagerNodeID(ManagerGlobals.getManagerNodeID());
        message.setIntegerParameter(integerParameter);
        message.setStringParameter(stringParameter);
        message.setCreateTime(new Date());
        SystemContext t0Context = Tenants.t0SystemContext();
        try (T0Transaction transaction = t0Context.beginT0Transaction()) {
            ManagerMessagePeer.doInsert(message, transaction);
            t0Context.commit(transaction);
        } catch (SQLException e) {
            log.error("Failed to send manager message " + type, e);
        }
    }

    /**
     * Tells every node, this one included, of the change.
     */
    public static void broadcast(Type type, ILimitedContext context) {
        createManagerMessage(type, null, null, context);
        if (type == null) {
            return;
        }
        process(new Message(type, context != null && context.getTenantInfo() != null ? context.getTenantInfo().getID() : null,
                null, null, ManagerGlobals.getManagerNodeID()));
    }

    /**
     * Reads the messages left since the last call and processes those that other nodes sent (and
     * this node's own of a type that every node processes), then removes messages older than an
     * hour. The first call only marks where reading starts.
     *
     * @return how many messages were processed
     */
    public static synchronized int processNewMessages() throws SQLException {
        SystemContext t0Context = Tenants.getT0SystemContext();
        Integer thisNode = ManagerGlobals.getManagerNodeID();
        int processed = 0;
        try (T0Transaction transaction = t0Context.beginT0Transaction()) {
            Criteria criteria = new Criteria();
            if (lastProcessedMessageID != null) {
                criteria = new Criteria(new Where(ManagerMessage.MANAGERMESSAGEID, Where.GREATER_THAN, Types.Type.BIGINT, lastProcessedMessageID));
            }
            List<ManagerMessage> messages = ManagerMessagePeer.doSelect(criteria, transaction);
            messages.sort((m1, m2) -> m1.getManagerMessageID().compareTo(m2.getManagerMessageID()));
            boolean firstRead = lastProcessedMessageID == null;
            for (ManagerMessage stored : messages) {
                lastProcessedMessageID = stored.getManagerMessageID();
                Type type = Type.getManagerMessageType(stored.getType());
                if (firstRead || (thisNode != null && thisNode.equals(stored.getSourceManagerNodeID()) && (type == null || !type.processedBySender))) {
                    continue;
                }
                if (type != null) {
                    process(new Message(type, stored.getTenantID(), stored.getIntegerParameter(),
                            stored.getStringParameter(), stored.getSourceManagerNodeID()));
                    processed++;
                }
            }
            if (lastProcessedMessageID == null) {
                lastProcessedMessageID = 0L;
            }
            ManagerMessagePeer.doDelete(new Where(ManagerMessage.CREATETIME, Where.LESS_THAN, Types.Type.TIMESTAMP,
                    new Date(System.currentTimeMillis() - MESSAGE_RETENTION_MS)), transaction);
            t0Context.commit(transaction);
        }
        return processed;
    }

    private static void process(Message message) {
        MessageProcessor processor = message.getType().getMessageProcessor();
        if (processor == null) {
            return;
        }
        try {
            Context tenantContext = message.getTenantID() == null ? Tenants.t0SystemContext()
                    : Tenants.getTenantSystemContext(message.getTenantID());
            processor.processMessage(message, tenantContext);
        } catch (Exception e) {
            log.error("Failed to process manager message " + message.getType(), e);
        }
    }
}
