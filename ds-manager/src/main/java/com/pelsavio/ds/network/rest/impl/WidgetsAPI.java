/*
 * Serves dashboard widget data for network counters. Each public method authenticates the session
 * ID, opens a connection from the user context, picks a time filter from the timescale, queries
 * NetworkCounterUtilities or SystemEventUtilities, and wraps the rows in a listing object. The
 * top-5 methods turn each counter into an element whose link text is a hex-encoded query string
 * from the private link helpers; that string combines a reason or type criterion with a
 * detected-or-prevented action condition. The history methods split the period into seven daily or
 * twenty-four hourly buckets and emit one BarDataElement array per bucket. Every public method
 * closes the connection in a finally block and logs, then rethrows, any failure.
 */
package com.pelsavio.ds.network.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.SystemEventUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.models.widgets.WidgetLinkUtilities;
import com.pelsavio.ds.network.rest.api.IWidgetsAPI;
import com.pelsavio.ds.network.rest.object.CounterApplicationTypeElement;
import com.pelsavio.ds.network.rest.object.CounterApplicationTypeListing;
import com.pelsavio.ds.network.rest.object.CounterPacketElement;
import com.pelsavio.ds.network.rest.object.CounterPacketListing;
import com.pelsavio.ds.network.rest.object.CounterPayloadElement;
import com.pelsavio.ds.network.rest.object.CounterPayloadListing;
import com.pelsavio.ds.network.util.CounterApplicationType;
import com.pelsavio.ds.network.util.CounterPacket;
import com.pelsavio.ds.network.util.CounterPacketFilter;
import com.pelsavio.ds.network.util.CounterPayload;
import com.pelsavio.ds.network.util.CounterPayloadFilter2;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.object.BarDataElement;
import com.pelsavio.ds.platform.rest.object.BarDataListing;
import com.pelsavio.ds.platform.rest.utils.CounterUtility;

import java.net.URLEncoder;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.QueryParam;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state: each request builds its own context, connection and filters as locals,
 * so calls share only the static constants and the logger.
 */
public class WidgetsAPI implements IWidgetsAPI {
    /**
     * Shared logger for the warning written before each exception is rethrown and when link
     * encoding fails.
     */
    protected static final Log log = LogFactory.getLog(WidgetsAPI.class);

    /**
     * Timescale code tested by every widget. Only this exact value selects TimeFilter(2, true)
     * and, in the history widgets, seven buckets stepped by Calendar.DATE.
     */
    public static final int TIMESCALE_7DAY = 1;
    /**
     * Never compared anywhere here. Any timescale other than TIMESCALE_7DAY, including this value,
     * zero or a negative number, falls to the else branch with TimeFilter(1, true) and twenty-four
     * buckets stepped by Calendar.HOUR.
     */
    public static final int TIMESCALE_24HOUR = 2;

    /**
     * Action codes passed to the link helpers. ACTION_DETECTED makes the packet action criterion
     * NOT EQUAL to the localized deny label, or picks the detected payload-log criteria.
     */
    public static final int ACTION_DETECTED = 0;
    /**
     * Any value other than ACTION_DETECTED, this one included, yields the EQUAL deny criterion or
     * the prevented payload-log criteria.
     */
    public static final int ACTION_PREVENTED = 1;

