/*
 * Builds a status snapshot for the security updates screen and writes it to the HTTP response as
 * XML. processRequest creates a fresh screen bean, hands it the request's context, namespace,
 * resources and locale, and has it load its data. It then reads the bean's getters into attributes
 * of one element, in three groups: patterns, rules and soList. Icons and texts are written as
 * returned, while counts and button states are turned into decimal and true/false strings. Any
 * failure along the way reaches the caller as a ModelException.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.RPCBean;
import com.dranotix.manager.webclient.screens.SecurityUpdatesBean;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * Serves the security updates screen's status as a single SecurityUpdates element so the client
 * can refresh it.
 */
public class SecurityUpdatesRPCBean extends RPCBean {
    /**
     * Runs the whole request in one try block, so the method either writes the complete element
     * and returns true or throws; it never returns false.
     */
    public final boolean processRequest() throws ModelException {
        try {
            SecurityUpdatesBean bean = new SecurityUpdatesBean();
            // The screen bean is created here rather than by the framework, so the request's
            // context, namespace, resources and locale must be copied in before loadData runs.
            bean.context = context;
            bean.namespace = this.namespace;
            bean.rm = rm;
            bean.locale = locale;
            
            // loadData runs once, after the copied fields are set, and every attribute below then
            // reads from this same loaded bean.
            bean.loadData();
            
            XMLWriter xmlWriter = new XMLWriter(false);
            // Every value goes in as an attribute of this one start element and no child elements
            // are written, so the client receives a single flat element.
            xmlWriter.writeStartElement("SecurityUpdates");
            
            // Relay status is written once, ahead of the per-group attributes.
            xmlWriter.writeAttributeString("relayStatusIcon", bean.getRelayStatusIcon());
            xmlWriter.writeAttributeString("relayStatusText", bean.getRelayStatusText());
            
            xmlWriter.writeAttributeString("patternsLastCheckForUpdatesIcon", bean.patternsLastCheckForUpdatesIcon());
            xmlWriter.writeAttributeString("patternsLastCheckForUpdatesText",bean.patternsLastCheckForUpdatesString());
            // The pattern and rule download buttons share the same canUpdateDSR check.
            xmlWriter.writeAttributeString("patternsDownloadToDSMButton", Boolean.toString(bean.canUpdateDSR()));

            xmlWriter.writeAttributeString("patternsLastDownloadedIcon", bean.patternsLastDownloadedIcon());
            xmlWriter.writeAttributeString("patternsLastDownloadedText", bean.patternsLastDownloadedString());
            // Counts go through Integer.toString, so a relay count of 3 becomes the attribute
            // value "3".
            xmlWriter.writeAttributeString("patternsRelayCount", Integer.toString(bean.getRelayCount()));

            // Booleans become the strings "true" or "false", which is the form in which the client
            // receives out-of-sync flags and button enablement.
            xmlWriter.writeAttributeString("patternsRelaysOutOfSync", Boolean.toString(bean.patternsIsRelaysOutOfSync()));
            xmlWriter.writeAttributeString("patternsRelaysOutOfSyncText", bean.patternsRelaysOutOfSyncString());

            // The pattern and rule schedule texts both use the same next scheduled task. They are
            // "" when none is scheduled, and the string getter is called only when a time exists.
            xmlWriter.writeAttributeString("patternsScheduledTaskTimeText", bean.getNextScheduledTaskTime() == null ? "" : bean.getNextScheduledTaskString());
            // The patterns, rules and soList host counts are all the same getHostCount value.
            xmlWriter.writeAttributeString("patternsHostCount", Integer.toString(bean.getHostCount()));

            xmlWriter.writeAttributeString("patternsHostOutOfDateCount", Integer.toString(bean.patternsHostOutOfDateCount()));
            xmlWriter.writeAttributeString("patternsHostOutOfDateText", bean.patternsHostOutOfDateString());
            xmlWriter.writeAttributeString("patternsSendToComputersButton", Boolean.toString(bean.patternsCanSendToComputers()));

            xmlWriter.writeAttributeString("rulesLastCheckForUpdatesIcon", bean.rulesLastCheckForUpdatesIcon());
            xmlWriter.writeAttributeString("rulesLastCheckForUpdatesText", bean.rulesLastCheckForUpdatesString());
            xmlWriter.writeAttributeString("rulesDownloadToDSMButton", Boolean.toString(bean.canUpdateDSR()));

            // Only the rules group reports a numeric latest-downloaded ID and version strings for
            // the downloaded and applied rules.
            xmlWriter.writeAttributeString("rulesLatestDownloadedID", Integer.toString(bean.rulesLatestDownloadedID())); 
            xmlWriter.writeAttributeString("rulesLastDownloadedIcon", bean.rulesLastDownloadedIcon());
            xmlWriter.writeAttributeString("rulesLastDownloadedText", bean.rulesLastDownloadedDate());
            xmlWriter.writeAttributeString("rulesLastDownloadedVersion", bean.rulesLastDownloadedVersion());
            // Apply enablement comes from its own check, canApplyLatestDsru, rather than from the
            // canUpdateDSR check used by the download buttons.
            xmlWriter.writeAttributeString("rulesApplyToDSMButton", Boolean.toString(bean.canApplyLatestDsru()));

            xmlWriter.writeAttributeString("rulesLatestAppliedIcon", bean.rulesLatestAppliedIcon());
            xmlWriter.writeAttributeString("rulesLatestAppliedText", bean.rulesLatestAppliedString());
            xmlWriter.writeAttributeString("rulesLatestAppliedVersion", bean.rulesLatestAppliedVersion());

            xmlWriter.writeAttributeString("rulesScheduledTaskTimeText", bean.getNextScheduledTaskTime() == null ? "" : bean.getNextScheduledTaskString());
            xmlWriter.writeAttributeString("rulesHostCount", Integer.toString(bean.getHostCount()));

            xmlWriter.writeAttributeString("rulesHostOutOfDateCount", Integer.toString(bean.rulesHostOutOfDateCount()));
            xmlWriter.writeAttributeString("rulesHostOutOfDateText", bean.rulesHostOutOfDateString());
            xmlWriter.writeAttributeString("rulesSendToComputersButton", Boolean.toString(bean.rulesCanSendToComputers()));          

            // The soList group writes no relay count, relay sync or scheduled task attributes,
            // unlike the two groups before it.
            xmlWriter.writeAttributeString("soListLastCheckForUpdatesIcon", bean.soListLastCheckForUpdatesIcon());
            xmlWriter.writeAttributeString("soListLastCheckForUpdatesText", bean.soListLastCheckForUpdatesString());

            xmlWriter.writeAttributeString("soListLastDownloadedIcon", bean.soListLastDownloadedIcon());
            xmlWriter.writeAttributeString("soListLastDownloadedText", bean.soListLastDownloadedString());
            xmlWriter.writeAttributeString("soListDownloadToDSMButton", Boolean.toString(bean.canUpdateSOList()));
            // The soList is the only group with a clear button, and its state comes from
            // canClearSOList.
            xmlWriter.writeAttributeString("clearSOListButton", Boolean.toString(bean.canClearSOList()));

            xmlWriter.writeAttributeString("soListHostCount", Integer.toString(bean.getHostCount()));

            xmlWriter.writeAttributeString("soListHostOutOfDateCount", Integer.toString(bean.soListHostOutOfDateCount()));
            xmlWriter.writeAttributeString("soListHostOutOfDateText", bean.soListHostOutOfDateString());
            xmlWriter.writeAttributeString("soListSendToComputersButton", Boolean.toString(bean.soListCanSendToComputers()));  

            // Closes the single element opened above before the writer's text is printed.
            xmlWriter.writeEndElement();
            // The XML is printed only after it is complete, so an exception while building it
            // sends no partial output.
            response.getWriter().println(xmlWriter.toString());
        } catch (Exception ex) {
            // Any exception, whether from loadData, a getter or the response writer, is wrapped
            // with its cause, so callers only have to handle ModelException.
            throw new ModelException("Error on rpc", ex);
        }
        
        return true;
    }
}
