/*
 * Turns network counter rows into ranked, localized counter lists and single totals for the
 * network plugin, by building persistence Criteria queries over the counter3s, counter3ips and
 * counter3ports tables. Each list method runs the same pipeline: a fresh Criteria, joins to the
 * table that names the item being counted, where clauses appended by the counter, time, host and
 * tag filters, a summed Value column, a peer select, then wrapping of each row with a positive sum
 * in a Counter object. The list is then sorted and summarized by CounterUtilities and cut by the
 * LimitFilter. When the time filter asks for previous values, the method calls itself for the
 * previous time window and hands both lists to CounterUtilities.setPreviousValues. Short public
 * wrappers fix the CounterFilter constant for the prevented, detected or combined view, and the
 * host lists and totals are delegated entirely to CounterUtilities.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.CounterFilter;
import com.dranotix.manager.core.util.CounterHost;
import com.dranotix.manager.core.util.CounterIP;
import com.dranotix.manager.core.util.CounterPort;
import com.dranotix.manager.core.util.CounterUtilities;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.Counter3;
import com.pelsavio.ds.network.db.Counter3IP;
import com.pelsavio.ds.network.db.Counter3IPPeer;
import com.pelsavio.ds.network.db.Counter3Peer;
import com.pelsavio.ds.network.db.Counter3Port;
import com.pelsavio.ds.network.db.Counter3PortPeer;
import com.pelsavio.ds.network.db.PacketError;
import com.pelsavio.ds.network.db.PacketErrorPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.search.PayloadLogSearchConverter;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * NetworkCounterUtilities collects the counter related static methods of the network plugin.
 * </p> 
 */
public class NetworkCounterUtilities
{

	///////////////////////////////////////
	//
	// getCounterPacketFilters
	//
	///////////////////////////////////////

