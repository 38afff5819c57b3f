/*
 * Forwards AppControl events to a syslog server as LEEF or CEF messages. processList checks the
 * type of the first element, fills in each event's API descriptions and passes the batch to
 * processAppControlEvent. For each event, that method resolves the server for the event's host,
 * builds the header and the extension fields, sends the message and records the server status. It
 * stops early after repeated network failures and always ends by publishing success, failure and
 * skip counts as telemetry.
 */
package com.pelsavio.ds.appcontrol.notifications;

import com.dranotix.manager.core.dstelemetry.metricevents.EventForwarderTelemetryEvent;
import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.Syslogger;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AppControlEventNotificationSender extends EventNotificationSender
{
	private static final long serialVersionUID = 1L;

	public AppControlEventNotificationSender(String feature, TNSession con, IDSTelemetry telemetryPublisher) throws Exception {
		super(feature, con, telemetryPublisher);
	}

	/**
	 * Only event type 256 is handled by this sender.
	 */
	@Override
	public boolean runOnType(int type) {
		return type == 256;
	}

	@Override
	public String sanatize(String original) {
		return Syslogger.sanitizeExtensionValue(original);
	}

	@Override
	public void processList(List<? extends ITagableObject> eventList, TNSession session) throws Exception {
		// Returning here avoids get(0) throwing on an empty list.
		if (eventList.isEmpty()) {
			return;
		}
		// Only the first element's type is checked, and the whole list is cast on that basis.
		if (eventList.get(0) instanceof AppControlJSONEvent) {
			eventList.forEach(event -> ((AppControlJSONEvent) event).populateAPIDescriptions());
			this.processAppControlEvent((List<AppControlJSONEvent>) eventList, session);
		} else {
			this.log.warn("Unhandled object type " + eventList.get(0).getClass().getName());
		}
	}

	private void processAppControlEvent(List<AppControlJSONEvent> events, TNSession session) throws Exception
	{
		int forwardSuccessCounter = 0;
		int forwardFailureCounter = 0;
		int forwardSkippedCounter = 0;
		int connectExceptionCount = 0;
		int processedCounter = 0;

		for (AppControlJSONEvent event : events)
		{
			processedCounter++;
			// syslogServer is a shared field overwritten for each event. An event whose host
			// resolves to no server counts as processed but adds to neither the success nor the
			// failure count.
			syslogServer = this.getSyslogServer(syslogCode, event.getHostID(), session);
			if (syslogServer == null) {
				continue;
			}

			final String eventCategory = "AppControl";
			final String eventName = event.getApiOperationStr();

			// Collects the per-event extension fields, which are appended after the header and the
			// common extensions.
			StringBuilder details = new StringBuilder();
			if (StringUtils.isNotEmpty(event.getSHA256())) {
				Syslogger.appendField(this.syslogServer, "fileHash", event.getSHA256(), details);
			}
			if (StringUtils.isNotEmpty(event.getUser())) {
				Syslogger.appendField(syslogServer,"suser", event.getUser(), details);
			}
			if (StringUtils.isNotEmpty(event.getUserId())) {
				Syslogger.appendField(syslogServer,"suid", event.getUserId(), details);
			}
			if (StringUtils.isNotEmpty(event.getApiOperationStr())) {
				Syslogger.appendField(this.syslogServer, "act", event.getApiOperationStr(), details);
			}
			// The file path is cut to 1023 characters. Size, aggregation type and repeat count are
			// dereferenced without a null check, and this happens outside the try, so a null there
			// aborts the whole batch before telemetry is published.
			Syslogger.appendField(syslogServer,"filePath", Syslogger.truncateExtensionValueByLenghLimit(event.getCanonicalFile(),1023), details);
			Syslogger.appendField(syslogServer,"fsize", event.getSize().toString(), details);
			Syslogger.appendField(syslogServer,"aggregationType", event.getAggregationType().toString(), details);
	        Syslogger.appendField(syslogServer,"repeatCount", event.getRepeatCount().toString(), details);
	        // cs1, cs2 and cs3 are custom string slots, and each is paired with a label field
	        // naming what it carries.
	        if (event.getApiActionReasonStr() != null)
	        {
	        	Syslogger.appendField(syslogServer,"cs1"  , event.getApiActionReasonStr().toString(), details);
	        	Syslogger.appendField(syslogServer,"cs1Label"  , "actionReason", details);
	        }
	        if ( StringUtils.isNotEmpty(event.getSHA1() ) )
			{
				Syslogger.appendField(syslogServer,"cs2", event.getSHA1(), details);
	        	Syslogger.appendField(syslogServer,"cs2Label", "sha1", details);
			}
			if ( StringUtils.isNotEmpty(event.getMD5() ) )
			{
				Syslogger.appendField(syslogServer,"cs3"  , event.getMD5(), details);
	        	Syslogger.appendField(syslogServer,"cs3Label", "md5", details);
			}

	        int signatureID;
	        signatureID = 6000000;

	        // Signature ID = 6000000 + operation*1000 + blockReason*100; for example, operation 2
	        // with block reason 3 gives 6002300.
	        signatureID += event.getOperation().asInt()*1000;
	        signatureID += event.getBlockReason().asInt()*100;

			StringBuilder message = new StringBuilder();

			// event format 3 is LEEF, everything else is sent as CEF
			if(syslogServer.getSyslogConfiguration().getEventFormat() == 3){
				Syslogger.appendHeaderLEEF(message, String.valueOf(signatureID), Syslogger.LEEFDelimiterCharacter.TAB, false);
				Syslogger.appendCommonExtensionsLEEF(message, event, eventCategory, eventName, eventName, Syslogger.LEEFSeverity.LEEF_SEV_MEDIUM, Syslogger.LEEFDelimiterCharacter.TAB, session);
			}
			else{
				Syslogger.appendHeaderCEF(message, String.valueOf(signatureID), eventCategory + " " + eventName, Syslogger.CEFSeverity.CEF_SEV_MEDIUM, false);
				Syslogger.appendCommonExtensionsCEF(message, event,session);
			}

	        message.append(details.toString());

	        try
	        {
				// A successful send marks the server status 1, and a failure marks it 0.
				logger.log(this.syslogServer,event.getLogDate(), message.toString());
	            this.syslogServer.setStatus(1,session);
	            forwardSuccessCounter++;
			}
	        catch (Exception ex)
	        {
	            log.debug("Could not send syslog message", ex);
	            forwardFailureCounter++;
	            this.syslogServer.setStatus(0, session);
	            // Only network exceptions count toward the skip threshold. The count is never
	            // reset by a later success, so it is cumulative across the batch rather than
	            // consecutive.
	            if (isNetworkException(ex)) {
	            	connectExceptionCount++;
	            	if (skipForwardingRemainingEvents(connectExceptionCount)) {
	            		// Every event not yet reached is counted as skipped. With 10 events and
	            		// the threshold reached on the fifth, 5 are reported skipped.
	            		forwardSkippedCounter = events.size() - processedCounter;
	            		log.warn("The number of network exceptions attempting to connect to the Syslog Server reached the skip threshold (" + this.getSkipThreshold() + "). "
	                			+ "This likely indicates a syslog server configuration issue. "
	                			+ "Skip attempting to forward " + forwardSkippedCounter + " " + event.getPropertyAsString("EventType") + "(s) to Syslog.", ex);
	                	break;
	            	}
	            }
			}
		}

		// Runs once after the loop, including after a break, so skipped events are still reported.
		this.publishEventForwarderTelemetryEvent(EventForwarderTelemetryEvent.ForwarderType.SYSLOG, session.getTenantInfo().getTenantGUID(), EventType.APPCONTROL,
				forwardSuccessCounter, forwardFailureCounter, forwardSkippedCounter);
	}

}