    /**
     * Returns the detected packet counters fetched with LimitFilter(5) for the chosen timescale.
     * Each is converted with ACTION_DETECTED, so its link searches for actions other than deny. An
     * empty result list gives a listing with no elements.
     */
    @Override
    public CounterPacketListing getTop5PacketsDetectedWidget(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception {
        // Declared outside the try so the finally block can reach them. context stays null if
        // authentication throws, and then nothing is closed.
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        try {
            // Must run first: both the resource manager's locale and the connection come from this
            // context. A failure here goes to the catch, which logs and rethrows it.
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            // Supplies localized strings for the link criteria, such as the deny action label, so
            // the search text matches the user's locale.
            rm = ResourceManager.getInstance(context.getLocale(), NetworkPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            // Only timescale 1 selects TimeFilter(2, true); every other value, 2 included, gets
            // TimeFilter(1, true). The same filter object later gives the link helpers their from
            // and to timestamps.
            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
            } else {
                timeFilter = new TimeFilter(1, true);
            }
            // Built only after the context exists, because the context is its last argument; this
            // one filter is shared by the query and nothing else changes it.
            hostFilter = new HostFilter(-1, null, null, null, context);

            List<CounterPacket> counterPackets = NetworkCounterUtilities.getCounterPacketsDetected(timeFilter, hostFilter,
                    tagFilter, new LimitFilter(5), rm.getLocale(), connection);

            List<CounterPacketElement> counterPacketElements = new ArrayList<CounterPacketElement>();

            for (CounterPacket packet : counterPackets) {
                // Keeps the order of the returned list. Each link uses the same time filter as the
                // query, so the link range covers the period that was counted.
                counterPacketElements.add(convertCounterPacketElement(packet, timeFilter, rm, ACTION_DETECTED));
            }

            return new CounterPacketListing(counterPacketElements);

        } catch (Exception ex) {
            // The exception is rethrown unchanged, so the caller sees the original failure; the
            // finally block still runs afterwards.
            log.warn("Failed to get Firewall Activities (Detected).", ex);
            throw ex;

        } finally {
            // Runs on success and on failure. The null check covers an authentication failure; if
            // beginConnection threw, connection is still null and is passed to close as it is.
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Same flow as the detected packet widget, but queries prevented packet counters and builds
     * links with ACTION_PREVENTED, so each link searches for the deny action with EQUAL.
     */
    @Override
    public CounterPacketListing getTop5PacketsPreventedWidget(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), NetworkPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
            } else {
                timeFilter = new TimeFilter(1, true);
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            List<CounterPacket> counterPackets = NetworkCounterUtilities.getCounterPacketsPrevented(timeFilter, hostFilter,
                    tagFilter, new LimitFilter(5), rm.getLocale(), connection);

            List<CounterPacketElement> counterPacketElements = new ArrayList<CounterPacketElement>();

            for (CounterPacket packet : counterPackets) {
                // ACTION_PREVENTED here makes the link's second criterion match the localized deny
                // label exactly.
                counterPacketElements.add(convertCounterPacketElement(packet, timeFilter, rm, ACTION_PREVENTED));
            }

            return new CounterPacketListing(counterPacketElements);

        } catch (Exception ex) {
            log.warn("Failed to get Firewall Activities (Prevented).", ex);
            throw ex;

        } finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Returns the top application types by detected count. A default PayloadOptionsFilter is
     * passed along with LimitFilter(5), and each type's text becomes the connection type name
     * searched in its link.
     */
    @Override
    public CounterApplicationTypeListing getTop5ApplicationTypesDetectedWidge(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), NetworkPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
            } else {
                timeFilter = new TimeFilter(1, true);
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            // The PayloadOptionsFilter is created with no arguments, and a new one is made for
            // each call.
            List<CounterApplicationType> counterApplicationTypes = NetworkCounterUtilities.getApplicationTypesDetected(
                            timeFilter, hostFilter, tagFilter, new LimitFilter(5), new PayloadOptionsFilter(), rm.getLocale(),
                            connection);

            List<CounterApplicationTypeElement> counterApplicationTypeElements = new ArrayList<CounterApplicationTypeElement>();

            for (CounterApplicationType counter : counterApplicationTypes) {
                counterApplicationTypeElements.add(convertCounterApplicationTypeElement(counter, timeFilter, rm,
                        ACTION_DETECTED));
            }

            return new CounterApplicationTypeListing(counterApplicationTypeElements);

        } catch (Exception ex) {
            log.warn("Failed to get application type activities.", ex);
            throw ex;

        } finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Prevented counterpart of the application type widget. It differs only in the query it calls
     * and in passing ACTION_PREVENTED, which selects the prevented payload-log criteria in each
     * link.
     */
    @Override
    public CounterApplicationTypeListing getTop5ApplicationTypesPreventedWidge(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale)
            throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), NetworkPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
            } else {
                timeFilter = new TimeFilter(1, true);
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            List<CounterApplicationType> counterApplicationTypes = NetworkCounterUtilities.getApplicationTypesPrevented(
                            timeFilter, hostFilter, tagFilter, new LimitFilter(5), new PayloadOptionsFilter(), rm.getLocale(),
                            connection);

            List<CounterApplicationTypeElement> counterApplicationTypeElements = new ArrayList<CounterApplicationTypeElement>();

            for (CounterApplicationType counter : counterApplicationTypes) {
                counterApplicationTypeElements.add(convertCounterApplicationTypeElement(counter, timeFilter, rm,
                        ACTION_PREVENTED));
            }

            return new CounterApplicationTypeListing(counterApplicationTypeElements);

        } catch (Exception ex) {
            log.warn("Failed to get application type activities.", ex);
            throw ex;

        } finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Returns detected payload counters capped by LimitFilter(5). Each element's link searches the
     * payload log by reason plus the detected criteria from WidgetLinkUtilities.
     */
    @Override
    public CounterPayloadListing getTop5PayloadDetectedWidget(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale)
            throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), NetworkPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
            } else {
                timeFilter = new TimeFilter(1, true);
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            // Unlike the packet queries, this call also takes a null argument, and it takes the
            // locale from the context rather than from the resource manager.
            List<CounterPayload> counterPayloads = NetworkCounterUtilities.getCounterPayloadDetected(timeFilter, hostFilter,
                    tagFilter, new LimitFilter(5), new PayloadOptionsFilter(), null, context.getLocale(), connection);

            List<CounterPayloadElement> counterPayloadElements = new ArrayList<CounterPayloadElement>();

            for (CounterPayload payload : counterPayloads) {
                counterPayloadElements.add(convertCounterPayloadElement(payload, timeFilter, rm, ACTION_DETECTED));
            }

            return new CounterPayloadListing(counterPayloadElements);

        } catch (Exception ex) {
            log.warn("Failed to get IPS Activities.", ex);
            throw ex;

        } finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Prevented counterpart of the payload widget. The query differs, and ACTION_PREVENTED selects
     * the prevented payload-log criteria in each link.
     */
    @Override
    public CounterPayloadListing getTop5PayloadPreventedWidget(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale)
            throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), NetworkPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
            } else {
                timeFilter = new TimeFilter(1, true);
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            List<CounterPayload> counterPayloads = NetworkCounterUtilities.getCounterPayloadPrevented(timeFilter, hostFilter,
                    tagFilter, new LimitFilter(5), new PayloadOptionsFilter(), null, context.getLocale(), connection);

            List<CounterPayloadElement> counterPayloadElements = new ArrayList<CounterPayloadElement>();

            for (CounterPayload payload : counterPayloads) {
                counterPayloadElements.add(convertCounterPayloadElement(payload, timeFilter, rm, ACTION_PREVENTED));
            }

            return new CounterPayloadListing(counterPayloadElements);

        } catch (Exception ex) {
            log.warn("Failed to get IPS Activities.", ex);
            throw ex;

        } finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Builds one pair of bars per bucket, prevented then detected packet sums. Each bar carries a
     * hex-encoded link restricted to that bucket's time range and to the deny action, either equal
     * or not equal.
     */
    @Override
    public BarDataListing getPacketHistoryWidget(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale)
            throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        // Both stay -1 until the timescale branch sets them; both branches assign both values
        // before the loop reads them.
        int loopDuration = -1;
        int calendarIncrement = -1;
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), NetworkPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
                loopDuration = 7;
                calendarIncrement = Calendar.DATE;

            } else {
                timeFilter = new TimeFilter(1, true);
                loopDuration = 24;
                calendarIncrement = Calendar.HOUR;
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            List<BarDataElement[]> barBags = new ArrayList<BarDataElement[]>();
            // Start and end are separate Calendar objects loaded from the filter's from time, so
            // advancing them does not change the filter. End starts one unit ahead, making each
            // bucket one day or one hour wide.
            startCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            // Example on the hourly scale with a from time of 10:00: buckets run 10:00 to 11:00,
            // 11:00 to 12:00, and so on, and the 24th ends at 10:00 on the next day.
            endCalendar.add(calendarIncrement, 1);

            for (int i = 0; i < loopDuration; i++) {
                Date startDate = startCalendar.getTime();
                Date endDate = endCalendar.getTime();

                // Each bucket queries through a fresh TimeFilter over its own start and end. That
                // makes two sum queries per bucket, 14 on the daily scale and 48 on the hourly
                // one.
                long sumPrevented = NetworkCounterUtilities.getCounterPacketPreventedSum(new TimeFilter(startDate, endDate),
                        hostFilter, tagFilter, connection);
                long sumDetected = NetworkCounterUtilities.getCounterPacketDetectOnlySum(new TimeFilter(startDate, endDate),
                        hostFilter, tagFilter, connection);

                // Prevented link: the bucket range in epoch milliseconds plus one criterion that
                // the summary action equals the localized deny label. The detected link below
                // differs only in NOT EQUAL.
                String Prevented = "from=" + startDate.getTime() + "&to=" + endDate.getTime()
                        + "&searchOpen=true&searchActive_0=true&searchType_0="
                        + "EQUAL"
                        + "&searchColumn_0=summaryAction"
                        + "&searchQuery_0=" + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8");
                String Detected = "from=" + startDate.getTime() + "&to=" + endDate.getTime()
                        + "&searchOpen=true&searchActive_0=true&searchType_0="
                        + "NOT EQUAL"
                        + "&searchColumn_0=summaryAction"
                        + "&searchQuery_0=" + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8");

                // Links are hex-encoded from their UTF-8 bytes, two lowercase hex digits per byte,
                // so "from=" becomes "66726f6d3d". The value then holds only 0-9 and a-f, never &
                // or =.
                BarDataElement elementPrevented = new BarDataElement(sumPrevented, new String(Hex.encodeHex(StringUtilities
                        .convertStringToUTF8(Prevented))));
                BarDataElement elementDetected = new BarDataElement(sumDetected, new String(Hex.encodeHex(StringUtilities
                        .convertStringToUTF8(Detected))));

                // Each bucket adds one two-element array, prevented at index 0 and detected at
                // index 1, in chronological order.
                barBags.add(new BarDataElement[] { elementPrevented, elementDetected });

                // Both calendars advance by the same unit, so the next bucket starts exactly where
                // this one ended. Calendar.DATE steps calendar days, so a bucket across a
                // daylight-saving change is not exactly 24 hours.
                startCalendar.add(calendarIncrement, 1);
                endCalendar.add(calendarIncrement, 1);
            }

            return new BarDataListing(barBags);

        } catch (Exception ex) {
            log.warn("Failed to get Firewall event history.", ex);
            throw ex;

        } finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Same bucketing as the packet history, but with payload sums. The action criteria in each
     * link come from WidgetLinkUtilities instead of being written inline.
     */
    @Override
    public BarDataListing getPayloadLogHistoryWidget(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale)
            throws Exception {
        UserContext context = null;
        ResourceManager rm = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        int loopDuration = -1;
        int calendarIncrement = -1;
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            rm = ResourceManager.getInstance(context.getLocale(), NetworkPluginConstants.NAMESPACE);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
                loopDuration = 7;
                calendarIncrement = Calendar.DATE;

            } else {
                timeFilter = new TimeFilter(1, true);
                loopDuration = 24;
                calendarIncrement = Calendar.HOUR;
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            List<BarDataElement[]> barBags = new ArrayList<BarDataElement[]>();
            startCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.add(calendarIncrement, 1);

            for (int i = 0; i < loopDuration; i++) {
                Date startDate = startCalendar.getTime();
                Date endDate = endCalendar.getTime();

                // Each sum call gets its own fresh TimeFilter and PayloadOptionsFilter for the
                // bucket, so nothing carries over between calls.
                long payloadPreventedSum = NetworkCounterUtilities.getCounterPayloadPreventedSum(
                        new TimeFilter(startDate, endDate), hostFilter, tagFilter, new PayloadOptionsFilter(), connection);
                long payloadDetectedSum = NetworkCounterUtilities.getCounterPayloadDetectedSum(
                        new TimeFilter(startDate, endDate), hostFilter, tagFilter, new PayloadOptionsFilter(), connection);

                // WidgetLinkUtilities is given 0 here because these links add no criterion of
                // their own. The top-5 link helpers, which first add their own searchActive_0
                // criterion, pass 1.
                String payloadPrevented = "from=" + startDate.getTime() + "&to=" + endDate.getTime() + "&searchOpen=true&"
                        + WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm, 0);
                String payloadDetected = "from=" + startDate.getTime() + "&to=" + endDate.getTime() + "&searchOpen=true&"
                        + WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 0);

                BarDataElement elementPayloadPrevented = new BarDataElement(payloadPreventedSum, new String(Hex
                        .encodeHex(StringUtilities.convertStringToUTF8(payloadPrevented))));
                BarDataElement elementPayloadDetected = new BarDataElement(payloadDetectedSum, new String(Hex
                        .encodeHex(StringUtilities.convertStringToUTF8(payloadDetected))));

                // Order is prevented first, then detected, matching the packet history layout.
                barBags.add(new BarDataElement[] { elementPayloadPrevented, elementPayloadDetected });

                startCalendar.add(calendarIncrement, 1);
                endCalendar.add(calendarIncrement, 1);
            }

            return new BarDataListing(barBags);

        } catch (Exception ex) {
            log.warn("Failed to get Intrusion Prevention event history.", ex);
            throw ex;

        } finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Bars per bucket come from system event totals, one bar per traffic analysis event type. No
     * ResourceManager is loaded: the link text uses each event type's title resource in the
     * context locale.
     */
    @Override
    public BarDataListing getTrafficAnalysisHistoryWidget(
            @QueryParam("sID") String sID, @QueryParam("timescale") int timescale)
            throws Exception {
        UserContext context = null;
        TNConnection connection = null;

        TimeFilter timeFilter = null;
        HostFilter hostFilter = null;
        TagFilter tagFilter = new TagFilter();

        // The event types fix both how many bars each bucket has and which link goes with each
        // total, since totals and links are matched by index.
        SystemEventType[] eventTypes = NetworkPluginConstants.trafficAnalysisEvents;
        HashMap<Integer, Long> eventTotalsForPeriod = null;

        int loopDuration = -1;
        int calendarIncrement = -1;
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        try {
            context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
            connection = context.beginConnection();

            if (timescale == TIMESCALE_7DAY) {
                timeFilter = new TimeFilter(2, true);
                loopDuration = 7;
                calendarIncrement = Calendar.DATE;

            } else {
                timeFilter = new TimeFilter(1, true);
                loopDuration = 24;
                calendarIncrement = Calendar.HOUR;
            }
            hostFilter = new HostFilter(-1, null, null, null, context);

            List<BarDataElement[]> barBags = new ArrayList<BarDataElement[]>();
            startCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.setTimeInMillis(timeFilter.getFromCalendar().getTimeInMillis());
            endCalendar.add(calendarIncrement, 1);

            for (int i = 0; i < loopDuration; i++) {
                Date startDate = startCalendar.getTime();
                Date endDate = endCalendar.getTime();

                // One call fetches the totals for all event types in the bucket as a map;
                // getEventTotals then turns that map into the float array used for the bars.
                eventTotalsForPeriod = SystemEventUtilities.getSystemEventTotals(startDate, endDate, hostFilter, tagFilter,
                        eventTypes, connection);

                BarDataElement[] element;
                float[] totals;
                totals = SystemEventUtilities.getEventTotals(eventTypes, eventTotalsForPeriod);

                // One link per event type. Each searches the summary title for that type's
                // localized title within the bucket; startCalendar and endCalendar give the same
                // millisecond values as startDate and endDate.
                String[] links = new String[eventTypes.length];

                for(int index = 0; index < eventTypes.length; ++index) {
                    links[index] = "from=" + startCalendar.getTime().getTime() + "&to=" + endCalendar.getTime().getTime() + "&searchOpen=true"
                            + "&searchActive_0=true&searchColumn_0=summaryTitle&searchType_0="
                            + "EQUAL"
                            + "&searchQuery_0="
                            + URLEncoder.encode(eventTypes[index].getTitleResource().getString(context.getLocale()), "UTF-8");
                }

                // If totals is null, the helper returns null and a null entry is added to barBags;
                // no error is raised.
                element = convertSystemEventToBarDataElement(totals, links);

                barBags.add(element);

                // Advancing both calendars after the links are built keeps each link on the bucket
                // whose totals it accompanies.
                startCalendar.add(calendarIncrement, 1);
                endCalendar.add(calendarIncrement, 1);
            }

            return new BarDataListing(barBags);

        } catch (Exception ex) {
            log.warn("Failed to get Reconnaissance Scan event history.", ex);
            throw ex;

        } finally {
            if (context != null) {
                context.close(connection);
            }
        }
    }

    /**
     * Copies the generic counter fields through CounterUtility and keeps the object that call
     * returns, then sets the hex link text on it. The time filter must be the one the query used,
     * so the link range matches the count.
     */
    private CounterPacketElement convertCounterPacketElement(CounterPacket counterPacket, TimeFilter timeFilter,
            ResourceManager rm, int actionType) throws Exception {
        CounterPacketElement counterElement = new CounterPacketElement();
        counterElement = CounterUtility.convertCounterGenericElement(counterPacket, counterElement);
        counterElement.setLinkText(getPacketReasonLink(timeFilter, counterPacket, rm, actionType));
        return counterElement;
    }

    /**
     * Uses the counter's text, with no prefix, as the connection type name to search, unlike the
     * packet and payload reason links.
     */
    private CounterApplicationTypeElement convertCounterApplicationTypeElement(
            CounterApplicationType counterApplicationType, TimeFilter timeFilter, ResourceManager rm, int actionType)
            throws Exception {
        CounterApplicationTypeElement counterElement = new CounterApplicationTypeElement();
        counterElement = CounterUtility.convertCounterGenericElement(counterApplicationType,
                counterElement);
        counterElement.setLinkText(getApplicationTypeLink(timeFilter, counterApplicationType.getText(), rm, actionType));
        return counterElement;
    }

    /**
     * Same steps as the packet conversion, but the link comes from the payload reason helper,
     * which adds the payload-log action criteria.
     */
    private CounterPayloadElement convertCounterPayloadElement(CounterPayload counterPayload, TimeFilter timeFilter,
            ResourceManager rm, int actionType) throws Exception {
        CounterPayloadElement counterElement = new CounterPayloadElement();
        counterElement = CounterUtility.convertCounterGenericElement(counterPayload, counterElement);
        counterElement.setLinkText(getPayloadReasonLink(timeFilter, counterPayload, rm, actionType));
        return counterElement;
    }

    /**
     * Pairs input[i] with links[i], so links must be at least as long as input or the loop throws
     * ArrayIndexOutOfBoundsException. A null input returns null; an empty one returns an empty
     * array.
     */
    private static BarDataElement[] convertSystemEventToBarDataElement(float[] input, String[] links) throws CharacterCodingException {
        if (input == null)
            return null;

        BarDataElement[] output = new BarDataElement[input.length];
        for (int i = 0; i < input.length; i++) {
            // Hex-encodes each link the same way as the other widgets, so every bar link has the
            // same form.
            BarDataElement element = new BarDataElement(input[i], new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(links[i]))));
            output[i] = element;
        }

        return output;
    }

    /**
     * Builds a two-criterion packet log search over the filter's from and to times: reason equals
     * the counter text, and action equals or does not equal the localized deny label. The result
     * is returned hex-encoded.
     */
    private String getPacketReasonLink(TimeFilter timeFilter, CounterPacket counterPacket, ResourceManager rm,
            int actionType) throws Exception {
        String hexPacketReasonLink = "";
        String rulesReason = counterPacket.getText();

        // Packet filters are prefixed with the localized 'packetFilter' label.
        if (counterPacket instanceof CounterPacketFilter) {
            // The label and the counter text are joined by one space; any other counter type keeps
            // its text unchanged.
            rulesReason = rm.getString("all.packetLog.packetFilter") + " " + counterPacket.getText();
        }

        // URLEncoder turns spaces into + and reserved characters into %XX, so a reason such as
        // "a&b" becomes "a%26b" and cannot split the query into extra parameters.
        String reasonLink = "from=" + timeFilter.getFrom().getTime() + "&to=" + timeFilter.getTo().getTime()
                + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryReason&searchType_0="
                + "EQUAL"
                + "&searchQuery_0="
                + URLEncoder.encode(rulesReason, "UTF-8").replaceAll("\\$", "\\\\\\$")
                + "&searchActive_1=true&searchColumn_1=summaryAction&searchType_1="
                + (actionType == ACTION_DETECTED ? "NOT EQUAL" : "EQUAL")
                + "&searchQuery_1="
                + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8");

        // An encoding failure is logged here and rethrown, so the public method's catch logs the
        // same exception a second time.
        try {
            hexPacketReasonLink = new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(reasonLink)));

        } catch (Exception ex) {
            log.warn("Failed to encode PacketReasonLink.", ex);
            throw ex;

        }

        // Returns the encoded string; the empty initial value is never returned, because a failure
        // throws instead.
        return hexPacketReasonLink;
    }

    /**
     * reason is the application type text. Criterion 0 matches the connection type name, and the
     * remaining criteria come from WidgetLinkUtilities according to the action type, with 1 as the
     * argument.
     */
    private String getApplicationTypeLink(TimeFilter timeFilter, String reason, ResourceManager rm, int actionType)
            throws Exception {
        String hexApplicationTypeLink = "";

        String applicationTypeLink = "from=" + timeFilter.getFrom().getTime() + "&to=" + timeFilter.getTo().getTime()
                + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryConnectionTypeName&searchType_0="
                + "EQUAL"
                + "&searchQuery_0="
                + URLEncoder.encode(reason, "UTF-8").replaceAll("\\$", "\\\\\\$")
                + "&"
                + (actionType == ACTION_DETECTED ? WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 1)
                        : WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm, 1));

        try {
            // Same UTF-8 hex encoding as the other links, so the caller receives only hex digits.
            hexApplicationTypeLink = new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(applicationTypeLink)));

        } catch (Exception ex) {
            log.warn("Failed to encode ApplicationTypeLink.", ex);
            throw ex;

        }
        return hexApplicationTypeLink;
    }

    /**
     * Same shape as the packet reason link, but the action part comes from the payload-log
     * criteria in WidgetLinkUtilities, joined by an explicit &.
     */
    private String getPayloadReasonLink(TimeFilter timeFilter, CounterPayload counterPayload, ResourceManager rm,
            int actionType) throws Exception {
        String hexPayloadReasonLink = "";
        String rulesReason = counterPayload.getText();

        // Payload filters are prefixed with the localized 'payloadFilter' label.
        if (counterPayload instanceof CounterPayloadFilter2) {
            // The label and the text are joined by a single space, matching the packet reason
            // format.
            rulesReason = rm.getString("all.payloadLog.payloadFilter") + " " + counterPayload.getText();
        }

        // Criterion 0 searches summaryReason with EQUAL on the URL-encoded reason; the detected or
        // prevented criteria follow it, built with argument 1.
        String reasonLink = "from=" + timeFilter.getFrom().getTime() + "&to=" + timeFilter.getTo().getTime()
                + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryReason&searchType_0="
                + "EQUAL"
                + "&searchQuery_0="
                + URLEncoder.encode(rulesReason, "UTF-8").replaceAll("\\$", "\\\\\\$")
                + "&"
                + (actionType == ACTION_DETECTED ? WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 1)
                        : WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm, 1));

        try {
            // The encoded link holds only hex digits, two per UTF-8 byte of the query string.
            hexPayloadReasonLink = new String(Hex.encodeHex(StringUtilities.convertStringToUTF8(reasonLink)));

        } catch (Exception ex) {
            log.warn("Failed to encode PayloadReasonLink.", ex);
            throw ex;

        }
        return hexPayloadReasonLink;
    }
}