    public static List<CounterPacketFilter> getCounterPacketFiltersPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Fixes the counter filter to PACKET_PREVENT_FILTERS; everything else is passed through
        // unchanged to the generic packet filter query.
        return getCounterPacketFilters(NetworkCounterFilter.PACKET_PREVENT_FILTERS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    public static List<CounterPacketFilter> getCounterPacketFiltersDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Same query as the prevented variant, but restricted by PACKET_DETECT_FILTERS instead.
        return getCounterPacketFilters(NetworkCounterFilter.PACKET_DETECT_FILTERS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    /**
     * Joins counter3s to packetfilters on PacketFilterID, so each PacketFilter row returned by the
     * select carries the aggregated counter Value, read back through getWithSum. All filter
     * arguments and the LimitFilter are dereferenced without null checks, so every one must be
     * non-null.
     */
    public static List<CounterPacketFilter> getCounterPacketFilters(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Build critera
        final Criteria crit = new Criteria();

        // Setup joins
        crit.join(Joins.INNER, Counter3.class, "PacketFilterID", "packetfilters", "PacketFilterID");

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // The time, host and tag clauses name counter3s columns, so they restrict which counter
        // rows are summed, not which packet filters exist.
        timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        // Host and tag filters also receive the session, unlike the time filter, and append their
        // clause against the HostID and TagSetID columns.
        hostFilter.appendToCriteria(crit, "counter3s", "HostID", connection);
        tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", connection);

        // Add aggregate column
        crit.withSum("counter3s", "Value");

        // Populate results
        crit.addPropertyToPopulate("PacketFilterID");
        // PacketFilterID, Name and Description are read back below to build the label and identity
        // of each CounterPacketFilter.
        crit.addPropertyToPopulate("Name");
        crit.addPropertyToPopulate("FilterAction");
        crit.addPropertyToPopulate("Description");

        // Do select
        List<PacketFilter> packetFilters = PacketFilterPeer.doSelect(crit, connection);

        // Only rows with a positive summed value become entries. A packet filter whose counters
        // sum to 0 for the chosen window, hosts and tags is left out of the result entirely.
        List<CounterPacketFilter> list = new ArrayList<CounterPacketFilter> ();
        for(PacketFilter pf : packetFilters)
        {
        	CounterPacketFilter cpf = new CounterPacketFilter(pf.getName(), pf.getWithSum(), pf.getPacketFilterID(), pf.getDescription(), locale);
        	if (cpf.getValue() > 0)
        	{
        		list.add(cpf);
        	}
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // The limit is applied after sortAndSummarizeCounters, so the entries kept are the ones
        // that call placed first. Swapping the two calls would cut the list before it is ordered.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter.isPrevious())
        {
        	// Recomputes the same query for the previous time window, reusing the counter, host
        	// and tag filters. A new LimitFilter is passed instead of the caller's, so the
        	// caller's limit is not applied to the previous period's list.
        	final List<CounterPacketFilter> previousList = getCounterPacketFilters(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), locale, connection);
        	// Attaches the previous period's values to the entries of the current list. The
        	// current list keeps its own order and length.
        	CounterUtilities.setPreviousValues(list, previousList);
        }

        // May be empty when no packet filter has a positive sum in the window.
        return list;
    }

	///////////////////////////////////////
	//
	// getCounterPackets
	//
	///////////////////////////////////////

    public static List<CounterPacket> getCounterPacketsPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Uses PACKET_PREVENT, so both the packet filter counts and the packet error counts below
        // are restricted to the prevented view.
        return getCounterPackets(NetworkCounterFilter.PACKET_PREVENT, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    public static List<CounterPacket> getCounterPacketsDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Uses PACKET_DETECT for both halves of the combined packet query.
        return getCounterPackets(NetworkCounterFilter.PACKET_DETECT, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    public static List<CounterPacket> getCounterPacketsPreventedAndDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Uses PACKET, the counter filter that covers prevented and detected packets together.
        return getCounterPackets(NetworkCounterFilter.PACKET, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    /**
     * Merges two result sets into one CounterPacket list: packet filter counts from a join on
     * PacketFilterID, and packet error counts from a join on Type. Both are ranked and limited
     * together.
     */
    public static List<CounterPacket> getCounterPackets(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Resource bundle of the plugin namespace in the requested locale. It is only needed to
        // turn packet error type codes into display text.
        final ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE.getResourceBundleKey());

        // Build critera
        Criteria crit = new Criteria();

        // Setup joins
        crit.join(Joins.INNER, Counter3.class, "PacketFilterID", "packetfilters", "PacketFilterID");

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        hostFilter.appendToCriteria(crit, "counter3s", "HostID", connection);
        tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", connection);

        // Add aggregate column
        crit.withSum("counter3s", "Value");

        // Populate results
        crit.addPropertyToPopulate("PacketFilterID");
        // FilterAction must be populated here because the loop below reads it to decide which
        // filters are counted.
        crit.addPropertyToPopulate("Name");
        crit.addPropertyToPopulate("FilterAction");
        crit.addPropertyToPopulate("Description");

        // Do select
        List<PacketFilter> packetFilters = PacketFilterPeer.doSelect(crit, connection);

        List<CounterPacket> list = new ArrayList<CounterPacket> ();
        // Each PacketFilter row is checked on its FilterAction before it is wrapped.
        for(PacketFilter pf : packetFilters)
        {
        	// only filter actions 2 and 0 are counted
        	if (pf.getFilterAction() == 2 || pf.getFilterAction() == 0)
        	{
        		// Only FilterAction values 2 and 0 reach this point. For example, a filter with
        		// action 1 and a sum of 40 is skipped, while one with action 0 and the same sum is
        		// added.
        		CounterPacketFilter cpf = new CounterPacketFilter(pf.getName(), pf.getWithSum(), pf.getPacketFilterID(), pf.getDescription(), locale);
        		if (cpf.getValue() > 0)
        		{
        			list.add(cpf);
        		}
        	}
        }

        // Build critera
        crit = new Criteria();

        // Setup joins
        crit.join(Joins.INNER, Counter3.class, "Type", "packeterrors", "Type");

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // A new Criteria was created just above, so the PacketFilterID join and the populated
        // properties of the first query do not carry over. The counter, time, host and tag clauses
        // are therefore appended again for the error query.
        timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        // Host and tag clauses again target counter3s, because the error query also aggregates
        // counter3s.Value, this time joined to packeterrors on Type.
        hostFilter.appendToCriteria(crit, "counter3s", "HostID", connection);
        // After these clauses only the summed Value is added; no properties are listed to populate
        // for this query.
        tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", connection);

        // Add aggregate column
        crit.withSum("counter3s", "Value");

        // Do select
        List<PacketError> packetErrors = PacketErrorPeer.doSelect(crit, connection);

        // Error entries are appended to the same list that already holds the filter entries, so
        // the following sort sees both kinds.
        for(PacketError pe : packetErrors)
        {
        	// The label comes from the resource key "all.staticReasons." followed by the error
        	// type; for a type of 7 the key is "all.staticReasons.7". The same type is also stored
        	// in the counter as its identity.
        	CounterPacketError cpe = new CounterPacketError(rm.getString("all.staticReasons." + String.valueOf(pe.getType())), pe.getWithSum(), pe.getType(), locale);
        	if (cpe.getValue() > 0)
        	{
        		list.add(cpe);
        	}
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // Sorting and limiting run on the merged list, so a limit of N keeps N entries across
        // filters and errors combined, not N of each.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter.isPrevious())
        {
        	// The recursive call repeats both queries for the previous window, so the previous
        	// list has the same mixed shape as the current one.
        	final List<CounterPacket> previousList = getCounterPackets(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), locale, connection);
        	CounterUtilities.setPreviousValues(list, previousList);
        }

        // Holds CounterPacketFilter and CounterPacketError entries mixed in one list.
        return list;
    }

	///////////////////////////////////////
	//
	// getCounterPacketErrors
	//
	///////////////////////////////////////

    public static List<CounterPacketError> getCounterPacketErrorsPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Restricts the error counts to PACKET_PREVENT_STATICCODES.
        return getCounterPacketErrors(NetworkCounterFilter.PACKET_PREVENT_STATICCODES, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    public static List<CounterPacketError> getCounterPacketErrorsDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Restricts the error counts to PACKET_DETECT_STATICCODES.
        return getCounterPacketErrors(NetworkCounterFilter.PACKET_DETECT_STATICCODES, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    /**
     * Runs only the error half of getCounterPackets. Counter3 rows are joined to packeterrors on
     * Type and labelled through the static reason keys.
     */
    public static List<CounterPacketError> getCounterPacketErrors(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // The result list is created before the query, unlike the packet filter methods, but it is
        // filled the same way: only entries with a positive sum are added.
        final List<CounterPacketError> list = new ArrayList<CounterPacketError>();
        // Needed to turn the numeric error type into localized reason text.
        final ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE.getResourceBundleKey());

        // Build critera
        Criteria crit = new Criteria();

        // Setup joins
        crit.join(Joins.INNER, Counter3.class, "Type", "packeterrors", "Type");

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // Time, host and tag clauses all address counter3s columns, the table whose Value is
        // summed.
        timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        // As in the other queries, the session is passed so the host filter can append its HostID
        // clause.
        hostFilter.appendToCriteria(crit, "counter3s", "HostID", connection);
        // Tag restriction on counter3s.TagSetID, appended the same way as in the other queries.
        tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", connection);

        // Add aggregate column
        crit.withSum("counter3s", "Value");

        // Do select
        List<PacketError> packetErrors = PacketErrorPeer.doSelect(crit, connection);

        // One CounterPacketError per error type returned, provided its sum is positive.
        for(PacketError pe : packetErrors)
        {
        	// Same key scheme as in getCounterPackets, so both methods show the same reason text
        	// for the same type.
        	CounterPacketError cpe = new CounterPacketError(rm.getString("all.staticReasons." + String.valueOf(pe.getType())), pe.getWithSum(), pe.getType(), locale);
        	if (cpe.getValue() > 0)
        	{
        		list.add(cpe);
        	}
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // Limit is applied only after ordering, as in the other list methods.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter.isPrevious())
        {
        	// Previous-period list for the same error view, built with a new LimitFilter.
        	final List<CounterPacketError> previousList = getCounterPacketErrors(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), locale, connection);
        	CounterUtilities.setPreviousValues(list, previousList);
        }

        // Empty when no error type has a positive sum.
        return list;
    }

	///////////////////////////////////////
	//
	// getCounterPayloadStaticCodes
	//
	///////////////////////////////////////

    public static List<CounterPayloadStaticCode> getCounterPayloadStaticCodes(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Reads counter3s directly, with no join, and asks for Type plus the summed Value. Status
        // codes are therefore found among the counter types themselves, not through a lookup
        // table.
        final List<CounterPayloadStaticCode> list = new ArrayList<CounterPayloadStaticCode>();
        final ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE.getResourceBundleKey());

        // Build critera
        Criteria crit = new Criteria();

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // Time, host and tag clauses restrict counter3s rows, the only table in this query.
        timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        // Host restriction on counter3s.HostID, with the session passed through.
        hostFilter.appendToCriteria(crit, "counter3s", "HostID", connection);
        // Tag restriction on counter3s.TagSetID, with the session passed through.
        tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", connection);

        // Add aggregate column
        crit.addPropertyToPopulate("Type");
        // Each Counter3 returned carries a Type and the sum of Value for that type.
        crit.withSum("counter3s", "Value");

        // Do select
        List<Counter3> counters = Counter3Peer.doSelect(crit, connection);

        // Counter types of every kind can come back from the select, so each one is screened
        // below.
        for(Counter3 c : counters)
        {
        	// Only types accepted by PayloadLogSearchConverter.containStatus become entries; every
        	// other counter type is ignored.
        	if (PayloadLogSearchConverter.containStatus(c.getType()))
        	{
        		// The resource key uses the negated type, so a counter type of -3 is labelled by
        		// "all.payloadLog.status.3". The unnegated type is kept as the counter's identity.
        		CounterPayloadStaticCode cpsc = new CounterPayloadStaticCode(rm.getString("all.payloadLog.status." + String.valueOf(-c.getType())), c.getWithSum(), c.getType(), locale);
        		if (cpsc.getValue() > 0)
        		{
        			list.add(cpsc);
        		}
        	}
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // Ordering and limiting happen only after all qualifying types are collected.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter.isPrevious())
        {
        	// Same previous-period recursion as the other list methods, with a new LimitFilter.
        	final List<CounterPayloadStaticCode> previousList = getCounterPayloadStaticCodes(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), locale, connection);
        	CounterUtilities.setPreviousValues(list, previousList);
        }

        // Contains only status-code entries, never payload filter entries.
        return list;
    }

	///////////////////////////////////////
	//
	// getCounterPayloadFilter2s
	//
	///////////////////////////////////////

    public static List<CounterPayload> getCounterPayloadFilter2sPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection, Date issuedAfter) throws SQLException
    {
        // Fixes PAYLOAD_PREVENT_FILTERS. The issue date is the last parameter here, unlike in the
        // getCounterPayload wrappers.
        return getCounterPayloadFilter2s(NetworkCounterFilter.PAYLOAD_PREVENT_FILTERS, timeFilter, hostFilter, tagFilter, limitFilter, payloadOptionsFilter, locale, connection, issuedAfter);
    }

    public static List<CounterPayloadStaticCode> getCounterPayloadStaticCodesPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Status-code list for the prevented payload view (PAYLOAD_PREVENT_STATICCODES).
        return getCounterPayloadStaticCodes(NetworkCounterFilter.PAYLOAD_PREVENT_STATICCODES, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }
    
    public static List<CounterPayload> getCounterPayloadFilter2sDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection, Date issuedAfter) throws SQLException
    {
        // Fixes PAYLOAD_DETECT_FILTERS; issuedAfter is passed on unchanged.
        return getCounterPayloadFilter2s(NetworkCounterFilter.PAYLOAD_DETECT_FILTERS, timeFilter, hostFilter, tagFilter, limitFilter, payloadOptionsFilter, locale, connection, issuedAfter);
    }

    public static List<CounterPayloadStaticCode> getCounterPayloadStaticCodesDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Status-code list for the detected payload view (PAYLOAD_DETECT_STATICCODES).
        return getCounterPayloadStaticCodes(NetworkCounterFilter.PAYLOAD_DETECT_STATICCODES, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    public static List<CounterPayloadStaticCode> getCounterPayloadStaticCodesPreventedAndDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Status-code list over PAYLOAD_STATICCODES, the combined view.
        return getCounterPayloadStaticCodes(NetworkCounterFilter.PAYLOAD_STATICCODES, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    public static List<CounterPayload> getCounterPayloadFilter2sPreventedAndDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection, Date issuedAfter) throws SQLException
    {
        // Payload filter list over the combined PAYLOAD counter filter.
        return getCounterPayloadFilter2s(NetworkCounterFilter.PAYLOAD, timeFilter, hostFilter, tagFilter, limitFilter, payloadOptionsFilter, locale, connection, issuedAfter);
    }

    /**
     * Counts matches per payload filter by inner joining counter3s to payloadfilter2s on
     * PayloadFilter2ID. Unlike the other list methods, a null counter, time, host, tag or payload
     * options filter is simply skipped. The LimitFilter has no such check and is always used.
     */
    public static List<CounterPayload> getCounterPayloadFilter2s(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection, Date issuedAfter) throws SQLException
    {
        // Build critera
        final Criteria crit = new Criteria();

        // Setup joins
        crit.join(Joins.INNER, Counter3.class, "PayloadFilter2ID", "payloadfilter2s", "PayloadFilter2ID");

        // Add filter where clauses
        if (counterFilter != null)
        	counterFilter.appendToCriteria(crit);
        // A null time filter adds no date restriction, so counts over all dates are summed, and
        // the previous-value step further down is skipped.
        if (timeFilter != null)
        	timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        // A null host filter leaves the HostID column unrestricted.
        if (hostFilter != null)
        	hostFilter.appendToCriteria(crit, "counter3s", "HostID", connection);
        // A null tag filter leaves the TagSetID column unrestricted.
        if (tagFilter != null)
        	tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", connection);
        // The payload options clause targets payloadfilter2s.PayloadFilter2ID, so it limits which
        // payload filters are counted rather than which counter rows.
        if (payloadOptionsFilter != null)
            payloadOptionsFilter.appendToCriteria(crit, "payloadfilter2s", "PayloadFilter2ID");

        // Add aggregate column
        crit.withSum("counter3s", "Value");

        // Populate results
        crit.addPropertyToPopulate("PayloadFilter2ID");
        // Name, Identifier and Description are loaded for the display label and description built
        // from each PayloadFilter2 below.
        crit.addPropertyToPopulate("Name");
        crit.addPropertyToPopulate("Identifier");
        crit.addPropertyToPopulate("Description");

        // Restricts the summed counter rows to Counter3.TYPE_PAYLOAD. Other counter types on the
        // same filter ID are therefore excluded from these totals.
        Where w = new Where("counter3s", "Type", Where.EQUAL, Types.INTEGER, Integer.valueOf(Counter3.TYPE_PAYLOAD));
        crit.where(Where.AND, w);

        // Excludes every payload filter whose own Type column is 5.
        crit.where(Where.AND, new Where("payloadfilter2s", "Type", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(5)));

        // add time filter on payload filter.
        if (issuedAfter != null)
        {
        	// Strictly greater than: a filter issued exactly at issuedAfter is excluded. A null
        	// issuedAfter adds no issue-date restriction.
        	crit.where(Where.AND, new Where("payloadfilter2s", "Issued", Where.GREATER_THAN, Types.TIMESTAMP, issuedAfter));  
        }
        // Do select
        List<PayloadFilter2> payloadFilters = PayloadFilter2Peer.doSelect(crit, connection);

        // Label is the filter's full name rather than its plain Name; the ID and description
        // travel with the counter.
        List<CounterPayload> list = new ArrayList<CounterPayload> ();
        for(PayloadFilter2 pf : payloadFilters)
        {
        	CounterPayloadFilter2 cpf = new CounterPayloadFilter2(pf.getFullName(), pf.getWithSum(), pf.getPayloadFilter2ID(), pf.getDescription(), locale);        	
        	// Payload filters whose sum is not positive for the selected window are dropped.
        	if (cpf.getValue() > 0)
        	{
        		list.add(cpf);
        	}
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // Called unconditionally, so a null LimitFilter would fail here even though the other
        // filters may be null.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter != null && timeFilter.isPrevious())
        {
        	// Only the time window changes; payload options and issuedAfter are reused, so both
        	// periods count the same set of payload filters.
        	final List<CounterPayload> previousList = getCounterPayloadFilter2s(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), payloadOptionsFilter, locale, connection, issuedAfter);
        	CounterUtilities.setPreviousValues(list, previousList);
        }

        // Contains only CounterPayloadFilter2 entries, typed as CounterPayload.
        return list;
    }
    
	///////////////////////////////////////
	//
	// getCounterPayload
	//
	///////////////////////////////////////
    public static List<CounterPayload> getCounterPayloadPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Date issuedAfter, final Locale locale, final TNSession session) throws SQLException
    {
    	// The issue date comes before the locale in this parameter order, unlike the
    	// getCounterPayloadFilter2s wrappers.
    	return getCounterPayload(NetworkCounterFilter.PAYLOAD_PREVENT, timeFilter,
    														hostFilter, tagFilter, limitFilter, payloadOptionsFilter, issuedAfter, locale, session);
    }
	
    public static List<CounterPayload> getCounterPayloadDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Date issuedAfter, final Locale locale, final TNSession session) throws SQLException
    {
    	// Same as the prevented variant, but with the PAYLOAD_DETECT counter filter.
    	return getCounterPayload(NetworkCounterFilter.PAYLOAD_DETECT, timeFilter,
    														hostFilter, tagFilter, limitFilter, payloadOptionsFilter, issuedAfter, locale, session);
    }
    
    /**
	 * Counts payload filter matches together with payload status codes.
	 */
    public static List<CounterPayload> getCounterPayload(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Date issuedAfter, final Locale locale, final TNSession session) throws SQLException
    {
    	// Used only for the status-code half, where counter types are turned into localized status
    	// names.
    	final ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE.getResourceBundleKey());
    	
        // Build critera
        Criteria crit = new Criteria();

        // Setup joins
        crit.join(Joins.LEFT, Counter3.class, "PayloadFilter2ID", "payloadfilter2s", "PayloadFilter2ID");

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // Every filter is dereferenced here without null checks, including payloadOptionsFilter,
        // so all of them must be non-null, unlike in getCounterPayloadFilter2s.
        timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        // Host restriction on counter3s.HostID, with the session passed through.
        hostFilter.appendToCriteria(crit, "counter3s", "HostID", session);
        // Tag restriction on counter3s.TagSetID, with the session passed through.
        tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", session);
        // The payload options clause applies only to this first query; the status query below does
        // not receive it.
        payloadOptionsFilter.appendToCriteria(crit, "payloadfilter2s", "PayloadFilter2ID");

        // Add aggregate column
        crit.withSum("counter3s", "Value");

        // Populate results
        crit.addPropertyToPopulate("PayloadFilter2ID");
        // The same properties as in getCounterPayloadFilter2s are populated, so both methods build
        // their entries from the same PayloadFilter2 fields.
        crit.addPropertyToPopulate("Name");
        crit.addPropertyToPopulate("Identifier");
        crit.addPropertyToPopulate("Description");

        // Excludes payload filters with Type 5. Unlike getCounterPayloadFilter2s, no counter3s
        // Type restriction is added to this query.
        crit.where(Where.AND, new Where("payloadfilter2s", "Type", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(5)));

        // add time filter on payload filter.
        if (issuedAfter != null)
        {
        	// Strict issue-date bound; it is skipped when issuedAfter is null.
        	crit.where(Where.AND, new Where("payloadfilter2s", "Issued", Where.GREATER_THAN, Types.TIMESTAMP, issuedAfter));  
        }
        // Do select
        List<PayloadFilter2> payloadFilters = PayloadFilter2Peer.doSelect(crit, session);

        // The list is created here and reused by the status loop further down, so both kinds of
        // entries end up together.
        List<CounterPayload> list = new ArrayList<CounterPayload> ();
        for(PayloadFilter2 pf : payloadFilters)
        {
        	CounterPayloadFilter2 cpf = new CounterPayloadFilter2(pf.getFullName(), pf.getWithSum(), pf.getPayloadFilter2ID(), pf.getDescription(), locale);        	
        	// Zero or negative sums are not listed.
        	if (cpf.getValue() > 0)
        	{
        		list.add(cpf);
        	}
        }
        
        // Build critera for the payload status counters
        crit = new Criteria();

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // The second Criteria has no join, no payload options clause and no issue-date clause.
        // Status counts are therefore restricted only by the counter, time, host and tag filters.
        timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        // Host restriction for the status counts, again on counter3s.HostID.
        hostFilter.appendToCriteria(crit, "counter3s", "HostID", session);
        // Tag restriction for the status counts, again on counter3s.TagSetID.
        tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", session);

        // Add aggregate column
        crit.addPropertyToPopulate("Type");
        // Summing per populated Type gives one total per counter type.
        crit.withSum("counter3s", "Value");
        // Do select
        List<Counter3> counters = Counter3Peer.doSelect(crit, session);

        // Each returned Counter3 is screened by type before it is added.
        for(Counter3 c : counters)
        {
        	// Same status screening as in getCounterPayloadStaticCodes; other counter types are
        	// dropped.
        	if (PayloadLogSearchConverter.containStatus(c.getType()))
        	{
        		// Status label from the negated type, for example type -2 gives key
        		// "all.payloadLog.status.2". The entry is appended after the filter entries
        		// already in the list.
        		CounterPayloadStaticCode cpsc = new CounterPayloadStaticCode(rm.getString("all.payloadLog.status." + String.valueOf(-c.getType())), c.getWithSum(), c.getType(), locale);
        		if (cpsc.getValue() > 0)
        		{
        			list.add(cpsc);
        		}
        	}
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // Filter and status entries are ranked together, and the limit counts both kinds combined.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter.isPrevious())
        {
        	// The previous window reuses every other argument, including issuedAfter and
        	// payloadOptionsFilter, so both halves are recomputed for the earlier period.
        	final List<CounterPayload> previousList = getCounterPayload(counterFilter, timeFilter.getPreviousTimeFilter(), 
        								hostFilter, tagFilter, new LimitFilter(), payloadOptionsFilter, issuedAfter, locale, session);
        	// Previous values are attached to the merged current list.
        	CounterUtilities.setPreviousValues(list, previousList);
        }

        // Mixed list of CounterPayloadFilter2 and CounterPayloadStaticCode entries.
        return list;
    }

	///////////////////////////////////////
	//
	// getCounterHosts
	//
	///////////////////////////////////////

    /**
     * packet
     */
    public static final List<CounterHost> getCounterHostsPacketPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Packet host counts pass no payload options filter and no column name to
        // CounterUtilities.getCounterHosts.
        return CounterUtilities.getCounterHosts(NetworkCounterFilter.PACKET_PREVENT, timeFilter, hostFilter, tagFilter, limitFilter, null, null, locale, connection);
    }
		
