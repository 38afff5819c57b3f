package com.dranotix.manager.core.notifications;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.core.dstelemetry.metricevents.EventForwarderTelemetryEvent;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.SyslogServer;
import com.dranotix.manager.core.util.Syslogger;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.IOException;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Forwards the events of a feature to syslog servers. Each computer's events go to the syslog
 * configuration its setting "settings.configuration.syslogConfigurationID.&lt;feature&gt;" (of the
 * feature's plug-in) names; "0", an unknown configuration or one the agents send to directly means
 * the manager does not forward them. Plug-ins subclass it for their events and register a
 * {@link EventNotificationSenderFactory} for their feature.
 */
public abstract class EventNotificationSender implements INotificationSender, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * After this many network failures in one batch the rest of the batch is skipped.
     */
    public static final int DEFAULT_SKIP_THRESHOLD = 5;

    public static final String SETTING_KEY_PREFIX = "settings.configuration.syslogConfigurationID.";

    /**
     * Makes the sender of a feature for a tenant.
     */
    public abstract static class EventNotificationSenderFactory {
        public abstract EventNotificationSender createSender(String syslogCode, TNSession session, IDSTelemetry telemetryPublisher) throws Exception;
    }

    private static final class Registration {
        final Namespace namespace;
        final String feature;
        final EventNotificationSenderFactory factory;

        Registration(Namespace namespace, String feature, EventNotificationSenderFactory factory) {
            this.namespace = namespace;
            this.feature = feature;
            this.factory = factory;
        }
    }

    private static final List<Registration> registrations = new ArrayList<Registration>();

    public static void registerEventNotificationFactory(Namespace namespace, String feature, EventNotificationSenderFactory factory) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.feature.equals(feature));
            registrations.add(new Registration(namespace, feature, factory));
        }
    }

    public static void deregisterAllEventNotifiers(Namespace namespace) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.namespace.equals(namespace));
        }
    }

    /**
     * A sender for each registered feature for a tenant; features whose factory fails are left out.
     */
    public static List<EventNotificationSender> createSenders(TNSession session, IDSTelemetry telemetryPublisher) {
        List<Registration> all;
        synchronized (registrations) {
            all = new ArrayList<Registration>(registrations);
        }
        List<EventNotificationSender> senders = new ArrayList<EventNotificationSender>();
        for (Registration registration : all) {
            try {
                EventNotificationSender sender = registration.factory.createSender(registration.feature, session, telemetryPublisher);
                if (sender != null) {
                    senders.add(sender);
                }
            } catch (Exception ex) {
                LogFactory.getLog(EventNotificationSender.class).error("Unable to make the syslog sender of " + registration.feature, ex);
            }
        }
        return senders;
    }

    /**
     * An ID and a name parsed from a summary reason such as "1002773 - Rule name".
     */
    public static class IDAndName implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String id;
        public final String name;

        public IDAndName(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return id + " " + name;
        }
    }

    private static final Pattern REASON = Pattern.compile("^\\s*(\\d+)\\s*-\\s*(.*)$", Pattern.DOTALL);

    /**
     * Splits "1002773 - Rule name" into the ID and the name. A reason without a leading number
     * (a custom rule) gets the default ID; a number below idOffset is moved up by it.
     */
    public static IDAndName parseSummaryReason(String summaryReason, int defaultID, int idOffset) {
        String reason = summaryReason == null ? "" : summaryReason;
        Matcher matcher = REASON.matcher(reason);
        if (matcher.matches()) {
            try {
                long number = Long.parseLong(matcher.group(1));
                if (idOffset > 0 && number < idOffset) {
                    number += idOffset;
                }
                return new IDAndName(String.valueOf(number), matcher.group(2).trim());
            } catch (NumberFormatException ex) {
                // too long a number: keep the reason whole
            }
        }
        return new IDAndName(String.valueOf(defaultID), reason.trim());
    }

    protected final transient Log log = LogFactory.getLog(getClass());
    protected final String feature;
    protected final String syslogCode;
    protected final transient IDSTelemetry telemetryPublisher;
    protected transient Syslogger logger = new Syslogger();
    /** the server of the event being sent */
    protected transient SyslogServer syslogServer;

    private final transient Map<Integer, SyslogServer> serversByHost = new HashMap<Integer, SyslogServer>();
    private final transient Map<Integer, Host> hosts = new HashMap<Integer, Host>();
    private final transient Map<Integer, SyslogServer> serversByConfiguration = new HashMap<Integer, SyslogServer>();
    private transient IHostSettingInfo setting;
    private transient boolean settingLooked;

    protected int forwardSuccessCounter;
    protected int forwardFailureCounter;

    /**
     * @param feature - the feature code the factory was registered with, such as "INTEGRITY"
     */
    public EventNotificationSender(String feature, TNSession session, IDSTelemetry telemetryPublisher) throws Exception {
        this.feature = feature;
        this.syslogCode = feature;
        this.telemetryPublisher = telemetryPublisher;
    }

    public String getFeature() {
        return feature;
    }

    @Override
    public abstract boolean runOnType(int type);

    @Override
    public void preProcess(int type, TNSession session) throws Exception {
    }

    @Override
    public abstract void processList(List<? extends ITagableObject> events, TNSession session) throws Exception;

    /**
     * Makes a value safe for a syslog message; as is unless overridden.
     */
    public String sanatize(String value) {
        return value;
    }

    /**
     * The host setting naming the syslog configuration of a feature; null when no plug-in defines it.
     */
    static IHostSettingInfo findSetting(String syslogCode) {
        String suffix = SETTING_KEY_PREFIX + syslogCode;
        for (ISettingInfo info : SettingInfo.getRegisteredSettings()) {
            if (info instanceof IHostSettingInfo && info.getKey() != null && info.getKey().endsWith(suffix)) {
                return (IHostSettingInfo) info;
            }
        }
        return null;
    }

    /**
     * The syslog server a computer's events of the feature go to; null when the manager does not
     * forward them.
     */
    protected SyslogServer getSyslogServer(String syslogCode, Integer hostID, TNSession session) throws SQLException {
        if (serversByHost.containsKey(hostID)) {
            return serversByHost.get(hostID);
        }
        if (!settingLooked) {
            setting = findSetting(syslogCode);
            settingLooked = true;
        }
        SyslogServer server = null;
        if (setting != null) {
            Integer securityProfileID = null;
            if (hostID != null) {
                Host host = getHost(hostID, session);
                securityProfileID = host == null ? null : host.getSecurityProfileID();
            }
            String value = Settings.loadHostSettingWithSecurityProfile(setting, hostID, securityProfileID, session).getValueAsString();
            Integer configurationID = TNSettingInfo.TNSettingInfoSyslogConfiguration.getSyslogConfigurationID(value);
            if (configurationID != null) {
                server = getSyslogServerOfConfiguration(configurationID, session);
            }
        }
        serversByHost.put(hostID, server);
        return server;
    }

    /**
     * The server of a syslog configuration; null when it does not exist or agents send to it directly.
     */
    protected SyslogServer getSyslogServerOfConfiguration(Integer configurationID, TNSession session) throws SQLException {
        if (serversByConfiguration.containsKey(configurationID)) {
            return serversByConfiguration.get(configurationID);
        }
        SyslogServer server = null;
        SyslogConfiguration configuration = SyslogConfigurationPeer.retrieveByPK(configurationID, session);
        if (configuration != null && !configuration.isDirect()) {
            server = new SyslogServer(configuration, session.getContext());
        }
        serversByConfiguration.put(configurationID, server);
        return server;
    }

    /**
     * The computer of an event (read once per sender); null when it no longer exists.
     */
    protected Host getHost(Integer hostID, TNSession session) throws SQLException {
        if (!hosts.containsKey(hostID)) {
            Host host = null;
            try {
                host = HostPeer.retrieveByPK(hostID, session);
            } catch (ObjectNotFoundSQLException e) {
                // deleted since the event
            }
            hosts.put(hostID, host);
        }
        return hosts.get(hostID);
    }

    /**
     * Appends the computer the event is from to a message in the basic syslog format: " HOST=" and its
     * hostname, as read when its syslog server was looked up (its ID when it was not).
     */
    protected void appendHostIdentity(StringBuilder message, Integer hostID) {
        if (hostID == null) {
            return;
        }
        Host host = hosts.get(hostID);
        String hostname = host == null || host.getHostname() == null ? String.valueOf(hostID) : host.getHostname();
        message.append(" HOST=").append(sanatize(hostname));
    }

    /**
     * Whether a send failed because the server could not be reached.
     */
    public boolean isNetworkException(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof ConnectException || t instanceof NoRouteToHostException || t instanceof UnknownHostException
                    || t instanceof SocketTimeoutException || t instanceof SocketException) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return ex instanceof IOException;
    }

    public int getSkipThreshold() {
        return DEFAULT_SKIP_THRESHOLD;
    }

    /**
     * Whether, after that many network failures in a batch, the rest of it is skipped.
     */
    public boolean skipForwardingRemainingEvents(int networkExceptionCount) {
        return networkExceptionCount >= getSkipThreshold();
    }

    /**
     * Reports how a batch went.
     */
    public void publishEventForwarderTelemetryEvent(EventForwarderTelemetryEvent.ForwarderType forwarderType, String tenantGUID, EventType eventType,
            int success, int failure, int skipped) {
        publishTelemetry(telemetryPublisher, forwarderType, tenantGUID, eventType == null ? null : eventType.toString(), success, failure, skipped);
    }

    static void publishTelemetry(IDSTelemetry telemetryPublisher, EventForwarderTelemetryEvent.ForwarderType forwarderType, String tenantGUID,
            String eventType, int success, int failure, int skipped) {
        if (telemetryPublisher == null || (success == 0 && failure == 0 && skipped == 0)) {
            return;
        }
        try {
            telemetryPublisher.publishTelemetryEvent(new EventForwarderTelemetryEvent.Builder().withForwarderType(forwarderType)
                    .withTenantGuid(tenantGUID).withEventType(eventType).withSuccessCount(success).withFailureCount(failure)
                    .withSkippedCount(skipped));
        } catch (Exception ex) {
            LogFactory.getLog(EventNotificationSender.class).debug("Unable to publish the event forwarding telemetry", ex);
        }
    }
}
