/*
 * Forwards log inspection events to a syslog server, one message per event, and reports forwarding
 * counts as telemetry. processList accepts a batch only when its first element is a
 * LogInspectionJSONEvent, then processLogInspectionEvent finds the syslog server for each event's
 * host and drops events below the host's clip level. It builds a LEEF, plain syslog or CEF message
 * according to that server's event format and sends it. Repeated network failures can end the
 * batch early, and the success, failure and skipped counts are published once at the end.
 * Free-text event fields pass through sanatize before they reach any message.
 */
package com.pelsavio.ds.loginspection.notifications;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.dstelemetry.metricevents.EventForwarderTelemetryEvent;
import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.Syslogger;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

public class LogInspectionEventNotificationSender extends EventNotificationSender 
{
    private static final long serialVersionUID = 1L;

    public LogInspectionEventNotificationSender(final String feature, final TNSession con, final IDSTelemetry telemetryPublisher) throws Exception
    {
        super(feature, con, telemetryPublisher);
    }

    @Override
    public boolean runOnType(final int type)
    {
        return type == 16;
    }

    /**
     * Every free-text field in the three message builders goes through this method, so changing it
     * changes escaping in all formats; the rule ID and the alert level are appended without it.
     */
    @Override
    public String sanatize(String original)
    {
        return Syslogger.sanitizeExtensionValue(original);
    }


    @Override
    public void processList(final List<? extends ITagableObject> events, final TNSession session) throws Exception
    {
        // Sanity test
        if (events.isEmpty())
        {
            return;
        }

        // Only the first element's type is checked; the whole list is then cast to
        // LogInspectionJSONEvent, so a batch is expected to hold a single event type.
        if (events.get(0) instanceof LogInspectionJSONEvent)
        {
            processLogInspectionEvent((List<LogInspectionJSONEvent>)events, session);
        }
        else 
        {
            // something went wrong here
            log.warn("Unhandled object type "+events.get(0).getClass().getName());
        }
    }

    /**
     * Events dropped for having no syslog server, a deleted host or a level below the clip count
     * as processed but neither as success nor failure.
     */
    private void processLogInspectionEvent(final List<LogInspectionJSONEvent> liEvents, final TNSession session) throws Exception
    {
        int forwardSuccessCounter = 0;
        int forwardFailureCounter = 0;
        int forwardSkippedCounter = 0;
        int connectExceptionCount = 0;
        int processedCounter = 0;
        
        //Process buffer
        for (LogInspectionJSONEvent event : liEvents)
        {
            processedCounter++;
            //Look up the syslog server configured for the event's host
            syslogServer = getSyslogServer(this.syslogCode, event.getHostID(), session);
            if (syslogServer == null)
            {
                continue;
            }

            // Verify that the event is within syslog clip limits. Only needs to be done if a specific host is associated with the event.
            if(event.getOSSECLevel() != null && event.getHostID() != null)
            {
                final Host host = getHost(event.getHostID(), session);
                // If the host has been deleted, don't treat it as a clip event. 
                if(host == null)
                {
                    continue;
                }
                final Integer securityProfielId = host.getSecurityProfileID();
                // The clip threshold is the host setting resolved together with the host's
                // security profile. Example: with a clip of 6, an event at level 5 is dropped
                // while one at level 6 is sent.
                final int logInspectionSyslogClip = Settings.loadHostSettingWithSecurityProfile( LogInspectionSettingEditable.logInspectionSyslogClip, event.getHostID(), securityProfielId, session).getValueAsInt();
                if (event.getOSSECLevel() < logInspectionSyslogClip)
                {
                    continue;
                }
            }

            // The rule ID and name parsed here are used by every message format below.
            final IDAndName idAndName = parseSummaryReason(event.getSummaryReason(), 40, 2000000);
            final String syslogMessage; 
            // Format code 3 selects LEEF, 0 selects the plain syslog text, and any other value
            // falls back to CEF.
            final int syslogFormat = syslogServer.getSyslogConfiguration().getEventFormat();

            if   (syslogFormat == 3)
            {
                syslogMessage = composeMessageForLeef(event, idAndName, session);
            }
            else if (syslogFormat == 0)
            {
                syslogMessage = composeMessageForSyslogStandard(event, idAndName);
            }
            else
            {
                syslogMessage = composeMessageForCef(event, idAndName, session);
            }

            try
            {
                // Status is set to 1 after a send that did not throw and to 0 in the catch, so the
                // server's stored status follows the most recent attempt in this batch.
                logger.log(syslogServer, event.getLogDate(), syslogMessage);
                syslogServer.setStatus(1, session);
                
                forwardSuccessCounter++;
            }
            catch (Exception ex)
            {
                log.debug("Could not send syslog message", ex);
                forwardFailureCounter++;
                syslogServer.setStatus(0, session);
                
                // Only network exceptions count toward the skip threshold; other failures are
                // logged at debug level and the loop moves on to the next event.
                if (isNetworkException(ex))
                {
                    connectExceptionCount++;

                    if (skipForwardingRemainingEvents(connectExceptionCount))
                    {
                        // Every event not yet reached is counted as skipped. With 10 events and
                        // the threshold reached on the fifth, 5 are skipped.
                        forwardSkippedCounter = liEvents.size() - processedCounter;

                        log.warn("The number of network exceptions attempting to connect to the Syslog Server reached the skip threshold ("
                                        + getSkipThreshold()
                                        + "). This likely indicates a syslog server configuration issue. Skip attempting to forward "
                                        + forwardSkippedCounter + " " + event.getPropertyAsString("EventType")
                                        + "(s) to Syslog.", ex);
                        // Breaking here leaves the remaining events unsent; they are reported as
                        // skipped rather than failed.
                        break;
                    }
                }
            }
        }
        
        // Published once per non-empty batch, including when every event was filtered out and all
        // three counts are zero.
        publishEventForwarderTelemetryEvent(EventForwarderTelemetryEvent.ForwarderType.SYSLOG, session.getTenantInfo().getTenantGUID(),
                        EventType.LOGINSPECTION, forwardSuccessCounter, forwardFailureCounter,
                        forwardSkippedCounter);
    }


