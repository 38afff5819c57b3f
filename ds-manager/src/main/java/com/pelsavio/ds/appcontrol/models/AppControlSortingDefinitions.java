/*
 * Builds the column comparators for the event, ruleset and rule list screens of application
 * control. PropertyComparators has four factories, for case-insensitive strings, Integers, Longs
 * and Dates. Each factory takes a getter for the sort value and a getter for a numeric ID that
 * breaks ties. All four order nulls before non-null values and fall back to the ID when values are
 * equal or both null, so two rows compare equal only when their IDs match. Each setSortingFor
 * method registers one default column and several more sort columns on a Sorting2.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.manager.core.events.JSONEvent;

import java.util.Comparator;
import java.util.Date;
import java.util.function.Function;

public class AppControlSortingDefinitions {

    /**
     * All four factories return comparators with the same shape, and only the value type differs.
     */
    public static class PropertyComparators {

        /**
         * Example: "alpha" against "ALPHA" gives 0, so the IDs decide; with IDs 7 and 3 the result
         * is positive and ID 3 sorts first. The tie-breaker must return non-null IDs, because
         * compareTo is called on the first one.
         */
        static public <T> Comparator<T> stringIgnoreCaseComparator(Function<T, String> propertyGetter, Function<T, Long> tieBreaker) {
            return (T o1, T o2) -> {
                String v1 = propertyGetter.apply(o1);
                String v2 = propertyGetter.apply(o2);
                // When both values are null, the rows are ordered by ID. This keeps null-valued
                // rows in a repeatable order.
                if (v1 == null && v2 == null) {
                    Long n1 = tieBreaker.apply(o1);
                    Long n2 = tieBreaker.apply(o2);
                    return n1.compareTo(n2);
                }
                // A null value sorts before any non-null value, so null rows come first in
                // ascending order.
                if (v1 == null) {
                    return -1;
                }
                if (v2 == null) {
                    return 1;
                }
                // Values that differ only in letter case compare as equal here and then fall
                // through to the ID comparison.
                final int rc = v1.compareToIgnoreCase(v2);
                if (rc == 0) {
                    Long n1 = tieBreaker.apply(o1);
                    Long n2 = tieBreaker.apply(o2);
                    return n1.compareTo(n2);
                }
                return rc;
            };
        }

        /**
         * Compares numerically, so 9 sorts before 12, unlike a string comparison.
         */
        static public <T> Comparator<T> integerComparator(Function<T, Integer> propertyGetter, Function<T, Long> tieBreaker) {
            return (T o1, T o2) -> {
                Integer v1 = propertyGetter.apply(o1);
                Integer v2 = propertyGetter.apply(o2);
                if (v1 == null && v2 == null) {
                    Long n1 = tieBreaker.apply(o1);
                    Long n2 = tieBreaker.apply(o2);
                    return n1.compareTo(n2);
                }
                if (v1 == null) {
                    return -1;
                }
                if (v2 == null) {
                    return 1;
                }
                final int rc = v1.compareTo(v2);
                if (rc == 0) {
                    Long n1 = tieBreaker.apply(o1);
                    Long n2 = tieBreaker.apply(o2);
                    return n1.compareTo(n2);
                }
                return rc;
            };
        }

        /**
         * Works like integerComparator but for Long values, such as rule sizes.
         */
        static public <T> Comparator<T> longComparator(Function<T, Long> propertyGetter, Function<T, Long> tieBreaker) {
            return (T o1, T o2) -> {
                Long v1 = propertyGetter.apply(o1);
                Long v2 = propertyGetter.apply(o2);
                if (v1 == null && v2 == null) {
                    Long n1 = tieBreaker.apply(o1);
                    Long n2 = tieBreaker.apply(o2);
                    return n1.compareTo(n2);
                }
                if (v1 == null) {
                    return -1;
                }
                if (v2 == null) {
                    return 1;
                }
                final int rc = v1.compareTo(v2);
                if (rc == 0) {
                    Long n1 = tieBreaker.apply(o1);
                    Long n2 = tieBreaker.apply(o2);
                    return n1.compareTo(n2);
                }
                return rc;
            };
        }

        /**
         * Orders dates chronologically with the earlier date first. Equal timestamps fall back to
         * the ID.
         */
        static public <T> Comparator<T> dateComparator(Function<T, Date> propertyGetter, Function<T, Long> tieBreaker) {
            return (T o1, T o2) -> {
                Date v1 = propertyGetter.apply(o1);
                Date v2 = propertyGetter.apply(o2);
                if (v1 == null && v2 == null) {
                    Long n1 = tieBreaker.apply(o1);
                    Long n2 = tieBreaker.apply(o2);
                    return n1.compareTo(n2);
                }
                if (v1 == null) {
                    return -1;
                }
                if (v2 == null) {
                    return 1;
                }
                final int rc = v1.compareTo(v2);
                if (rc == 0) {
                    Long n1 = tieBreaker.apply(o1);
                    Long n2 = tieBreaker.apply(o2);
                    return n1.compareTo(n2);
                }
                return rc;
            };
        }

    }

    /**
     * The log date is the default event column. Every event column breaks ties by the
     * application-control event ID.
     */
    static public void setSortingForAppControlEvents(Sorting2<AppControlJSONEvent> sorting) {

        sorting.addDefaultSortColumnMap("summaryLogDate", PropertyComparators.dateComparator(AppControlJSONEvent::getLogDate, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryHostname", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryHostname, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryEvent", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryEvent, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryRuleset", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryRuleset, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryOperation", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryOperation, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryBlockReason", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryBlockReason, AppControlJSONEvent::getAppControlEventID));
        // The tags and origin getters are referenced through JSONEvent, which the event type must
        // extend or match for these Functions to accept it.
        sorting.addSortColumnMap("summaryTagsHTML", PropertyComparators.stringIgnoreCaseComparator(JSONEvent::getTagsHTML, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryOrigin", PropertyComparators.stringIgnoreCaseComparator(JSONEvent::getSummaryOrigin, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryPath", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryPath, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryFileName", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryFileName, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryMD5", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryMD5, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summarySHA1", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummarySHA1, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summarySHA256", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummarySHA256, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryUser", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryUser, AppControlJSONEvent::getAppControlEventID));
        // User and group IDs are compared as strings, so "10" sorts before "9".
        sorting.addSortColumnMap("summaryUserID", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryUserID, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryGroup", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryGroup, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryGroupID", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryGroupID, AppControlJSONEvent::getAppControlEventID));
        // The process ID and the repeat count use integerComparator, so they sort by numeric
        // value.
        sorting.addSortColumnMap("summaryProcessID", PropertyComparators.integerComparator(AppControlJSONEvent::getSummaryProcessID, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("summaryProcessName", PropertyComparators.stringIgnoreCaseComparator(AppControlJSONEvent::getSummaryProcessName, AppControlJSONEvent::getAppControlEventID));
        sorting.addSortColumnMap("repeatCount", PropertyComparators.integerComparator(AppControlJSONEvent::getRepeatCount, AppControlJSONEvent::getAppControlEventID));

    }

    /**
     * Ruleset columns break ties by ruleset ID, and "name" is the default column.
     */
    static public void setSortingForAppControlRulesets(Sorting2<AppControlRuleset> sorting) {

        sorting.addDefaultSortColumnMap("name", PropertyComparators.stringIgnoreCaseComparator(AppControlRuleset::getName, AppControlRuleset::getRulesetID));
        sorting.addSortColumnMap("description", PropertyComparators.stringIgnoreCaseComparator(AppControlRuleset::getDescription, AppControlRuleset::getRulesetID));
        sorting.addSortColumnMap("summaryCreated", PropertyComparators.dateComparator(AppControlRuleset::getCreated, AppControlRuleset::getRulesetID));
        sorting.addSortColumnMap("summaryLastUpdated", PropertyComparators.dateComparator(AppControlRuleset::getLastUpdated, AppControlRuleset::getRulesetID));
        sorting.addSortColumnMap("summaryType", PropertyComparators.stringIgnoreCaseComparator(AppControlRuleset::getSummaryType, AppControlRuleset::getRulesetID));

    }

    static public void setSortingForAppControlRules(Sorting2<AppControlRule> sorting) {

        // Rules sort by file name by default and break ties by rule ID.
        sorting.addDefaultSortColumnMap("fileName", PropertyComparators.stringIgnoreCaseComparator(AppControlRule::getFileName, AppControlRule::getRuleID));
        // The "summaryActionHTML" column is sorted by the plain getSummaryAction value.
        sorting.addSortColumnMap("summaryActionHTML", PropertyComparators.stringIgnoreCaseComparator(AppControlRule::getSummaryAction, AppControlRule::getRuleID));
        sorting.addSortColumnMap("path", PropertyComparators.stringIgnoreCaseComparator(AppControlRule::getPath, AppControlRule::getRuleID));
        sorting.addSortColumnMap("sha256", PropertyComparators.stringIgnoreCaseComparator(AppControlRule::getSha256, AppControlRule::getRuleID));
        // Size is a Long value, so it uses longComparator.
        sorting.addSortColumnMap("size", PropertyComparators.longComparator(AppControlRule::getSize, AppControlRule::getRuleID));
        sorting.addSortColumnMap("summaryUser", PropertyComparators.stringIgnoreCaseComparator(AppControlRule::getSummaryUser, AppControlRule::getRuleID));
        sorting.addSortColumnMap("summaryDate", PropertyComparators.dateComparator(AppControlRule::getLastChangeDate, AppControlRule::getRuleID));

    }

}