    public static final List<CounterHost> getCounterHostsPacketDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Same delegation with PACKET_DETECT.
        return CounterUtilities.getCounterHosts(NetworkCounterFilter.PACKET_DETECT, timeFilter, hostFilter, tagFilter, limitFilter, null, null, locale, connection);
    }

    public static final List<CounterHost> getCounterHostsPacketPreventedAndDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Same delegation with the combined PACKET filter.
        return CounterUtilities.getCounterHosts(NetworkCounterFilter.PACKET, timeFilter, hostFilter, tagFilter, limitFilter, null, null, locale, connection);
    }

    /**
     * payload
     */
    public static final List<CounterHost> getCounterHostsPayloadPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Payload host counts forward the payload options filter together with the
        // PayloadFilter2ID column it should be applied to.
        return CounterUtilities.getCounterHosts(NetworkCounterFilter.PAYLOAD_PREVENT, timeFilter, hostFilter, tagFilter, limitFilter, payloadOptionsFilter, "PayloadFilter2ID", locale, connection);
    }

    public static final List<CounterHost> getCounterHostsPayloadDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Detected payload hosts, with the same options column.
        return CounterUtilities.getCounterHosts(NetworkCounterFilter.PAYLOAD_DETECT, timeFilter, hostFilter, tagFilter, limitFilter, payloadOptionsFilter, "PayloadFilter2ID", locale, connection);
    }

    public static final List<CounterHost> getCounterHostsPayloadPreventedAndDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Combined payload hosts, with the same options column.
        return CounterUtilities.getCounterHosts(NetworkCounterFilter.PAYLOAD, timeFilter, hostFilter, tagFilter, limitFilter, payloadOptionsFilter, "PayloadFilter2ID", locale, connection);
    }
    
    /**
     * Status-code host counts pass nulls because status counters are not restricted by payload
     * options.
     */
    public static final List<CounterHost> getCounterHostsPayloadStaticCodePreventedAndDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        return CounterUtilities.getCounterHosts(NetworkCounterFilter.PAYLOAD_STATICCODES, timeFilter, hostFilter, tagFilter, limitFilter, null, null, locale, connection);
    }

	///////////////////////////////////////
	//
	// getCounterIPs
	//
	///////////////////////////////////////
    
    /**
     * packet
     */
    public static final List<CounterIP> getCounterIPsPacketPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Source IP counts for prevented packets (PACKET_PREVENT_SOURCEIPS).
        return getCounterIPs(NetworkCounterFilter.PACKET_PREVENT_SOURCEIPS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }
		
    public static final List<CounterIP> getCounterIPsPacketDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Source IP counts for detected packets.
        return getCounterIPs(NetworkCounterFilter.PACKET_DETECT_SOURCEIPS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }
    
    /**
     * payload
     */
    public static final List<CounterIP> getCounterIPsPayloadPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Source IP counts for prevented payloads.
        return getCounterIPs(NetworkCounterFilter.PAYLOAD_PREVENT_SOURCEIPS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }
    
    public static final List<CounterIP> getCounterIPsPayloadDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Source IP counts for detected payloads.
        return getCounterIPs(NetworkCounterFilter.PAYLOAD_DETECT_SOURCEIPS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }
		
    /**
     * Aggregates the counter3ips table by its IP column, with no joins. This differs from the
     * counter3s-based methods, so all column references point at counter3ips.
     */
    public static List<CounterIP> getCounterIPs(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Build critera
        Criteria crit = new Criteria();

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // The time, host and tag clauses name counter3ips columns. Pointing them at counter3s
        // would address a table that is not part of this query.
        timeFilter.appendToCriteria(crit, "counter3ips", "CountDate");
        // Host restriction on counter3ips.HostID, with the session passed through.
        hostFilter.appendToCriteria(crit, "counter3ips", "HostID", connection);
        // Tag restriction on counter3ips.TagSetID, with the session passed through.
        tagFilter.appendToCriteria(crit, "counter3ips", "TagSetID", connection);

        // Add aggregate column
        crit.withSum("counter3ips", "Value");

        // Populate results
        crit.addPropertyToPopulate("IP");

        // Do select
        List<Counter3IP> counters = Counter3IPPeer.doSelect(crit, connection);

        // Each Counter3IP row gives an IP string and its summed value.
        List<CounterIP> list = new ArrayList<CounterIP>();
        for (Counter3IP counter : counters)
        {
        	// The IP is used as the label as it is stored; no ID or description is attached.
        	CounterIP counterIP = new CounterIP(counter.getIP(), counter.getWithSum(), locale);
        	if (counterIP.getValue() > 0)
        	{
        		list.add(counterIP);
        	}
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // Ordering and limiting happen only after all IP entries are built.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter.isPrevious())
        {
        	// Previous window for the same IP view, with a new LimitFilter.
        	final List<CounterIP> previousList = getCounterIPs(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), locale, connection);
        	CounterUtilities.setPreviousValues(list, previousList);
        }

        // May be empty when no IP has a positive count.
        return list;
    }

	///////////////////////////////////////
	//
	// getCounterPorts
	//
	///////////////////////////////////////

    public static final List<CounterPort> getCounterPortsPacketPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Destination port counts for prevented packets.
        return getCounterPorts(NetworkCounterFilter.PACKET_PREVENT_DESTINATIONPORTS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }
		
    public static final List<CounterPort> getCounterPortsPacketDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Destination port counts for detected packets.
        return getCounterPorts(NetworkCounterFilter.PACKET_DETECT_DESTINATIONPORTS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    /**
     * Aggregates the counter3ports table by its Port column, with no joins. The counter filter
     * chooses which port counters are included.
     */
    public static List<CounterPort> getCounterPorts(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Build critera
        Criteria crit = new Criteria();

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // Time, host and tag clauses target counter3ports, the only table in this query.
        timeFilter.appendToCriteria(crit, "counter3ports", "CountDate");
        // Host restriction on counter3ports.HostID, with the session passed through.
        hostFilter.appendToCriteria(crit, "counter3ports", "HostID", connection);
        // Tag restriction on counter3ports.TagSetID, with the session passed through.
        tagFilter.appendToCriteria(crit, "counter3ports", "TagSetID", connection);

        // Add aggregate column
        crit.withSum("counter3ports", "Value");

        // Populate results
        crit.addPropertyToPopulate("Port");

        // Do select
        List<Counter3Port> counters = Counter3PortPeer.doSelect(crit, connection);

        // Each Counter3Port row gives a port and its summed value.
        List<CounterPort> list = new ArrayList<CounterPort>();
        for (Counter3Port counter : counters)
        {
        	// The numeric port becomes the label through String.valueOf, so port 443 is shown as
        	// "443".
        	CounterPort counterPort = new CounterPort(String.valueOf(counter.getPort()), counter.getWithSum(), locale);
        	if (counterPort.getValue() > 0)
        	{
        		list.add(counterPort);
        	}
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // The limit applies to the sorted port list.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter.isPrevious())
        {
        	// Previous window for the same port view, with a new LimitFilter.
        	final List<CounterPort> previousList = getCounterPorts(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), locale, connection);
        	CounterUtilities.setPreviousValues(list, previousList);
        }

        // May be empty when no port has a positive count.
        return list;
    }

	///////////////////////////////////////
	//
	// getApplicationTypes
	//
	///////////////////////////////////////
    
    public static final List<CounterApplicationType> getApplicationTypesPrevented(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Application types counted under the PAYLOAD_PREVENT filter.
        return getApplicationTypes(NetworkCounterFilter.PAYLOAD_PREVENT, timeFilter, hostFilter, tagFilter, limitFilter, payloadOptionsFilter, locale, connection);
    }
    
    public static final List<CounterApplicationType> getApplicationTypesDetected(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Application types counted under the PAYLOAD_DETECT filter.
        return getApplicationTypes(NetworkCounterFilter.PAYLOAD_DETECT, timeFilter, hostFilter, tagFilter, limitFilter, payloadOptionsFilter, locale, connection);
    }
    
    /**
     * Groups payload counter sums by connection type, following counter3s to payloadfilter2s to
     * connectiontypes, and selects through ConnectionTypePeer. All filter arguments, including
     * payloadOptionsFilter, are used without null checks.
     */
    public static List<CounterApplicationType> getApplicationTypes(final CounterFilter counterFilter, final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final LimitFilter limitFilter, final PayloadOptionsFilter payloadOptionsFilter, final Locale locale, final TNSession connection) throws SQLException
    {
        // Build critera
        Criteria crit = new Criteria();

        // Add filter where clauses
        counterFilter.appendToCriteria(crit);
        // Time, host and tag clauses target counter3s, the table whose values are summed.
        timeFilter.appendToCriteria(crit, "counter3s", "CountDate");
        // Host restriction on counter3s.HostID, with the session passed through.
        hostFilter.appendToCriteria(crit, "counter3s", "HostID", connection);
        // Tag restriction on counter3s.TagSetID, with the session passed through.
        tagFilter.appendToCriteria(crit, "counter3s", "TagSetID", connection);
        // The payload options clause names payloadfilter2s, which is part of the query only
        // through the joins added below.
        payloadOptionsFilter.appendToCriteria(crit, "payloadfilter2s", "PayloadFilter2ID");

        // Only counters of type TYPE_PAYLOAD are summed, so other counter types on the same filter
        // ID do not add to an application's total.
        Where w = new Where("counter3s", "Type", Where.EQUAL, Types.INTEGER, Integer.valueOf(Counter3.TYPE_PAYLOAD));
        crit.where(Where.AND, w);

        // Setup joins
        crit.join(Joins.INNER, PayloadFilter2.class, "ConnectionTypeID", "connectiontypes", "ConnectionTypeID");
        // The two joins chain payloadfilter2s to connectiontypes on ConnectionTypeID and counter3s
        // to payloadfilter2s on PayloadFilter2ID. This lets a counter row reach the connection
        // type of its payload filter.
        crit.join(Joins.INNER, Counter3.class, "PayloadFilter2ID", "payloadfilter2s", "PayloadFilter2ID");

        // Add aggregate column
        crit.withSum("counter3s", "Value");

        // Populate results
        crit.addPropertyToPopulate("ConnectionTypeID");
        // ConnectionTypeID and Name are the only fields read from each ConnectionType below.
        crit.addPropertyToPopulate("Name");

        // Do select
        List<ConnectionType> connectionTypes = ConnectionTypePeer.doSelect(crit, connection);

        // Each ConnectionType row gives its name, its summed counter value and its ID.
        List<CounterApplicationType> list = new ArrayList<CounterApplicationType>();
        for (ConnectionType connectionType : connectionTypes)
        {
            // The label is the connection type name, and the ConnectionTypeID becomes the
            // counter's identity.
            CounterApplicationType appCounter = new CounterApplicationType(connectionType.getName(), connectionType.getWithSum(), connectionType.getConnectionTypeID(), locale);
            if (appCounter.getValue() > 0)
            {
                list.add(appCounter);
            }
        }

        // Sort and summarize
        CounterUtilities.sortAndSummarizeCounters(list);
        // The limit applies to the sorted application list.
        limitFilter.filterList(list);

        // Previous values
        if (timeFilter.isPrevious())
        {
            // The previous-period call forwards payloadOptionsFilter too, so both periods count
            // the same payload filters.
            final List<CounterApplicationType> previousList = getApplicationTypes(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), payloadOptionsFilter, locale, connection);
            CounterUtilities.setPreviousValues(list, previousList);
        }

        // May be empty when no connection type has a positive payload count.
        return list;
    }

	///////////////////////////////////////
	//
	// getCounterSum
	//
	///////////////////////////////////////
	
	public static final long getCounterPacketPreventedSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
	{
		// Totals return one long from CounterUtilities.getCounterSum, with no list, no limit and
		// no previous values. Packet totals pass null for both the payload options filter and its
		// column.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PACKET_PREVENT, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterPacketPreventedFilterSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
	{
		// Total over PACKET_PREVENT_FILTERS.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PACKET_PREVENT_FILTERS, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterPacketDetectedFilterSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
	{
		// Total over PACKET_DETECT_FILTERS.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PACKET_DETECT_FILTERS, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterPacketPreventedStaticCodeSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
	{
		// Total over PACKET_PREVENT_STATICCODES.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PACKET_PREVENT_STATICCODES, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterPacketDetectedStaticCodeSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
	{
		// Total over PACKET_DETECT_STATICCODES.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PACKET_DETECT_STATICCODES, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterPacketDetectOnlySum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
	{
		// Total over PACKET_DETECT; the method name calls it detect-only.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PACKET_DETECT, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterPayloadPreventedSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final PayloadOptionsFilter payloadOptionsFilter, final TNSession connection) throws SQLException
	{
		// Payload totals forward the payload options filter with the PayloadFilter2ID column.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PAYLOAD_PREVENT, timeFilter, hostFilter, tagFilter, payloadOptionsFilter, "PayloadFilter2ID", connection);
	}

	public static final long getCounterPayloadPreventedFilterSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final PayloadOptionsFilter payloadOptionsFilter, final TNSession connection) throws SQLException
	{
		// Total over PAYLOAD_PREVENT_FILTERS, also restricted by the payload options filter.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PAYLOAD_PREVENT_FILTERS, timeFilter, hostFilter, tagFilter, payloadOptionsFilter, "PayloadFilter2ID", connection);
	}

	public static final long getCounterPayloadPreventedStaticCodeSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
	{
		// Status-code totals pass nulls, like the status-code host list.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PAYLOAD_PREVENT_STATICCODES, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterPayloadDetectedSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final PayloadOptionsFilter payloadOptionsFilter, final TNSession connection) throws SQLException
	{
		// Total over PAYLOAD_DETECT, with payload options applied.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PAYLOAD_DETECT, timeFilter, hostFilter, tagFilter, payloadOptionsFilter, "PayloadFilter2ID", connection);
	}

	public static final long getCounterPayloadDetectedFilterSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final PayloadOptionsFilter payloadOptionsFilter, final TNSession connection) throws SQLException
	{
		// Total over PAYLOAD_DETECT_FILTERS, with payload options applied.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PAYLOAD_DETECT_FILTERS, timeFilter, hostFilter, tagFilter, payloadOptionsFilter, "PayloadFilter2ID", connection);
	}

	public static final long getCounterPayloadDetectedStaticCodeSum(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
	{
		// Total over PAYLOAD_DETECT_STATICCODES, with no payload options.
		return CounterUtilities.getCounterSum(NetworkCounterFilter.PAYLOAD_DETECT_STATICCODES, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

    public static final long getCounterRansomwareDPI(final TimeFilter timeFilter, final HostFilter hostFilter, final TagFilter tagFilter, final TNSession connection) throws SQLException
    {
        // Sum over the RANSOMWARE_PAYLOAD counter filter, taking no payload options filter.
        return CounterUtilities.getCounterSum(NetworkCounterFilter.RANSOMWARE_PAYLOAD, timeFilter, hostFilter, tagFilter, null, null, connection);
    }
}
