/*
 * Builds the fixed display order of group headings for payload filter and packet filter lists,
 * chosen by an integer grouping mode. The priority, severity and type modes read localized labels
 * in a set order. The two date modes collect each distinct date from the given filters and pass
 * them to the shared date processor. The CVSS mode sorts distinct scores from highest to lowest. A
 * mode without a branch, or a list-driven mode given a null list, returns null.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.util.GroupOrderDefinitions;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NetworkGroupOrderDefinitions {

    public static ArrayList<String> getPayloadFilter2AbsoluteGroupOrder(int groupBy, List<PayloadFilter2> list, ResourceManager rm, ITimeZoneAndLocaleProvider contextOrSession) {
        Locale locale = rm.getLocale();
        ArrayList<String> groupAbsoluteOrder = null;
        if (groupBy == 0) { // priority
            groupAbsoluteOrder = new ArrayList<>();
            // Priority headings run from key 4 down to key 0, so the group for key 4 is listed
            // first.
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.priority.4"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.priority.3"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.priority.2"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.priority.1"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.priority.0"));
        } else if (groupBy == 1) { // severity
            groupAbsoluteOrder = new ArrayList<>();
            // Severity labels come from GroupOrderDefinitions.getSeverity, which gets both the
            // numeric level and the plugin resource for it. They are listed from 4 down to 1, with
            // no level 0 heading.
            groupAbsoluteOrder.add(GroupOrderDefinitions.getSeverity(locale, 4, new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadFilter2s.severity.4")));
            groupAbsoluteOrder.add(GroupOrderDefinitions.getSeverity(locale, 3, new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadFilter2s.severity.3")));
            groupAbsoluteOrder.add(GroupOrderDefinitions.getSeverity(locale, 2, new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadFilter2s.severity.2")));
            groupAbsoluteOrder.add(GroupOrderDefinitions.getSeverity(locale, 1, new Resource(NetworkPluginConstants.NAMESPACE, "all.payloadFilter2s.severity.1")));
        } else if (groupBy == 2) { // type
            groupAbsoluteOrder = new ArrayList<>();
            // The type keys are not in numeric order: key 5 is placed last, after 6 and 7.
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.type.1"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.type.2"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.type.3"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.type.4"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.type.6"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.type.7"));
            groupAbsoluteOrder.add(rm.getString("all.payloadFilter2s.type.5"));
        } else if (groupBy == 3) { // issued date
            if (list != null) {
                // The set keeps one entry per distinct issued date, so repeated dates give one
                // group; ordering them is left to processDates.
                Set<Date> uniqueDates = new HashSet<>();
                for (PayloadFilter2 p : list) {
                    uniqueDates.add(p.getIssued());
                }
                groupAbsoluteOrder = GroupOrderDefinitions.processDates(uniqueDates, contextOrSession);
            }
        } else if (groupBy == 7) { // original issue date
            // Same as the issued-date mode, but grouped on the original issue date.
            if (list != null) {
                Set<Date> uniqueDates = new HashSet<>();
                for (PayloadFilter2 p : list) {
                    uniqueDates.add(p.getOriginalIssue());
                }
                groupAbsoluteOrder = GroupOrderDefinitions.processDates(uniqueDates, contextOrSession);
            }
        } else if (groupBy == 6) { // CVSS score
            if (list != null) {
                Set<BigDecimal> uniqueScores = new HashSet<>();
                for (PayloadFilter2 p : list) {
                    BigDecimal score = p.getCvssScore();
                    // Filters with no score add no heading.
                    if (score != null) {
                        uniqueScores.add(score);
                    }
                }
                List<BigDecimal> scores = new ArrayList<>(uniqueScores);
                // Sorting ascending and then reversing gives descending order: scores {5.0, 9.8,
                // 7.5} become 9.8, 7.5, 5.0.
                Collections.sort(scores);
                Collections.reverse(scores);
                groupAbsoluteOrder = new ArrayList<>();
                boolean addedNA = false;
                for (BigDecimal score : scores) {
                    // All negative scores fold into one localized N/A heading, guarded by addedNA.
                    // Because the list is descending, N/A comes after every non-negative score:
                    // 7.5, -1 and -2 give "7.5" followed by N/A.
                    if (score.doubleValue() >= 0) {
                        // Headings use the double form of the score, so a score of 7 is shown as
                        // "7.0".
                        groupAbsoluteOrder.add(String.valueOf(score.doubleValue()));
                    } else {
                        if (!addedNA) {
                            groupAbsoluteOrder.add(PlatformResources.NA.getString(locale));
                            addedNA = true;
                        }
                    }
                }
            }
        }
        return groupAbsoluteOrder;
    }

    /**
     * Packet filters have only a priority order; any other groupBy returns null.
     */
    public static ArrayList<String> getPacketFilterAbsoluteGroupOrder(int groupBy, ResourceManager rm) {
        ArrayList<String> groupAbsoluteOrder = null;
        if (groupBy == 0) { // priority
            groupAbsoluteOrder = new ArrayList<>();
            groupAbsoluteOrder.add(rm.getString("all.packetFilters.priority.4"));
            groupAbsoluteOrder.add(rm.getString("all.packetFilters.priority.3"));
            groupAbsoluteOrder.add(rm.getString("all.packetFilters.priority.2"));
            groupAbsoluteOrder.add(rm.getString("all.packetFilters.priority.1"));
            groupAbsoluteOrder.add(rm.getString("all.packetFilters.priority.0"));
        }
        return groupAbsoluteOrder;
    }
}
