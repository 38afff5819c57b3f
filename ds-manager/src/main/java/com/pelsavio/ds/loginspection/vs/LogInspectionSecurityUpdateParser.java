package com.pelsavio.ds.loginspection.vs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Summarizes which Log Inspection Rules and Decoders a security update adds, as localized plain
 * text for the given context.
 */
public class LogInspectionSecurityUpdateParser implements ISecurityUpdateParser {
    /* (non-Javadoc)
     * @see com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser#getContents(org.w3c.dom.Document, long, java.util.Locale, com.pelsavio.ds.platform.objects.mt.ILimitedContext)
     */
    public String getContents(Document document, long available, Locale locale, ILimitedContext context) throws Exception {
        NodeList logInspectionRuleNodes = document.getElementsByTagName("LogInspectionRule");
        NodeList logInspectionDecoderNodes = document.getElementsByTagName("LogInspectionDecoder");

        // Instantiate a list to store the descriptions of the available Log Inspection Rules to be added.
        List<String> lirs = new ArrayList<String>();

        // Instantiate a list to store the descriptions of the available Log Inspection Decoders to be added.
        List<String> lids = new ArrayList<String>();

        // Add a description for each Log Inspection Rule to the list to be added.
        int nodesLengthRules = logInspectionRuleNodes.getLength();
        for (int i = 0; i < nodesLengthRules; i++) {
            Element e = (Element) logInspectionRuleNodes.item(i);
            long issued;
            if (SecurityUpdateApplier.getDate(e, "Issued") != null) {
                issued = SecurityUpdateApplier.getDate(e, "Issued").getTime();
            } else {
                // If we are unable to determine the issued date for a pattern for any reason, we will
                // assume it was issued with this update.
                issued = available;
            }
            // Only entries issued exactly at the update's available time, to the millisecond, are
            // listed; earlier ones count as already shipped and are skipped.
            if (available == issued) {
                String lir = SecurityUpdateApplier.getString(e, "Identifier") + " - " + SecurityUpdateApplier.getString(e, "Name");
                lirs.add(lir);
            }
        }

        // Add a description for each Log Inspection Decoder to the list to be added.
        int nodesLengthDecoders = logInspectionDecoderNodes.getLength();
        // Decoders follow the same issued-date rule as the rules above.
        for (int i = 0; i < nodesLengthDecoders; i++) {
            Element e = (Element) logInspectionDecoderNodes.item(i);
            long issued;
            if (SecurityUpdateApplier.getDate(e, "Issued") != null) {
                issued = SecurityUpdateApplier.getDate(e, "Issued").getTime();
            } else {
                // If we are unable to determine the issued date for a pattern for any reason, we will
                // assume it was issued with this update.
                issued = available;
            }
            if (available == issued) {
                String lid = SecurityUpdateApplier.getString(e, "Identifier") + " - " + SecurityUpdateApplier.getString(e, "Name");
                lids.add(lid);
            }
        }

        // Sort the Log Inspection Rules and Log Inspection Decoders.
        Collections.sort(lirs);
        Collections.sort(lids);

        // Build and return a list containing the descriptions of the
        // Log Inspection Rules and Log Inspection Decoders to be added.
        StringBuilder sb = new StringBuilder();
        // When Log Inspection is not visible in this context, nothing is listed and an empty
        // string is returned even if entries matched.
        if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, context)) {
            // An empty list gets no heading, so an update with no new rules or decoders yields an
            // empty string.
            if (lirs.size() > 0) {
                sb.append(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.vs.theVulnerabilityShieldUpdateContainsLogInspectionRule").getString(locale) + "\n\n");
                for (String lirn : lirs) {
                    sb.append(lirn);
                    sb.append('\n');
                }
                // A blank line ends each section so the decoder heading starts apart from the rule
                // list.
                sb.append("\n\n");
            }
            if (lids.size() > 0) {
                sb.append(new Resource(LogInspectionPluginConstants.NAMESPACE, "all.vs.theVulnerabilityShieldUpdateContainsLogInspectionDecoder").getString(locale) + "\n\n");
                for (String lidn : lids) {
                    sb.append(lidn);
                    sb.append('\n');
                }
                sb.append("\n\n");
            }
        }
        return sb.toString();
    }
}
