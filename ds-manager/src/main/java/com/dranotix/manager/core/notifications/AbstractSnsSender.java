/*
 * Turns batches of events into SNS messages. getTargets reads the tenant's SNS settings and picks
 * the topics and keys for an event type, and fieldsOf maps each event to a field map.
 * processEventList renders every event to JSON once, packs the results into bracketed arrays under
 * the size limit and sends each array to every target. Publish failures are caught in send,
 * counted and recorded through updateLastForwardingAttempt, and the success and failure counts are
 * then published as telemetry; checkSNSConnection tests a topic and key pair outside this flow.
 */
package com.dranotix.manager.core.notifications;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.dstelemetry.metricevents.EventForwarderTelemetryEvent;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.manager.core.cloud.amazon.sns.SnsConfiguration;
import com.pelsavio.manager.core.cloud.amazon.sns.Statement;
import com.pelsavio.manager.core.events.JSONEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publishes events to Amazon SNS topics when the tenant turned SNS on (awsSnsEnabled). The topics
 * come from the SNS configuration (awsSnsConfig: statements with a topic, optional keys and
 * conditions on the event's "EventType"); in basic mode (awsSnsAdvancedConfig off) the statements
 * only choose the event types and everything goes to awsSnsTopicArn with awsSnsAccessKey and
 * awsSnsSecretKey (the instance's role when they are empty). Each message is a JSON array of
 * events, as many as fit in {@link #MAX_MESSAGE_BYTES}.
 */
public abstract class AbstractSnsSender extends AbstractNotificationSender {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(AbstractSnsSender.class);

    /**
     * SNS takes messages of up to 256 KB.
     */
    public static final int MAX_MESSAGE_BYTES = 240 * 1024;
    public static final String SUBJECT = "Security Manager events";

    /**
     * Where a kind of event goes.
     */
    static final class Target {
        final String topicArn;
        final String accessKey;
        final String secretKey;

        Target(String topicArn, String accessKey, String secretKey) {
            this.topicArn = topicArn;
            this.accessKey = accessKey;
            this.secretKey = secretKey;
        }

        String key() {
            return topicArn + "\n" + accessKey;
        }
    }

    protected AbstractSnsSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
        super(context, telemetryPublisher);
    }

    /**
     * The topics the events of a type go to for the tenant; empty when SNS is off.
     */
    static List<Target> getTargets(String eventType, TNSession session) throws Exception {
        List<Target> targets = new ArrayList<Target>();
        // When awsSnsEnabled is off, no other setting is read and nothing is sent.
        if (!Settings.loadSystemSettingAsBoolean(SystemSettingEditable.awsSnsEnabled, session)) {
            return targets;
        }
        boolean advanced = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.awsSnsAdvancedConfig, session);
        String configJson = Settings.loadSystemSettingAsString(SystemSettingEditable.awsSnsConfig, session);
        String topicArn = Settings.loadSystemSettingAsString(SystemSettingEditable.awsSnsTopicArn, session);
        String accessKey = Settings.loadSystemSettingAsString(SystemSettingEditable.awsSnsAccessKey, session);
        String secretKey = Settings.loadSystemSettingAsString(SystemSettingEditable.awsSnsSecretKey, session);
        List<Statement> statements = Collections.emptyList();
        // An empty or invalid awsSnsConfig counts as having no statements. In basic mode that
        // sends every event type, and in advanced mode it sends none.
        if (configJson != null && !configJson.trim().isEmpty() && SnsConfiguration.isJSONValid(configJson)) {
            statements = SnsConfiguration.fromJson(configJson).getStatements();
        }
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("EventType", eventType);
        // In advanced mode every matching statement that names a topic becomes a target, so one
        // event type can go to several topics, and awsSnsTopicArn is not used.
        if (advanced) {
            for (Statement statement : statements) {
                if (statement.getTopic() != null && statement.matches(attributes)) {
                    // A statement's own keys are used only when it gives both. For example, a
                    // statement with an access key but no secret key publishes with
                    // awsSnsAccessKey and awsSnsSecretKey.
                    boolean ownKeys = statement.getAccessKey() != null && statement.getSecretKey() != null;
                    targets.add(new Target(statement.getTopic(), ownKeys ? statement.getAccessKey() : accessKey,
                            ownKeys ? statement.getSecretKey() : secretKey));
                }
            }
            return targets;
        }
        // Basic mode needs the single topic ARN, and without it nothing is sent whatever the
        // statements say.
        if (topicArn == null || topicArn.isEmpty()) {
            return targets;
        }
        // In basic mode statements only filter: with no statements every type is sent, and
        // otherwise one match is enough. For example, statements for types A and B let an event of
        // type A through and drop one of type C.
        boolean wanted = statements.isEmpty();
        for (Statement statement : statements) {
            if (statement.matches(attributes)) {
                wanted = true;
                break;
            }
        }
        if (wanted) {
            targets.add(new Target(topicArn, accessKey, secretKey));
        }
        return targets;
    }

    private static Gson gson() {
        // With HTML escaping off, characters such as < and & stay literal in the JSON, and with
        // null serialization on, null fields are written as null rather than dropped.
        return new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    }

    private static String isoDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // 'Z' is a literal, and it is correct only because the zone is set to UTC on the next
        // line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The fields an event is published with (dates as ISO 8601 UTC).
     */
    static Map<String, Object> fieldsOf(ITagableObject event, String eventType) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        // Events that supply their own JSON form publish all of its properties, with Date values
        // turned into ISO strings, while other events publish only their ID and host ID.
        if (event instanceof ISnsEvent) {
            JSONEvent json = ((ISnsEvent) event).getJsonEventForSns();
            if (json != null && json.getProperties() != null) {
                for (Map.Entry<String, Object> e : json.getProperties().entrySet()) {
                    Object value = e.getValue();
                    fields.put(e.getKey(), value instanceof Date ? isoDate((Date) value) : value);
                }
            }
        } else {
            fields.put("EventID", event.getID());
            fields.put("HostID", event.getHostID());
        }
        // putIfAbsent keeps an EventType the event already carries and adds the type being
        // processed only when it has none.
        fields.putIfAbsent("EventType", eventType);
        return fields;
    }

    /**
     * Publishes events of a type to the tenant's topics.
     */
    protected void processEventList(List<? extends ITagableObject> events, String eventType, TNSession session) throws Exception {
        if (events == null || events.isEmpty()) {
            return;
        }
        List<Target> targets = getTargets(eventType, session);
        if (targets.isEmpty()) {
            return;
        }
        Gson gson = gson();
        // Each event is serialized once, and the same strings are reused for every target.
        List<String> rendered = new ArrayList<String>(events.size());
        for (ITagableObject event : events) {
            rendered.add(gson.toJson(fieldsOf(event, eventType)));
        }
        // Counts are per event per target. For example, a batch of 10 events sent to two topics
        // where one topic fails gives 10 successes and 10 failures.
        int success = 0;
        int failure = 0;
        for (Target target : targets) {
            StringBuilder message = new StringBuilder("[");
            int inMessage = 0;
            for (String event : rendered) {
                // The +2 covers the comma before the event and the closing bracket. A message of
                // 245,000 characters plus an 800-character event gives 245,802, which is above
                // 245,760, so the message is closed and sent and the event starts a new one.
                // Because of the inMessage check, the first event of a message is always added,
                // even when it alone exceeds the limit.
                if (inMessage > 0 && message.length() + event.length() + 2 > MAX_MESSAGE_BYTES) {
                    if (send(target, message.append(']').toString(), session)) {
                        success += inMessage;
                    } else {
                        failure += inMessage;
                    }
                    message = new StringBuilder("[");
                    inMessage = 0;
                }
                if (inMessage > 0) {
                    message.append(',');
                }
                message.append(event);
                inMessage++;
            }
            if (inMessage > 0) {
                if (send(target, message.append(']').toString(), session)) {
                    success += inMessage;
                } else {
                    failure += inMessage;
                }
            }
        }
        // The tenant GUID is passed as null when the session has no tenant info.
        TenantInfo tenantInfo = session.getTenantInfo();
        EventNotificationSender.publishTelemetry(telemetryPublisher, EventForwarderTelemetryEvent.ForwarderType.SNS,
                tenantInfo == null ? null : tenantInfo.getTenantGUID(), eventType, success, failure, 0);
    }

    /**
     * Returns false instead of throwing, so one failing message does not stop the other messages
     * or targets. The failure is recorded in the tenant's settings, and an error while recording
     * it is only logged at debug level.
     */
    private boolean send(Target target, String message, TNSession session) {
        try {
            SnsPublisher.publish(target.topicArn, target.accessKey, target.secretKey, SUBJECT, message);
            return true;
        } catch (Exception ex) {
            log.warn("Unable to publish events to the SNS topic " + target.topicArn + ": " + ex.getMessage());
            try {
                updateLastForwardingAttempt(false, target.topicArn, new Date(), ex.getMessage(), ex.getClass().getSimpleName(), session.getContext());
            } catch (Exception ex2) {
                log.debug("Unable to record the SNS failure", ex2);
            }
            return false;
        }
    }

    /**
     * Checks that the keys may use a topic: by publishing a test message when asked to, else by
     * reading the topic's attributes.
     *
     * @param useKeys - false to use the manager instance's role rather than the keys
     * @throws Exception with the reason when they may not
     */
    public void checkSNSConnection(TenantInfo tenantInfo, boolean useKeys, String accessKey, String secretKey, String topicArn,
            boolean publishTestMessage) throws Exception {
        // When useKeys is false, null keys are passed to SnsPublisher and the given keys are
        // ignored.
        String key = useKeys ? accessKey : null;
        String secret = useKeys ? secretKey : null;
        SnsPublisher.regionOf(topicArn);
        if (publishTestMessage) {
            Map<String, Object> test = new LinkedHashMap<String, Object>();
            test.put("EventType", "SystemEvent");
            test.put("Test", Boolean.TRUE);
            test.put("TenantName", tenantInfo == null ? null : tenantInfo.getTenantName());
            test.put("LogDate", isoDate(new Date()));
            // The test message has the same JSON-array form as real messages.
            SnsPublisher.publish(topicArn, key, secret, SUBJECT, "[" + gson().toJson(test) + "]");
        } else {
            // Without a test message, reading the topic's attributes checks access without
            // publishing anything.
            SnsPublisher.getTopicAttributes(topicArn, key, secret);
        }
    }

    /**
     * Records how the last attempt to forward events to SNS went (reported by an event forwarder
     * or by this manager). A failure keeps its time in the lastSNSFailedEventTime setting.
     */
    public static void updateLastForwardingAttempt(boolean success, String topicArn, Date lastAttemptTime, String message, String failureReason,
            ILimitedContext context) throws Exception {
        // A success is only logged, and nothing is stored.
        if (success) {
            log.debug("SNS forwarding to " + topicArn + " succeeded at " + lastAttemptTime);
            return;
        }
        log.info("SNS forwarding to " + topicArn + " failed at " + lastAttemptTime + ": " + failureReason + " " + (message == null ? "" : message));
        try (TNTransaction transaction = context.beginTransaction()) {
            // A null attempt time is stored as the current time.
            Settings.saveSystemSetting(SystemSettingHidden.lastSNSFailedEventTime, lastAttemptTime == null ? new Date() : lastAttemptTime, null,
                    transaction);
            context.commit(transaction);
        }
    }
}
