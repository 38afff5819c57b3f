/*
 * Turns integrity JSON events into CEF or LEEF syslog messages and forwards each one to the syslog
 * server configured for its host. processList checks the first element's type and passes the list
 * to processIntegrityJSONEvent, which builds a header, common extensions and change-specific
 * fields for each event. The syslogServer field is reassigned for every event and is read by every
 * appendField helper, so those helpers are valid only after it is set for the current event. Send
 * results update the server status and the success, failure and skip counters. After the loop ends
 * or breaks, one telemetry event reports these counts.
 */
package com.pelsavio.ds.integrity.notifications;

import com.dranotix.manager.core.dstelemetry.metricevents.EventForwarderTelemetryEvent;
import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.Syslogger;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

public class IntegrityEventNotificationSender extends EventNotificationSender {

   private static final long serialVersionUID = 1L;
   /**
    * Tab is the LEEF delimiter. It is used both in the LEEF header and before each field appended
    * in LEEF format.
    */
   private Syslogger.LEEFDelimiterCharacter delimiterCharacterForLEEF = Syslogger.LEEFDelimiterCharacter.TAB;
   
   public IntegrityEventNotificationSender(String feature, TNSession conn, IDSTelemetry telemetryPublisher) throws Exception {
     super(feature, conn, telemetryPublisher);     
   }
  
   @Override
   public boolean runOnType(int actionType) {
      // Only action type 8 is handled by this sender.
      return actionType == 8;
   }

