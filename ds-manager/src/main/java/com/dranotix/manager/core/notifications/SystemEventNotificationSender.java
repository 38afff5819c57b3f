/*
 * Forwards system events to a syslog server chosen by a tenant-wide setting. processListImpl
 * resolves the setting to a SyslogConfiguration, keeps only SystemEvent objects and passes them to
 * processEvents. processEvents builds one CEF or LEEF line per event with composeMessage and the
 * two severity mappers, sends each through a lazily created Syslogger, then publishes one
 * telemetry record with the success and failure counts. Whether a failing send stops the run
 * depends on updateStatus.
 */
package com.dranotix.manager.core.notifications;

import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.core.dstelemetry.metricevents.EventForwarderTelemetryEvent;
import com.dranotix.manager.core.tagging.TaggingStatics;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.SyslogServer;
import com.dranotix.manager.core.util.Syslogger;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Forwards system events to the tenant's syslog configuration (the system setting
 * syslogConfigurationID), as CEF or, for event format 3, LEEF messages.
 */
public class SystemEventNotificationSender extends AbstractNotificationSender {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(SystemEventNotificationSender.class);

    /**
     * Event format value that selects LEEF in composeMessage; any other value, or none, gives CEF.
     */
    public static final int FORMAT_LEEF = 3;