    /**
     * Builds one line of text: alert level, rule ID and name, description, location, optional
     * source IP and user, then the full log, with "; " between sections.
     */
    private String composeMessageForSyslogStandard(final LogInspectionJSONEvent event, final IDAndName idAndName)
    {
        final StringBuilder message = new StringBuilder();
        message.append("dsa_lca: Alert Level: ");
        message.append(event.getOSSECLevel());
        message.append("; Rule: ");
        message.append(idAndName.id);
        message.append(" - ");
        message.append(sanatize(idAndName.name));
        message.append(" - ");
        message.append(sanatize(event.getOSSECDescription()));
        message.append("; Location: ");
        message.append(sanatize(event.getOSSECLocation()));
        // Source IP and user are read with length(), so they must not be null; an empty value
        // leaves out the whole field, label included.
        if (event.getOSSECSourceIP().length() != 0)
        {
            message.append("; srcip: " + sanatize(event.getOSSECSourceIP()) );
        }
        if (event.getOSSECDestinationUser().length() != 0)
        {
            message.append("; user: " + sanatize(event.getOSSECDestinationUser()) );
        }
        message.append("; ");
        
        message.append(sanatize(event.getOSSECFullLog()));
        return message.toString();
    }
    
    /**
     * Leef format - <header> + <delimiter> + <k1=v1><delimiter><k2=v2><delimiter>...
     */
    private String composeMessageForLeef(final LogInspectionJSONEvent event, final EventNotificationSender.IDAndName idAndName, final TNSession session) throws Exception
    {
        // The tab is written before every extension in details and is also passed to the header
        // and common-extension helpers so all parts use the same delimiter.
        final Syslogger.LEEFDelimiterCharacter delimiterCharacter = Syslogger.LEEFDelimiterCharacter.TAB;
        int sev = 0;
        // A missing level is treated as 0 and so maps to low severity.
        if (event.getOSSECLevel() != null)
        {
            sev = event.getOSSECLevel();
        }

        // Map severity level
        Syslogger.LEEFSeverity leefSev = Syslogger.LEEFSeverity.LEEF_SEV_LOW;
        // Bands are 12 and up critical, 8 to 11 high, 4 to 7 medium, and below 4 low. Example:
        // level 9 fails the first test and passes the second, giving high.
        if (sev >= 12)
        {
            leefSev = Syslogger.LEEFSeverity.LEEF_SEV_CRITICAL;
        }
        else if (sev >= 8)
        {
            leefSev = Syslogger.LEEFSeverity.LEEF_SEV_HIGH;
        }
        else if (sev >= 4)
        {
            leefSev = Syslogger.LEEFSeverity.LEEF_SEV_MEDIUM;
        }

        // event details, each extension is preceded by the delimiter character
        final StringBuilder details = new StringBuilder();
        details.append(delimiterCharacter.getValue() + "cs1=");
        details.append(sanatize(event.getOSSECDescription()));
        details.append(delimiterCharacter.getValue() + "cs1Label=LI Description");
        details.append(delimiterCharacter.getValue() + "fname=");
        details.append(sanatize(event.getOSSECLocation()));
        if (event.getOSSECSourceIP().length() != 0)
        {
            details.append(delimiterCharacter.getValue() + "src=" + sanatize(event.getOSSECSourceIP()));
        }
        if (event.getOSSECDestinationUser().length() != 0)
        {
            details.append(delimiterCharacter.getValue() + "duser=" + sanatize(event.getOSSECDestinationUser()));
        }
        details.append(delimiterCharacter.getValue() + "shost=" + sanatize(event.getOSSECHostname()));
        details.append(delimiterCharacter.getValue() + "msg=" + sanatize(event.getOSSECFullLog()));

        // Compose the LEEF message, the category for LI event is fixed to "Log Inspection"
        final StringBuilder message = new StringBuilder();
        // Parts are joined as header, then common extensions with the fixed category, then
        // details; details need no separator of their own because each extension carries its
        // leading delimiter.
        Syslogger.appendHeaderLEEF(message, idAndName.id, delimiterCharacter, false);
        final String eventCategory = "Log Inspection";
        Syslogger.appendCommonExtensionsLEEF(message, event, eventCategory, idAndName.name, event.getOSSECDescription(), leefSev, delimiterCharacter, session);
        message.append(details.toString());

        return message.toString();
    }