   @Override
   public String sanatize(String value) {
      // Every field value except act passes through this extension-value sanitizer before it is
      // appended.
      return Syslogger.sanitizeExtensionValue(value);
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public void processList(List<? extends ITagableObject> list, TNSession conn) throws Exception {
      // The early return on an empty list also guards list.get(0). Only the first element's type
      // is checked, and the whole list is then treated as IntegrityJSONEvent.
      if (list.isEmpty()) {
         return;
      } else if (list.get(0) instanceof IntegrityJSONEvent) {
         processIntegrityJSONEvent((List<IntegrityJSONEvent>) list, conn);
      } else {
         // Lists of any other type are logged and dropped without being sent.
         log.warn("Unhandled object type " + list.get(0).getClass().getName());
      }
   }
   
   private void processIntegrityJSONEvent(List<IntegrityJSONEvent> imEvents, TNSession session) throws Exception {      
      
      // Success, failure and skip counts feed the telemetry event. Events whose host has no syslog
      // server are counted in none of them.
      int forwardSuccessCounter = 0;
      int forwardFailureCounter = 0;
      int forwardSkippedCounter = 0;
      int connectExceptionCount = 0;
      int processedCounter = 0;
      
      for (IntegrityJSONEvent event : imEvents) {
         // The counter rises before the server lookup, so events without a server still count as
         // processed when the remaining skipped events are computed.
         processedCounter++;
         // Events whose host resolves to no syslog server are passed over with no message and no
         // counter change.
         syslogServer = getSyslogServer(syslogCode, event.getHostID(), session);
         if (syslogServer == null) {
            continue;
         }
      
         // parse summaryReason into ID and name
         EventNotificationSender.IDAndName idAndName = parseSummaryReason(event.getSummaryReason(), 30, 1000000);
         // Details are collected first and appended only after the header and common extensions
         // are written.
         StringBuilder details = new StringBuilder();
         // change: 1 = created, 2 = updated, 3 = deleted, 4 = renamed
         switch(event.getChange()) {
         case 1:
            appendFieldAct(details, "created");
            if (event.getIsEntity() != null) {
               appendFieldFilePath(details, event.getSummaryKey());
               appendFieldSuser(details, event.getSummaryUser());
               appendFieldSproc(details, event.getSummaryProcess());
               appendFieldMsg(details, event.getSummaryDescription());
            }
            break;
         case 2:
            appendFieldAct(details, "updated");
            if (event.getIsEntity() != null && event.getWasEntity() != null) {
               appendFieldFilePath(details, event.getSummaryKey());
               appendFieldSuser(details, event.getSummaryUser());
               appendFieldSproc(details, event.getSummaryProcess());
               appendFieldMsg(details, event.getSummaryDescription());
            }            
            break;
         case 3:
            appendFieldAct(details, "deleted");
            if (event.getWasEntity() != null) {
               appendFieldFilePath(details, event.getSummaryKey());
               appendFieldSuser(details, event.getSummaryUser());
               appendFieldSproc(details, event.getSummaryProcess());
               appendFieldMsg(details, event.getSummaryDescription());
            }            
            break;
         case 4:
            appendFieldAct(details, "renamed");
            if (event.getIsEntity() != null && event.getWasEntity() != null) {
               // For renames, oldfilePath comes before filePath, and only when the previous key is
               // present.
               if (event.getWasKey() != null) {
                  appendFieldOldFilePath(details, event.getWasKey());
               }
               appendFieldFilePath(details, event.getSummaryKey());
               appendFieldSuser(details, event.getSummaryUser());
               appendFieldSproc(details, event.getSummaryProcess());
               appendFieldMsg(details, event.getSummaryDescription());
            }            
            break;
         default:
            appendFieldAct(details, "unknown");
         }

         // severity: 1 = low, 2 = medium, 3 = high, 4 and above = critical
         int sev = 1;
         if (event.getSeverity() != null) {
            sev = event.getSeverity();
         }
         Syslogger.CEFSeverity cefSev = Syslogger.CEFSeverity.CEF_SEV_LOW;
         Syslogger.LEEFSeverity leefSev = Syslogger.LEEFSeverity.LEEF_SEV_LOW;
         if (sev >= 4) {
            cefSev = Syslogger.CEFSeverity.CEF_SEV_CRITICAL;
            leefSev = Syslogger.LEEFSeverity.LEEF_SEV_CRITICAL;
         } else if (sev >= 3) {
            cefSev = Syslogger.CEFSeverity.CEF_SEV_HIGH;
            leefSev = Syslogger.LEEFSeverity.LEEF_SEV_HIGH;
         } else if (sev >= 2) {
            cefSev = Syslogger.CEFSeverity.CEF_SEV_MEDIUM;
            leefSev = Syslogger.LEEFSeverity.LEEF_SEV_MEDIUM;
         }
         
         // expand message with summaryReason and other info
         StringBuilder message = new StringBuilder();
		 //Handles if the syslog server is LEEF format
         if (syslogServer.getSyslogConfiguration().getEventFormat() == 3) {								
             // The LEEF header uses the parsed id and the tab delimiter. The category is fixed,
             // and the parsed name serves as both event name and description.
             Syslogger.appendHeaderLEEF(message, idAndName.id, delimiterCharacterForLEEF, false);
             String eventCategory = "Integrity Monitor";
             String eventName = idAndName.name;
             String eventDescription = idAndName.name;
             Syslogger.appendCommonExtensionsLEEF(message, event, eventCategory, eventName, eventDescription, leefSev, delimiterCharacterForLEEF, session);
         } else {
            //Otherwise, assumes its CEF format.
            Syslogger.appendHeaderCEF(message, idAndName.id, idAndName.name, cefSev, false);
            // The CEF header and extensions carry the mapped CEF severity.
            Syslogger.appendCommonExtensionsCEF(message, event, session);
         }
         // Change-specific fields come after the common extensions.
         message.append(details.toString());

         try {
            // send the syslog message
            logger.log(syslogServer, event.getLogDate(), message.toString());
            // A successful send marks the server status 1, and a failed send marks it 0.
            syslogServer.setStatus(1, session);
            forwardSuccessCounter++;               
         } catch (Exception e) {
            log.debug("Could not send syslog message", e);
            forwardFailureCounter++;               
            syslogServer.setStatus(0, session);
            // Only network exceptions count toward the skip threshold. Other failures are counted
            // and the loop continues.
            if (isNetworkException(e)) {
               connectExceptionCount++;
               // For example, with 10 events and the threshold reached on the 4th, that event
               // counts as a failure and the remaining 6 are reported as skipped.
               if (skipForwardingRemainingEvents(connectExceptionCount)) {
                  // Too many network exceptions: stop forwarding and count the remaining events as skipped
                  forwardSkippedCounter = imEvents.size() - processedCounter;
                  log.warn("The number of network exceptions attempting to connect to the Syslog Server reached the skip threshold (" + getSkipThreshold() + ")." + 
                           " This likely indicates a syslog server configuration issue. Skip attempting to forward " + forwardSkippedCounter + " " + 
                           event.getPropertyAsString("EventType") + "(s) to Syslog.", e);                
                  break;	  
               }
            }               
         }         
      }  
      // Telemetry is published once per call, including when the loop broke early.
      publishEventForwarderTelemetryEvent(EventForwarderTelemetryEvent.ForwarderType.SYSLOG, session.getTenantInfo().getTenantGUID(), 
      EventType.INTEGRITY, forwardSuccessCounter, forwardFailureCounter, forwardSkippedCounter);
   }

   // Append the suser field, delimited for LEEF or CEF
   private void appendFieldSuser(StringBuilder message, String userValue) {
      if (syslogServer.getSyslogConfiguration().getEventFormat() == 3) {
         message.append(delimiterCharacterForLEEF.getValue() + "suser=");
      } else {
         message.append(" suser=");
      }
      // A null user is appended as the literal text "null" and is not sanitized.
      message.append(userValue == null ? null : sanatize(userValue));
   }

   // Append the act field, delimited for LEEF or CEF
   private void appendFieldAct(StringBuilder message, String actValue) {
      if (syslogServer.getSyslogConfiguration().getEventFormat() == 3) {
         message.append(delimiterCharacterForLEEF.getValue() + "act=");
      } else {
         message.append(" act=");
      }
      // The act value is not sanitized because callers pass only fixed words from the change
      // switch.
      message.append(actValue);
   }

   // Append the filePath field, delimited for LEEF or CEF
   private void appendFieldFilePath(StringBuilder message, String filePathValue) {
      if (syslogServer.getSyslogConfiguration().getEventFormat() == 3) {
         message.append(delimiterCharacterForLEEF.getValue() + "filePath=");
      } else {
         message.append(" filePath=");
      }
      // filePath carries the event's summary key.
      message.append(sanatize(filePathValue));
   }

   // Append the msg field, delimited for LEEF or CEF
   private void appendFieldMsg(StringBuilder message, String msgValue) {
      if (syslogServer.getSyslogConfiguration().getEventFormat() == 3) {
         message.append(delimiterCharacterForLEEF.getValue() + "msg=");
      } else {
         message.append(" msg=");
      }
      message.append(sanatize(msgValue));
   }

   // Append the oldfilePath field, delimited for LEEF or CEF
   private void appendFieldOldFilePath(StringBuilder message, String oldFilePathValue) {
      if (syslogServer.getSyslogConfiguration().getEventFormat() == 3) {
         message.append(delimiterCharacterForLEEF.getValue() + "oldfilePath=");
      } else {
         message.append(" oldfilePath=");
      }
      message.append(sanatize(oldFilePathValue));
   }

   // Append the sproc field, delimited for LEEF or CEF
   private void appendFieldSproc(StringBuilder message, String processValue) {
      if (syslogServer.getSyslogConfiguration().getEventFormat() == 3) {
         message.append(delimiterCharacterForLEEF.getValue() + "sproc=");
      } else {
         message.append(" sproc=");
      }
      message.append(sanatize(processValue));
   }   
}