    public static class SystemEventNotificationSenderFactory extends AbstractNotificationSender.AbstractNotificationSenderFactory {
        @Override
        public INotificationSender createSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
            return new SystemEventNotificationSender(context, telemetryPublisher);
        }
    }

    /**
     * Created on first use in processEvents; being transient, it is null again after
     * deserialization and is then recreated the same way.
     */
    private transient Syslogger logger;

    public SystemEventNotificationSender(ILimitedContext context, IDSTelemetry telemetryPublisher) throws Exception {
        super(context, telemetryPublisher);
    }

    @Override
    public boolean runOnType(int type) {
        return type == TaggingStatics.TYPE_SYSTEM_EVENT;
    }

    @Override
    public void processListImpl(List<? extends ITagableObject> events, TNSession session) throws Exception {
        String value = Settings.loadSystemSettingAsString(SystemSettingEditable.syslogConfigurationID, session);
        Integer configurationID = TNSettingInfo.TNSettingInfoSyslogConfiguration.getSyslogConfigurationID(value);
        // When the setting yields no configuration ID, nothing is sent and no telemetry is
        // published.
        if (configurationID == null) {
            return;
        }
        SyslogConfiguration configuration = SyslogConfigurationPeer.retrieveByPK(configurationID, session);
        // A missing configuration, or one marked direct, ends the run with nothing sent.
        if (configuration == null || configuration.isDirect()) {
            return;
        }
        List<SystemEvent> systemEvents = new ArrayList<SystemEvent>();
        for (ITagableObject event : events) {
            // Objects of other types in the list are dropped without notice.
            if (event instanceof SystemEvent) {
                systemEvents.add((SystemEvent) event);
            }
        }
        // updateStatus is true here, so failures are recorded on the configuration and logged
        // rather than thrown.
        processEvents(systemEvents, configuration, context, new SyslogServer(configuration, context), true, session);
    }

    /**
     * Maps the numeric severity by threshold: 4 and above is critical, 3 high, 2 medium, and
     * anything lower, including zero and negatives, low. For example, 3 gives CEF_SEV_HIGH.
     * leefSeverity uses the same thresholds.
     */
    static Syslogger.CEFSeverity cefSeverity(int severity) {
        if (severity >= 4) {
            return Syslogger.CEFSeverity.CEF_SEV_CRITICAL;
        }
        if (severity >= 3) {
            return Syslogger.CEFSeverity.CEF_SEV_HIGH;
        }
        if (severity >= 2) {
            return Syslogger.CEFSeverity.CEF_SEV_MEDIUM;
        }
        return Syslogger.CEFSeverity.CEF_SEV_LOW;
    }

    static Syslogger.LEEFSeverity leefSeverity(int severity) {
        if (severity >= 4) {
            return Syslogger.LEEFSeverity.LEEF_SEV_CRITICAL;
        }
        if (severity >= 3) {
            return Syslogger.LEEFSeverity.LEEF_SEV_HIGH;
        }
        if (severity >= 2) {
            return Syslogger.LEEFSeverity.LEEF_SEV_MEDIUM;
        }
        return Syslogger.LEEFSeverity.LEEF_SEV_LOW;
    }

    /**
     * The syslog message of a system event.
     */
    String composeMessage(SystemEvent event, SyslogServer server) {
        StringBuilder message = new StringBuilder();
        String id = String.valueOf(event.getNumber());
        String title = event.getSummaryTitle();
        Integer format = server.getSyslogConfiguration().getEventFormat();
        // LEEF puts the title and description into name and desc fields and the severity as a
        // number in sev. CEF carries title and severity in its header and the description in msg.
        // Both then get the same actor, target and tag fields.
        if (format != null && format.intValue() == FORMAT_LEEF) {
            Syslogger.appendHeaderLEEF(message, id, Syslogger.LEEFDelimiterCharacter.TAB, false);
            Syslogger.appendField(server, "cat", "System", message);
            Syslogger.appendField(server, "name", title, message);
            Syslogger.appendField(server, "desc", event.getSummaryDescription(), message);
            Syslogger.appendField(server, "sev", String.valueOf(leefSeverity(event.getSeverity()).getValue()), message);
        } else {
            Syslogger.appendHeaderCEF(message, id, title, cefSeverity(event.getSeverity()), false);
            Syslogger.appendField(server, "msg", event.getSummaryDescription(), message);
        }
        Syslogger.appendField(server, "suser", event.getSummaryActionBy(), message);
        Syslogger.appendField(server, "target", event.getTargetName(), message);
        // A null target ID is sent as an empty field rather than the text null.
        Syslogger.appendField(server, "targetID", event.getTargetID() == null ? "" : String.valueOf(event.getTargetID()), message);
        Syslogger.appendField(server, "targetType", event.getTargetType(), message);
        Syslogger.appendField(server, "DsTags", event.getSummaryTags(), message);
        return message.toString();
    }

    /**
     * Sends system events to a syslog server.
     *
     * @param updateStatus - whether to record in the configuration whether the sends worked
     */
    public void processEvents(List<SystemEvent> events, SyslogConfiguration configuration, ILimitedContext context, SyslogServer server,
            boolean updateStatus, TNSession session) throws Exception {
        // A null or empty list, or no server, returns before any telemetry is published.
        if (events == null || events.isEmpty() || server == null) {
            return;
        }
        if (logger == null) {
            logger = new Syslogger();
        }
        int success = 0;
        int failure = 0;
        for (SystemEvent event : events) {
            try {
                // Events without a log date are stamped with the current time.
                Date time = event.getLogDate() == null ? new Date() : event.getLogDate();
                logger.log(server, time, composeMessage(event, server));
                success++;
                if (updateStatus) {
                    // The status is written after every event, so after the loop it reflects only
                    // the last event's outcome: with three events where only the second fails, it
                    // ends at 1.
                    server.setStatus(1, session);
                }
            } catch (Exception ex) {
                failure++;
                if (updateStatus) {
                    server.setStatus(0, session);
                }
                // Without updateStatus the first failure is rethrown, so the remaining events are
                // not sent and no telemetry is published for the run.
                if (!updateStatus) {
                    throw ex;
                }
                log.debug("Could not send the syslog message of system event " + event.getSystemEventID(), ex);
            }
        }
        TenantInfo tenantInfo = session.getTenantInfo();
        // The last count is always passed as zero; the tenant GUID is null when the session has no
        // tenant info.
        EventNotificationSender.publishTelemetry(telemetryPublisher, EventForwarderTelemetryEvent.ForwarderType.SYSLOG,
                tenantInfo == null ? null : tenantInfo.getTenantGUID(), TaggingStatics.EVENT_TYPE_SYSTEM_EVENT, success, failure, 0);
    }
}
