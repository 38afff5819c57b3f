/*
 * Serves two dashboard widget requests for integrity data. Each authenticates the session, loads
 * the integrity namespace's localized strings and opens a connection that is closed in finally.
 * getTop5IntegrityRulesWidget asks IntegrityCounterUtilities for at most five rule counters over
 * the chosen timescale. It turns each counter into an element carrying a hex-encoded event search
 * link built by getRulesLink. getIntegrityHistoryWidget splits the timescale into hourly or daily
 * buckets, counts events per severity for each bucket, and pairs every count with a hex-encoded
 * search link for that bucket and severity.
 */
package com.pelsavio.ds.integrity.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.rest.api.IWidgetsAPI;
import com.pelsavio.ds.integrity.rest.object.CounterIntegrityRuleElement;
import com.pelsavio.ds.integrity.rest.object.CounterIntegrityRuleListing;
import com.pelsavio.ds.integrity.util.CounterIntegrityRule;
import com.pelsavio.ds.integrity.util.IntegrityCounterUtilities;
import com.pelsavio.ds.integrity.util.IntegrityOptionsFilter;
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
    protected static final Log log = LogFactory.getLog( WidgetsAPI.class );

    /**
     * Only TIMESCALE_7DAY is compared explicitly. TIMESCALE_24HOUR and any unrecognised value both
     * take the 24-hour path.
     */
    public static final int TIMESCALE_7DAY = 1;
    public static final int TIMESCALE_24HOUR = 2;

    @Override
    public CounterIntegrityRuleListing getTop5IntegrityRulesWidget(@QueryParam("sID") String sID, @QueryParam("timescale") int timescale ) throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;
        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        try{
            // Any session type is accepted. The locale from this context drives the localized
            // labels used in search links.
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance( context.getLocale(), IntegrityPluginConstants.NAMESPACE );
            connection = context.beginConnection();
            // The 7-day timescale uses TimeFilter(2, true). Every other value falls to
            // TimeFilter(1, true).
            if( timescale == TIMESCALE_7DAY ) {
                timeFilter = new TimeFilter( 2, true );
            } else {
                timeFilter = new TimeFilter( 1, true );
            }
            hostFilter = new HostFilter( -1, null, null, null, context );
            // The LimitFilter caps the result at five rules. The same time, host and tag filters
            // are reused for the links built below.
            List<CounterIntegrityRule> counterIntegrityRules = IntegrityCounterUtilities.getCounterIntegrityRules(timeFilter, hostFilter, tagFilter,
                                                                                                              new LimitFilter(5), new IntegrityOptionsFilter(), rm.getLocale(), connection);
            List<CounterIntegrityRuleElement> counterIntegrityRuleElements = new ArrayList<CounterIntegrityRuleElement>();
            for( CounterIntegrityRule rule : counterIntegrityRules ){
                counterIntegrityRuleElements.add( convertCounterIntegrityRuleElement( rule, timeFilter, rm ) );
            }
            return new CounterIntegrityRuleListing( counterIntegrityRuleElements );
        } catch (Exception ex) {
            log.warn( "Failed to get Integrity Rules.", ex );
            throw ex;
        } finally {
            // A null context means authentication failed and there is nothing to close. Otherwise
            // close runs whether or not beginConnection succeeded.
            if( context != null ) {
                context.close( connection );
            }
        }
    }

    @Override
    public BarDataListing getIntegrityHistoryWidget(@QueryParam("sID") String sID, @QueryParam("timescale") int timescale ) throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;
        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();
        // The loop count and Calendar field are set by the timescale branch. The -1 defaults are
        // always overwritten before use.
        int loopDuration = -1;
        int calendarIncrement = -1;
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        List<BarDataElement[]> barBags = new ArrayList<BarDataElement[]>();

        try{
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance( context.getLocale(), IntegrityPluginConstants.NAMESPACE );
            connection = context.beginConnection();
            // 7-day gives 7 buckets one day wide. Anything else gives 24 buckets one hour wide.
            if( timescale == TIMESCALE_7DAY ) {
                timeFilter = new TimeFilter( 2, true );
                loopDuration = 7;
                calendarIncrement = Calendar.DAY_OF_MONTH;
            } else {
                timeFilter = new TimeFilter( 1, true );
                loopDuration = 24;
                calendarIncrement = Calendar.HOUR;
            }
            hostFilter = new HostFilter( -1, null, null, null, context );

            // Both calendars start at the filter's from-time and the end is pushed one increment
            // ahead, so each bucket spans exactly one unit. For the 24-hour case the first bucket
            // runs from the from-time to one hour later.
            startCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.add(calendarIncrement, 1);
            // Each iteration runs four count queries, so a 7-day request makes 28 queries and a
            // 24-hour request makes 96.
            for( int i = 0; i < loopDuration; i++ ) {
                Date startDate = startCalendar.getTime();
                Date endDate = endCalendar.getTime();

                // Each severity sum gets a fresh TimeFilter limited to this bucket, while host and
                // tag filters stay fixed for the whole request.
                long sumSeverityLow = IntegrityCounterUtilities.getCounterIntegritySeverityLowSum(new TimeFilter( startDate, endDate ), hostFilter,
                                                                                                 tagFilter, connection);
                long sumSeverityMedium = IntegrityCounterUtilities.getCounterIntegritySeverityMediumSum(new TimeFilter( startDate, endDate ), hostFilter,
                                                                                                        tagFilter, connection);
                long sumSeverityHigh = IntegrityCounterUtilities.getCounterIntegritySeverityHighSum(new TimeFilter( startDate, endDate ), hostFilter,
                                                                                                    tagFilter, connection);
                long sumSeverityCritical = IntegrityCounterUtilities.getCounterIntegritySeverityCriticalSum(new TimeFilter( startDate, endDate ), hostFilter,
                                                                                                            tagFilter, connection);
                // Each link restricts the event search to this bucket's millisecond range and
                // matches summarySeverity exactly against the localized label. The label is
                // URL-encoded as UTF-8 because it is locale-dependent text.
                String severityLow = "from=" + startDate.getTime() + "&to=" + endDate.getTime() +
                        "&searchOpen=true&searchActive_0=true&searchType_0=" + "EQUAL" +
                        "&searchColumn_0=summarySeverity&searchQuery_0=" +
                        URLEncoder.encode(rm.getString("all.integrityEvents.severity.1"), "UTF-8");

                String severityMedium = "from=" + startDate.getTime() + "&to=" + endDate.getTime() +
                        "&searchOpen=true&searchActive_0=true&searchType_0=" + "EQUAL" +
                        "&searchColumn_0=summarySeverity&searchQuery_0=" +
                        URLEncoder.encode(rm.getString("all.integrityEvents.severity.2"), "UTF-8");

                String severityHigh = "from=" + startDate.getTime() + "&to=" + endDate.getTime() +
                        "&searchOpen=true&searchActive_0=true&searchType_0=" + "EQUAL" +
                        "&searchColumn_0=summarySeverity&searchQuery_0=" +
                        URLEncoder.encode(rm.getString("all.integrityEvents.severity.3"), "UTF-8");

                String severityCritical = "from=" + startDate.getTime() + "&to=" + endDate.getTime() +
                        "&searchOpen=true&searchActive_0=true&searchType_0=" + "EQUAL" +
                        "&searchColumn_0=summarySeverity&searchQuery_0=" +
                        URLEncoder.encode(rm.getString("all.integrityEvents.severity.4"), "UTF-8");

                // Each link is converted to UTF-8 bytes and hex-encoded, so it travels as a plain
                // hex string; for example, the leading "from=" becomes "66726f6d3d".
                BarDataElement elementSeverityLow = new BarDataElement(sumSeverityLow, new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(severityLow))));
                BarDataElement elementSeverityMedium = new BarDataElement(sumSeverityMedium, new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(severityMedium))));
                BarDataElement elementSeverityHigh = new BarDataElement(sumSeverityHigh, new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(severityHigh))));
                BarDataElement elementSeverityCritical = new BarDataElement(sumSeverityCritical, new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(severityCritical))));

                // Every bar holds exactly four elements in the order low, medium, high, critical,
                // and bars are appended in chronological order.
                barBags.add(new BarDataElement[] { elementSeverityLow, elementSeverityMedium, elementSeverityHigh, elementSeverityCritical });
                // Both calendars advance together, keeping the buckets contiguous and
                // non-overlapping.
                startCalendar.add(calendarIncrement, 1);
                endCalendar.add(calendarIncrement, 1);

            }
            return new BarDataListing( barBags );
        } catch (Exception ex) {
            log.warn( "Failed to get Integrity event history.", ex );
            throw ex;
        } finally {
            if( context != null ) {
                context.close( connection );
            }
        }
    }

    /**
     * The generic counter fields are filled first. The link and rule ID specific to integrity
     * counters are then added on top.
     */
    private CounterIntegrityRuleElement convertCounterIntegrityRuleElement(CounterIntegrityRule counterIntegrityRule, TimeFilter timeFilter, ResourceManager rm ) throws Exception{
        CounterIntegrityRuleElement counterElement = new CounterIntegrityRuleElement();
        // The element returned by the utility is used from here on, replacing the one passed in.
        counterElement = CounterUtility.convertCounterGenericElement( counterIntegrityRule, counterElement );
        counterElement.setLinkText( getRulesLink( timeFilter, counterIntegrityRule.getText(), rm ) );
        counterElement.setIntegrityRuleID( counterIntegrityRule.getIntegrityRuleID() );
        return counterElement;
    }

    /**
     * Unlike the history links, this link covers the whole widget time range rather than a single
     * bucket.
     */
    private String getRulesLink( TimeFilter timeFilter, String rules, ResourceManager rm ) throws Exception {
        String hexRulesLink = "";
        String rulesReason = rm.getString("all.integrityEvent.integrityRule") + " " + rules;
        // The search matches summaryReason exactly against the localized rule label, a space, and
        // the rule's text.
        String rulesLink = "from=" + timeFilter.getFrom().getTime()
                + "&to=" + timeFilter.getTo().getTime()
                + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryReason&searchType_0=" + "EQUAL"
                + "&searchQuery_0=" + URLEncoder.encode(rulesReason, "UTF-8").replaceAll("\\$","\\\\\\$");
        try {
            // Hex-encodes the UTF-8 bytes of the link in the same way as the history widget, so
            // clients decode both link types alike.
            hexRulesLink = new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(rulesLink)));
            return hexRulesLink;
        } catch (Exception ex) {
            // Logs and rethrows, so a failed encoding aborts the whole widget request through the
            // caller's own handler.
            log.warn( "Failed to encode rulesLink.", ex );
            throw ex;
        }
    }

}
