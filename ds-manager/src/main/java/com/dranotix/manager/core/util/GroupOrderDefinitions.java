package com.dranotix.manager.core.util;

import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The order of the groups of grouped lists, where the group labels do not sort by themselves:
 * severities from the highest, dates from the newest.
 */
public class GroupOrderDefinitions {

    private GroupOrderDefinitions() {
    }

    /**
     * The group label of a severity: its name in the user's language.
     */
    public static String getSeverity(Locale locale, int severity, Resource label) {
        return label.getString(locale);
    }

    /**
     * The group labels of the dates (as lists show them: the date in the user's time zone), newest
     * first; a null date is the "N/A" group, last.
     */
    public static ArrayList<String> processDates(Set<Date> dates, ITimeZoneAndLocaleProvider contextOrSession) {
        List<Date> sorted = new ArrayList<>();
        boolean hasNull = false;
        for (Date date : dates) {
            if (date == null) {
                hasNull = true;
            } else {
                sorted.add(date);
            }
        }
        Collections.sort(sorted, Collections.reverseOrder());
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, contextOrSession.getLocale());
        format.setTimeZone(contextOrSession.getTimeZone());
        ArrayList<String> labels = new ArrayList<>();
        for (Date date : sorted) {
            String label = format.format(date);
            if (!labels.contains(label)) {
                labels.add(label);
            }
        }
        if (hasNull) {
            labels.add(PlatformResources.NA.getString(contextOrSession.getLocale()));
        }
        return labels;
    }
}