    /**
     * CEF format header|extension
     */
    private String composeMessageForCef(final LogInspectionJSONEvent event, final EventNotificationSender.IDAndName idAndName, final TNSession session) throws Exception
    {
        // Same severity bands as the LEEF builder, e.g. level 12 gives critical and a missing
        // level gives low.
        int sev = 0;
        if (event.getOSSECLevel() != null)
        {
            sev = event.getOSSECLevel();
        }

        // Map severity level
        Syslogger.CEFSeverity cefSev = Syslogger.CEFSeverity.CEF_SEV_LOW;
        if (sev >= 12)
        {
            cefSev = Syslogger.CEFSeverity.CEF_SEV_CRITICAL;
        }
        else if (sev >= 8)
        {
            cefSev = Syslogger.CEFSeverity.CEF_SEV_HIGH;
        }
        else if (sev >= 4)
        {
            cefSev = Syslogger.CEFSeverity.CEF_SEV_MEDIUM;
        }

        // event details
        final StringBuilder details = new StringBuilder();
        // CEF extensions are space separated, so each key carries a leading space to split it from
        // the text appended before it.
        details.append(" cs1=");
        details.append(sanatize(event.getOSSECDescription()));
        details.append(" cs1Label=LI Description");
        details.append(" fname=");
        details.append(sanatize(event.getOSSECLocation()));
        if (event.getOSSECSourceIP().length() != 0)
        {
            details.append(" src=" + sanatize(event.getOSSECSourceIP()));
        }
        if (event.getOSSECDestinationUser().length() != 0)
        {
            details.append(" duser=" + sanatize(event.getOSSECDestinationUser()));
        }
        details.append(" shost=" + sanatize(event.getOSSECHostname()));
        details.append(" msg=" + sanatize(event.getOSSECFullLog()));

        final StringBuilder message = new StringBuilder();
        // The rule ID and name go into the CEF header along with the mapped severity, and the
        // common extensions and details follow in that order.
        Syslogger.appendHeaderCEF(message, idAndName.id, idAndName.name, cefSev, false);
        
        Syslogger.appendCommonExtensionsCEF(message, event, session);

        message.append(details.toString());

        return message.toString();
    }
}
