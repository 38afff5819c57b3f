/*
 * Registers sort orders for three Log Inspection list pages: events, rules and decoders. Each
 * column key is bound either to an in-memory comparator over the row objects or to a table and
 * column name; event columns also carry a type from LogInspectionEventAttributes.
 * addDefaultSortColumnMap marks default columns. The three static methods are independent, and
 * each only adds entries to the Sorting2 it is given. Most comparators compare string values
 * ignoring case, so "abc" and "ABC" compare equal.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.pelsavio.ds.events.api.eventattributes.LogInspectionEventAttributes;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;

/**
 * Defines the Sorting used in Log Inspection related Secure List pages.  <br>
 */
public class LogInspectionSortingDefinitions {

    /**
     * Event columns mix two kinds of entry. Date, rank and severity name columns of the
     * "loginspectionevents" table, with their attribute types. The remaining keys sort loaded
     * events in memory.
     */
    public static void setSortingForLogInspectionEvents(
            Sorting2<LogInspectionJSONEvent> sorting) {

        // LogDate is the default event column; its type is looked up under the same column name in
        // LogInspectionEventAttributes.
        sorting.addDefaultSortColumnMap("summaryLogDate",
                "loginspectionevents", "LogDate",
                LogInspectionEventAttributes.getType("LogDate"));
        // These comparators call compareToIgnoreCase on getter results, so each getter must return
        // a non-null string; a null on either side throws NullPointerException.
        sorting.addSortColumnMap("summaryHostname",
                (o1, o2) -> o1.getSummaryHostname().compareToIgnoreCase(o2.getSummaryHostname()));
        sorting.addSortColumnMap("summaryReason",
                (o1, o2) -> o1.getSummaryReason().compareToIgnoreCase(o2.getSummaryReason()));
        sorting.addSortColumnMap("OSSECDescription",
                (o1, o2) -> o1.getOSSECDescription().compareToIgnoreCase(o2.getOSSECDescription()));
        sorting.addSortColumnMap("summaryRank",
                "loginspectionevents", "Rank",
                LogInspectionEventAttributes.getType("Rank"));
        // The summarySeverity key maps to the OSSEC_Level column rather than to a getter.
        sorting.addSortColumnMap("summarySeverity",
                "loginspectionevents", "OSSEC_Level",
                LogInspectionEventAttributes.getType("OSSEC_Level"));

        // Each OSSEC key compares the like-named getter, ignoring case.
        sorting.addSortColumnMap("OSSECGroups",
                (o1, o2) -> o1.getOSSECGroups().compareToIgnoreCase(o2.getOSSECGroups()));
        sorting.addSortColumnMap("OSSECProgramName",
                (o1, o2) -> o1.getOSSECProgramName().compareToIgnoreCase(o2.getOSSECProgramName()));
        sorting.addSortColumnMap("OSSECLog",
                (o1, o2) -> o1.getOSSECLog().compareToIgnoreCase(o2.getOSSECLog()));
        sorting.addSortColumnMap("OSSECLocation",
                (o1, o2) -> o1.getOSSECLocation().compareToIgnoreCase(o2.getOSSECLocation()));
        sorting.addSortColumnMap("OSSECSourceIP",
                (o1, o2) -> o1.getOSSECSourceIP().compareToIgnoreCase(o2.getOSSECSourceIP()));
        sorting.addSortColumnMap("OSSECSourcePort",
                (o1, o2) -> o1.getOSSECSourcePort().compareToIgnoreCase(o2.getOSSECSourcePort()));
        sorting.addSortColumnMap("OSSECDestinationIP",
                (o1, o2) -> o1.getOSSECDestinationIP().compareToIgnoreCase(o2.getOSSECDestinationIP()));
        sorting.addSortColumnMap("OSSECDestinationPort",
                (o1, o2) -> o1.getOSSECDestinationPort().compareToIgnoreCase(o2.getOSSECDestinationPort()));
        sorting.addSortColumnMap("OSSECProtocol",
                (o1, o2) -> o1.getOSSECProtocol().compareToIgnoreCase(o2.getOSSECProtocol()));
        sorting.addSortColumnMap("OSSECAction",
                (o1, o2) -> o1.getOSSECAction().compareToIgnoreCase(o2.getOSSECAction()));
        sorting.addSortColumnMap("OSSECSourceUser",
                (o1, o2) -> o1.getOSSECSourceUser().compareToIgnoreCase(o2.getOSSECSourceUser()));
        sorting.addSortColumnMap("OSSECDestinationUser",
                (o1, o2) -> o1.getOSSECDestinationUser().compareToIgnoreCase(o2.getOSSECDestinationUser()));
        sorting.addSortColumnMap("OSSECHostname",
                (o1, o2) -> o1.getOSSECHostname().compareToIgnoreCase(o2.getOSSECHostname()));
        sorting.addSortColumnMap("OSSECFullLog",
                (o1, o2) -> o1.getOSSECFullLog().compareToIgnoreCase(o2.getOSSECFullLog()));
        sorting.addSortColumnMap("OSSECID",
                (o1, o2) -> o1.getOSSECID().compareToIgnoreCase(o2.getOSSECID()));
        sorting.addSortColumnMap("OSSECStatus",
                (o1, o2) -> o1.getOSSECStatus().compareToIgnoreCase(o2.getOSSECStatus()));
        sorting.addSortColumnMap("OSSECCommand",
                (o1, o2) -> o1.getOSSECCommand().compareToIgnoreCase(o2.getOSSECCommand()));
        sorting.addSortColumnMap("OSSECURL",
                (o1, o2) -> o1.getOSSECURL().compareToIgnoreCase(o2.getOSSECURL()));
        sorting.addSortColumnMap("OSSECData",
                (o1, o2) -> o1.getOSSECData().compareToIgnoreCase(o2.getOSSECData()));
        sorting.addSortColumnMap("OSSECSystemName",
                (o1, o2) -> o1.getOSSECSystemName().compareToIgnoreCase(o2.getOSSECSystemName()));

        sorting.addSortColumnMap("summaryRuleMatched",
                (o1, o2) -> o1.getSummaryRuleMatched().compareToIgnoreCase(o2.getSummaryRuleMatched()));
        // This key compares the string from getTagsHTML, not a separate tags value.
        sorting.addSortColumnMap("summaryTagsHTML",
                (o1, o2) -> o1.getTagsHTML().compareToIgnoreCase(o2.getTagsHTML()));
        sorting.addSortColumnMap("summaryOrigin",
                (o1, o2) -> o1.getSummaryOrigin().compareToIgnoreCase(o2.getSummaryOrigin()));
    }

