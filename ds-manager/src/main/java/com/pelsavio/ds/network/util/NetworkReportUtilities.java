package com.pelsavio.ds.network.util;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Adds one stacked bar per time period to trend report graphs.
 */
public class NetworkReportUtilities {

	/**
	 * Tallies data to be shown in a report by trends
	 * <p>
	 * @param b the bar graph instance
	 * @param calendarUnit the calendar unit (eg. Calendar.DAY_OF_MONTH)
	 * @param startPeriod the start time of time period (inclusive)
	 * @param endPeriod the end time of the time period (not inclusive)
	 * @param con the database session
	 * @param utilHostFilter the hosts to filter by
	 * @param tagFilter the tags to filter by
	 * @throws java.sql.SQLException
	 */
	public static void addBarForPeriodPacket(BarGraph b, int calendarUnit, Calendar startPeriod, Calendar endPeriod, HostFilter utilHostFilter, TagFilter tagFilter, TNSession con)
	    throws SQLException {

		// Both sums use the same half-open window [start, end), so adjacent periods never count an
		// entry twice.
		long sumPrevented = NetworkCounterUtilities.getCounterPacketPreventedSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), utilHostFilter, tagFilter, con);
		long sumDetected = NetworkCounterUtilities.getCounterPacketDetectOnlySum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), utilHostFilter, tagFilter, con);

		// The order of the values must match the order of the colors: prevented first, then
		// detected. A long sum above 16,777,216 may lose precision as a float.
		b.addBar(new MultiValueBar(DateUtilities.getBarGraphLabel(calendarUnit, con, startPeriod),
		    DateUtilities.getBarGraphSecondaryLabel(calendarUnit, con, startPeriod, endPeriod), new float[]{sumPrevented, sumDetected}, new Color[]{NetworkPluginConstants.COLOR_PACKET_PREVENTED, NetworkPluginConstants.COLOR_PACKET_DETECTED}));
	}

	/**
	 * Tallies data to be shown in a report by trends
	 * <p>
	 * @param b the bar graph instance
	 * @param calendarUnit the calendar unit (eg. Calendar.DAY_OF_MONTH)
	 * @param startPeriod the start time of time period (inclusive)
	 * @param endPeriod the end time of the time period (not inclusive)
	 * @param con the database session
	 * @param hostFilter the hosts to filter by
	 * @param tagFilter the tags to filter by
	 * @throws java.sql.SQLException
	 */
	public static void addBarForPeriodPayload(BarGraph b, int calendarUnit, Calendar startPeriod, Calendar endPeriod, HostFilter hostFilter, TagFilter tagFilter, TNSession con)
	    throws SQLException {

		// Each query gets its own new PayloadOptionsFilter, and both use the same [start, end)
		// window.
		long payloadPreventedSum = NetworkCounterUtilities.getCounterPayloadPreventedSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, new PayloadOptionsFilter(), con);
		long payloadDetectedSum = NetworkCounterUtilities.getCounterPayloadDetectedSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, new PayloadOptionsFilter(), con);

		// The order of the values must match the order of the colors: prevented first, then
		// detected only.
		b.addBar(new MultiValueBar(DateUtilities.getBarGraphLabel(calendarUnit, con, startPeriod),
		    DateUtilities.getBarGraphSecondaryLabel(calendarUnit, con, startPeriod, endPeriod), new float[]{payloadPreventedSum, payloadDetectedSum}, new Color[]{NetworkPluginConstants.COLOR_PAYLOAD_FILTER_PREVENT, NetworkPluginConstants.COLOR_PAYLOAD_FILTER_DETECT_ONLY}));
	}
}
