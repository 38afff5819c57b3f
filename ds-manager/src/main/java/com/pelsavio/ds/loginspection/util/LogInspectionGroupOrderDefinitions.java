package com.pelsavio.ds.loginspection.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.util.GroupOrderDefinitions;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class determines some of the group ordering for some of the LI page grids.
 */
public class LogInspectionGroupOrderDefinitions {
	/**
	 * This method helps with determining the group order for certain areas of LI.
	 *
	 * @param groupBy
	 *            The group by index.
	 * @param list
	 *            The list of data.
	 * @param rm
	 *            The resource manager.
	 * @return An appropriate group order list, or null if none applies.
	 */
	public static ArrayList<String> getLogInspectionRuleAbsoluteGroupOrder(int groupBy, List<LogInspectionRule> list,
			ResourceManager rm, ITimeZoneAndLocaleProvider contextOrSession) {
		// Stays null for any groupBy not handled below, and for 3 and 7 when list is null, meaning
		// no fixed order applies.
		ArrayList<String> groupAbsoluteOrder = null;

		if (groupBy == 1) {
			groupAbsoluteOrder = new ArrayList<String>();
			// Severity groups are listed highest first, from 15 down to 0, which makes 16 entries.
			for (int i = 15; i >= 0; i--) {
				groupAbsoluteOrder.add(rm.getString("all.logInspection.severity." + i));
			}
		} else if (groupBy == 2) // Type
		{
			groupAbsoluteOrder = new ArrayList<String>();
			// Rule types are ordered type 1 then type 2.
			groupAbsoluteOrder.add(rm.getString("all.logInspectionRules.type.1"));
			groupAbsoluteOrder.add(rm.getString("all.logInspectionRules.type.2"));
		} else if (groupBy == 3) // Included In Update
		{
			if (list != null) {
				// A set so that rules sharing an issue date produce one group. The order itself
				// comes from processDates, not from the list.
				Set<Date> uniqueDates = new HashSet<Date>();

				for (LogInspectionRule r : list)
					uniqueDates.add(r.getIssued());

				groupAbsoluteOrder = GroupOrderDefinitions.processDates(uniqueDates, contextOrSession);
			}
		} else if (groupBy == 7) {
			// Same as groupBy 3, but grouped by each rule's original issue date instead of its
			// issued date.
			if (list != null) {
				Set<Date> uniqueDates = new HashSet<Date>();

				for (LogInspectionRule r : list)
					uniqueDates.add(r.getOriginalIssue());

				groupAbsoluteOrder = GroupOrderDefinitions.processDates(uniqueDates, contextOrSession);
			}
		}

		return (groupAbsoluteOrder);
	}

	/**
	 * This method helps with determining the group order for certain areas of LI.
	 *
	 * @param groupBy
	 *            The group by index.
	 * @param list
	 *            The list of data.
	 * @param rm
	 *            The resource manager.
	 * @return An appropriate group order list, or null if none applies.
	 */
	public static ArrayList<String> getLogInspectionDecoderAbsoluteGroupOrder(int groupBy,
			List<LogInspectionDecoder> list, ResourceManager rm, ITimeZoneAndLocaleProvider contextOrSession) {
		ArrayList<String> groupAbsoluteOrder = null;

		// Decoders have no severity grouping, so groupBy 1 returns null here.
		if (groupBy == 2) // Type
		{
			groupAbsoluteOrder = new ArrayList<String>();
			groupAbsoluteOrder.add(rm.getString("all.logInspectionDecoders.type.1"));
			groupAbsoluteOrder.add(rm.getString("all.logInspectionDecoders.type.2"));
		} else if (groupBy == 3) // Included In Update
		{
			if (list != null) {
				Set<Date> uniqueDates = new HashSet<Date>();

				for (LogInspectionDecoder r : list)
					uniqueDates.add(r.getIssued());

				groupAbsoluteOrder = GroupOrderDefinitions.processDates(uniqueDates, contextOrSession);
			}
		} else if (groupBy == 7) {
			if (list != null) {
				Set<Date> uniqueDates = new HashSet<Date>();

				for (LogInspectionDecoder r : list)
					uniqueDates.add(r.getOriginalIssue());

				groupAbsoluteOrder = GroupOrderDefinitions.processDates(uniqueDates, contextOrSession);
			}
		}

		return (groupAbsoluteOrder);
	}

}