    /**
     * Rule keys for severity, tags, issue dates, version and alert sort on columns of the rule
     * schema table. The others use in-memory comparators.
     */
    public static void setSortingForLogInspectionRules(
            Sorting2<LogInspectionRule> sorting) {

        // Both fullName and summaryDescription are registered through addDefaultSortColumnMap.
        sorting.addDefaultSortColumnMap("fullName",
                (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName()));
        sorting.addDefaultSortColumnMap("summaryDescription",
                (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase(o2.getSummaryDescription()));
        sorting.addSortColumnMap("icon",
                (o1, o2) -> o1.getSummaryIconTooltip().compareToIgnoreCase(o2.getSummaryIconTooltip()));
        sorting.addSortColumnMap("controlCheck",
                (o1, o2) -> o1.getControlChecked().compareToIgnoreCase(o2.getControlChecked()));
        // Recommendation status order is whatever LogInspectionRule.compareRecommendation returns,
        // not a string comparison.
        sorting.addSortColumnMap("summaryRecommendationStatusIcon",
                (o1, o2) -> o1.compareRecommendation(o2));
        sorting.addSortColumnMap("summaryVersionControlIcon",
                (o1, o2) -> o1.getSummaryVersionControlIconTooltip().
                        compareToIgnoreCase(o2.getSummaryVersionControlIconTooltip()));
        // Keys mapped to the schema table name a column directly; summarySeverityHTML, for
        // example, sorts on AlertMinSeverity.
        sorting.addSortColumnMap("summarySeverityHTML",
                LogInspectionRule.getSchemaTableStatic(), "AlertMinSeverity");
        sorting.addSortColumnMap("tags",
                LogInspectionRule.getSchemaTableStatic(), "Tags");
        sorting.addSortColumnMap("summaryType",
                (o1, o2) -> o1.getSummaryType().compareToIgnoreCase(o2.getSummaryType()));
        sorting.addSortColumnMap("summaryIssued",
                LogInspectionRule.getSchemaTableStatic(), "Issued");
        sorting.addSortColumnMap("summaryOriginallyIssued",
                LogInspectionRule.getSchemaTableStatic(), "OriginalIssue");
        sorting.addSortColumnMap("version",
                LogInspectionRule.getSchemaTableStatic(), "Version");
        sorting.addSortColumnMap("alertIcon",
                LogInspectionRule.getSchemaTableStatic(), "Alert");
        sorting.addSortColumnMap("summaryRecommendable",
                (o1, o2) -> o1.getSummaryRecommendable().compareToIgnoreCase(o2.getSummaryRecommendable()));
        // Minimum agent versions are wrapped in AgentVersion and ordered by its compareTo instead
        // of by string order, under which "10.0" would come before "9.0".
        sorting.addSortColumnMap("summaryMinimumAgentVersion",
                (o1, o2) -> {
                    AgentVersion v1 = new AgentVersion(o1.getSummaryMinimumAgentVersion());
                    AgentVersion v2 = new AgentVersion(o2.getSummaryMinimumAgentVersion());
                    return v1.compareTo(v2);
                });
        // Null sort orders go last, because the null side compares as greater. Example: values 5,
        // null, 2 sort to 2, 5, null; two nulls compare equal.
        sorting.addSortColumnMap("sortOrder",
                (o1, o2) -> {
                    if (o1.getSortOrder() == null
                            && o2.getSortOrder() == null) {
                        return 0;
                    } else if (o1.getSortOrder() == null) {
                        return 1;
                    } else if (o2.getSortOrder() == null) {
                        return -1;
                    } else {
                        // With both values non-null, their natural order applies.
                        return o1.getSortOrder().compareTo(o2.getSortOrder());
                    }
                });
    }

    /**
     * Decoder keys repeat the rule setup, except for recommendation status, severity, alert and
     * recommendable, which are not registered here.
     */
    public static void setSortingForLogInspectionDecoders(
            Sorting2<LogInspectionDecoder> sorting) {

        sorting.addDefaultSortColumnMap("fullName",
                (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName()));
        sorting.addDefaultSortColumnMap("summaryDescription",
                (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase(o2.getSummaryDescription()));
        sorting.addSortColumnMap("icon",
                (o1, o2) -> o1.getSummaryIconTooltip().compareToIgnoreCase(o2.getSummaryIconTooltip()));
        sorting.addSortColumnMap("controlCheck",
                (o1, o2) -> o1.getControlChecked().compareToIgnoreCase(o2.getControlChecked()));
        sorting.addSortColumnMap("summaryVersionControlIcon",
                (o1, o2) -> o1.getSummaryVersionControlIconTooltip().
                        compareToIgnoreCase(o2.getSummaryVersionControlIconTooltip()));
        sorting.addSortColumnMap("summaryType",
                (o1, o2) -> o1.getSummaryType().compareToIgnoreCase(o2.getSummaryType()));
        // Table-based decoder keys use the decoder schema table.
        sorting.addSortColumnMap("summaryIssued",
                LogInspectionDecoder.getSchemaTableStatic(), "Issued");
        sorting.addSortColumnMap("summaryOriginallyIssued",
                LogInspectionDecoder.getSchemaTableStatic(), "OriginalIssue");
        sorting.addSortColumnMap("version",
                LogInspectionDecoder.getSchemaTableStatic(), "Version");
        sorting.addSortColumnMap("tags",
                LogInspectionDecoder.getSchemaTableStatic(), "Tags");
        // Same AgentVersion ordering as for rules.
        sorting.addSortColumnMap("summaryMinimumAgentVersion",
                (o1, o2) -> {
                    AgentVersion v1 = new AgentVersion(o1.getSummaryMinimumAgentVersion());
                    AgentVersion v2 = new AgentVersion(o2.getSummaryMinimumAgentVersion());
                    return v1.compareTo(v2);
                });
        // Same nulls-last rule as for rules; for example null, 1 sorts to 1, null.
        sorting.addSortColumnMap("sortOrder",
                (o1, o2) -> {
                    if (o1.getSortOrder() == null
                            && o2.getSortOrder() == null) {
                        return 0;
                    } else if (o1.getSortOrder() == null) {
                        return 1;
                    } else if (o2.getSortOrder() == null) {
                        return -1;
                    } else {
                        return o1.getSortOrder().compareTo(o2.getSortOrder());
                    }
                });
    }
}
