/*
 * Builds the fixed order of group labels used when integrity rules are grouped, chosen by a
 * numeric groupBy code. Codes 1 and 2 give localized labels for severities and rule types,
 * independent of the list. Codes 3 and 7 collect the distinct issued or original-issue dates of
 * the given rules and let GroupOrderDefinitions.processDates turn them into labels for the
 * caller's time zone and locale. Any other code, or a null list with a date code, returns null.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.util.GroupOrderDefinitions;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class IntegrityGroupOrderDefinitions {
    public static ArrayList<String> getIntegrityRuleAbsoluteGroupOrder(int groupBy, List<IntegrityRule> list, ResourceManager rm, ITimeZoneAndLocaleProvider contextOrSession) {
        Locale locale = rm.getLocale();
        ArrayList<String> groupAbsoluteOrder = null;
        // group by severity
        if (groupBy == 1)
        {
            groupAbsoluteOrder = new ArrayList<String>();
            // Severities are added from 4 down to 1, so severity 4 is the first group and severity
            // 1 the last.
            groupAbsoluteOrder.add(GroupOrderDefinitions.getSeverity(locale, 4, new Resource(IntegrityPluginConstants.NAMESPACE, "all.integrityRules.severity.4")));
            groupAbsoluteOrder.add(GroupOrderDefinitions.getSeverity(locale, 3, new Resource(IntegrityPluginConstants.NAMESPACE, "all.integrityRules.severity.3")));
            groupAbsoluteOrder.add(GroupOrderDefinitions.getSeverity(locale, 2, new Resource(IntegrityPluginConstants.NAMESPACE, "all.integrityRules.severity.2")));
            groupAbsoluteOrder.add(GroupOrderDefinitions.getSeverity(locale, 1, new Resource(IntegrityPluginConstants.NAMESPACE, "all.integrityRules.severity.1")));
        }
        // group by type
        else if (groupBy == 2) {
            groupAbsoluteOrder = new ArrayList<String>();
            // Type labels come straight from rm, while severity labels above go through Resource
            // keys in the plugin namespace.
            groupAbsoluteOrder.add(rm.getString("all.integrityRules.type.1"));
            groupAbsoluteOrder.add(rm.getString("all.integrityRules.type.2"));
        }
        // group by issued date
        else if (groupBy == 3)
        {
            if (list != null) {
                // The set drops repeated dates, so ten rules issued on two distinct dates give two
                // entries; HashSet also accepts a null date, kept once.
                Set<Date> uniqueDates = new HashSet<Date>();
                for (IntegrityRule r : list) {
                    uniqueDates.add(r.getIssued());
                }
                groupAbsoluteOrder = GroupOrderDefinitions.processDates(uniqueDates, contextOrSession);
            }
        }
        // group by original issue date
        else if (groupBy == 7) {
            if (list != null) {
                // Same as the issued-date case, but keyed on each rule's original issue date.
                Set<Date> uniqueDates = new HashSet<Date>();
                for (IntegrityRule r : list) {
                    uniqueDates.add(r.getOriginalIssue());
                }
                groupAbsoluteOrder = GroupOrderDefinitions.processDates(uniqueDates, contextOrSession);
            }
        }

        return groupAbsoluteOrder;
    }
}
