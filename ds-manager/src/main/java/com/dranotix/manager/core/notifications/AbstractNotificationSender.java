/*
 * Keeps a registry of notification sender factories keyed by namespace, with the two core system
 * event factories added when the class loads, and builds one sender per factory for a tenant
 * through createSenders. Subclasses hold the tenant context and telemetry publisher and choose the
 * event types they handle in runOnType. They receive non-empty event batches through processList,
 * which passes them on to processListImpl.
 */
package com.dranotix.manager.core.notifications;

import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base of notification senders made per tenant by a registered
 * {@link AbstractNotificationSenderFactory}. {@link #processList} hands the events to
 * {@link #processListImpl}.
 */
public abstract class AbstractNotificationSender implements INotificationSender, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(AbstractNotificationSender.class);

    /**
     * Makes a tenant's sender.
     */
    public abstract static class AbstractNotificationSenderFactory {
        public abstract INotificationSender createSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception;
    }

    private static final ThingsByNamespace<AbstractNotificationSenderFactory> factories = new ThingsByNamespace<AbstractNotificationSenderFactory>();

    static {
        // Both built-in factories go under the core namespace, which
        // deregisterAllNotificationSenderFactories refuses to clear, so they stay registered.
        factories.addTo(CoreNamespace.CNS, new SystemEventSnsSender.SystemEventSnsSenderFactory());
        factories.addTo(CoreNamespace.CNS, new SystemEventNotificationSender.SystemEventNotificationSenderFactory());
    }

    public static void registerNotificationSenderFactory(Namespace namespace, AbstractNotificationSenderFactory factory) {
        synchronized (factories) {
            factories.addTo(namespace, factory);
        }
    }

    public static void deregisterAllNotificationSenderFactories(Namespace namespace) {
        // A null or core namespace is ignored, so deregistering a plugin's namespace cannot remove
        // the core factories.
        if (namespace == null || namespace.isCore()) {
            return;
        }
        synchronized (factories) {
            factories.removeAllFrom(namespace);
        }
    }

    public static List<AbstractNotificationSenderFactory> getNotificationSenderFactories() {
        synchronized (factories) {
            // The list is copied under the lock, so createSenders can iterate over it and call the
            // factories without holding the lock while registrations change.
            return new ArrayList<AbstractNotificationSenderFactory>(factories.getAll());
        }
    }

    /**
     * A sender of each registered factory for a tenant; factories that fail are left out.
     */
    public static List<INotificationSender> createSenders(ILimitedContext context, IDSTelemetry telemetryPublisher) {
        List<INotificationSender> senders = new ArrayList<INotificationSender>();
        for (AbstractNotificationSenderFactory factory : getNotificationSenderFactories()) {
            try {
                // A null result is skipped, and an exception is logged and drops only that
                // factory's sender, so the remaining factories still run.
                INotificationSender sender = factory.createSender(context, telemetryPublisher);
                if (sender != null) {
                    senders.add(sender);
                }
            } catch (Exception ex) {
                log.error("Unable to make a notification sender with " + factory.getClass().getName(), ex);
            }
        }
        return senders;
    }

    /**
     * Both fields are transient, so a sender that is deserialized has both of them as null.
     */
    protected final transient ILimitedContext context;
    protected final transient IDSTelemetry telemetryPublisher;

    protected AbstractNotificationSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
        this.context = context;
        this.telemetryPublisher = telemetryPublisher;
    }

    public ILimitedContext getContext() {
        return context;
    }

    public IDSTelemetry getTelemetryPublisher() {
        return telemetryPublisher;
    }

    @Override
    public abstract boolean runOnType(int type);

    /**
     * Does nothing by default, and subclasses may override it for work before a batch of the given
     * type.
     */
    @Override
    public void preProcess(int type, TNSession session) throws Exception {
    }

    @Override
    public void processList(List<? extends ITagableObject> events, TNSession session) throws Exception {
        // Null or empty batches return here, so processListImpl gets at least one event when
        // called through processList.
        if (events == null || events.isEmpty()) {
            return;
        }
        processListImpl(events, session);
    }

    /**
     * Sends a batch of events; does nothing unless overridden.
     */
    public void processListImpl(List<? extends ITagableObject> events, TNSession session) throws Exception {
    }
}
