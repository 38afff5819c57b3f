/*
 * Builds data for two dashboard widgets over Log Inspection counters: a list of up to five rule
 * counters, and an event history chart split by severity. Both endpoints follow the same steps.
 * They resolve the session ID into a user context, load resources for the user's locale, open a
 * connection and choose a time filter from the timescale. Once a context exists, they close the
 * connection in a finally block. Each rule entry and each bar carries an event-search parameter
 * string covering time range, column, operator and query, which is turned into UTF-8 bytes and
 * then into hex characters.
 */
package com.pelsavio.ds.loginspection.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.CounterLogInspection;
import com.pelsavio.ds.loginspection.models.widgets.LogInspectionHistoryWidget;
import com.pelsavio.ds.loginspection.rest.api.IWidgetsAPI;
import com.pelsavio.ds.loginspection.rest.object.CounterLogInspectionRuleElement;
import com.pelsavio.ds.loginspection.rest.object.CounterLogInspectionRuleListing;
import com.pelsavio.ds.loginspection.util.CounterLogInspectionRule;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterUtilities;
import com.pelsavio.ds.loginspection.util.LogInspectionOptionsFilter;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.object.BarDataElement;
import com.pelsavio.ds.platform.rest.object.BarDataListing;
import com.pelsavio.ds.platform.rest.utils.CounterUtility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ws.rs.QueryParam;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WidgetsAPI implements IWidgetsAPI {
    protected static final Log log = LogFactory.getLog(WidgetsAPI.class);
    /**
     * These are the timescale codes both endpoints check. Only TIMESCALE_7DAY selects the 7-day
     * branch; TIMESCALE_24HOUR or any unknown number falls into the 24-hour branch.
     */
    public static final int TIMESCALE_7DAY = 1;
    public static final int TIMESCALE_24HOUR = 2;

    /**
     * Returns up to five rule counters for the chosen timescale. Each counter is converted into an
     * element whose search link spans the same time filter as the counter query.
     */
    @Override
    public CounterLogInspectionRuleListing getTop5LogInspectionRulesWidget(@QueryParam("sID") String sID,
            @QueryParam("timescale") int timescale) throws Exception {

        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;
        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        // A TagFilter built with no arguments is passed to every counter query in this method.
        TagFilter tagFilter = new TagFilter();

        try {
            // If authentication throws, context stays null and the finally block skips the close.
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), LogInspectionPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            // Timescale 1 maps to TimeFilter(2, true) and every other value maps to TimeFilter(1,
            // true), the same mapping the history widget uses.
            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
            }
            else {
                timeFilter = new TimeFilter(1, true);
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            // Generate counters
            List<CounterLogInspectionRule> counterLogInspectionRules = LogInspectionCounterUtilities
                    .getCounterLogInspectionRules(timeFilter, hostFilter, tagFilter, new LimitFilter(5),
                            new LogInspectionOptionsFilter(), rm.getLocale(), connection);

            // Counters are converted in the order the query returned them, so the listing keeps
            // that ordering, and an empty result yields an empty listing.
            List<CounterLogInspectionRuleElement> counterLogInspectionRuleElements = new ArrayList<CounterLogInspectionRuleElement>();
            for (CounterLogInspectionRule counter : counterLogInspectionRules) {
                counterLogInspectionRuleElements
                        .add(convertCounterLogInspectionRuleElement(counter, timeFilter, rm));
            }

            return new CounterLogInspectionRuleListing(counterLogInspectionRuleElements);
        }
        catch (Exception ex) {
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // failure.
            log.warn("Failed to get Log Inspection Rules.", ex);
            throw ex;
        }
        finally {
            // The connection is passed to close even when beginConnection threw and left it null.
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * The getLogInspectionHistoryWidget will return a list of
     * BarDataElement
     * 
     * @param sID
     *        Session ID
     * @param timescale
     *        The time range to query
     * @return The list of BarDataElement for Log Inspection event
     *         history
     * @exception Exception
     */
    @Override
    public BarDataListing getLogInspectionHistoryWidget(@QueryParam("sID") String sID,
            @QueryParam("timescale") int timescale) throws Exception {

        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;
        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();
        // Both values are overwritten in whichever timescale branch runs; -1 only marks them as
        // not yet set.
        int loopDuration = -1;
        int calendarIncrement = -1;
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        // Holds one four-element array per time bucket.
        List<BarDataElement[]> barBags = new ArrayList<BarDataElement[]>();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), LogInspectionPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
                // number of bags in history graph
                loopDuration = 7;
                // increment calendar by local day
                calendarIncrement = Calendar.DAY_OF_MONTH;
            }
            else {
                // In Calendar.add, the HOUR field advances by one hour, just as HOUR_OF_DAY would.
                timeFilter = new TimeFilter(1, true);
                // number of bags in history graph
                loopDuration = 24;
                // increment calendar by local hour
                calendarIncrement = Calendar.HOUR;
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            // Both calendars start at the filter's from time, and the end calendar is pushed one
            // unit ahead, so the first bucket spans one unit from there. For example, on the
            // 24-hour scale with from at 09:00, the first bucket runs 09:00 to 10:00 and the last
            // runs 08:00 to 09:00 the next day.
            startCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.add(calendarIncrement, 1);

            // Each pass queries four severity sums for the current window and then slides both
            // calendars forward together. As a result, the windows are back to back and each pair
            // of neighbours shares one boundary instant.
            for (int i = 0; i < loopDuration; i++) {
                // The window bounds are read before the calendars move, so every TimeFilter built
                // in this pass covers exactly this bucket.
                Date startDate = startCalendar.getTime();
                Date endDate = endCalendar.getTime();

                // There is one counter query per severity per bucket. The 7-day chart therefore
                // issues 4 × 7 = 28 queries per call and the 24-hour chart issues 4 × 24 = 96.
                long sumSeverityLow = LogInspectionCounterUtilities.getCounterLogInspectionSeverityLowSum(
                        new TimeFilter(startDate, endDate), hostFilter, tagFilter, connection);
                long sumSeverityMedium = LogInspectionCounterUtilities.getCounterLogInspectionSeverityMediumSum(
                        new TimeFilter(startDate, endDate), hostFilter, tagFilter, connection);
                long sumSeverityHigh = LogInspectionCounterUtilities.getCounterLogInspectionSeverityHighSum(
                        new TimeFilter(startDate, endDate), hostFilter, tagFilter, connection);
                long sumSeverityCritical = LogInspectionCounterUtilities
                        .getCounterLogInspectionSeverityCriticalSum(new TimeFilter(startDate, endDate),
                                hostFilter, tagFilter, connection);

                // construct search url parameters for each bags
                String severityLow = "from=" + startDate.getTime() + "&to=" + endDate.getTime()
                        + "&searchOpen=true"
                        + "&searchActive_0=true" + "&searchType_0=" + "IN"
                        + "&searchColumn_0=" + "summarySeverity" + "&searchQuery_0="
                        + URLEncoder.encode(LogInspectionHistoryWidget.constructSeverityQueryString(CounterLogInspection.SEVERITY_LOW, rm), "UTF-8");
                // The four links differ only in the severity constant given to
                // constructSeverityQueryString. Each sends the window bounds as epoch milliseconds
                // and an IN match on summarySeverity, with the query text URL-encoded as UTF-8.
                String severityMedium = "from=" + startDate.getTime() + "&to=" + endDate.getTime()
                        + "&searchOpen=true"
                        + "&searchActive_0=true" + "&searchType_0=" + "IN"
                        + "&searchColumn_0=" + "summarySeverity" + "&searchQuery_0="
                        + URLEncoder.encode(LogInspectionHistoryWidget.constructSeverityQueryString(CounterLogInspection.SEVERITY_MEDIUM, rm), "UTF-8");
                String severityHigh = "from=" + startDate.getTime() + "&to=" + endDate.getTime()
                        + "&searchOpen=true"
                        + "&searchActive_0=true" + "&searchType_0=" + "IN"
                        + "&searchColumn_0=" + "summarySeverity" + "&searchQuery_0="
                        + URLEncoder.encode(LogInspectionHistoryWidget.constructSeverityQueryString(CounterLogInspection.SEVERITY_HIGH, rm), "UTF-8");
                String severityCritical = "from=" + startDate.getTime() + "&to=" + endDate.getTime()
                        + "&searchOpen=true"
                        + "&searchActive_0=true" + "&searchType_0=" + "IN"
                        + "&searchColumn_0=" + "summarySeverity" + "&searchQuery_0="
                        + URLEncoder.encode(LogInspectionHistoryWidget.constructSeverityQueryString(CounterLogInspection.SEVERITY_CRITICAL, rm), "UTF-8");

                // The search string becomes UTF-8 bytes and then lowercase hex characters, so the
                // link travels as one hex string; for example, "from=" becomes 66726f6d3d.
                BarDataElement elementSeverityLow = new BarDataElement(sumSeverityLow, new String(
                        Hex.encodeHex(StringUtilities.convertStringToUTF8(severityLow))));
                BarDataElement elementSeverityMedium = new BarDataElement(sumSeverityMedium, new String(
                        Hex.encodeHex(StringUtilities.convertStringToUTF8(severityMedium))));
                BarDataElement elementSeverityHigh = new BarDataElement(sumSeverityHigh, new String(
                        Hex.encodeHex(StringUtilities.convertStringToUTF8(severityHigh))));
                BarDataElement elementSeverityCritical = new BarDataElement(sumSeverityCritical, new String(
                        Hex.encodeHex(StringUtilities.convertStringToUTF8(severityCritical))));
                // Fixes the order inside each bucket as low, medium, high, critical.
                barBags.add(new BarDataElement[] {elementSeverityLow, elementSeverityMedium, elementSeverityHigh,
                        elementSeverityCritical });

                // increment calendar by day / Hour
                startCalendar.add(calendarIncrement, 1);
                // Moving both calendars by the same field keeps each window one calendar unit wide
                // for the whole loop.
                endCalendar.add(calendarIncrement, 1);
            }

            // Buckets were added from the filter's from time forward, so the listing runs oldest
            // first.
            return new BarDataListing(barBags);
        }
        catch (Exception ex) {
            // The exception is logged and rethrown unchanged, as in the rule widget.
            log.warn("Failed to get Log Inspection event history.", ex);
            throw ex;
        }
        finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * The element returned by CounterUtility.convertCounterGenericElement replaces the local one.
     * The link text and rule ID are then set on that returned element.
     */
    private CounterLogInspectionRuleElement convertCounterLogInspectionRuleElement(
            CounterLogInspectionRule counterLogInspectionRule, TimeFilter timeFilter, ResourceManager rm)
            throws Exception {
        CounterLogInspectionRuleElement counterElement = new CounterLogInspectionRuleElement();

        counterElement = CounterUtility.convertCounterGenericElement(
                counterLogInspectionRule, counterElement);
        // The link uses the widget's whole time filter rather than a per-bucket window, with the
        // counter's text as the rule part of the reason.
        counterElement.setLinkText(getRulesLink(timeFilter, counterLogInspectionRule.getText(), rm));
        counterElement.setLogInspectionRuleID(counterLogInspectionRule.getLogInspectionRuleID());

        return counterElement;
    }

    /**
     * Builds an EQUAL search on summaryReason for the localized rule label, a space and the rule
     * text, over the filter's from and to instants in milliseconds. It returns the result
     * hex-encoded.
     */
    private String getRulesLink(TimeFilter timeFilter, String rules, ResourceManager rm) throws Exception {
        String hexRulesLink = "";
        String rulesReason = rm.getString("all.logInspectionEvent.logInspectionRule") + " " + rules;
        String rulesLink = "from=" + timeFilter.getFrom().getTime() + "&to=" + timeFilter.getTo().getTime()
                + "&searchOpen=true"
                + "&searchActive_0=true" + "&searchColumn_0=" + "summaryReason"
                + "&searchType_0="
                + "EQUAL" + "&searchQuery_0="
                + URLEncoder.encode(rulesReason, "UTF-8").replaceAll("\\$", "\\\\\\$");

        // If hex encoding fails, the error is logged and rethrown, so the empty initial value is
        // never returned.
        try {
            hexRulesLink = new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(rulesLink)));
        }
        catch (Exception ex) {
            log.warn("Failed to encode rulesLink.", ex);
            throw ex;
        }

        return hexRulesLink;
    }
}
